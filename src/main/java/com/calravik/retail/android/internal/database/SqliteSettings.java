/*
 * Persists the library's settings in SQLite as string key/value rows in a "settings" table, with a
 * second "properties" table of free-form name/value pairs. Every typed setter turns its value into
 * text through a store helper, and every observe method reads that text back and parses it into an
 * Optional, which is empty when no row exists. Each database call gets a database from the helper
 * and closes it in a finally block, so no handle is held between calls. The constructor registers
 * a schema callback that rebuilds the tables and, for databases older than version 5, imports and
 * then clears the old SharedPreferences values. Setting the service-enabled flag also forwards the
 * value to the consent store.
 */
package com.calravik.retail.android.internal.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calravik.retail.android.internal.b.LocationWithAccuracy;
import com.calravik.retail.android.internal.util.Optionals;
import com.calravik.retail.android.internal.util.Optional;
import com.calravik.retail.android.internal.util.Present;
import com.calravik.retail.android.internal.service.ConsentStore;
import com.calravik.retail.android.internal.service.Settings2;

import java.util.HashMap;
import java.util.Map;

/**
 * A persistent store for settings. Backed by an SQLite database.
 */
public class SqliteSettings implements Settings2 {

	/**
	 * Source of the SQLiteDatabase for every read, write and delete below; each method closes what
	 * it receives before returning.
	 */
	private final DatabaseHelper databaseProvider;
	/**
	 * Told of every service-enabled change made through setServiceEnabled, including the one
	 * replayed from legacy preferences during an upgrade.
	 */
	private final ConsentStore serviceController;

	/**
	 * Creates a new persistence layer using the supplied database helper
	 * @param db database helper to use
	 */
	public SqliteSettings(DatabaseHelper db, ConsentStore serviceController, final Context context, final String preferencesName) {
		this.databaseProvider = db;
		this.serviceController = serviceController;

		// The context and preferences name are captured by this callback so that a later upgrade
		// can find the legacy SharedPreferences file.
		db.addMigration(new SchemaCallback() {
			@Override
			public final void onCreate(SQLiteDatabase db) {
				// Each table is dropped before it is created because the CREATE statements have no
				// IF NOT EXISTS; that lets onCreate also serve as a full reset when onUpgrade
				// calls it on a database that already has the tables.
				db.execSQL(String.format(SQL_DROP_TABLE, TABLE));
				db.execSQL(String.format(SQL_CREATE_SETTINGS_TABLE, TABLE));
				db.execSQL(String.format(SQL_DROP_TABLE, PROPERTIES_TABLE));
				db.execSQL(String.format(SQL_CREATE_PROPERTIES_TABLE, PROPERTIES_TABLE));
			}

			@Override
			public final void onUpgrade(SQLiteDatabase db, int oldVersion) {
				// Versions below 5 get a full rebuild plus legacy import and then return, so the
				// version-12 step is skipped because properties was just recreated. For example,
				// oldVersion 3 rebuilds both tables and imports; oldVersion 8 only recreates
				// properties and keeps all settings rows; oldVersion 12 or higher changes nothing.
				if (oldVersion < 5) {
					onCreate(db);
					// Runs after onCreate so the setters it calls write into the freshly created
					// settings table.
					loadLegacyPreferences(context, preferencesName);
					return;
				}
				if (oldVersion < 12) {
					// Custom properties stored by databases from version 5 up to 11 are discarded
					// here, while the settings table is left untouched.
					db.execSQL(String.format(SQL_DROP_TABLE, PROPERTIES_TABLE));
					db.execSQL(String.format(SQL_CREATE_PROPERTIES_TABLE, PROPERTIES_TABLE));
				}
			}
		});
	}

	/**
	 * Empty unless bindCooldownPeriodOverride has stored a value; observeEffectiveCooldown uses
	 * this to decide whether the override wins.
	 */
	private Optional<Integer> readCooldownOverride() {
		return readInt(PLOT_COOLDOWN_PERIOD_OVERRIDE);
	}

