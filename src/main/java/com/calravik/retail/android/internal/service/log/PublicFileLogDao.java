/*
 * Writes report messages to one plain-text log file per calendar day and can package recent days
 * into a gzip archive. Each report call goes through writeEntry, which picks the day's file from
 * the clock, prunes older days when that file is first created, and appends through writeLine off
 * the main thread. getCacheDir gathers the files for today and the seven days before it behind a
 * device-information header. It returns the archive, or null when there is nothing to send.
 */
package com.calravik.retail.android.internal.service.log;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;
import android.util.Log;

import com.calravik.retail.android.Plot;
import com.calravik.retail.android.internal.util.AsyncExecutor;
import com.calravik.retail.android.internal.util.Logger2;
import com.calravik.retail.android.internal.util.Optional;
import com.calravik.retail.android.internal.service.AppInfo2;
import com.calravik.retail.android.internal.service.CacheDirectory;
import com.calravik.retail.android.internal.service.Clock;
import com.calravik.retail.android.internal.service.LocationProvider;
import com.calravik.retail.android.internal.service.NetworkErrors;
import com.calravik.retail.android.internal.service.Reporter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPOutputStream;

/**
 * Acts like a reporter and a cache directory. Via the reporter callbacks logs are added to a file.
 * If the cache directory is accessed, then the logs from the past 7 days are gathered into a gzip file.
 */
public final class PublicFileLogDao implements Reporter, CacheDirectory {
  private final Context context;
  private final Clock clock;
  private final AppInfo2 appInfo;
  private final LocationProvider locationStatus;
  private final String logPrefix;
  private final String logSuffix;
  /**
   * Ensures that only the first file-creation or write failure reaches logcat; later ones are
   * dropped without a message.
   */
  private boolean errorLogged = false;

  public PublicFileLogDao(Clock clock, AppInfo2 appInfo, LocationProvider locationStatus, Context context, String logPrefix, String logSuffix) {
    // Only these three are checked; appInfo and locationStatus are first used when the archive
    // header is built.
    if (clock == null || context == null || logPrefix == null) {
      throw new IllegalArgumentException();
    }

    this.clock = clock;
    this.appInfo = appInfo;
    this.locationStatus = locationStatus;
    this.context = context;
    this.logPrefix = logPrefix;
    this.logSuffix = logSuffix;
  }

