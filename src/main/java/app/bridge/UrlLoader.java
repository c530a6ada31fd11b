/*
 * Runnable that loads the fragment argument "url" into the fragment's WebView; it does nothing
 * when the WebView, the arguments or the url is null.
 */
package app.bridge;

import android.os.BaseBundle;
import android.webkit.WebView;

public final class UrlLoader implements Runnable
{
    public final BrowserFragment fragment;
    public UrlLoader(BrowserFragment fragment) { this.fragment = fragment; }

    @Override public final void run()
    {
        BrowserFragment fragment = this.fragment;
        // A null WebView means the load is skipped, not retried.
        WebView webView = fragment.getWebView();

        if (webView != null) {
            BaseBundle bundle = fragment.getArguments();

            if (bundle != null) {
                String url = bundle.getString("url");

                if (url != null) {
                    webView.loadUrl(url);
                }
            }
        }
    }
}
