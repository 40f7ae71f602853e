package com.ea.fuel.metrics;

import static example.HostExample.install;
import static example.HostExample.sign;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.util.Base64;

import com.google.android.gms.common.ConnectionResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

import java.security.MessageDigest;
import java.util.List;

import standin.ShadowFuelMetricsNative;
import standin.ShadowFuelMetricsNative.Callback;
import standin.ShadowGoogleApiAvailability;

@RunWith(RobolectricTestRunner.class)
public class FuelMetricsTest {

    private static final String CAMERA = "android.permission.CAMERA";
    private static final String SMS = "android.permission.READ_SMS";
    private static final String CONTACTS = "android.permission.READ_CONTACTS";

    private Application app;
    private PackageManager pm;

    @Before
    public void setUp() {
        // The stand-ins keep static state, which Robolectric resets only for its own shadows.
        ShadowFuelMetricsNative.reset();
        ShadowGoogleApiAvailability.reset();
        app = RuntimeEnvironment.getApplication();
        pm = app.getPackageManager();
        // A real device records an APK path for every package, this app included.
        shadowOf(pm).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.sourceDir =
                "/data/app/" + app.getPackageName() + "-1/base.apk";
        // Passing a wrapper lets startupAndShutdownReachTheNativeLibrary check that FuelMetrics
        // stores app itself, so Startup must keep the application context, not the context it is
        // given.
        FuelMetrics.Startup(new ContextWrapper(app));
    }

    /**
     * Every getPData test here excludes names that start with com.excluded. and source paths that
     * start with /system/ignored/.
     */
    private String pData(int threshold, String permissions) {
        return FuelMetrics.getPData(threshold, permissions, "com.excluded.", "/system/ignored/");
    }

    @Test
    public void startupAndShutdownReachTheNativeLibrary() {
        assertTrue(FuelMetrics.isReady());
        assertTrue(ShadowFuelMetricsNative.isStarted());
        assertEquals(app, ReflectionHelpers.getStaticField(FuelMetrics.class, "context"));
        FuelMetrics.Shutdown();
        assertFalse(ShadowFuelMetricsNative.isStarted());
    }

    @Test
    public void checkWPReportsNoDebugger() {
        // This assertion shows checkWP answering false when no debugger is attached, as in a plain
        // test run.
        assertFalse(FuelMetrics.checkWP());
    }

    @Test
    public void getIDataGivesTheInstallerOrDash() {
        // No installer is recorded for this app yet, so getIData answers "-"; after
        // setInstallerPackageName it answers that package name.
        assertEquals("-", FuelMetrics.getIData());
        pm.setInstallerPackageName(app.getPackageName(), "com.android.vending");
        assertEquals("com.android.vending", FuelMetrics.getIData());
    }

    @Test
    public void getPDataScoresInstalledPackages() {
        install(pm, "com.example.camera", "Camera Plus", "/data/app/com.example.camera-1/base.apk", "com.android.vending", CAMERA, SMS);
        install(pm, "com.example.sms", "Sms Reader", "/mnt/expand/sms.apk", "com.thirdparty.store", SMS, "android.permission.INTERNET");
        install(pm, "com.example.plain", "Plain", "/data/app/com.example.plain-1/base.apk", null, CONTACTS);

        // Tracing the scores: CAMERA weighs 2, SMS has no weight and counts 1, and CONTACTS weighs
        // 1 with tag c. Camera Plus holds CAMERA and SMS, so it scores 2 + 1 = 3 and is listed by
        // positions 1 and 2. Sms Reader holds only SMS, which gives 1:2, and INTERNET is not in
        // the list. Plain scores 1 and shows its tag in place of position 3. pc:4 counts the three
        // packages plus this app, which scores 0 and is left out. sd appears only for the path
        // outside /data/app, and in appears only for installers other than com.android.vending.
        assertEquals("{pc:4,sp:["
                + "{pk:\"com.example.camera\",vc:0,la:\"Camera Plus\",sc:\"3:1,2\"},"
                + "{pk:\"com.example.sms\",vc:0,la:\"Sms Reader\",sd:\"/mnt/expand/sms.apk\",in:\"com.thirdparty.store\",sc:\"1:2\"},"
                + "{pk:\"com.example.plain\",vc:0,la:\"Plain\",in:\"-\",sc:\"1:c\"}]}",
                pData(1, CAMERA + ":2;" + SMS + ";" + CONTACTS + ":1:c"));
    }

