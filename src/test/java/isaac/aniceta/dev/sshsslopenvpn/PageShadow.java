/*
 * Robolectric shadow for WebView that appends each loadUrl argument, in order, to the static
 * loaded list before the normal shadow load; tests clear the list and then search it for the
 * activity's javascript: calls.
 */
package isaac.aniceta.dev.sshsslopenvpn;

import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Keeps every URL and script the activity gives the page, in order. */
@Implements(WebView.class)
public class PageShadow extends ShadowWebView {

    public static final List<String> loaded = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected void loadUrl(String url) {
        loaded.add(url);
        super.loadUrl(url);
    }
}