  private void writeLine(File file, String line, Optional<Throwable> error) throws IOException {
    // On a worker thread the line is appended directly; on the main thread the same call is queued
    // to AsyncExecutor, where it re-enters this method and takes the direct branch.
    if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
      BufferedWriter writer = new BufferedWriter(new FileWriter(file, true));
      writer.append(line);
      writer.newLine();
      if (!error.isEmpty()) {
        Throwable e = error.get();
        // Network failures add only a tab-indented message, while other errors add a full stack
        // trace.
        if (NetworkErrors.isNetworkException(e)) {
          writer.write("\t" + e.getMessage());
        } else {
          e.printStackTrace(new PrintWriter(writer));
        }
        writer.newLine();
      }
      writer.close();
    } else {
      AsyncExecutor.execute(new AsyncTask<Void, Void, Void>() {
        @Override
        protected Void doInBackground(Void... unused) {
          try {
            writeLine(file, line, error);
          } catch (Exception e) {
            // Failures inside the task go straight to logcat and do not set errorLogged.
            Log.e("Plot/PublicFileLogDao", "Failed to log message", e);
          }
          return null;
        }
      }, new Void[0]);
    }
  }

  private static void copyStream(InputStream in, OutputStream out) throws IOException {
    byte[] buffer = new byte[1024];
    while (true) {
      // Copies in 1024-byte chunks until end of stream; closing both streams is left to the
      // caller.
      int readCount = in.read(buffer, 0, buffer.length);
      if (readCount == -1) {
        break;
      }
      out.write(buffer, 0, readCount);
    }
  }

  private void deleteOldLogs(Date today) {
    // Covers the days 7 through 36 back, 30 files in all; i = 7 subtracts 604,800,000 ms, and the
    // long literal keeps larger offsets such as 36 days (3,110,400,000 ms) from overflowing int.
    for (int i = 7; i < 37; i++) {
      Date old = new Date(today.getTime() - i * 24L * 60 * 60 * 1000);
      File file = fileForDate(old);
      if (file.exists()) {
        file.delete();
      }
    }
  }

  private static void writeGzipLog(List<String> header, List<File> files, String zipName) throws IOException {
    FileOutputStream fos = new FileOutputStream(zipName);
    GZIPOutputStream gzos = new GZIPOutputStream(fos);
    Charset ascii = Charset.forName("UTF-8");
    for (String headerLine : header) {
      gzos.write(headerLine.getBytes(ascii));
      gzos.write("\n".getBytes(ascii));
    }
    // Day files are appended byte for byte after the header, in list order, with no separators.
    for (File file : files) {
      FileInputStream in = new FileInputStream(file);
      copyStream(in, gzos);
      in.close();
    }
    gzos.finish();
    gzos.close();
  }

  private File fileForDate(Date date) {
    // Example: prefix "logs/plot" and suffix ".log" give logs/plot_yyyy-MM-dd.log with the date
    // filled in; the fixed English locale keeps the digits the same whatever the device locale.
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
    return new File(logPrefix + "_" + dateFormat.format(date) + logSuffix);
  }

  private List<String> buildDeviceInfo() {
    Date today = clock.getDate();
    // The timestamp plus " INFO  " follows the layout of writeEntry's lines, so the header reads
    // like ordinary log entries.
    String debugInfoPrefix = DateFormat.getDateTimeInstance().format(today) + " INFO  ";
    List<String> lines = new ArrayList<>();
    lines.add(debugInfoPrefix + "Plot debug log - Phone information:");
    lines.add(debugInfoPrefix + " plot_status: " + (Plot.isEnabled() ? "enabled" : "disabled"));
    lines.add(debugInfoPrefix + " plot_version: " + Plot.getVersion());
    lines.add(debugInfoPrefix + " location_services: " + (locationStatus.isLocating() ? "enabled" : "disabled"));
    lines.add(debugInfoPrefix + " app_name: " + appInfo.getAppName());
    lines.add(debugInfoPrefix + " app_version: " + appInfo.getAppVersion());
    lines.add(debugInfoPrefix + " platform: " + appInfo.getPlatform());
    lines.add(debugInfoPrefix + " platform_version: " + appInfo.getPlatformVersion());
    lines.add(debugInfoPrefix + " framework: " + appInfo.getFramework());
    lines.add(debugInfoPrefix + " framework_version: " + appInfo.getFrameworkVersion());
    lines.add(debugInfoPrefix + " hardware_manufacturer: " + appInfo.getHardwareManufacturer());
    lines.add(debugInfoPrefix + " hardware_model: " + appInfo.getHardwareModel());
    lines.add(debugInfoPrefix + " has_notification_filter: " + appInfo.hasNotificationFilter());
    lines.add(debugInfoPrefix + " has_custom_notification_handler: " + appInfo.hasCustomNotificationHandler());
    lines.add(debugInfoPrefix + " has_custom_geotrigger_handler: " + appInfo.hasCustomGeotriggerHandler());
    return lines;
  }

  private void writeEntry(String level, String message, Optional<Throwable> error) {
    Date now = clock.getDate();
    // Lines read "<local date-time> LEVEL  message", formatted in the device's default locale.
    String logLine = DateFormat.getDateTimeInstance().format(now) + " " + level + "  " + message;
    File file = fileForDate(now);
    // Pruning runs only when the day's file does not exist yet, so about once per day; if creation
    // fails, this entry is dropped.
    if (!file.exists()) {
      deleteOldLogs(now);
      try {
        file.createNewFile();
      } catch (IOException e) {
        if (!errorLogged) {
          errorLogged = true;
          Log.v("Plot/PublicFileLogDao", "Error creating log file", e);
        }
        return;
      }
    }
    try {
      writeLine(file, logLine, error);
    } catch (IOException e) {
      if (!errorLogged) {
        errorLogged = true;
        Log.v("Plot/PublicFileLogDao", "Error writing to log file", e);
      }
    }
  }

  @Override
  public final File getCacheDir() {
    final String zipName = context.getCacheDir() + File.separator + "plotdebug.log.gz";
    // Any archive from an earlier call is removed first, so the file returned holds only current
    // data.
    new File(zipName).delete();
    List<File> files = new ArrayList<>();
    Date today = clock.getDate();
    List<String> headerMessages = new ArrayList<>();
    headerMessages = buildDeviceInfo();

    // Checks eight dates, i = -7 to 0, oldest first; -7 days is -604,800,000 ms, which still fits
    // in an int.
    for (int i = -7; i <= 0; i++) {
      Date past = new Date(today.getTime() + i * 24 * 60 * 60 * 1000);
      File file = fileForDate(past);
      if (file.exists()) {
        files.add(file);
      }
    }

    // Returns null rather than an empty archive when no day in that window has a file.
    if (files.isEmpty()) {
      return null;
    }

    try {
      writeGzipLog(headerMessages, files, zipName);
      return new File(zipName);
    } catch (IOException e) {
      Logger2.error(context, "Plot/PublicFileLogDao", "Failed to mail log.", e);
      return null;
    }
  }

  /**
   * Each report kind maps to a fixed level: started to DEBUG, stopped to WARN, failed to ERROR;
   * the domain argument is not written.
   */
  @Override
  public final void reportStarted(String domain, String message, Optional<Throwable> cause) {
    writeEntry("DEBUG", message, cause);
  }

  @Override
  public final void reportStopped(String domain, String message, Optional<Throwable> cause) {
    writeEntry("WARN", message, cause);
  }

  @Override
  public final void reportFailed(String domain, String message, Optional<Throwable> cause) {
    writeEntry("ERROR", message, cause);
  }
}
