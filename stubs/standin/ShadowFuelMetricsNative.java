package standin;

import com.ea.fuel.metrics.FuelMetrics;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN for FuelMetrics' native library, which is not in this repository. That library is
 * FuelMetrics' host: it calls the static methods over JNI and implements the three native
 * methods. This Robolectric shadow implements those three methods: it knows whether the library
 * was started, and keeps every NativeCallback(listener, data, value) in arrival order for the
 * example and the tests to read.
 */
@Implements(FuelMetrics.class)
public class ShadowFuelMetricsNative {

    /** One NativeCallback call, as the native library receives it. */
    public static final class Callback {
        public final long listener;
        public final String data;
        public final long value;

        Callback(long listener, String data, long value) {
            this.listener = listener;
            this.data = data;
            this.value = value;
        }

        @Override
        public String toString() {
            return "listener=" + listener + " value=" + value + " data=" + data;
        }
    }

    private static boolean started;
    private static final List<Callback> callbacks = new ArrayList<>();

    @Implementation
    protected static void NativeStartup() {
        started = true;
    }

    @Implementation
    protected static void NativeShutdown() {
        started = false;
    }

    @Implementation
    protected static void NativeCallback(long listener, String data, long value) {
        synchronized (callbacks) {
            callbacks.add(new Callback(listener, data, value));
            callbacks.notifyAll();
        }
    }

    public static boolean isStarted() {
        return started;
    }

    /** Waits up to timeoutMillis for at least count callbacks, then returns all received so far. */
    public static List<Callback> awaitCallbacks(int count, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (callbacks) {
            while (callbacks.size() < count && System.currentTimeMillis() < end)
                callbacks.wait(Math.max(1, end - System.currentTimeMillis()));
            return new ArrayList<>(callbacks);
        }
    }

    public static void reset() {
        started = false;
        synchronized (callbacks) {
            callbacks.clear();
        }
    }
}