	/**
	 * Copies each known preference through the public setters, so imported values get the same
	 * text encoding as values written later. Only keys that are present are copied, so absent keys
	 * leave no row instead of a default. The whole preferences file is cleared at the end.
	 */
	private void loadLegacyPreferences(Context context, String preferencesName) {
		SharedPreferences prefs = context.getSharedPreferences(preferencesName, Context.MODE_MULTI_PROCESS);
		String deviceID = PLOT_DEVICE_ID;
		// The null and 0/false defaults passed to the getters are never returned, because each get
		// runs only after contains has confirmed the key exists.
		if (prefs.contains(deviceID)) setDeviceId(prefs.getString(deviceID, null));

		String publicKey = PLOT_PUBLIC_KEY;
		if (prefs.contains(publicKey)) setPublicKey(prefs.getString(publicKey, null));

		String timestamp = "PLOT_NOTIFICATIONS_TIMESTAMP";
		if (prefs.contains(timestamp)) setNotificationsTimestamp(prefs.getLong(timestamp, 0));

		String location = "PLOT_LOCATION_TIMESTAMP";
		if (prefs.contains(location)) setLocationTimestamp(prefs.getLong(location, 0));

		String notifications = "PLOT_LOCATION_SERVICES_ENABLED";
		if (prefs.contains(notifications)) setLocationServicesEnabled(prefs.getBoolean(notifications, false));

		String appName = "PLOT_APP_NAME";
		if (prefs.contains(appName)) setAppName(prefs.getString(appName, null));

		String appVersion = PLOT_APP_VERSION;
		if (prefs.contains(appVersion)) setAppVersion(prefs.getString(appVersion, null));

		String platform = "PLOT_PLATFORM";
		if (prefs.contains(platform)) setPlatform(prefs.getString(platform, null));

		String platformVersion = "PLOT_PLATFORM_VERSION";
		if (prefs.contains(platformVersion)) setPlatformVersion(prefs.getString(platformVersion, null));

		String hardwareManufacturer = "PLOT_HARDWARE_MANUFACTURER";
		if (prefs.contains(hardwareManufacturer)) setHardwareManufacturer(prefs.getString(hardwareManufacturer, null));

		String model = "PLOT_HARDWARE_MODEL";
		if (prefs.contains(model)) setHardwareModel(prefs.getString(model, null));

		String adVersion = "PLOT_PLOT_VERSION";
		String version = "PLOT_PLOT_VERSION";
		if (prefs.contains(adVersion)) setPlotVersion(prefs.getString(version, null));

		String cooldown = PLOT_COOLDOWN_PERIOD;
		if (prefs.contains(cooldown)) setCooldownPeriod(prefs.getInt(cooldown, 0));

		String matchTimeStamp = "PLOT_LAST_MATCH_TIMESTAMP";
		if (prefs.contains(matchTimeStamp)) setLastMatchTimestamp(prefs.getLong(matchTimeStamp, 0));

		String serviceEnabled = "PLOT_SERVICE_ENABLED";
		// The flag and its value are read before the preferences are cleared, because apply()
		// empties the in-memory preferences at once and later reads would see the key as missing.
		boolean hasServiceEnabled = prefs.contains(serviceEnabled);
		boolean serviceEnabledValue = prefs.getBoolean(serviceEnabled, false);
		SharedPreferences.Editor editor = prefs.edit();
		// clear removes every key in the preferences file, including keys this import does not
		// copy; apply writes the change to disk in the background.
		editor.clear();
		editor.apply();

		// Applied only after the preferences are cleared, so the consent store is notified last;
		// this also writes the flag row.
		if (hasServiceEnabled) setServiceEnabled(serviceEnabledValue);
	}

	/**
	 * The decimal text from String.valueOf parses back with Double.parseDouble; for example, 52.5
	 * is stored as "52.5".
	 */
	private void storeDouble(final String key, final double val) {
		storeString(key, String.valueOf(val));
	}

	private void storeFloat(final String key, final float val) {
		storeString(key, String.valueOf(val));
	}

	/**
	 * Plain decimal text such as "-15" or "600", which readInt parses back exactly.
	 */
	private void storeInt(final String key, final int val) {
		storeString(key, String.valueOf(val));
	}

	private void storeLong(final String key, final long val) {
		storeString(key, String.valueOf(val));
	}

