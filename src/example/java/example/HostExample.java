/*
 * Builds one simulated device through Robolectric's package manager, settings, clock, telephony
 * and connectivity shadows, then calls FuelMetrics and AnalyticsData in turn and prints each
 * answer. The order matters: the device state is set before any job reads it, Startup comes before
 * every FuelMetrics job, and the main looper is idled before the asynchronous answers are awaited,
 * because the Play task listeners only run on it. The asynchronous jobs return nothing themselves;
 * each answer arrives as a callback that ShadowFuelMetricsNative records under the listener number
 * passed in. install and sign are public because FuelMetricsTest builds its packages with them.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.ea.fuel.metrics.FuelMetrics;
import com.nordanix.plugins.gluanalytics.AnalyticsData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSigningInfo;

import java.security.SecureRandom;
import java.util.concurrent.Executors;

import standin.ShadowFuelMetricsNative;

/**
 * Plays the hosts' part, under Robolectric as the Android host: the native library that calls
 * FuelMetrics and the analytics SDK that calls AnalyticsData. It sets up a device, runs every job
 * once and prints the results, then what the native library's stand-in received.
 * Run it with: mvn -q test -Dtest=HostExample
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    /**
     * The method asserts nothing, so it fails only if a call throws; its use is the printed trace.
     */
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();

        // The device: this app's version, APK path and signing certificate, three installed
        // packages, an Android ID, a carrier, an hour of uptime and an active network through a VPN.
        PackageInfo self = shadowOf(pm).getInternalMutablePackageInfo(app.getPackageName());
        // Changing the internal PackageInfo changes what the package manager answers for this app,
        // so these version fields are what buildDefault reports later.
        self.versionName = "1.4.2";
        self.setLongVersionCode(142);
        self.applicationInfo.sourceDir = "/data/app/" + app.getPackageName() + "-1/base.apk";
        // The signature bytes are just the string's characters, not a parsed certificate; getSData
        // only hashes them, so any bytes will do.
        sign(self, new Signature("308201a2a00302010202".getBytes()));
        // getIData reports this installer for the app; without this call it answers "-".
        pm.setInstallerPackageName(app.getPackageName(), "com.android.vending");
        // Of the three packages, only the vendor tool has a source path under /system/, the prefix
        // that the getPData calls below skip, and it records no installer.
        install(pm, "com.example.camera", "Camera Plus", "/data/app/com.example.camera-1/base.apk", "com.android.vending",
                "android.permission.CAMERA", "android.permission.RECORD_AUDIO");
        install(pm, "com.example.sms", "Sms Reader", "/mnt/expand/sms.apk", "com.thirdparty.store",
                "android.permission.READ_SMS");
        install(pm, "com.vendor.tool", "Vendor Tool", "/system/priv-app/tool.apk", null, "android.permission.CAMERA");
        // %016x prints the random 64-bit value as 16 hex digits, zero-padded, so 255 would become
        // 00000000000000ff and a negative value prints as its two's complement; the ID always has
        // 16 digits.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID,
                String.format("%016x", new SecureRandom().nextLong()));
        // Under Robolectric this clock also drives uptime, so 3,600,000 ms gives
        // getDeviceBootTimeSec an uptime of 3600 s and a boot time one hour before now.
        SystemClock.setCurrentTimeMillis(3_600_000);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperatorName("Carrier One");
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // WIFI plus VPN on the active network makes isVPNConnected answer true; with WIFI alone it
        // would answer false.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), capabilities);

        // The native library's part.
        FuelMetrics.Startup(app);
        // Startup must come first; before it, every job answers er:nlcx or false.
        print("1 Startup, isReady", FuelMetrics.isReady() + ", native library started " + ShadowFuelMetricsNative.isStarted());
        print("2 checkWP", FuelMetrics.checkWP());
        print("3 getIData", FuelMetrics.getIData());
        // Entries are separated by ";" and hold a name, then an optional weight and an optional
        // tag after colons. FuelMetricsTest's expected output shows a missing weight counting as 1
        // and a tag standing in for the entry's position. So Camera Plus scores 2 + 1 = 3 for
        // CAMERA and RECORD_AUDIO.
        String permissions = "android.permission.CAMERA:2;android.permission.READ_SMS;android.permission.RECORD_AUDIO:1:mic";
        // Threshold 1 drops packages that score 0, the com.excluded. prefix drops packages by
        // name, and /system/ drops Vendor Tool by its source path.
        print("4 getPData", FuelMetrics.getPData(1, permissions, "com.excluded.", "/system/"));
        // Answers later, from another thread, through a NativeCallback to listener 5; the call
        // itself returns nothing.
        FuelMetrics.getPDataAsync(1, permissions, "com.excluded.", "/system/", 5);
        print("5 getPDataAsync", "started, answers listener 5");
        print("6 getSData", FuelMetrics.getSData("SHA-256"));
        byte[] nonce = new byte[32];
        new SecureRandom().nextBytes(nonce);
        // The nonce goes in as raw bytes; the answer for listener 7 comes only once the main
        // looper runs the Play task listener.
        FuelMetrics.reqAData(nonce, "example-api-key", 7);
        print("7 reqAData", "requested, answers listener 7");
        new SecureRandom().nextBytes(nonce);
        // The cloud project number is passed as a string of digits; FuelMetrics answers er:k for
        // one that holds other characters.
        FuelMetrics.reqPIAData(Base64.encodeToString(nonce, Base64.URL_SAFE | Base64.NO_WRAP), "123456789012", 8);
        print("8 reqPIAData", "requested, answers listener 8");
        print("9 isVPNConnected", FuelMetrics.isVPNConnected());

        // The analytics SDK's part.
        print("10 buildDefault", AnalyticsData.buildDefault(app));
        print("11 getAndroidId", AnalyticsData.getAndroidId(app));
        // Runs on a worker thread because on the main thread getAdvertisingIdInfo answers null;
        // get() blocks until the worker is done.
        AnalyticsData.AdvertisingIdInfo ad = Executors.newSingleThreadExecutor()
                .submit(() -> AnalyticsData.getAdvertisingIdInfo(app)).get();
        print("12 getAdvertisingIdInfo", ad.advertisingId + ", limited " + ad.adTrackingLimited);
        // The array is passed in to be filled with the current time and the uptime, both in
        // seconds, which the print below reads back.
        Long[] timestamps = new Long[2];
        print("13 getDeviceBootTimeSec", AnalyticsData.getDeviceBootTimeSec(timestamps)
                + " (now " + timestamps[0] + ", up " + timestamps[1] + ")");

        // Play task listeners run on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Callbacks the native library received:");
        // Three callbacks are expected, for listeners 5, 7 and 8. The 10 s wait covers
        // getPDataAsync, which finishes on its own thread, while 7 and 8 were delivered by the
        // idle above.
        for (ShadowFuelMetricsNative.Callback callback : ShadowFuelMetricsNative.awaitCallbacks(3, 10_000))
            System.out.println("  " + callback);
        // Shutdown clears the native library's started flag, which the next line prints.
        FuelMetrics.Shutdown();
        print("Shutdown", "native library started " + ShadowFuelMetricsNative.isStarted());
    }

    /** Installs a package on the device, as the store named by installer would; the tests use it too. */
    public static void install(PackageManager pm, String packageName, String label, String sourceDir, String installer,
            String... permissions) {
        // The package gets its requested permissions, a non-localized label and a source path; no
        // version code is set, so getPData reports vc:0.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.requestedPermissions = permissions;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.sourceDir = sourceDir;
        shadowOf(pm).installPackage(info);
        // With a null installer none is recorded, and getPData then shows in:"-".
        if (installer != null)
            pm.setInstallerPackageName(packageName, installer);
    }

    /** Gives the package one signer, the certificate, as its whole signing history; the tests use it too. */
    public static void sign(PackageInfo info, Signature certificate) {
        // SigningInfo is created and filled through Robolectric's shadow, not through a
        // constructor.
        info.signingInfo = Shadow.newInstanceOf(SigningInfo.class);
        ShadowSigningInfo signing = Shadow.extract(info.signingInfo);
        // The current signers and the signing history both hold the same certificate, so whichever
        // list getSData reads gives the same hash.
        signing.setSignatures(new Signature[] {certificate});
        signing.setPastSigningCertificates(new Signature[] {certificate});
    }

    private static void print(String job, Object result) {
        System.out.println(job + ": " + result);
    }
}
