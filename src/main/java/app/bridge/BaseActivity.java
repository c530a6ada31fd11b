/*
 * Base activity that tracks which instance is in the foreground, maps web URLs to bundled asset
 * URLs and shows confirmation dialogs through a DialogFragment. onResume stores itself in the
 * static activeActivity and registers notification observers; onPause dismisses any open dialog,
 * clears activeActivity and removes those observers. As a result, showConfirmDialog finds a
 * fragment manager only while some BaseActivity is resumed. resolveUrl and pageTypeOf both compare
 * against BeaconWebApi.assetBaseUrl. The browser observer is added in onCreate, and browserPending
 * keeps the first onResume from adding it a second time.
 */
package app.bridge;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import java.util.Arrays;
import java.util.List;

import app.geo.NotificationCenter;
import jp.co.belsabex.hubea.devkit.HDKDeviceManager;
import ui.ToolbarActivity;

public class BaseActivity extends ToolbarActivity {

    @SuppressWarnings("WeakerAccess")
    public String page = null;

    /**
     * The currently loaded URL (null = undetermined)
     */
    public static String result = null;

    /**
     * The activity currently in the foreground (null = none)
     */
    public static BaseActivity activeActivity;

    /*==================================================================
     * Public API
     *================================================================*/

    /**
     * Resolves the provided URL to a file:///android_asset/ URL if the resource
     * it points to exists in the app's assets
     * @param url The original URL
     * @return The resolved URL
     */
    public static String resolveUrl(String url) {
        // Null or empty URLs come back unchanged.
        if (TextUtils.isEmpty(url)) {
            return url;
        }

        // Any exception from parsing or from listing assets falls through to the catch, which
        // returns the original URL.
        try {
            // Scheme
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            // file URLs already point at local content, so they are returned as they are.
            if ("file".equals(scheme)) {
                return url;
            }

            // Host+authority
            String authority = uri.getAuthority();
            // Without an authority there is no asset directory to look in, so the URL is kept.
            if (TextUtils.isEmpty(authority)) {
                return url;
            }

            // Path
            List<String> path = uri.getPathSegments();
            if (null == path || 0 == path.size()) {
                return url;
            }

            // Check if within our asset base
            StringBuilder hubeaResPath = new StringBuilder();
            hubeaResPath.append(authority);
            for (int i = 0; i < path.size() - 1; ++i) {
                // The authority is non-empty here, so a slash always goes before each appended
                // segment.
                if (hubeaResPath.length() > 0) {
                    hubeaResPath.append("/");
                }
                hubeaResPath.append(path.get(i));
            }
            String pathLeaf = path.get(path.size() - 1);
            // AssetManager.list can throw IOException; the catch below handles it.
            if (!Arrays.asList(AppConfig.context.getAssets().list(hubeaResPath.toString())).contains(pathLeaf)) {
                // A "settings" leaf that is not among the assets is mapped only when its directory
                // equals the asset base, giving assetBaseUrl + "/settings"; any other missing leaf
                // keeps the original URL.
                if ("settings".equals(pathLeaf)) {
                    // The singleton is obtained before its static assetBaseUrl field is read.
                    BeaconWebApi.getInstance();
                    String assetBaseUrl = BeaconWebApi.assetBaseUrl;
                    if (!assetBaseUrl.equals("file:///android_asset/" + hubeaResPath.toString())) {
                        return url;
                    }
                    return assetBaseUrl + "/settings";
                }
                return url;
            }

            // Resolve
            return "file:///android_asset/" + url.substring(scheme.length() + 3);
        } catch (Exception e) {
            // Unparseable URI or unreadable assets
            return url;
        }
    }