	/**
	 * readBoolean treats only the exact text "true" as true, so these two literals must stay as
	 * they are.
	 */
	private void storeBoolean(final String key, final boolean val) {
		storeString(key, val ? "true" : "false");
	}

	/**
	 * replace inserts or overwrites the row whose key primary key matches, so each key has at most
	 * one row. Writing "A" and then "B" under the same key leaves only "B".
	 */
	private void storeString(final String key, final String val) {
		final SQLiteDatabase db = databaseProvider.getDatabase();
		try {
			ContentValues values = new ContentValues();
			values.put("key", key);
			values.put("value", val);
			db.replace(TABLE, null, values);
		} finally {
			db.close();
		}
	}

	/**
	 * The key is passed as a bound argument rather than placed in the SQL text. Because key is the
	 * primary key, at most one row matches, and the first row's value column is returned.
	 */
	private Optional<String> readString(final String key) {
		final SQLiteDatabase db = databaseProvider.getDatabase();
		Cursor c = null;
		try {
			c = db.query(TABLE, new String[]{"value"}, "key = ?", new String[]{key}, null, null, null);
			if (c.moveToFirst()) {
				return new Present<>(c.getString(0));
			} else {
				return Optionals.<String>empty();
			}
		} finally {
			if (c != null) c.close();
			db.close();
		}
	}

	/**
	 * A missing row stays empty. Stored text parses with Long.parseLong, so "1500" gives 1500L,
	 * and text that is not a whole number throws NumberFormatException.
	 */
	private Optional<Long> readLong(String key) {
		Optional<String> stored = readString(key);
		if (stored.isEmpty()) {
			return Optionals.empty();
		} else {
			return new Present<>(Long.parseLong(stored.get()));
		}
	}

	/**
	 * Anything other than exactly "true", for example "TRUE" or "1", reads as false rather than
	 * empty.
	 */
	private Optional<Boolean> readBoolean(String key) {
		Optional<String> stored = readString(key);
		if (stored.isEmpty()) {
			return Optionals.empty();
		} else {
			return new Present<>("true".equals(stored.get()));
		}
	}

	/**
	 * Integer.parseInt rejects text such as "3.0" or values beyond int range by throwing, so only
	 * values written by storeInt or the legacy getInt import read back cleanly.
	 */
	private Optional<Integer> readInt(String key) {
		Optional<String> stored = readString(key);
		if (stored.isEmpty()) {
			return Optionals.empty();
		} else {
			return new Present<>(Integer.parseInt(stored.get()));
		}
	}

	private Optional<Double> readDouble(String key) {
		Optional<String> stored = readString(key);
		if (stored.isEmpty()) {
			return Optionals.empty();
		} else {
			return new Present<>(Double.parseDouble(stored.get()));
		}
	}

	/**
	 * Parses the text written by storeFloat, for example "12.5" from an accuracy of 12.5f.
	 */
	private Optional<Float> readFloat(String key) {
		Optional<String> stored = readString(key);
		if (stored.isEmpty()) {
			return Optionals.empty();
		} else {
			return new Present<>(Float.parseFloat(stored.get()));
		}
	}

	/**
	 * Deleting a key that has no row changes nothing; after a delete, the matching observe method
	 * returns empty.
	 */
	private void removeSetting(String key) {
		final SQLiteDatabase db = databaseProvider.getDatabase();
		try {
			db.delete(TABLE, "key = ?", new String[]{key});
		} finally {
			db.close();
		}
	}

	@Override
	public final Optional<Boolean> observeAdvertiserOptOut() {
		return readBoolean(PLOT_ADVERTISER_OPT_OUT);
	}

	@Override
	public final Map<String, String> getCustomProperties() {
		// A new map is built on every call from all property rows, so an empty table yields an
		// empty map and changes to the result are not written back.
		Map<String, String> memory = new HashMap<>();
		final SQLiteDatabase db = databaseProvider.getDatabase();
		Cursor c = null;
		try {
			c = db.query(PROPERTIES_TABLE, new String[]{"property", "value"}, null, null, null, null, null);
			while (c.moveToNext()) {
				// Columns are looked up by name, so this does not depend on the order in the
				// projection.
				memory.put(c.getString(c.getColumnIndex("property")), c.getString(c.getColumnIndex("value")));
			}
			return memory;
		} finally {
			if (c != null) c.close();
			db.close();
		}
	}

