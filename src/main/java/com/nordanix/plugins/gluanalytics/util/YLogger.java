/*
 * Each logger holds only its tag; e and i differ only in log level and share one formatter.
 */
package com.nordanix.plugins.gluanalytics.util;

import android.util.Log;

/**
 * Logs events through android.util.Log, tagged with the simple name of the class that created
 * the logger. Each line is the event name followed by its key/value pairs: "EVENT k1=v1 k2=v2".
 */
public class YLogger {

    private final String mTag;

    private YLogger(String tag) {
        mTag = tag;
    }

    public static YLogger create(Class<?> cls) {
        return new YLogger(cls.getSimpleName());
    }

    public void e(String event, Object... keyValues) {
        Log.e(mTag, format(event, keyValues));
    }

    public void i(String event, Object... keyValues) {
        Log.i(mTag, format(event, keyValues));
    }

    /**
     * Pairs are read two at a time, and a trailing key with no value is written bare: e("LOAD",
     * "id", 7, "retry") gives "LOAD id=7 retry". Null keys or values print as "null", and with no
     * arguments the line is the event alone.
     */
    private static String format(String event, Object... keyValues) {
        StringBuilder sb = new StringBuilder(event);
        for (int i = 0; i < keyValues.length; i += 2) {
            sb.append(' ').append(keyValues[i]);
            if (i + 1 < keyValues.length)
                sb.append('=').append(keyValues[i + 1]);
        }
        return sb.toString();
    }
}
