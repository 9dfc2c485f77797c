package robot;

import android.content.Context;
import android.provider.Settings;

/**
 * Stand-in for a device maker's id service: answers the device's Settings.Secure.ANDROID_ID, and
 * null where the device has none.
 */
public class RobotID {
    public static String getRobotId(Context context) {
        if (context == null) {
            return null;
        }
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