    /**
     * Attempts to extract the page name from a local asset URL
     * @param resolvedUrl The asset URL
     * @return The page name, or null if this isn't a local asset URL.
     */
    @SuppressWarnings("WeakerAccess")
    public static String pageTypeOf(String resolvedUrl) {
        // Returns the first path segment after the asset base; for example, "<base>/settings/x"
        // gives "settings".
        BeaconWebApi.getInstance();
        String assetBaseUrl = BeaconWebApi.assetBaseUrl;
        // Without the trailing slash, the remainder would start with "/" and its first split
        // segment would be the empty string.
        if (!assetBaseUrl.endsWith("/")) {
            assetBaseUrl += "/";
        }
        if (null != resolvedUrl && resolvedUrl.startsWith(assetBaseUrl)) {
            String path = resolvedUrl.substring(assetBaseUrl.length());
            String[] pathSegments = path.split("/");
            // A URL equal to the base yields one empty segment, so the result is "". A remainder
            // of only slashes splits to an empty array, so the result is null.
            if (pathSegments.length > 0) {
                return pathSegments[0];
            }
        }
        return null;
    }

    /**
     * Sets the currently loaded URL
     * @param url The URL
     */
    @SuppressWarnings("WeakerAccess")
    public static void setCurrentUrl(String url) {
        // result is written under resultLock, so readers should synchronize on the same object;
        // new String stores a distinct copy.
        synchronized (resultLock) {
            result = null == url ? null : new String(url);
        }
    }

    /**
     * Custom dialog implementation with callbacks for positive/negative button and dismissal
     */
    public static final class AlertDialogFragment extends DialogFragment {

        // This should never be directly invoked; just use static showConfirmDialog() instead.
        public AlertDialogFragment() { }

        /**
         * Builds the dialog from the title, message, positive and negative arguments set by
         * showConfirmDialog; a button is added only when its caption is non-null.
         */
        @Override
        public final Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            Bundle args = getArguments();
            builder.setTitle(args.getString("title", null));
            builder.setMessage(args.getString("message", null));

