package standin;

import android.app.Activity;
import android.content.Context;
import android.util.Base64;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.play.core.integrity.IntegrityManager;
import com.google.android.play.core.integrity.IntegrityManagerFactory;
import com.google.android.play.core.integrity.IntegrityTokenRequest;
import com.google.android.play.core.integrity.IntegrityTokenResponse;
import com.google.android.play.core.integrity.model.IntegrityErrorCode;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * STAND-IN for the Play Integrity service of the Play Store on the device (the client library
 * stays real): create gives a manager whose token is made from the request's nonce and cloud
 * project number, and which fails for a nonce that is not web-safe, no-wrap base64 of 16 to 500
 * bytes.
 */
@Implements(IntegrityManagerFactory.class)
public class ShadowIntegrityManagerFactory {

    @Implementation
    protected static IntegrityManager create(Context context) {
        String packageName = context.getPackageName();
        return request -> {
            int error = nonceError(request.nonce());
            if (error != IntegrityErrorCode.NO_ERROR)
                return Tasks.forException(new ApiException(new Status(error,
                        "Integrity API error (" + error + "): the nonce must be web-safe, no-wrap base64 of 16 to 500 bytes.")));
            try {
                // Builds the token locally with the request fields in a readable payload and never
                // checks the cloud project number; the real service issues an encrypted token from
                // Google's servers and has further failure cases.
                String token = ShadowSafetyNetClient.jws(new JSONObject()
                        .put("nonce", request.nonce())
                        .put("cloudProjectNumber", request.cloudProjectNumber())
                        .put("requestPackageName", packageName)
                        .put("timestampMillis", System.currentTimeMillis()));
                return Tasks.forResult(new IntegrityTokenResponse() {
                    @Override
                    public String token() {
                        return token;
                    }

                    @Override
                    public Task<Integer> showDialog(Activity activity, int type) {
                        return Tasks.forException(new UnsupportedOperationException("no dialog on this device"));
                    }
                });
            } catch (JSONException e) {
                return Tasks.forException(e);
            }
        };
    }

    private static int nonceError(String nonce) {
        if (nonce == null || !nonce.matches("[A-Za-z0-9_-]*={0,2}"))
            return IntegrityErrorCode.NONCE_IS_NOT_BASE64;
        byte[] bytes;
        try {
            bytes = Base64.decode(nonce, Base64.URL_SAFE | Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            return IntegrityErrorCode.NONCE_IS_NOT_BASE64;
        }
        if (bytes.length < 16)
            return IntegrityErrorCode.NONCE_TOO_SHORT;
        if (bytes.length > 500)
            return IntegrityErrorCode.NONCE_TOO_LONG;
        return IntegrityErrorCode.NO_ERROR;
    }
}
