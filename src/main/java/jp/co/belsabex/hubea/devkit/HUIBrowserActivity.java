/*
 * Hosts web pages in an activity with a toolbar, and offers static calls that ask for a page to be
 * shown. showBrowser and openBodyPage build browser arguments with BrowserFragment.buildArguments
 * and post them through NotificationCenter under the show-browser event name. When this activity
 * gets an Intent with an "args" bundle, onNewIntent swaps a new ToolbarBrowserActivity fragment
 * into the container and shows or hides the toolbar from the "withActivityAppView" flag. goBack,
 * finishWithResult and load let the page drive navigation through whatever fragment is in the
 * container at that moment.
 */
package jp.co.belsabex.hubea.devkit;

import android.app.Fragment;
import android.content.Intent;
import android.os.BaseBundle;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.appcompat.widget.Toolbar;

import java.net.URL;

import app.bridge.BeaconWebApi;
import app.bridge.BrowserFragment;
import app.bridge.BaseActivity;
import app.bridge.ListenerSnapshot;
import app.bridge.ToolbarBrowserActivity;
import app.bridge.UrlLoader;

import app.geo.NotificationCenter;

import jp.co.belsabex.mybeaconlauncher.oem4guardiantech.R;

public class HUIBrowserActivity extends BaseActivity {
    public static boolean active;

    /**
     * Shows browser.
     */
    public static void showBrowser(String url, Bundle extras) {
        // When extras is null or lacks a key, the defaults apply: scenario 0 and no activity app
        // view.
        int scenarioId = 0;
        boolean withActivityAppView = false;
        if (extras != null) {
            if (extras.containsKey("scenarioId")) {
                scenarioId = extras.getInt("scenarioId");

            }
            if (extras.containsKey("withActivityAppView")) {
                withActivityAppView = extras.getBoolean("withActivityAppView");

            } 
        }
        // The first buildArguments value is 3 when withActivityAppView is true and 2 otherwise,
        // and the whole extras bundle is passed along too; for example, extras {scenarioId=5,
        // withActivityAppView=true} give buildArguments(3, url, 5, extras, false).
        NotificationCenter.defaultCenter.postNotificationWith(
                BrowserFragment.buildArguments((withActivityAppView ? 3 : 2), url, scenarioId, extras, false), "jp.co.belsabex.hubea.event.show.browser", null);
    }    
    
    /**
     * Opens the app-update page, with the encoded client info added as the body query parameter.
     */
    public static void openBodyPage(){
        String urlstr = BeaconWebApi.baseUrl;
        URL registUrl = null;
        try {
            // If the URL cannot be built, nothing is posted and the method returns without any
            // sign of failure.
            registUrl = new URL(BeaconWebApi.appUpdateUrl + "?body=" + BeaconWebApi.encodedClientInfo());
        } catch (Exception e) {
            return;
        }
    
        String url = registUrl.toString ();
        // Uses the fixed values mode 2 and scenario 0, with no extras.
        NotificationCenter.defaultCenter.postNotificationWith(
            BrowserFragment.buildArguments(2, url, 0, null, false), "jp.co.belsabex.hubea.event.show.browser", null);
    }    
    
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser);
        // A ListenerSnapshot view filling the whole screen is laid over the inflated layout.
        addContentView(new ListenerSnapshot(this), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT) );
        setSupportActionBar((Toolbar) findViewById(R.id.tool_bar));

        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);

        }
        // The launch Intent is handled only on first creation. After a recreation the fragment
        // manager restores the fragment that was there, and handling the Intent again would
        // replace it.
        if (savedInstanceState == null) {
            onNewIntent(getIntent());
        }
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // If an Intent has no "args" bundle, or that bundle is null, the current fragment stays in
        // place.
        if(intent.hasExtra("args")){
            Bundle args = intent.getBundleExtra("args");
            if(args == null){
                return;
            }
        
            // Each Intent with args makes a new fragment, and replace removes whatever was in
            // fragment_container.
            ToolbarBrowserActivity fragment = new ToolbarBrowserActivity();
            fragment.setArguments(args);
            BaseBundle bundle = fragment.getUserInfo();
            boolean onBeaconArearAppView = false;
            // A true withActivityAppView hides the toolbar (GONE); false or a missing key shows
            // it.
            if (bundle != null && bundle.containsKey("withActivityAppView")) {
                onBeaconArearAppView = bundle.getBoolean("withActivityAppView");
            }
            Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
            if(toolbar != null){
                toolbar.setVisibility((onBeaconArearAppView ? View.GONE : View.VISIBLE));
            }
            // page is reset to empty, so a page set by an earlier load call does not carry over to
            // the new fragment.
            page = "";
            getFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, fragment, null)
                    .commit();
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes the activity rather than moving to a parent screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void goBack( String url ) {
        // This only steps back when the web view has history. The page's result is recorded
        // before going back.
        Fragment fragment = getFragmentManager().findFragmentById(R.id.fragment_container);
        // If the container holds some other fragment, or the web view is null or has no history,
        // nothing happens and the url is not recorded.
        if(fragment instanceof ToolbarBrowserActivity){
            WebView wv = ((ToolbarBrowserActivity)fragment).getWebView();
            if(wv != null && wv.canGoBack()){
                setCurrentUrl(url);
                wv.goBack();
            }
        }
        return;      
      }

    @Override
    public final void finishWithResult( String url ) {
        // The page asked to finish: its result is recorded and this activity closes.
        setCurrentUrl(url);
        finish();
    }
    
    @Override
    public final void load( String failingUrl, String description ) {
        // The new param becomes the page reported by getPage. The new url is written into the
        // fragment arguments before UrlLoader is posted to the UI thread.
        Fragment fragment = getFragmentManager().findFragmentById(R.id.fragment_container);
        // Ignored unless the container holds a ToolbarBrowserActivity. When it does, page is set
        // even if the fragment has no arguments to update.
        if(fragment instanceof ToolbarBrowserActivity){
            this.page = description;

            ToolbarBrowserActivity tb = ((ToolbarBrowserActivity)fragment);
            Bundle args = tb.getArguments();
            if (args != null) {        
                args.putString("url", failingUrl);
            }
            // runOnUiThread runs the loader at once when called on the UI thread and queues it
            // otherwise.
            tb.getActivity().runOnUiThread(new UrlLoader(tb));
        }
        return;
    }
}
