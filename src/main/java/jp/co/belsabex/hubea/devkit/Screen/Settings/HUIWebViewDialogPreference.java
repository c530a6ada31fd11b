/*
 * Shows a preference dialog whose body is a WebView loading the preference's dialog message as an
 * address; when no message is set, the WebView is returned blank.
 */
package jp.co.belsabex.hubea.devkit.Screen.Settings;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;

public class HUIWebViewDialogPreference extends DialogPreference {
    public HUIWebViewDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HUIWebViewDialogPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // ダイアログViewオブジェクトの生成　
    @Override
    public final View onCreateDialogView() {
        WebView webView = new WebView(getContext());

        //表示URLの設定
        if(getDialogMessage() != null) {
            // The dialog message text is passed unchanged to loadUrl.
            webView.loadUrl(getDialogMessage().toString());
        }
        return webView;
    }
}