    @Test
    public void getPDataSkipsExcludedIgnoredAndLowScoringPackages() {
        install(pm, "com.excluded.app", "Excluded", "/data/app/com.excluded.app-1/base.apk", null, CAMERA);
        install(pm, "com.example.system", "System", "/system/ignored/sys.apk", null, CAMERA);
        install(pm, "com.example.low", "Low", "/data/app/com.example.low-1/base.apk", "com.google.android.packageinstaller", SMS);
        install(pm, "com.example.high", "High", "/data/app/com.example.high-1/base.apk", "com.google.android.packageinstaller", CAMERA, SMS);

        String high = "{pk:\"com.example.high\",vc:0,la:\"High\",sc:\"4:1,2\"}]}";
        // At threshold 4, with CAMERA weighing 3, High scores 3 + 1 = 4 and stays, while Low
        // scores 1 and is dropped; pc:5 still counts all four packages plus this app. High's
        // installer, com.google.android.packageinstaller, like com.android.vending, leaves out the
        // in field.
        assertEquals("{pc:5,sp:[" + high, pData(4, CAMERA + ":3;" + SMS));
        // A weight that is not a number fails the whole call with {er:"ex"}; the entry is not
        // simply skipped.
        assertEquals("{er:\"ex\"}", pData(1, CAMERA + ":two"));
        // An empty list skips nothing.
        assertEquals("{pc:5,sp:[{pk:\"com.excluded.app\",vc:0,la:\"Excluded\",in:\"-\",sc:\"3:1\"}," + high,
                FuelMetrics.getPData(3, CAMERA + ":3;" + SMS, "", "/system/ignored/"));
        // The excluded and the system package both score 3, so once their prefix is empty they
        // pass threshold 3, while Low, at 1, is still dropped. The system package shows sd because
        // its path lies outside /data/app.
        assertEquals("{pc:5,sp:[{pk:\"com.example.system\",vc:0,la:\"System\",sd:\"/system/ignored/sys.apk\",in:\"-\",sc:\"3:1\"}," + high,
                FuelMetrics.getPData(3, CAMERA + ":3;" + SMS, "com.excluded.", ""));
    }

    @Test
    public void getPDataAsyncDeliversTheSameJsonFromAnotherThread() throws Exception {
        install(pm, "com.example.camera", "Camera Plus", "/data/app/com.example.camera-1/base.apk", null, CAMERA);
        // The synchronous result is the reference that the asynchronous answer must match.
        String expected = pData(1, CAMERA);

        FuelMetrics.getPDataAsync(1, CAMERA, "com.excluded.", "/system/ignored/", 42L);

        // No looper idle is needed because getPDataAsync answers from its own thread, so the test
        // only waits, up to 10 s, for the first callback.
        List<Callback> callbacks = ShadowFuelMetricsNative.awaitCallbacks(1, 10_000);
        assertEquals(1, callbacks.size());
        assertEquals(42L, callbacks.get(0).listener);
        assertEquals(expected, callbacks.get(0).data);
        // Only the sign of value is checked on success; the failure answers elsewhere carry -1.
        assertTrue(callbacks.get(0).value >= 0);
    }

