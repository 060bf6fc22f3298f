/*
 * Reads the current power-save state whenever a broadcast arrives and writes it to Logcat under
 * the TrafficService tag; it changes nothing and ignores the intent's contents.
 */
package speedo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

/** Logs the power-saving mode when it changes. */
public class PowerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        Log.d("TrafficService", "Power save mode: " + powerManager.isPowerSaveMode());
    }
}
