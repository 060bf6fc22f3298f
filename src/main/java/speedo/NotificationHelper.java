/*
 * Sets the builder's channel id to the fixed "160122" on Android 8 and later; earlier versions
 * have no channels, so the builder is left unchanged there.
 */
package speedo;

import android.app.Notification;
import android.os.Build;

/** Readies a notification builder for posting: on Android 8 and later it goes on TrafficService's channel. */
public class NotificationHelper {

    public static void setChannel(Notification.Builder builder) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId("160122");
        }
    }
}
