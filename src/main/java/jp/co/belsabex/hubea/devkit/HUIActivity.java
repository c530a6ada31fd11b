/*
 * Hosts one BrowserFragment in a full-screen FrameLayout built in code, with a ListenerSnapshot
 * view laid over it. The url, param and scenarioId extras configure the fragment, and param
 * becomes the page. If HubeaAppManager's service is not ready, the activity relaunches the
 * package's launcher entry instead and ends. goBack, finishWithResult and load set the current
 * url, find the fragment by the shared view id, and either finish or hand the fragment to a
 * runnable on the UI thread.
 */
package jp.co.belsabex.hubea.devkit;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.bridge.BackNavigator;
import app.bridge.BrowserFragment;
import app.bridge.HubeaAppManager;
import app.bridge.ListenerSnapshot;
import app.bridge.UrlLoader;

import ui.BaseActivity;

/**
 * HDK interface.
 */
public class HUIActivity extends app.bridge.BaseActivity {

    /**
     * generateViewId gives an id unique within the process; being static, every HUIActivity uses
     * the same id for its container and looks its fragment up by it.
     */
    public static final int contentViewId = View.generateViewId();

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean ret = false;
        // restart through the launcher while the app is not initialized
        if (!((Object)this instanceof BaseActivity) &&
                !HubeaAppManager.getInstance().serviceReady) {
            Intent intent = getPackageManager().getLaunchIntentForPackage(
                    getApplicationInfo().packageName);
            Intent mainIntent = (Intent)intent;
            intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            // finish and the two zero-duration transition overrides hide the swap, and ret stops
            // onCreate before any view is built.
            finish();
            overridePendingTransition(0, 0);
            startActivity((Intent)mainIntent);
            overridePendingTransition(0, 0);
            ret = true;
        }
        if (ret) {
            return ;
        }
        FrameLayout contentRoot = new FrameLayout(this);
        contentRoot.setId(contentViewId);
        contentRoot.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(contentRoot);
        // Added after setContentView, so it lies above the fragment container and fills the same
        // area.
        addContentView(new ListenerSnapshot(this),
                       new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                               ViewGroup.LayoutParams.MATCH_PARENT));
        Intent intent = getIntent();
        if (intent != null) {
            String url = intent.getStringExtra("url");
            // page holds the param extra until load replaces it; getPage returns it.
            page = intent.getStringExtra("param");
            pageTypeOf(url);
            int scenarioId = intent.getIntExtra("scenarioId", 0);
            BrowserFragment browser = new BrowserFragment();
            Bundle arguments =
                BrowserFragment.buildArguments(3, url, scenarioId, null, false);
            browser.setArguments(arguments);
            // On recreation the fragment manager restores the earlier fragment, so replacing only
            // on first creation avoids a second copy; the fragment built above is then unused.
            if (savedInstanceState == null) {
                getFragmentManager().beginTransaction().replace(contentViewId, browser).commit();
            }
        }
    }

    @Override
    public final void goBack(String url) {
        // Records the page's result before stepping back on the UI thread.
        setCurrentUrl(url);
        BrowserFragment browser =
            (BrowserFragment)getFragmentManager().findFragmentById(contentViewId);
        // No fragment exists when the launch intent was null, and then only the url is recorded.
        if (browser != null) {
            browser.getActivity()
                   .runOnUiThread(new BackNavigator(browser));
        }
    }

    @Override
    public final void finishWithResult(String url) {
        setCurrentUrl(url);
        // Records the page's result and closes the activity.
        finish();
    }

    @Override
    public final String getPage() {
        return page;
    }

    @Override
    public final void load(String errorUrl, String errorPage) {
        // The new param becomes the page reported by getPage. The fragment reloads with the new url
        // written into its arguments.
        page = errorPage;
        BrowserFragment browser =
             (BrowserFragment)getFragmentManager().findFragmentById(contentViewId);
        if (browser != null) {
            Bundle arguments = browser.getArguments();
            // If the fragment has no arguments, the url is not stored, but UrlLoader still runs.
            if (arguments != null) {
                arguments.putString("url", errorUrl);
            }
            browser.getActivity()
                   .runOnUiThread(new UrlLoader(browser));
        }
    }
}