	@Override
	public final Optional<Integer> observeSmallIcon() {
		return readInt(PLOT_SMALL_ICON);
	}

	@Override
	public final Optional<Integer> observeAccentColor() {
		return readInt(PLOT_ACCENT_COLOR);
	}

	@Override
	public final Optional<String> observeGcmToken() {
		return readString(PLOT_GCM_TOKEN);
	}

	@Override
	public final Optional<Boolean> observeNotificationFilter() {
		return readBoolean(PLOT_NOTIFICATION_FILTER);
	}

	@Override
	public final Optional<Boolean> observeCustomNotificationHandler() {
		return readBoolean(PLOT_CUSTOM_NOTIFICATION_HANDLER);
	}

	@Override
	public final Optional<Boolean> observeCustomGeotriggerHandler() {
		return readBoolean(PLOT_CUSTOM_GEOTRIGGER_HANDLER);
	}

	/**
	 * Removing the row makes observeBeaconNotificationVersion return empty, the same state
	 * bindBeaconNotificationVersion creates when given an empty value.
	 */
	@Override
	public final void resetBeaconNotificationVersion() {
		removeSetting(PLOT_BEACON_NOTIFICATION_VERSION);
	}

	@Override
	public final void clearNotificationsTimestamp() {
		removeSetting(PLOT_NOTIFICATIONS_TIMESTAMP);
	}

	@Override
	public final void clearLocationTimestamp() {
		removeSetting(PLOT_LOCATION_TIMESTAMP);
	}

	@Override
	public final void resetLastMatchTimestamp() {
		removeSetting(PLOT_LAST_MATCH_TIMESTAMP);
	}

	@Override
	public final void clearNotificationsMinimumUpdateInterval() {
		removeSetting(PLOT_NOTIFICATIONS_MINIMUM_UPDATE_INTERVAL);
	}

	/**
	 * Removes all custom properties.
	 */
	@Override
	public final void clearCustomProperties() {
		final SQLiteDatabase db = databaseProvider.getDatabase();
		try {
			db.delete(PROPERTIES_TABLE, null, null);
		} finally {
			db.close();
		}
	}

	/**
	 * Removes the stored device id, app name and app version.
	 */
	@Override
	public final void clearDeviceIdAndAppInfo() {
		// Three separate deletes, each on its own database handle; if one throws, the keys before
		// it are already gone.
		removeSetting(PLOT_DEVICE_ID);
		removeSetting(PLOT_APP_NAME);
		removeSetting(PLOT_APP_VERSION);
	}

	@Override
	public final Optional<Boolean> observeNotificationsForceUpdate() {
		return readBoolean(PLOT_NOTIFICATIONS_FORCE_UPDATE);
	}

	@Override
	public final Optional<Boolean> observeServiceEnabled() {
		// Uses the same literal key as setServiceEnabled and the legacy import, because no
		// constant exists for it.
		return readBoolean("PLOT_SERVICE_ENABLED");
	}

	@Override
	public final void setNotificationsDistanceTrigger(int distanceTrigger) {
		storeInt(PLOT_NOTIFICATIONS_DISTANCE_TRIGGER, distanceTrigger);
	}

	@Override
	public final void setNotificationsTimestamp(long timestamp) {
		storeLong(PLOT_NOTIFICATIONS_TIMESTAMP, timestamp);
	}

	@Override
	public final void setNotificationsLocation(LocationWithAccuracy location) {
		// The three parts are stored as separate rows, and observeNotificationsLocation only
		// returns a location when all three are present.
		final String notificationLatitude = PLOT_NOTIFICATIONS_LOCATION_LATITUDE;
		storeDouble(notificationLatitude, location.getLatitude());
		final String notificationLongitude = PLOT_NOTIFICATIONS_LOCATION_LONGITUDE;
		storeDouble(notificationLongitude, location.getLongitude());
		final String notificationAccuracy = PLOT_NOTIFICATIONS_LOCATION_ACCURACY;
		storeFloat(notificationAccuracy, location.getAccuracy());
	}

