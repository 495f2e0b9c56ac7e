/*
 * Writes both kinds of message to the Android log at error level under the AppLogger tag.
 */
package unnamed;

import android.util.Log;

public final class AppLogger {
    public static void argumentError(String message) { Log.e("AppLogger", message); }

    public static void stateError(String message) { Log.e("AppLogger", message); }
}
