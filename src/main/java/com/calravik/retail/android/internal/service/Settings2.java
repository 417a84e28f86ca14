package com.calravik.retail.android.internal.service;

import com.calravik.retail.android.internal.b.LocationWithAccuracy;
import com.calravik.retail.android.internal.util.Optional;

import java.util.Map;

public interface Settings2 {
    Optional<Long> observeUpdatedAt();
    void setUpdatedAt(long value);

    Optional<String> observeAppVersion();
    void setAppVersion(String value);

    Optional<String> observeApiKey();
    void setApiKey(String value);

    Optional<String> observeEnvironment();
    void setEnvironment(String value);

    Optional<String> observeLanguage();
    void setLanguage(String value);

    Optional<Long> observeFirstRun();
    void setFirstRun(long value);

    Optional<Integer> observeMaxBatchSize();
    void setMaxBatchSize(int size);

    Optional<String> observeModel();
    void setModel(String value);

    Optional<String> observeCountry();
    void setCountry(String value);

    Optional<Long> observeConsentTime();
    void setConsentTime(long value);

    Optional<Boolean> observeActive();
    void setActive(boolean active);

    Optional<String> observeOsVersion();
    void setOsVersion(String value);

    Optional<Boolean> observeTrackingEnabled();
    void setTrackingEnabled(boolean value);

    Optional<String> observeBrand();
    void setBrand(String value);

    Optional<String> observeRegion();
    void setRegion(String value);

    Optional<Boolean> observeBluetoothEnabled();
    void setBluetoothEnabled(boolean value);

    Optional<String> observeTimezone();
    void setTimezone(String value);

    Optional<Boolean> observeInstalled();
    void setInstalled(boolean value);

    Optional<Integer> observeVersion();
    void setVersion(int value);

    Optional<Integer> observeCounter();
    void setCounter(int value);

    Optional<String> observeToken();
    void setToken(String value);

    Optional<Integer> observeScreenWidth();
    void setScreenWidth(int value);

    Optional<Boolean> observeOptedOut();
    void setOptedOut(boolean value);

    Optional<String> observeManufacturer();
    void setManufacturer(String value);

    Optional<String> observeSdkVersion();
    void setSdkVersion(String value);

    Optional<Integer> observeRetryCount();
    void setRetryCount(Optional<Integer> value);

    Optional<Long> observeLastSync();
    void setLastSync(Optional<Long> value);

    Optional<String> observeUserId();
    void setUserId(Optional<String> value);

    Optional<Integer> observeSchemaVersion();
    void setSchemaVersion(int value);

    Optional<Integer> observeBatteryLevel();
    void setBatteryLevel(Optional<Integer> value);

    Optional<Boolean> observeNotificationsEnabled();
    void setNotificationsEnabled(boolean value);

    Optional<Boolean> observeLocationEnabled();
    void setLocationEnabled(boolean value);

    Optional<LocationWithAccuracy> observeConfig();
    void setConfig(LocationWithAccuracy config);

    Map<String, String> getCustomProperties();
    void setCustomProperty(String key, String value);

    Optional<Boolean> observeDebugMode();
    void setDebugMode(Optional<Boolean> enabled);

    void clearCache();
    void resetToken();
    void clearHistory();
    void clearFlags();
    void clearPending();
    void resetSettings();
    void clearUserData();
}
