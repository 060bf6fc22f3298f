/*
 * Posts to the main looper so callers on any thread can show UI. The choice between dialog and
 * toast is made when the posted task runs, and both use the application context.
 */
package com.atlantus.betatest.Atlantus_qiVp_beta;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.WindowManager;
import android.widget.Toast;

import isaac.aniceta.dev.sshsslopenvpn.MainApplication;

import svpn.tech.R;

/**
 * Shows a message from any thread: a dialog over other apps when the overlay permission
 * ("permissiondraw") was given, a toast otherwise.
 */
public class DialogHelper {

    public static void show(final String title, final String message) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Context context = MainApplication.getContext();
                // An application context has no window of its own, so the dialog can appear only
                // as a system overlay, which needs the draw-over-apps permission.
                if (Settings.canDrawOverlays(context)) {
                    AlertDialog dialog = new AlertDialog.Builder(context, R.style.AlertDialogTheme)
                            .setTitle(title)
                            .setMessage(message)
                            .setPositiveButton("OK", null)
                            .create();
                    // The window type must be set before show(); TYPE_APPLICATION_OVERLAY exists
                    // from Android 8.
                    dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
                    dialog.show();
                } else {
                    // Without the permission, title and message are joined as "title: message" in
                    // a long toast.
                    Toast.makeText(context, title + ": " + message, Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
