package standin;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * STAND-IN for Google Play services on the device (the client library stays real): answers the
 * device's Play services status, SUCCESS unless a test sets another ConnectionResult code.
 */
@Implements(GoogleApiAvailability.class)
public class ShadowGoogleApiAvailability {

    private static int status = ConnectionResult.SUCCESS;

    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
        return status;
    }

    public static void setStatus(int connectionResult) {
        status = connectionResult;
    }

    public static void reset() {
        status = ConnectionResult.SUCCESS;
    }
}
