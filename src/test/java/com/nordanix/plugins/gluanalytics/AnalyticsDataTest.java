package com.nordanix.plugins.gluanalytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import standin.ShadowAdvertisingIdClient;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsDataTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowAdvertisingIdClient.reset();
    }

    @Test
    public void buildDefaultDescribesTheDevice() {
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.versionName = "2.5.1";
        // (1 << 32) | 5 is versionCodeMajor 1 above version code 5, which makes 4294967301; the
        // map must hold it whole, so the long form is used.
        info.setLongVersionCode((1L << 32) | 5);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setNetworkOperatorName("Carrier One");
        // fr_CA as the default locale gives the language and country entries checked below.
        Locale.setDefault(new Locale("fr", "CA"));
        // With Build.PRODUCT null, the device-name key is expected to be missing from the map, as
        // the last assertion checks.
        ReflectionHelpers.setStaticField(Build.class, "PRODUCT", null);

        Map<String, Object> data = AnalyticsData.buildDefault(app);

        assertEquals("2.5.1", data.get(AnalyticsData.S_APPLICATION_VERSION));
        assertEquals(4294967301L, data.get(AnalyticsData.S_APPLICATION_VERSION_CODE));
        assertEquals("Carrier One", data.get(AnalyticsData.S_CARRIER_NAME));
        assertEquals("CA", data.get(AnalyticsData.S_LOCALE_COUNTRY_CODE));
        assertEquals("fr", data.get(AnalyticsData.S_LOCALE_LANGUAGE_CODE));
        assertEquals(Build.VERSION.RELEASE, data.get(AnalyticsData.S_OS_VERSION));
        assertEquals(Build.MODEL, data.get(AnalyticsData.S_DEVICE_MODEL));
        assertEquals(Build.MANUFACTURER, data.get(AnalyticsData.S_DEVICE_MANUFACTURER));
        // The SDK versions are fixed strings; the short one is the long one cut before the dash.
        assertEquals("7.0.4-20cd20d", data.get(AnalyticsData.S_LONG_SDK_VERSION));
        assertEquals("7.0.4", data.get(AnalyticsData.S_SDK_VERSION));
        assertEquals(Arrays.asList(Build.SUPPORTED_ABIS), data.get(AnalyticsData.S_SUPPORTED_ABIS));
        assertFalse(data.containsKey(AnalyticsData.S_DEVICE_NAME));
    }

    @Test
    public void getAndroidIdReadsSecureSettings() {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        assertEquals("a1b2c3d4e5f60718", AnalyticsData.getAndroidId(app));
    }

    @Test
    public void getDeviceBootTimeSecSubtractsTheUptime() {
        // 3,600,500 ms is 3600.5 s of uptime, reported as 3600 with the half second dropped; the
        // boot time is then now minus 3600.
        SystemClock.setCurrentTimeMillis(3_600_500);
        Long[] timestamps = new Long[2];
        long boot = AnalyticsData.getDeviceBootTimeSec(timestamps);
        assertEquals(3600L, (long) timestamps[1]);
        assertEquals(timestamps[0] - 3600L, boot);
        // timestamps[0] is the wall clock in whole seconds.
        assertEquals(System.currentTimeMillis() / 1000, (long) timestamps[0]);
    }

    @Test
    public void getAdvertisingIdInfoOffTheMainThreadOnly() throws Exception {
        ShadowAdvertisingIdClient.setLimitAdTracking(true);
        AnalyticsData.AdvertisingIdInfo info = Executors.newSingleThreadExecutor()
                .submit(() -> AnalyticsData.getAdvertisingIdInfo(app)).get();
        assertNotNull(info.advertisingId);
        assertTrue(info.adTrackingLimited);

        assertNull(AnalyticsData.getAdvertisingIdInfo(app));
    }
}