	@Override
	public final void bindSuspendInterval(Optional<Integer> suspendInterval) {
		final String suspendIntervalKey = PLOT_SUSPEND_INTERVAL;
		if (suspendInterval.isEmpty()) {
			removeSetting(suspendIntervalKey);
		} else {
			storeInt(suspendIntervalKey, suspendInterval.get());
		}
	}

	@Override
	public final void setDeviceId(String deviceId) {
		storeString(PLOT_DEVICE_ID, deviceId);
	}

	@Override
	public final void setProperty(String key, String value) {
		final SQLiteDatabase db = databaseProvider.getDatabase();
		try {
			// An empty-string value removes the property instead of storing it, so
			// getCustomProperties never returns an entry whose value is "".
			if ("".equals(value)) {
				db.delete(PROPERTIES_TABLE, "property = ?", new String[]{key});
			} else {
				ContentValues values = new ContentValues();
				values.put("property", key);
				values.put("value", value);
				// Keyed on the property primary key, so setting the same property again replaces
				// its value.
				db.replace(PROPERTIES_TABLE, null, values);
			}
		} finally {
			db.close();
		}
	}

	@Override
	public final void setServiceEnabled(boolean serviceEnabled) {
		// The flag is persisted before the consent store is told; if the write throws, setConsent
		// is not reached.
		storeBoolean("PLOT_SERVICE_ENABLED", serviceEnabled);
		serviceController.setConsent(serviceEnabled);
	}

	@Override
	public final Optional<String> observeDeviceId() {
		return readString(PLOT_DEVICE_ID);
	}

	@Override
	public final void setNotificationsMinimumUpdateInterval(int interval) {
		storeInt(PLOT_NOTIFICATIONS_MINIMUM_UPDATE_INTERVAL, interval);
	}

	@Override
	public final void setLocationTimestamp(long timestamp) {
		storeLong(PLOT_LOCATION_TIMESTAMP, timestamp);
	}

	@Override
	public final void bindStoreEvents(Optional<Boolean> enabled) {
		// Same bind pattern: an empty value deletes the stored flag, so observeStoreEvents goes
		// back to empty rather than false.
		final String storeEvents = PLOT_STORE_EVENTS;
		if (enabled.isEmpty()) {
			removeSetting(storeEvents);
		} else {
			storeBoolean(storeEvents, enabled.get());
		}
	}

	@Override
	public final void setPublicKey(String publicKey) {
		storeString(PLOT_PUBLIC_KEY, publicKey);
	}

	@Override
	public final void setLocationServicesEnabled(boolean enabled) {
		storeBoolean(PLOT_LOCATION_SERVICES_ENABLED, enabled);
	}

	@Override
	public final Optional<String> observePublicKey() {
		return readString(PLOT_PUBLIC_KEY);
	}

	@Override
	public final void setCooldownPeriod(int cooldownPeriod) {
		storeInt(PLOT_COOLDOWN_PERIOD, cooldownPeriod);
	}

	@Override
	public final void setLastMatchTimestamp(long lastMatchTimestamp) {
		storeLong(PLOT_LAST_MATCH_TIMESTAMP, lastMatchTimestamp);
	}

	@Override
	public final void bindCooldownPeriodOverride(Optional<Integer> cooldownOverride) {
		// Removing the override makes observeEffectiveCooldown fall back to the value from
		// setCooldownPeriod.
		final String cooldownOverrideKey = PLOT_COOLDOWN_PERIOD_OVERRIDE;
		if (cooldownOverride.isEmpty()) {
			removeSetting(cooldownOverrideKey);
		} else {
			storeInt(cooldownOverrideKey, cooldownOverride.get());
		}
	}

	@Override
	public final void setAppName(String appName) {
		storeString(PLOT_APP_NAME, appName);
	}

	@Override
	public final void setAdvertiserOptOut(boolean optOut) {
		storeBoolean(PLOT_ADVERTISER_OPT_OUT, optOut);
	}

	@Override
	public final Optional<Long> observeNotificationsTimestamp() {
		return readLong(PLOT_NOTIFICATIONS_TIMESTAMP);
	}

	@Override
	public final void setSmallIcon(int smallIcon) {
		storeInt(PLOT_SMALL_ICON, smallIcon);
	}

