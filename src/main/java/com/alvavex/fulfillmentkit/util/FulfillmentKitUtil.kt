/*
 * Helpers for request metadata and an OkHttp cache: cover image URLs built from a template, a
 * device id hashed into a UUID, a User-Agent string, comma-joined lists, and cache eviction by URL
 * pattern. The Market constants are the values the @Market annotation allows for getUserAgent's
 * market argument.
 */
package com.alvavex.fulfillmentkit.util

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import android.os.Build
import android.provider.Settings
import android.support.annotation.StringDef
import android.support.v4.content.ContextCompat
import android.telephony.TelephonyManager
import android.util.Base64
import android.util.Log
import java.io.IOException
import java.util.Locale
import java.util.UUID
import okhttp3.Cache

object FulfillmentKitUtil {
  @Retention(AnnotationRetention.SOURCE)
  @StringDef(MARKET_GOOGLE_PLAY, MARKET_AMAZON, MARKET_GENERIC)
  annotation class Market

  /**
   * @param imageUrlTemplate url with `<id>` placeholder for `id`
   * @param id value put in place of the `<id>` placeholder
   * @param small if true 344x[...] image will be requested, 600x[...] for big
   * @return url for small or big cover image
   */
  fun generateCoverImageUrl(imageUrlTemplate: String, id: Long, small: Boolean): String {
    // Example: template "<id>_<width>x<height>" with id 7 and small true gives "7_344x", because
    // the height placeholder is always removed.
    return imageUrlTemplate
      .replace("<id>", id.toString())
      .replace("<width>", if (small) "344" else "600")
      .replace("<height>", "")
  }

  @Throws(IllegalStateException::class)
  fun getDeviceId(context: Context): String {
    val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
    val wifim = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
    var deviceId: String? = null

    if (ContextCompat.checkSelfPermission(
        context,
        Manifest.permission.READ_PHONE_STATE
      ) == PackageManager.PERMISSION_GRANTED
    ) {
      // The telephony id is read only when READ_PHONE_STATE is granted; otherwise the ANDROID_ID
      // fallback below is tried.
      deviceId = tm.deviceId
    }

    if (deviceId.isNullOrEmpty())
      deviceId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)

    val wInfo = wifim.connectionInfo
    val macAddress = wInfo.macAddress
    // Only a null id reaches this MAC fallback. An empty ANDROID_ID skips it and leads to the
    // exception below.
    if (deviceId == null && macAddress != null) {
      deviceId = String(Base64.encode(macAddress.toByteArray(), 0), Charsets.UTF_8)
    }
    if (deviceId == null || deviceId.isEmpty())
      throw IllegalStateException("Unable to get device id")

    // nameUUIDFromBytes gives a name-based UUID, so the same source id always maps to the same
    // result.
    return UUID.nameUUIDFromBytes(deviceId!!.toByteArray(Charsets.UTF_8)).toString()
  }


  fun getUserAgent(
    context: Context, brandId: String, apiKey: String, versionName: String, versionCode: Int,
    deviceId: String, @Market market: String
  ): String {

    val locale = Locale.getDefault().toString()
    val metrics = context.resources.displayMetrics
    // Example: a 1080 by 1920 pixel screen with xdpi 420.7 gives "1080x1920 420ppi", since toInt
    // truncates.
    val resolution =
      metrics.widthPixels.toString() + "x" + metrics.heightPixels + " " +
          metrics.xdpi.toInt() + "ppi"

    return "$brandId $versionName (" +
        "$market $resolution; " +
        "Android ${Build.VERSION.RELEASE}; $locale; " +
        "$brandId; $versionCode; $deviceId; $apiKey)"
  }

  fun getCommaSeparatedList(iterable: Iterable<Any>): String {
    // The empty check comes first because deleteCharAt on an empty builder would throw. For 1, 2,
    // 3 the fold builds "1,2,3," and the trailing comma is dropped.
    if (!iterable.iterator().hasNext()) return ""
    return iterable.fold(StringBuilder(), { sb, element -> sb.append(element).append(',') })
      .let { it.deleteCharAt(it.length - 1) }
      .toString()
  }

  fun getCommaSeparatedList(arr: Array<Any>): String {
    if (arr.isEmpty()) return ""
    return arr.fold(StringBuilder(), { sb, element -> sb.append(element).append(',') })
      .let { it.deleteCharAt(it.length - 1) }
      .toString()
  }

  fun removeDataFromHttpCache(cache: Cache, regularExpression: String) {
    try {
      val firstIterator = cache.urls()
      while (firstIterator.hasNext()) {
        val url = firstIterator.next()
        // matches requires the whole URL to fit the pattern, and removing through the iterator
        // evicts that entry from the cache.
        if (regularExpression.toRegex().matches(url)) firstIterator.remove()
      }
    } catch (e: IOException) {
      Log.e("", "Unable to remove data from cache", e)
    }
  }

  const val MARKET_GOOGLE_PLAY = "GooglePlay"
  const val MARKET_AMAZON = "Amazon"
  const val MARKET_GENERIC = "Android"
}
