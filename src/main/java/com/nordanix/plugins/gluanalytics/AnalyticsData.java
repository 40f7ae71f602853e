package com.nordanix.plugins.gluanalytics;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.nordanix.plugins.gluanalytics.util.CollectionUtil;
import com.nordanix.plugins.gluanalytics.util.Common;
import com.nordanix.plugins.gluanalytics.util.YLogger;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
* Class for building up data that is associated with player analytics events.
*/
public class AnalyticsData {

    /**
     * This class only holds static helpers and constants.
     */
    private AnalyticsData() {
    }

    /** Map keys */
    public static final String S_SDK_VERSION = "sdkVersion";

    public static final String S_LONG_SDK_VERSION = "longSdkVersion";

    public static final String S_APPLICATION_VERSION = "applicationVersion";
    public static final String S_APPLICATION_VERSION_CODE = "applicationVersionCode";

    /** Default locale language code */
    public static final String S_LOCALE_LANGUAGE_CODE = "localeLanguageCode";

    /** Default locale country code */
    public static final String S_LOCALE_COUNTRY_CODE = "localeCountryCode";

    public static final String S_CARRIER_NAME = "carrierName";
    public static final String S_UNITY_VERSION = "unityVer";
    public static final String S_PRE_INIT_TIME = "preInitTime";

    /** Version of the device's operating system */
    public static final String S_OS_VERSION = "osVersion";

    public static final String S_DEVICE_MODEL = "deviceModel";
    public static final String S_DEVICE_NAME = "deviceName";
    public static final String S_DEVICE_MANUFACTURER = "deviceManufacturer";
    public static final String S_SUPPORTED_ABIS = "supportedABIs";

    // GPU info
    /** GL renderer name */
    public static final String S_GPU_RENDERER = "gpuDeviceName";
    /** GL vendor name */
    public static final String S_GPU_VENDOR = "gpuDeviceVendor";

    public static final String S_USER_ID = "userIdentifier";

    public static final String S_DEVICE_TIER = "deviceTier";

    public static final String S_DEVICE_TIER_FALLBACK = "deviceTierFallback";

    public static final String S_CPU_CORE_COUNT = "cpuCoreCount";

    private static final YLogger sLog = YLogger.create(AnalyticsData.class);

    public static Map<String, Object> buildDefault(Context context) {
        // Keys whose value is null are dropped by cleanEmpty before returning. Empty strings are
        // kept.
        Map<String, Object> res = CollectionUtil.createMap();

        // application version
        try {
            res.put(S_APPLICATION_VERSION, context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
            res.put(S_APPLICATION_VERSION_CODE, Common.packageVersionCode(context));
        } catch (PackageManager.NameNotFoundException e) {
            sLog.e("BUILD_ANALYTICS_DATA.ERROR", "m", "no package version", "e", e);
        }

        res.put(S_LOCALE_COUNTRY_CODE, Locale.getDefault().getCountry());
        res.put(S_LOCALE_LANGUAGE_CODE, Locale.getDefault().getLanguage());

        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // A device without telephony may have no manager. Then the carrier key is left out, while
        // a device with no network operator gets "".
        if (tm != null)
            res.put(S_CARRIER_NAME, tm.getNetworkOperatorName());

        res.put(S_OS_VERSION, Build.VERSION.RELEASE);
        res.put(S_DEVICE_MODEL, Build.MODEL);
        res.put(S_DEVICE_MANUFACTURER, Build.MANUFACTURER);
        res.put(S_DEVICE_NAME, Build.PRODUCT);

        // Strip the build suffix to get a more easily parsed version number
        String version = "7.0.4-20cd20d";
        res.put(S_LONG_SDK_VERSION, version);
        // For "7.0.4-20cd20d" the match is "7.0.4". If nothing matches, only the long version is
        // reported.
        Matcher m = Pattern.compile("^[\\d\\.]+").matcher(version);
        if (m.find())
            res.put(S_SDK_VERSION, m.group());

        res.put(S_SUPPORTED_ABIS, abis21());

        return cleanEmpty(res);
    }

    public static String getAndroidId(Context context) {
        try {
            return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            sLog.e("BUILD_ANALYTICS_DATA.ERROR", "m", "no Android ID", "e", e);
            return null;
        }
    }

    /**
     * Wrapper around the Google Play Services advertising ID APIs. It's a snapshot in time to include the ad
     * tracking limit flag that can be updated by the end user. If you keep references to this data
     * you should be aware that it is volatile and could change without you knowing.
     */
    public static class AdvertisingIdInfo {
        public final String advertisingId;
        public final boolean adTrackingLimited;

        public AdvertisingIdInfo(String advertisingId, boolean adTrackingLimited) {
            this.advertisingId = advertisingId;
            this.adTrackingLimited = adTrackingLimited;
        }
    }

    /**
     * AdvertisingIdClient blocks and throws on the main thread. Called from there, this logs the
     * exception and returns null, so call it from a background thread.
     */
    public static AdvertisingIdInfo getAdvertisingIdInfo(Context context) {
        if (!hasGooglePlayServices())
            return null;
        try {
            long t1 = System.nanoTime();
            AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
            long delta = System.nanoTime() - t1;
            // The delta is in nanoseconds.
            sLog.i("getAdvertisingIdInfo.timer", "delta", delta);
            return new AdvertisingIdInfo(info.getId(), info.isLimitAdTrackingEnabled());
        } catch (Exception e) {
            sLog.i("getAdvertisingIdInfo.exception", "e", e);
            return null;
        }
    }

    private static boolean hasGooglePlayServices() {
        return true;
    }

    /**
     * Calculate the approximate timestamp of when the device was booted. The system
     * clock must be assumed to be accurate and it also must not be changed while the app is running.
     * 
     * @param timestamps
     *            Receives the current time and the elapsed realtime, both in seconds.
     */
    public static long getDeviceBootTimeSec(final Long[] timestamps) {
        // The array must hold at least two elements. Both values are truncated to whole seconds
        // separately, so the result can be off by one second.
        timestamps[0] = System.currentTimeMillis() / 1000;
        timestamps[1] = SystemClock.elapsedRealtime() / 1000;
        // Elapsed realtime includes deep sleep, so this is the boot moment. For example, a current
        // time of 1000000 s and an uptime of 3600 s give 996400.
        return timestamps[0] - timestamps[1];
    }

    /**
     * This returns a new map and leaves the input unchanged.
     */
    private static Map<String, Object> cleanEmpty(Map<String, Object> map) {
        Map<String, Object> res = CollectionUtil.createMap();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            if (e.getValue() != null)
                res.put(e.getKey(), e.getValue());
        }
        return res;
    }

    private static List<String> abis21() {
        final String[] abis = Build.SUPPORTED_ABIS;
        // A null array yields an empty list, so the ABI key is always present.
        return abis == null ? Collections.<String>emptyList() : Arrays.asList(abis);
    }

    private static List<String> abis4() {
        List<String> abis = new ArrayList<>();
        if (Build.CPU_ABI != null)
            abis.add(Build.CPU_ABI);
        if (Build.CPU_ABI2 != null)
            abis.add(Build.CPU_ABI2);
        return abis;
    }
}
