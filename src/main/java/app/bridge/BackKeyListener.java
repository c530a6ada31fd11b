/*
 * Key listener for a WebView that turns the back key into history navigation while there is a page
 * to return to.
 */
package app.bridge;

import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

public final class BackKeyListener implements View.OnKeyListener {
    public final boolean onKey(View view, int keyCode, KeyEvent event) {
        WebView webView = (WebView) view;
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            // Both the key-down and key-up events are consumed, but only key-up navigates, so one
            // press goes back exactly once.
            if (event.getAction() == KeyEvent.ACTION_UP) {
                webView.goBack();
            }
            return true;
        }
        return false;
    }
}
