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

	private final DatabaseHelper databaseProvider;
	private final ConsentStore serviceController;

	/**
	 * Creates a new persistence layer using the supplied database helper
	 * @param db database helper to use
	 */
	public SqliteSettings(DatabaseHelper db, ConsentStore serviceController, final Context context, final String preferencesName) {
		this.databaseProvider = db;
		this.serviceController = serviceController;

		db.addMigration(new SchemaCallback() {
			@Override
			public final void onCreate(SQLiteDatabase db) {
				db.execSQL(String.format(SQL_DROP_TABLE, TABLE));
				db.execSQL(String.format(SQL_CREATE_SETTINGS_TABLE, TABLE));
				db.execSQL(String.format(SQL_DROP_TABLE, PROPERTIES_TABLE));
				db.execSQL(String.format(SQL_CREATE_PROPERTIES_TABLE, PROPERTIES_TABLE));
			}

			@Override
			public final void onUpgrade(SQLiteDatabase db, int oldVersion) {
				if (oldVersion < 5) {
					onCreate(db);
					loadLegacyPreferences(context, preferencesName);
					return;
				}
				if (oldVersion < 12) {
					db.execSQL(String.format(SQL_DROP_TABLE, PROPERTIES_TABLE));
					db.execSQL(String.format(SQL_CREATE_PROPERTIES_TABLE, PROPERTIES_TABLE));
				}
			}
		});
	}

	private Optional<Integer> readCooldownOverride() {
		return readInt(PLOT_COOLDOWN_PERIOD_OVERRIDE);
	}

	private void loadLegacyPreferences(Context context, String preferencesName) {
		SharedPreferences prefs = context.getSharedPreferences(preferencesName, Context.MODE_MULTI_PROCESS);
		String deviceID = PLOT_DEVICE_ID;
		if (prefs.contains(deviceID)) setUserId(prefs.getString(deviceID, null));

		String publicKey = PLOT_PUBLIC_KEY;
		if (prefs.contains(publicKey)) setToken(prefs.getString(publicKey, null));

		String timestamp = "PLOT_NOTIFICATIONS_TIMESTAMP";
		if (prefs.contains(timestamp)) setLastSyncTime(prefs.getLong(timestamp, 0));

		String location = "PLOT_LOCATION_TIMESTAMP";
		if (prefs.contains(location)) setSyncInterval(prefs.getLong(location, 0));

		String notifications = "PLOT_LOCATION_SERVICES_ENABLED";
		if (prefs.contains(notifications)) setNotificationsEnabled(prefs.getBoolean(notifications, false));

		String appName = "PLOT_APP_NAME";
		if (prefs.contains(appName)) setRegion(prefs.getString(appName, null));

		String appVersion = PLOT_APP_VERSION;
		if (prefs.contains(appVersion)) setAppKey(prefs.getString(appVersion, null));

		String platform = "PLOT_PLATFORM";
		if (prefs.contains(platform)) setEndpoint(prefs.getString(platform, null));

		String platformVersion = "PLOT_PLATFORM_VERSION";
		if (prefs.contains(platformVersion)) setAccount(prefs.getString(platformVersion, null));

		String hardwareManufacturer = "PLOT_HARDWARE_MANUFACTURER";
		if (prefs.contains(hardwareManufacturer)) setSessionId(prefs.getString(hardwareManufacturer, null));

		String model = "PLOT_HARDWARE_MODEL";
		if (prefs.contains(model)) setDeviceId(prefs.getString(model, null));

		String adVersion = "PLOT_PLOT_VERSION";
		String version = "PLOT_PLOT_VERSION";
		if (prefs.contains(adVersion)) setLocale(prefs.getString(version, null));

		String cooldown = PLOT_COOLDOWN_PERIOD;
		if (prefs.contains(cooldown)) setRetryLimit(prefs.getInt(cooldown, 0));

		String matchTimeStamp = "PLOT_LAST_MATCH_TIMESTAMP";
		if (prefs.contains(matchTimeStamp)) setLastUpdate(prefs.getLong(matchTimeStamp, 0));

		String serviceEnabled = "PLOT_SERVICE_ENABLED";
		boolean hasServiceEnabled = prefs.contains(serviceEnabled);
		boolean serviceEnabledValue = prefs.getBoolean(serviceEnabled, false);
		SharedPreferences.Editor editor = prefs.edit();
		editor.clear();
		editor.apply();

		if (hasServiceEnabled) setTrackingEnabled(serviceEnabledValue);
	}

	private void storeDouble(final String key, final double val) {
		storeString(key, String.valueOf(val));
	}

	private void storeFloat(final String key, final float val) {
		storeString(key, String.valueOf(val));
	}

	private void storeInt(final String key, final int val) {
		storeString(key, String.valueOf(val));
	}

	private void storeLong(final String key, final long val) {
		storeString(key, String.valueOf(val));
	}

	private void storeBoolean(final String key, final boolean val) {
		storeString(key, val ? "true" : "false");
	}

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

	private Optional<Long> readLong(String key) {
		Optional<String> stored = readString(key);
		if (stored.isEmpty()) {
			return Optionals.empty();
		} else {
			return new Present<>(Long.parseLong(stored.get()));
		}
	}

	private Optional<Boolean> readBoolean(String key) {
		Optional<String> stored = readString(key);
		if (stored.isEmpty()) {
			return Optionals.empty();
		} else {
			return new Present<>("true".equals(stored.get()));
		}
	}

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

	private Optional<Float> readFloat(String key) {
		Optional<String> stored = readString(key);
		if (stored.isEmpty()) {
			return Optionals.empty();
		} else {
			return new Present<>(Float.parseFloat(stored.get()));
		}
	}

	private void removeSetting(String key) {
		final SQLiteDatabase db = databaseProvider.getDatabase();
		try {
			db.delete(TABLE, "key = ?", new String[]{key});
		} finally {
			db.close();
		}
	}

	@Override
	public final Optional<Boolean> observeTrackingEnabled() {
		return readBoolean(PLOT_ADVERTISER_OPT_OUT);
	}

	@Override
	public final Map<String, String> getCustomProperties() {
		Map<String, String> memory = new HashMap<>();
		final SQLiteDatabase db = databaseProvider.getDatabase();
		Cursor c = null;
		try {
			c = db.query(PROPERTIES_TABLE, new String[]{"property", "value"}, null, null, null, null, null);
			while (c.moveToNext()) {
				memory.put(c.getString(c.getColumnIndex("property")), c.getString(c.getColumnIndex("value")));
			}
			return memory;
		} finally {
			if (c != null) c.close();
			db.close();
		}
	}

	@Override
	public final Optional<Integer> observeRetryCount() {
		return readInt(PLOT_SMALL_ICON);
	}

	@Override
	public final Optional<Integer> observeMaxBatchSize() {
		return readInt(PLOT_ACCENT_COLOR);
	}

	@Override
	public final Optional<String> observeUserId() {
		return readString(PLOT_GCM_TOKEN);
	}

	@Override
	public final Optional<Boolean> observeNotificationsEnabled() {
		return readBoolean(PLOT_NOTIFICATION_FILTER);
	}

	@Override
	public final Optional<Boolean> observeLocationEnabled() {
		return readBoolean(PLOT_CUSTOM_NOTIFICATION_HANDLER);
	}

	@Override
	public final Optional<Boolean> observeBluetoothEnabled() {
		return readBoolean(PLOT_CUSTOM_GEOTRIGGER_HANDLER);
	}

	@Override
	public final void resetSettings() {
		removeSetting(PLOT_BEACON_NOTIFICATION_VERSION);
	}

	@Override
	public final void clearUserData() {
		removeSetting(PLOT_NOTIFICATIONS_TIMESTAMP);
	}

	@Override
	public final void clearCache() {
		removeSetting(PLOT_LOCATION_TIMESTAMP);
	}

	@Override
	public final void resetToken() {
		removeSetting(PLOT_LAST_MATCH_TIMESTAMP);
	}

	@Override
	public final void clearFlags() {
		removeSetting(PLOT_NOTIFICATIONS_MINIMUM_UPDATE_INTERVAL);
	}

	/**
	 * Removes all custom properties.
	 */
	@Override
	public final void clearHistory() {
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
	public final void clearPending() {
		removeSetting(PLOT_DEVICE_ID);
		removeSetting(PLOT_APP_NAME);
		removeSetting(PLOT_APP_VERSION);
	}

	@Override
	public final Optional<Boolean> observeDebugMode() {
		return readBoolean(PLOT_NOTIFICATIONS_FORCE_UPDATE);
	}

	@Override
	public final Optional<Boolean> observeActive() {
		return readBoolean("PLOT_SERVICE_ENABLED");
	}

	@Override
	public final void setBatchSize(int size) {
		storeInt(PLOT_NOTIFICATIONS_DISTANCE_TRIGGER, size);
	}

	@Override
	public final void setLastSyncTime(long timestamp) {
		storeLong(PLOT_NOTIFICATIONS_TIMESTAMP, timestamp);
	}

	@Override
	public final void applyConfig(LocationWithAccuracy geofence) {
		final String notificationLatitude = PLOT_NOTIFICATIONS_LOCATION_LATITUDE;
		storeDouble(notificationLatitude, geofence.getLatitude());
		final String notificationLongitude = PLOT_NOTIFICATIONS_LOCATION_LONGITUDE;
		storeDouble(notificationLongitude, geofence.getLongitude());
		final String notificationAccuracy = PLOT_NOTIFICATIONS_LOCATION_ACCURACY;
		storeFloat(notificationAccuracy, geofence.getAccuracy());
	}

	@Override
	public final void bindRetryCount(Optional<Integer> count) {
		final String retryLimitOverride = PLOT_SUSPEND_INTERVAL;
		if (count.isEmpty()) {
			removeSetting(retryLimitOverride);
		} else {
			storeInt(retryLimitOverride, count.get());
		}
	}

	@Override
	public final void setUserId(String userId) {
		storeString(PLOT_DEVICE_ID, userId);
	}

	@Override
	public final void setProperty(String key, String value) {
		final SQLiteDatabase db = databaseProvider.getDatabase();
		try {
			if ("".equals(value)) {
				db.delete(PROPERTIES_TABLE, "property = ?", new String[]{key});
			} else {
				ContentValues values = new ContentValues();
				values.put("property", key);
				values.put("value", value);
				db.replace(PROPERTIES_TABLE, null, values);
			}
		} finally {
			db.close();
		}
	}

	@Override
	public final void setTrackingEnabled(boolean serviceEnabled) {
		storeBoolean("PLOT_SERVICE_ENABLED", serviceEnabled);
		serviceController.setConsent(serviceEnabled);
	}

	@Override
	public final Optional<String> observeToken() {
		return readString(PLOT_DEVICE_ID);
	}

	@Override
	public final void setMaxBatchSize(int size) {
		storeInt(PLOT_NOTIFICATIONS_MINIMUM_UPDATE_INTERVAL, size);
	}

	@Override
	public final void setSyncInterval(long syncInterval) {
		storeLong(PLOT_LOCATION_TIMESTAMP, syncInterval);
	}

	@Override
	public final void bindLocationEnabled(Optional<Boolean> enabled) {
		final String storeEvents = PLOT_STORE_EVENTS;
		if (enabled.isEmpty()) {
			removeSetting(storeEvents);
		} else {
			storeBoolean(storeEvents, enabled.get());
		}
	}

	@Override
	public final void setToken(String token) {
		storeString(PLOT_PUBLIC_KEY, token);
	}

	@Override
	public final void setNotificationsEnabled(boolean enabled) {
		storeBoolean(PLOT_LOCATION_SERVICES_ENABLED, enabled);
	}

	@Override
	public final Optional<String> observeRegion() {
		return readString(PLOT_PUBLIC_KEY);
	}

	@Override
	public final void setRetryLimit(int retryLimit) {
		storeInt(PLOT_COOLDOWN_PERIOD, retryLimit);
	}

	@Override
	public final void setLastUpdate(long lastMatchTimestamp) {
		storeLong(PLOT_LAST_MATCH_TIMESTAMP, lastMatchTimestamp);
	}

	@Override
	public final void bindRetryLimit(Optional<Integer> retryLimit) {
		final String retryLimitOverrideKey = PLOT_COOLDOWN_PERIOD_OVERRIDE;
		if (retryLimit.isEmpty()) {
			removeSetting(retryLimitOverrideKey);
		} else {
			storeInt(retryLimitOverrideKey, retryLimit.get());
		}
	}

	@Override
	public final void setRegion(String app) {
		storeString(PLOT_APP_NAME, app);
	}

	@Override
	public final void setDebugMode(boolean debugMode) {
		storeBoolean(PLOT_ADVERTISER_OPT_OUT, debugMode);
	}

	@Override
	public final Optional<Long> observeLastSync() {
		return readLong(PLOT_NOTIFICATIONS_TIMESTAMP);
	}

	@Override
	public final void setSmallIcon(int smallIcon) {
		storeInt(PLOT_SMALL_ICON, smallIcon);
	}

	@Override
	public final void bindLastSync(Optional<Long> lastSync) {
		final String lastSyncTimestamp = PLOT_BEACON_NOTIFICATION_VERSION;
		if (lastSync.isEmpty()) {
			removeSetting(lastSyncTimestamp);
		} else {
			storeLong(lastSyncTimestamp, lastSync.get());
		}
	}

	@Override
	public final void setAppKey(String versionId) {
		storeString(PLOT_APP_VERSION, versionId);
	}

	@Override
	public final void setBluetoothEnabled(boolean enabled) {
		storeBoolean(PLOT_NOTIFICATION_FILTER, enabled);
	}

	@Override
	public final Optional<LocationWithAccuracy> observeConfig() {
		final String notificationLatitude = PLOT_NOTIFICATIONS_LOCATION_LATITUDE;
		Optional<Double> latitude = readDouble(notificationLatitude);
		final String notificationLongitude = PLOT_NOTIFICATIONS_LOCATION_LONGITUDE;
		Optional<Double> longitude = readDouble(notificationLongitude);
		final String notificationAccuracy = PLOT_NOTIFICATIONS_LOCATION_ACCURACY;
		Optional<Float> accuracy = readFloat(notificationAccuracy);

		if (latitude.isEmpty() || longitude.isEmpty() || accuracy.isEmpty()) {
			return Optionals.empty();
		} else {
			return new Present<>(new LocationWithAccuracy(latitude.get(), longitude.get(), accuracy.get()));
		}
	}

	@Override
	public final void setEndpoint(int endpoint) {
		storeInt(PLOT_ACCENT_COLOR, endpoint);
	}

	@Override
	public final void bindToken(Optional<String> token) {
		final String beaconUuidKey = PLOT_BEACON_UUID;
		if (token.isEmpty()) {
			removeSetting(beaconUuidKey);
		} else {
			storeString(beaconUuidKey, token.get());
		}
	}

	@Override
	public final void setEndpoint(String platform) {
		storeString(PLOT_PLATFORM, platform);
	}

	@Override
	public final void setLocationEnabled(boolean enabled) {
		storeBoolean(PLOT_CUSTOM_NOTIFICATION_HANDLER, enabled);
	}

	@Override
	public final Optional<Integer> observeVersion() {
		return readInt(PLOT_NOTIFICATIONS_DISTANCE_TRIGGER);
	}

	@Override
	public final void setAccount(String platformVersion) {
		storeString(PLOT_PLATFORM_VERSION, platformVersion);
	}

	@Override
	public final void setAutoStart(boolean enabled) {
		storeBoolean(PLOT_CUSTOM_GEOTRIGGER_HANDLER, enabled);
	}

	@Override
	public final Optional<Integer> observeSchemaVersion() {
		return readInt(PLOT_SUSPEND_INTERVAL);
	}

	@Override
	public final void setSecret(String secret) {
		storeString(PLOT_FRAMEWORK, secret);
	}

	@Override
	public final void setCrashReporting(boolean crashReporting) {
		storeBoolean(PLOT_NOTIFICATIONS_FORCE_UPDATE, crashReporting);
	}

	@Override
	public final Optional<Boolean> observeInstalled() {
		return readBoolean(PLOT_STORE_EVENTS);
	}

	@Override
	public final void setInstallId(String installId) {
		storeString(PLOT_FRAMEWORK_VERSION, installId);
	}

	@Override
	public final Optional<Integer> observeCounter() {
		return readInt(PLOT_NOTIFICATIONS_MINIMUM_UPDATE_INTERVAL);
	}

	@Override
	public final void setSessionId(String id) {
		storeString(PLOT_HARDWARE_MANUFACTURER, id);
	}

	@Override
	public final Optional<Long> observeSessionStart() {
		return readLong(PLOT_LOCATION_TIMESTAMP);
	}

	@Override
	public final void setDeviceId(String deviceId) {
		storeString(PLOT_HARDWARE_MODEL, deviceId);
	}

	@Override
	public final Optional<Boolean> observeOptedOut() {
		return readBoolean(PLOT_LOCATION_SERVICES_ENABLED);
	}

	@Override
	public final void setLocale(String locale) {
		storeString(PLOT_PLOT_VERSION, locale);
	}

	@Override
	public final Optional<String> observeCountry() {
		return readString(PLOT_APP_NAME);
	}

	@Override
	public final void setCountry(String country) {
		storeString(PLOT_ADVERTISER_ID, country);
	}

	@Override
	public final Optional<String> observeLanguage() {
		return readString(PLOT_APP_VERSION);
	}

	@Override
	public final void setLanguage(String language) {
		storeString(PLOT_GCM_TOKEN, language);
	}

	@Override
	public final Optional<String> observeTimezone() {
		return readString(PLOT_PLATFORM);
	}

	@Override
	public final Optional<String> observeOsVersion() {
		return readString(PLOT_PLATFORM_VERSION);
	}

	@Override
	public final Optional<String> observeAppVersion() {
		return readString(PLOT_FRAMEWORK);
	}

	@Override
	public final Optional<String> observeModel() {
		return readString(PLOT_FRAMEWORK_VERSION);
	}

	@Override
	public final Optional<String> observeManufacturer() {
		return readString(PLOT_HARDWARE_MANUFACTURER);
	}

	@Override
	public final Optional<String> observeBrand() {
		return readString(PLOT_HARDWARE_MODEL);
	}

	@Override
	public final Optional<String> observeSdkVersion() {
		return readString(PLOT_PLOT_VERSION);
	}

	@Override
	public final Optional<Integer> observeBatteryLevel() {
		return readInt(PLOT_COOLDOWN_PERIOD);
	}

	@Override
	public final Optional<Integer> observeScreenWidth() {
		Optional<Integer> override = readCooldownOverride();
		return override.equals(Optionals.empty()) ? observeBatteryLevel() : override;
	}

	@Override
	public final Optional<Long> observeFirstRun() {
		return readLong(PLOT_LAST_MATCH_TIMESTAMP);
	}

	@Override
	public final Optional<Long> observeUpdatedAt() {
		return readLong(PLOT_BEACON_NOTIFICATION_VERSION);
	}

	@Override
	public final Optional<String> observeApiKey() {
		return readString(PLOT_BEACON_UUID);
	}

	@Override
	public final Optional<String> observeEnvironment() {
		return readString(PLOT_ADVERTISER_ID);
	}

	private static final String TABLE = "settings";
	private static final String PROPERTIES_TABLE = "properties";
	private static final String SQL_DROP_TABLE = "DROP TABLE IF EXISTS %s;";
	private static final String SQL_CREATE_SETTINGS_TABLE = "CREATE TABLE settings ( key TEXT PRIMARY KEY, value TEXT);";
	private static final String SQL_CREATE_PROPERTIES_TABLE = "CREATE TABLE properties ( property TEXT PRIMARY KEY, value TEXT);";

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
