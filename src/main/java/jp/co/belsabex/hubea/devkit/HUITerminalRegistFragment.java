/*
 * A browser fragment that, once the base view exists, loads the developer registration page with
 * the encoded client info as its body query parameter.
 */
package jp.co.belsabex.hubea.devkit;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.net.URL;

import app.bridge.BeaconWebApi;
import app.bridge.BrowserFragment;

public class HUITerminalRegistFragment extends BrowserFragment {

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        String urlstr = BeaconWebApi.baseUrl;
        URL registUrl = null;
        try {
            // A URL that fails to build leaves registUrl null; the base view is then returned with
            // nothing loaded.
            registUrl = new URL(BeaconWebApi.registerDeveloperUrl + "?body=" + BeaconWebApi.encodedClientInfo());
        } catch (Exception e) {
        }

        if (registUrl != null) {
            getWebView().loadUrl(registUrl.toString());
        }

        return view;
    }
}