            final String positive = args.getString("positive", null);
            final String negative = args.getString("negative", null);
            if (positive != null) {
                builder.setPositiveButton(positive, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        AlertDialogFragment adf = AlertDialogFragment.this;
                        // The callback is cleared after its first call, so the dismissal that
                        // follows a click does not also call onDismiss.
                        if (null != adf.callback) {
                            adf.callback.onPositiveClick();
                            adf.callback = null;
                        }
                    }
                });
            }
            if (negative != null) {
                builder.setNegativeButton(negative, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        AlertDialogFragment adf = AlertDialogFragment.this;
                        if (null != adf.callback) {
                            adf.callback.onNegativeClick();
                            adf.callback = null;
                        }
                    }
                });
            }

            return builder.create();
        }

        @Override
        public final void onStart() {
            super.onStart();
            // Recording itself as activeDialog lets showConfirmDialog and onPause dismiss it
            // later.
            activeDialog = this;
        }

        @Override
        public final void onDismiss(DialogInterface dialog) {
            // onDismiss is reported only when no button has already used the callback.
            if (null != callback) {
                Bundle args = getArguments();
                callback.onDismiss();
                callback = null;
            }
            activeDialog = null;
            super.onDismiss(dialog);
        }

        public DialogCallback callback;

        /**
         * In this code, onCancel is called only by showConfirmDialog, when no dialog can be shown.
         */
        public interface DialogCallback {
            void onPositiveClick();
            void onNegativeClick();
            void onCancel();
            void onDismiss();
        }
    }

    /**
     * Displays a native user confirmation dialog box with positive and negative buttons.
     * If no dialog can be shown, the callback's onCancel() is invoked instead.
     * @param callback An object with callbacks invoked by the dialog as buttons are pressed or
     *                 it otherwise goes away.
     * @param title The dialog title
     * @param message The dialog message
     * @param positive The positive button caption
     * @param negative The negative button caption
     */
    @SuppressWarnings("WeakerAccess")
    public static void showConfirmDialog(final AlertDialogFragment.DialogCallback callback, String title, String message, String positive, String negative) {
        // A dialog that is already showing is dismissed first, so only one confirmation started
        // here is open at a time.
        if (null != activeDialog) {
            activeDialog.dismiss();
        }
        Activity activity = activeActivity;

        // With no resumed activity there is no fragment manager.
        FragmentManager fm = null == activity ? null : activity.getFragmentManager();
        Bundle args = new Bundle();

        args.putString("title", title);
        args.putString("message", message);

        args.putString("positive", positive);
        args.putString("negative", negative);

        // With no activity, or with both captions null, no dialog is built and onCancel runs at
        // once; callback must therefore be non-null.
        if (null == fm || (positive == null && negative == null)) {
            callback.onCancel();
        } else {
            AlertDialogFragment adf = new AlertDialogFragment();
            adf.setArguments(args);
            // Because the dialog is not cancelable, it ends only through a button or an explicit
            // dismiss.
            adf.setCancelable(false);
            adf.callback = callback;
            // Showing is posted to the main looper, so this method can be called from any thread;
            // activeDialog is set later, when the fragment's onStart runs.
            new Handler(Looper.getMainLooper()).post(new AlertDialogShower(adf, fm));
        }
    }

    public void goBack(String url) { }
    public void finishWithResult(String err) { }
    public void load(String error, String url) { }

    public String getPage() {
        return page;
    }

    /*==================================================================
     * Activity life-cycle
     *================================================================*/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The browser observer is added here, and browserPending tells the first onResume to skip
        // adding it again.
        super.onCreate(savedInstanceState);

        NotificationCenter.defaultCenter.addObserver(
                BaseActivity.this,
                "onBrowserShowNotification",
                "jp.co.belsabex.hubea.event.show.browser");
        browserPending = true;
    }

    @Override
    public final void onPause() {

        // Any open dialog is dismissed before this activity stops being the foreground one.
        if (null != activeDialog) {
            activeDialog.dismiss();
        }
        activeActivity = null;

        NotificationCenter center = NotificationCenter.defaultCenter;
        // All three observers are removed here, including the browser one. For that reason, every
        // onResume after the first must add it back, which browserPending being false allows.
        center.removeObserver(
                BaseActivity.this,
                "jp.co.belsabex.hubea.event.show.services");
        center.removeObserver(
                BaseActivity.this,
                "jp.co.belsabex.hubea.event.show.service_description");
        center.removeObserver(
                BaseActivity.this,
                "jp.co.belsabex.hubea.event.show.browser");

        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();

        activeActivity = this;

        NotificationCenter center = NotificationCenter.defaultCenter;
        center.addObserver(
                BaseActivity.this,
                "onServicesShowNotification",
                "jp.co.belsabex.hubea.event.show.services");
        center.addObserver(
                BaseActivity.this,
                "onServiceDescriptionShowNotification",
                "jp.co.belsabex.hubea.event.show.service_description");

        // The browser observer is added here only when onCreate did not just add it.
        if (!browserPending) {
            center.addObserver(
                    BaseActivity.this,
                    "onBrowserShowNotification",
                    "jp.co.belsabex.hubea.event.show.browser");
        }
        browserPending = false;

        // Google Play services are checked on every resume.
        HDKDeviceManager.getInstance().checkPlayServices(this);
    }

    /*==================================================================
     * Notification responder
     *================================================================*/

    private void onServicesShowNotification(final Object argsDict, final Object userInfo) {
        // These handler names match the strings passed to addObserver in onCreate and onResume.
        Intent intent = new Intent(BaseActivity.this, ServiceListActivity.class);
        startActivity(intent);
    }

    private void onServiceDescriptionShowNotification(final Object argsDict, final Object userInfo) {
        Intent intent = new Intent(BaseActivity.this, ServiceDescriptionActivity.class);
        // The arguments are forwarded only when they arrive as a Bundle.
        if (argsDict instanceof Bundle) {
            intent.putExtra("args", (Bundle)argsDict);
        }
        startActivity(intent);
    }

    private void onBrowserShowNotification(final Object argsDict, final Object userInfo) {
        Intent intent = new Intent();
        // The target activity class is named at runtime by HubeaAppManager.
        intent.setClassName(getApplicationContext(), HubeaAppManager.getLauncherActivityName());
        intent.putExtra("jp.co.belsabex.hubea.extra.VIEW_BROWSER", (Bundle)argsDict);
        startActivity(intent);
    }

    /*==================================================================
     * Internals
     *================================================================*/

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Set by AlertDialogFragment.onStart and cleared in its onDismiss.
     */
    public static AlertDialogFragment activeDialog = null;
    public boolean browserPending = false;

    /**
     * Guards writes to result in setCurrentUrl.
     */
    public static final Object resultLock = new Object();

}
