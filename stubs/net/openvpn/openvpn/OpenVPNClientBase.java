/*
 * Stand-in for the OpenVPN engine's activity base (outside code, not served by any registry):
 * binds OpenVPNService, calls post_bind() once bound, hands on its events and log lines, and has
 * the helpers MainActivity calls. No tunnel, no native core.
 */
package net.openvpn.openvpn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

public abstract class OpenVPNClientBase extends Activity implements OpenVPNService.EventReceiver {

    private OpenVPNService service;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((OpenVPNService.LocalBinder) binder).getService();
            service.client_attach(OpenVPNClientBase.this);
            post_bind();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bindService(new Intent(this, OpenVPNService.class), connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        if (service != null) {
            service.client_detach(this);
        }
        unbindService(connection);
        super.onDestroy();
    }

    protected void post_bind() {
    }

    public boolean is_active() {
        return service != null && service.is_active();
    }

    public OpenVPNService.ProfileList profile_list() {
        return service == null ? null : service.get_profile_list();
    }

    public OpenVPNService.Profile current_profile() {
        return service == null ? null : service.get_current_profile();
    }

    public OpenVPNService.EventMsg get_last_event() {
        return service == null ? null : service.get_last_event();
    }

    /** This engine keeps no separate profile-manager events. */
    public OpenVPNService.EventMsg get_last_event_prof_manage() {
        return null;
    }

    public void gen_ui_reset_event(boolean excludeSelf) {
        if (service != null) {
            service.gen_ui_reset_event(excludeSelf ? this : null);
        }
    }

    public void submitDisconnectIntent(boolean quiet) {
        startService(new Intent(this, OpenVPNService.class).setAction(OpenVPNService.ACTION_DISCONNECT));
    }

    public void ok_dialog(String title, String message) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton("OK", null).show();
    }

    public String resString(int id) {
        return getString(id);
    }
}