	@Override
	public final void bindBeaconNotificationVersion(Optional<Long> version) {
		final String beaconNotificationVersionKey = PLOT_BEACON_NOTIFICATION_VERSION;
		if (version.isEmpty()) {
			removeSetting(beaconNotificationVersionKey);
		} else {
			storeLong(beaconNotificationVersionKey, version.get());
		}
	}

	@Override
	public final void setAppVersion(String appVersion) {
		storeString(PLOT_APP_VERSION, appVersion);
	}

	@Override
	public final void setNotificationFilter(boolean enabled) {
		storeBoolean(PLOT_NOTIFICATION_FILTER, enabled);
	}

	@Override
	public final Optional<LocationWithAccuracy> observeNotificationsLocation() {
		final String notificationLatitude = PLOT_NOTIFICATIONS_LOCATION_LATITUDE;
		Optional<Double> latitude = readDouble(notificationLatitude);
		final String notificationLongitude = PLOT_NOTIFICATIONS_LOCATION_LONGITUDE;
		Optional<Double> longitude = readDouble(notificationLongitude);
		final String notificationAccuracy = PLOT_NOTIFICATIONS_LOCATION_ACCURACY;
		Optional<Float> accuracy = readFloat(notificationAccuracy);

		// Any missing part gives an empty result. For example, if latitude and longitude rows
		// exist but the accuracy row was deleted, no partial location is built.
		if (latitude.isEmpty() || longitude.isEmpty() || accuracy.isEmpty()) {
			return Optionals.empty();
		} else {
			return new Present<>(new LocationWithAccuracy(latitude.get(), longitude.get(), accuracy.get()));
		}
	}

	@Override
	public final void setAccentColor(int accentColor) {
		storeInt(PLOT_ACCENT_COLOR, accentColor);
	}

	@Override
	public final void bindBeaconUuid(Optional<String> beaconUuid) {
		final String beaconUuidKey = PLOT_BEACON_UUID;
		if (beaconUuid.isEmpty()) {
			removeSetting(beaconUuidKey);
		} else {
			storeString(beaconUuidKey, beaconUuid.get());
		}
	}

	@Override
	public final void setPlatform(String platform) {
		storeString(PLOT_PLATFORM, platform);
	}

	@Override
	public final void setCustomNotificationHandler(boolean enabled) {
		storeBoolean(PLOT_CUSTOM_NOTIFICATION_HANDLER, enabled);
	}

	@Override
	public final Optional<Integer> observeNotificationsDistanceTrigger() {
		return readInt(PLOT_NOTIFICATIONS_DISTANCE_TRIGGER);
	}

	@Override
	public final void setPlatformVersion(String platformVersion) {
		storeString(PLOT_PLATFORM_VERSION, platformVersion);
	}

	@Override
	public final void setCustomGeotriggerHandler(boolean enabled) {
		storeBoolean(PLOT_CUSTOM_GEOTRIGGER_HANDLER, enabled);
	}

	@Override
	public final Optional<Integer> observeSuspendInterval() {
		return readInt(PLOT_SUSPEND_INTERVAL);
	}

	@Override
	public final void setFramework(String framework) {
		storeString(PLOT_FRAMEWORK, framework);
	}

	@Override
	public final void setNotificationsForceUpdate(boolean forceUpdate) {
		storeBoolean(PLOT_NOTIFICATIONS_FORCE_UPDATE, forceUpdate);
	}

	@Override
	public final Optional<Boolean> observeStoreEvents() {
		return readBoolean(PLOT_STORE_EVENTS);
	}

	@Override
	public final void setFrameworkVersion(String frameworkVersion) {
		storeString(PLOT_FRAMEWORK_VERSION, frameworkVersion);
	}

	@Override
	public final Optional<Integer> observeNotificationsMinimumUpdateInterval() {
		return readInt(PLOT_NOTIFICATIONS_MINIMUM_UPDATE_INTERVAL);
	}

	@Override
	public final void setHardwareManufacturer(String manufacturer) {
		storeString(PLOT_HARDWARE_MANUFACTURER, manufacturer);
	}

