/*
 * Robolectric routes SafetyNetClient.attest here; the result is built locally and the task is
 * already complete.
 */
package standin;

import android.util.Base64;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.safetynet.SafetyNetClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * STAND-IN for the SafetyNet attestation service in Google Play services (the client library
 * stays real): attest completes with a JWS-shaped result whose payload carries the nonce in
 * base64 and the app's package name, and fails with an ApiException for a nonce under 16 bytes.
 * The signature part is a SHA-256 of the header and payload, not a Google signature.
 */
@Implements(SafetyNetClient.class)
public class ShadowSafetyNetClient {

    /**
     * Unlike the real service, apiKey is ignored and the payload lacks the ctsProfileMatch and
     * basicIntegrity verdicts.
     */
    @Implementation
    protected Task<SafetyNetApi.AttestationResponse> attest(byte[] nonce, String apiKey) throws JSONException {
        if (nonce == null || nonce.length < 16)
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.DEVELOPER_ERROR)));
        JSONObject payload = new JSONObject()
                .put("nonce", Base64.encodeToString(nonce, Base64.NO_WRAP))
                .put("timestampMs", System.currentTimeMillis())
                .put("apkPackageName", RuntimeEnvironment.getApplication().getPackageName());
        String jws = jws(payload);
        return Tasks.forResult(new SafetyNetApi.AttestationResponse() {
            @Override
            public String getJwsResult() {
                return jws;
            }
        });
    }

    /** header.payload.signature, each part web-safe base64 without padding. */
    static String jws(JSONObject payload) {
        int flags = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
        String signed = Base64.encodeToString("{\"alg\":\"SHA256\"}".getBytes(StandardCharsets.UTF_8), flags)
                + "." + Base64.encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8), flags);
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(signed.getBytes(StandardCharsets.UTF_8));
            return signed + "." + Base64.encodeToString(digest, flags);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