    @Test
    public void getSDataHashesTheSigningCertificate() throws Exception {
        // Five arbitrary bytes serve as the certificate; getSData must hash exactly these bytes
        // with the named algorithm and give the digest as base64 with no line breaks.
        Signature cert = new Signature(new byte[] {1, 2, 3, 4, 5});
        sign(shadowOf(pm).getInternalMutablePackageInfo(app.getPackageName()), cert);

        String sha256 = Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(cert.toByteArray()), Base64.NO_WRAP);
        assertEquals(sha256, FuelMetrics.getSData("SHA-256"));
        // An algorithm name that MessageDigest does not know gives er:ex.
        assertEquals("er:ex", FuelMetrics.getSData("NO-SUCH-DIGEST"));
    }

    @Test
    public void getSDataWithoutSigningInfo() {
        shadowOf(pm).getInternalMutablePackageInfo(app.getPackageName()).signingInfo = null;
        // Without signing info, getSData answers er:nlsi and hashes nothing.
        assertEquals("er:nlsi", FuelMetrics.getSData("SHA-256"));
    }

    @Test
    public void isVPNConnectedReadsTheActiveNetworksTransport() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), capabilities);
        assertFalse(FuelMetrics.isVPNConnected());

        // The same capabilities object is changed after registration and the next call sees the
        // VPN, so isVPNConnected reads the capabilities afresh on each call.
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        assertTrue(FuelMetrics.isVPNConnected());
    }

    @Test
    public void everyJobAnswersAnErrorBeforeStartup() throws Exception {
        // Clearing the stored context alone puts FuelMetrics in its before-Startup state; the
        // native started flag is left as it is.
        ReflectionHelpers.setStaticField(FuelMetrics.class, "context", null);

        assertFalse(FuelMetrics.isReady());
        assertEquals("er:nlcx", FuelMetrics.getIData());
        // getPData wraps the code as JSON, {er:"nlcx"}, while the other string jobs answer it
        // bare.
        assertEquals("{er:\"nlcx\"}", pData(0, CAMERA));
        assertEquals("er:nlcx", FuelMetrics.getSData("SHA-256"));
        // isVPNConnected has no error string; without a context it answers false.
        assertFalse(FuelMetrics.isVPNConnected());
        FuelMetrics.reqAData(new byte[32], "key", 1L);
        FuelMetrics.reqPIAData("AAAAAAAAAAAAAAAAAAAAAA", "123", 2L);

        // A timeout of 0 does not wait at all, so both failures must already have been answered
        // during the calls themselves, in call order; the first also carries value -1.
        List<Callback> callbacks = ShadowFuelMetricsNative.awaitCallbacks(2, 0);
        assertEquals("er:nlcx", callbacks.get(0).data);
        assertEquals(-1L, callbacks.get(0).value);
        assertEquals("er:nlcx", callbacks.get(1).data);
    }

    /** Runs a request, delivers its Play task listeners, and returns the one callback it gave. */
    private Callback answer(Runnable request) throws InterruptedException {
        // reset drops the callbacks of earlier requests, so the one returned belongs to this
        // request.
        ShadowFuelMetricsNative.reset();
        request.run();
        // The Play task listeners are queued on the main looper, and idling runs them, so the
        // callback exists before the zero-timeout read below; requiring exactly one catches a
        // request that answers twice.
        shadowOf(Looper.getMainLooper()).idle();
        List<Callback> callbacks = ShadowFuelMetricsNative.awaitCallbacks(1, 0);
        assertEquals(1, callbacks.size());
        return callbacks.get(0);
    }

    @Test
    public void reqADataDeliversTheAttestationJws() throws Exception {
        byte[] nonce = new byte[32];
        nonce[0] = 9;
        Callback result = answer(() -> FuelMetrics.reqAData(nonce, "api-key", 7L));

        // Success means value 0 and data in JWS form: three dot-separated parts, the middle one a
        // web-safe base64 payload that must hold the nonce as standard base64 and this app's
        // package name.
        assertEquals(0L, result.value);
        String[] parts = result.data.split("\\.");
        assertEquals(3, parts.length);
        String payload = new String(Base64.decode(parts[1], Base64.URL_SAFE));
        assertTrue(payload, payload.contains(Base64.encodeToString(nonce, Base64.NO_WRAP)));
        assertTrue(payload, payload.contains(app.getPackageName()));
    }

    @Test
    public void reqADataErrors() throws Exception {
        // An 8-byte nonce fails in the attestation call and comes back with that failure's code
        // after er:f:. An empty API key is refused with er:k.
        assertEquals("er:f:10", answer(() -> FuelMetrics.reqAData(new byte[8], "api-key", 7L)).data);
        assertEquals("er:k", answer(() -> FuelMetrics.reqAData(new byte[32], "", 7L)).data);
        // With Play services reported missing, the answer is er:ns with value -1.
        ShadowGoogleApiAvailability.setStatus(ConnectionResult.SERVICE_MISSING);
        Callback noService = answer(() -> FuelMetrics.reqAData(new byte[32], "api-key", 7L));
        assertEquals("er:ns", noService.data);
        assertEquals(-1L, noService.value);
    }

    @Test
    public void reqPIADataDeliversATokenMadeFromTheRequest() throws Exception {
        String nonce = Base64.encodeToString(new byte[24], Base64.URL_SAFE | Base64.NO_WRAP);
        Callback result = answer(() -> FuelMetrics.reqPIAData(nonce, "123456789", 8L));

        assertEquals(0L, result.value);
        String payload = new String(Base64.decode(result.data.split("\\.")[1], Base64.URL_SAFE));
        // The token payload echoes the nonce unchanged and the project number as a JSON number, so
        // the digit string was turned into a number before the request.
        assertTrue(payload, payload.contains("\"nonce\":\"" + nonce + "\""));
        assertTrue(payload, payload.contains("\"cloudProjectNumber\":123456789"));
    }

    @Test
    public void reqPIADataErrors() throws Exception {
        String nonce = Base64.encodeToString(new byte[24], Base64.URL_SAFE | Base64.NO_WRAP);
        // A project number that is empty or not all digits gives er:k.
        assertEquals("er:k", answer(() -> FuelMetrics.reqPIAData(nonce, "", 8L)).data);
        assertEquals("er:k", answer(() -> FuelMetrics.reqPIAData(nonce, "12ab", 8L)).data);
        Callback badNonce = answer(() -> FuelMetrics.reqPIAData("not base64!", "123", 8L));
        assertTrue(badNonce.data, badNonce.data.startsWith("er:f:-13: "));
        assertEquals(-1L, badNonce.value);
    }
}