	@Override
	public final Optional<Long> observeLocationTimestamp() {
		return readLong(PLOT_LOCATION_TIMESTAMP);
	}

	@Override
	public final void setHardwareModel(String model) {
		storeString(PLOT_HARDWARE_MODEL, model);
	}

	@Override
	public final Optional<Boolean> observeLocationServicesEnabled() {
		return readBoolean(PLOT_LOCATION_SERVICES_ENABLED);
	}

	@Override
	public final void setPlotVersion(String plotVersion) {
		storeString(PLOT_PLOT_VERSION, plotVersion);
	}

	@Override
	public final Optional<String> observeAppName() {
		return readString(PLOT_APP_NAME);
	}

	@Override
	public final void setAdvertiserId(String advertiserId) {
		storeString(PLOT_ADVERTISER_ID, advertiserId);
	}

	@Override
	public final Optional<String> observeAppVersion() {
		return readString(PLOT_APP_VERSION);
	}

	@Override
	public final void setGcmToken(String token) {
		storeString(PLOT_GCM_TOKEN, token);
	}

	@Override
	public final Optional<String> observePlatform() {
		return readString(PLOT_PLATFORM);
	}

	@Override
	public final Optional<String> observePlatformVersion() {
		return readString(PLOT_PLATFORM_VERSION);
	}

	@Override
	public final Optional<String> observeFramework() {
		return readString(PLOT_FRAMEWORK);
	}

	@Override
	public final Optional<String> observeFrameworkVersion() {
		return readString(PLOT_FRAMEWORK_VERSION);
	}

	@Override
	public final Optional<String> observeHardwareManufacturer() {
		return readString(PLOT_HARDWARE_MANUFACTURER);
	}

	@Override
	public final Optional<String> observeHardwareModel() {
		return readString(PLOT_HARDWARE_MODEL);
	}

	@Override
	public final Optional<String> observePlotVersion() {
		return readString(PLOT_PLOT_VERSION);
	}

	@Override
	public final Optional<Integer> observeCooldownPeriod() {
		return readInt(PLOT_COOLDOWN_PERIOD);
	}

	@Override
	public final Optional<Integer> observeEffectiveCooldown() {
		Optional<Integer> override = readCooldownOverride();
		// The override wins when present; otherwise the base cooldown is read. For example, with
		// no override and a period of 600 the result is 600; with an override of 30 it is 30; with
		// neither it is empty. Emptiness is tested through equals against Optionals.empty().
		return override.equals(Optionals.empty()) ? observeCooldownPeriod() : override;
	}

	@Override
	public final Optional<Long> observeLastMatchTimestamp() {
		return readLong(PLOT_LAST_MATCH_TIMESTAMP);
	}

	@Override
	public final Optional<Long> observeBeaconNotificationVersion() {
		return readLong(PLOT_BEACON_NOTIFICATION_VERSION);
	}

	@Override
	public final Optional<String> observeBeaconUuid() {
		return readString(PLOT_BEACON_UUID);
	}

	@Override
	public final Optional<String> observeAdvertiserId() {
		return readString(PLOT_ADVERTISER_ID);
	}

	/**
	 * These must match the table names written literally in the CREATE statements below, since
	 * those statements contain no placeholder.
	 */
	private static final String TABLE = "settings";
	private static final String PROPERTIES_TABLE = "properties";
	/**
	 * The %s receives the table name through String.format in the schema callback.
	 */
	private static final String SQL_DROP_TABLE = "DROP TABLE IF EXISTS %s;";
	/**
	 * Both columns are TEXT, and key is the primary key that lets replace overwrite rather than
	 * duplicate a row.
	 */
	private static final String SQL_CREATE_SETTINGS_TABLE = "CREATE TABLE settings ( key TEXT PRIMARY KEY, value TEXT);";
	/**
	 * property is the primary key, so replace in setProperty keeps one row per property name.
	 */
	private static final String SQL_CREATE_PROPERTIES_TABLE = "CREATE TABLE properties ( property TEXT PRIMARY KEY, value TEXT);";

