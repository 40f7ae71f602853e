package standin;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.UUID;

/**
 * STAND-IN for the advertising ID service in Google Play services (the client library stays
 * real): one random ID per device, limit-ad-tracking off unless a test sets it, and an
 * IllegalStateException on the main thread, as the real client throws.
 */
@Implements(AdvertisingIdClient.class)
public class ShadowAdvertisingIdClient {

    private static String id;
    private static boolean limitAdTracking;

    @Implementation
    protected static synchronized AdvertisingIdClient.Info getAdvertisingIdInfo(Context context) {
        if (Looper.myLooper() == Looper.getMainLooper())
            throw new IllegalStateException("Calling this from your main thread can lead to deadlock");
        if (id == null)
            id = UUID.randomUUID().toString();
        return new AdvertisingIdClient.Info(id, limitAdTracking);
    }

    public static void setLimitAdTracking(boolean limited) {
        limitAdTracking = limited;
    }

    public static synchronized void reset() {
        id = null;
        limitAdTracking = false;
    }
}
