/*
 * Runs a one-shot, ten-second AltBeacon ranging pass for one proximity UUID and hands the
 * collected beacon identifiers to a callback. rangeBeacons reformats the UUID, makes the shared
 * BeaconManager use only the custom layout parser, and binds a RangingSession. The session's
 * constructor arms the timeout, onBeaconServiceConnect installs the notifier and starts ranging,
 * and the timer task delivers the list and unbinds. The beacons list is shared between the
 * notifier and the timer thread, and is set to null once it has been delivered.
 */
package com.calravik.retail.android.internal.service.beacon;

import android.content.Context;

import com.calravik.retail.android.internal.util.Logger2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

public class BeaconRanger implements BeaconRangeCallbackSource {
  /**
   * Accepts exactly 32 hex digits with no dashes, split into the 8-4-4-4-12 groups of a UUID; a
   * UUID that already has dashes does not match.
   */
  private Pattern uuidPattern = Pattern.compile("([a-f0-9]{8})([a-f0-9]{4})([a-f0-9]{4})([a-f0-9]{4})([a-f0-9]{12})", Pattern.CASE_INSENSITIVE);
  private Context context;

  public BeaconRanger(Context context) {
    // Keeping the application context means this instance, which BeaconSupport caches, does not
    // pin a shorter-lived context.
    this.context = context.getApplicationContext();
  }

  @Override
  public final void rangeBeacons(String plotBeaconUUID, BeaconRangeCallback callback) {
    final Matcher matcher = uuidPattern.matcher(plotBeaconUUID);
    if (!matcher.matches()) {
      throw new IllegalArgumentException("Expected uuid");
    }

    // Example: "0123456789abcdef0123456789abcdef" becomes "01234567-89ab-cdef-0123-456789abcdef"
    // before parsing.
    Identifier uuid = Identifier.parse(
        matcher.group(1) + "-" +
            matcher.group(2) + "-" +
            matcher.group(3) + "-" +
            matcher.group(4) + "-" +
            matcher.group(5)
    );

    Region region = new Region("com.calravik.retail.android", uuid, null, null);

    BeaconManager beaconManager = BeaconManager.getInstanceForApplication(this.context);

    boolean hasPlotParser = false;
    List<BeaconParser> beaconParsers = beaconManager.getBeaconParsers();
    try {
      // Replaces whatever parsers the application-wide manager had with the layout parser; if
      // clear or add throws, the checks below decide whether ranging may start.
      beaconParsers.clear();
      beaconParsers.add(new BeaconLayoutParser());
    } catch (Exception e) {
      // ignored; the parser check below decides whether ranging can start
    }

    if (beaconParsers.size() > 1) {
      Logger2.warn(this.context, "Plot/BeaconInterface", "Cannot range for beacons, because more then one parser is registered.");
    } else {
      if (beaconParsers.get(0) instanceof BeaconLayoutParser) {
        hasPlotParser = true;
      } else {
        Logger2.warn(this.context, "Plot/BeaconInterface", "Cannot range for beacons, because non-plot parser is registered");
      }
    }

    if (hasPlotParser) {
      // Ranging starts later, when the manager calls onBeaconServiceConnect on the session.
      beaconManager.bind(new RangingSession(beaconManager, region, callback));
    } else {
      // When the parser setup is rejected, the callback is still answered, synchronously and with
      // no beacons.
      callback.onBeaconsRanged(Collections.<BeaconIdentifier>emptyList());
    }
  }

  private final class BeaconLayoutParser extends BeaconParser {
    public BeaconLayoutParser() {
      super();
      // rangeBeacons recognises this class by its type when deciding whether ranging may start.
      setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24");
    }
  }

  private final class RangingSession implements BeaconConsumer {
    private final BeaconManager beaconManager;
    private final Region region;
    private final BeaconRangeCallback callback;
    List<BeaconIdentifier> beacons = new ArrayList<>();
    private TimerTask timeoutTask;

    RangingSession(final BeaconManager beaconManager, final Region region, final BeaconRangeCallback callback) {
      this.beaconManager = beaconManager;
      this.region = region;
      this.callback = callback;

      Timer timer = new Timer();

      // After ten seconds this detaches the notifier, delivers a read-only view of what was
      // gathered, and nulls the list so later notifications are dropped; the callback runs on the
      // timer's thread.
      timeoutTask = new TimerTask() {
        @Override
        public void run() {
          try {
            beaconManager.setRangeNotifier(null);
            callback.onBeaconsRanged(Collections.unmodifiableList(beacons));
            beacons = null;

            beaconManager.stopRangingBeaconsInRegion(region);
            beaconManager.unbind(RangingSession.this);
          } catch (Exception e) {
            Logger2.error(context, "Plot/BeaconInterface", "Failed to stop ranging", e);
          }
        }
      };

      timer.schedule(timeoutTask, 10_000);
    }

    @Override
    public void onBeaconServiceConnect() {
      beaconManager.setRangeNotifier(new RangeNotifier() {
        @Override
        public void didRangeBeaconsInRegion(Collection<Beacon> found, Region ranged) {
          for (Beacon beacon : found) {
            // Keeps only the second and third identifiers; each ranging pass appends again, so a
            // beacon seen in several passes appears several times.
            if (beacons != null) beacons.add(new BeaconIdentifier(beacon.getId2().toInt(), beacon.getId3().toInt()));
          }
        }
      });
      try {
        beaconManager.startRangingBeaconsInRegion(region);
      } catch (Exception e) {
        Logger2.error(context, "Plot/BeaconInterface", "Failed to start ranging", e);
      }
    }

  }
}