	/**
	 * Each key's text equals its constant name, and the legacy import looks up SharedPreferences
	 * entries under these same strings.
	 */
	private static final String PLOT_DEVICE_ID = "PLOT_DEVICE_ID";
	private static final String PLOT_PUBLIC_KEY = "PLOT_PUBLIC_KEY";
	private static final String PLOT_NOTIFICATIONS_TIMESTAMP = "PLOT_NOTIFICATIONS_TIMESTAMP";
	private static final String PLOT_LOCATION_TIMESTAMP = "PLOT_LOCATION_TIMESTAMP";
	private static final String PLOT_LOCATION_SERVICES_ENABLED = "PLOT_LOCATION_SERVICES_ENABLED";
	private static final String PLOT_APP_NAME = "PLOT_APP_NAME";
	private static final String PLOT_APP_VERSION = "PLOT_APP_VERSION";
	private static final String PLOT_PLATFORM = "PLOT_PLATFORM";
	private static final String PLOT_PLATFORM_VERSION = "PLOT_PLATFORM_VERSION";
	private static final String PLOT_FRAMEWORK = "PLOT_FRAMEWORK";
	private static final String PLOT_FRAMEWORK_VERSION = "PLOT_FRAMEWORK_VERSION";
	private static final String PLOT_HARDWARE_MANUFACTURER = "PLOT_HARDWARE_MANUFACTURER";
	private static final String PLOT_HARDWARE_MODEL = "PLOT_HARDWARE_MODEL";
	private static final String PLOT_PLOT_VERSION = "PLOT_PLOT_VERSION";
	private static final String PLOT_COOLDOWN_PERIOD = "PLOT_COOLDOWN_PERIOD";
	private static final String PLOT_COOLDOWN_PERIOD_OVERRIDE = "PLOT_COOLDOWN_PERIOD_OVERRIDE";
	private static final String PLOT_LAST_MATCH_TIMESTAMP = "PLOT_LAST_MATCH_TIMESTAMP";
	private static final String PLOT_ADVERTISER_OPT_OUT = "PLOT_ADVERTISER_OPT_OUT";
	private static final String PLOT_ADVERTISER_ID = "PLOT_ADVERTISER_ID";
	private static final String PLOT_SMALL_ICON = "PLOT_SMALL_ICON";
	private static final String PLOT_ACCENT_COLOR = "PLOT_ACCENT_COLOR";
	private static final String PLOT_GCM_TOKEN = "PLOT_GCM_TOKEN";
	private static final String PLOT_NOTIFICATION_FILTER = "PLOT_NOTIFICATION_FILTER";
	private static final String PLOT_CUSTOM_NOTIFICATION_HANDLER = "PLOT_CUSTOM_NOTIFICATION_HANDLER";
	private static final String PLOT_CUSTOM_GEOTRIGGER_HANDLER = "PLOT_CUSTOM_GEOTRIGGER_HANDLER";
	private static final String PLOT_BEACON_NOTIFICATION_VERSION = "PLOT_BEACON_NOTIFICATION_VERSION";
	private static final String PLOT_BEACON_UUID = "PLOT_BEACON_UUID";
	private static final String PLOT_NOTIFICATIONS_MINIMUM_UPDATE_INTERVAL = "PLOT_NOTIFICATIONS_MINIMUM_UPDATE_INTERVAL";
	private static final String PLOT_NOTIFICATIONS_FORCE_UPDATE = "PLOT_NOTIFICATIONS_FORCE_UPDATE";
	private static final String PLOT_NOTIFICATIONS_DISTANCE_TRIGGER = "PLOT_NOTIFICATIONS_DISTANCE_TRIGGER";
	private static final String PLOT_NOTIFICATIONS_LOCATION_LATITUDE = "PLOT_NOTIFICATIONS_LOCATION_LATITUDE";
	private static final String PLOT_NOTIFICATIONS_LOCATION_LONGITUDE = "PLOT_NOTIFICATIONS_LOCATION_LONGITUDE";
	private static final String PLOT_NOTIFICATIONS_LOCATION_ACCURACY = "PLOT_NOTIFICATIONS_LOCATION_ACCURACY";
	private static final String PLOT_SUSPEND_INTERVAL = "PLOT_SUSPEND_INTERVAL";
	private static final String PLOT_STORE_EVENTS = "PLOT_STORE_EVENTS";
}
