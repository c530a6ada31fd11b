/*
 * Runnable that goes back one page in the fragment's WebView, and does nothing when the view is
 * gone or has no history.
 */
package app.bridge;

import android.webkit.WebView;

public final class BackNavigator implements Runnable {
    public final BrowserFragment fragment;

    public BackNavigator(BrowserFragment fragment) {
        this.fragment = fragment;
    }

    public final void run() {
        WebView webView = fragment.getWebView();
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        }
    }
}
