/*
 * The service does no work and refuses binding by returning null from onBind. Its three strings
 * are static, so they start empty and last for the process, not for any one service instance.
 */
package isaac.aniceta.dev.sshsslopenvpn.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Holds the device id, user and password of the last connect; MainActivity stops it. */
public class ThreadService extends Service {

    public static String deviceId = "";
    public static String user = "";
    public static String password = "";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
