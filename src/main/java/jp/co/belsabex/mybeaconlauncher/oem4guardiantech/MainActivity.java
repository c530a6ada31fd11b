/*
 * Hosts the app's screens as fragments swapped into a single container. showEula, showWalkthrough
 * and showHome each replace whatever occupies R.id.fragment_container. The home screen is a
 * BrowserFragment pointed at the web API base URL plus a home path from resources. When a new
 * intent arrives, the shown browser page is reloaded unless the intent carries hubea extras.
 */
package jp.co.belsabex.mybeaconlauncher.oem4guardiantech;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import java.util.Iterator;

import app.bridge.BeaconWebApi;
import app.bridge.BrowserFragment;
import app.bridge.EulaFragment;
import app.bridge.WalkthroughFragment;

import ui.BaseActivity;

// ======================================================================================================================================
/**
 * MainActivity.java
 */
public class MainActivity extends BaseActivity {
    // //////////////////////////////////////////////////////////////////////////////////////////////
    // ライフサイクル
    // //////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if(intent == null) {
            return;
        }
        // A null bundle, or one with only other keys, falls through to the reload below.
        Bundle bundle = intent.getExtras();
        if(bundle != null) {
            Iterator<String> iterator = bundle.keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                if(key.startsWith("jp.co.belsabex.hubea.extra.")) {
                    // hubeaのextraを含む場合はリロードしない
                    return;
                }
            }
        }
        // Only a BrowserFragment with a live WebView is reloaded; other fragments, such as the
        // EULA screen, are left as they are.
        Fragment fragment = getFragmentManager().findFragmentById(R.id.fragment_container);
        if(fragment instanceof BrowserFragment) {
            WebView webView = ((BrowserFragment)fragment).getWebView();
            if(webView != null) {
                webView.reload();
            }
        }
    }
    @Override
    public final void onCleanup() {
    }
    @Override
    public final void onPrepare() {
    }
    @Override
    public final void showEula(EulaFragment eulaFragment) {
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fragment_container, eulaFragment);
        // commit is asynchronous, so the new fragment is in place only after the main thread runs
        // the transaction.
        fragmentTransaction.commit();
    }
    @Override
    public final void showWalkthrough(WalkthroughFragment walkthroughFragment) {
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fragment_container, walkthroughFragment);
        fragmentTransaction.commit();
    }
    @Override
    public final void showHome() {
        BeaconWebApi.getInstance();
        // The base URL and the resource path are joined directly, with no separator added.
        String url = BeaconWebApi.baseUrl + getString(R.string.hubeaProperty_hubeaHomeUrl);
        Fragment fragment = new BrowserFragment();
        fragment.setArguments(BrowserFragment.buildArguments(3, url, 0, null, false));
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fragment_container, fragment);
        fragmentTransaction.commit();
    }
}
