/*
 * Hosts a WebView inside a fragment, sets it up from its arguments, and passes its page events,
 * links, file picks and lifecycle to the native side. WebClient and ChromeClient are installed in
 * onCreateView and report back through PageListener when the owner implements it. Links that leave
 * the page pass through shouldOverrideUrlLoading and onCreateWindow into the static handleUrl,
 * which hands them to other apps. File and document picks leave through startActivityForResult and
 * come back in onActivityResult, which answers either the WebView's upload callbacks or the page's
 * script via hubea.event.post. Lifecycle methods send pause, resume and pagehide events to the
 * page, and an optional bottom toolbar appears on downward drags, with HideViewTask scheduled on
 * hideHandler after each show.
 */
package app.bridge;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewFragment;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import jp.co.belsabex.mybeaconlauncher.oem4guardiantech.R;

import org.json.JSONException;
import org.json.JSONObject;

import app.geo.NameCount;
import app.geo.NotificationCenter;

@SuppressLint("SetJavaScriptEnabled")
public class BrowserFragment extends WebViewFragment implements GestureDetector.OnGestureListener, View.OnTouchListener, View.OnClickListener {
    /**
     * Static, so it is shared by every BrowserFragment in the process: the first page start
     * anywhere flushes pending bundles, and only after that does onResume flush them too.
     */
    public static boolean firstLoad = true;
    /**
     * Pending multi-Uri chooser callback; onShowFileChooser sets it and onActivityResult answers
     * and clears it for request code 2.
     */
    public ValueCallback<Uri[]> filePathCallback;
    /**
     * Pending single-Uri callback from openFileChooser; onActivityResult answers it before
     * filePathCallback when both are set.
     */
    private ValueCallback<Uri> uploadMessage;
    /**
     * Milliseconds by which to delay the page's onResume event. onCreateView sets it to 1000, so
     * the first onResume after the view is made waits one second; it is then reset to 0 and later
     * resumes fire at once.
     */
    public long resumeDelay = 0;

    /**
     * Each client checks whether the owner fragment implements this interface and forwards page
     * events only in that case.
     */
    public interface PageListener {
        void onPageEnd();
        void onLoadError();
        void onPageStart();
        void onTitleReceived(String title);
    }

    /**
     * Handles page loads for one fragment: owner is the fragment passed in, while hubeaBridge and
     * getUserInfo are reached through the enclosing instance.
     */
    public final class WebClient extends WebViewClient {
        public final BrowserFragment owner;

        public WebClient(BrowserFragment owner) {
            this.owner = owner;
        }

        public void onPageFinished(WebView view, String url) {
            if (owner instanceof PageListener) {
                ((PageListener) owner).onPageEnd();
            }

            // Rewrites links with target _blank/_new to the exwebbrowser scheme so they open outside the WebView
            view.loadUrl("javascript:var FunctionOne = function () { var allLinks = document.getElementsByTagName('a');if (allLinks) {    var count = allLinks.length;    for (var i = 0; i < count; i++) {        var link = allLinks[i];        var target = link.getAttribute('target');        if (target && (target == '_blank' || target == '_new')) {            if (link.href.indexOf('http',0) == 0) { link.href = 'exwebbrowser' + link.href.substr(4); }        }    }}}; FunctionOne();");
        }

        /**
         * Page-start events go to the listener on every load, before the one-time flush below.
         */
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (owner instanceof PageListener) {
                ((PageListener) owner).onPageStart();
            }

            // Only the first page start in the process flushes here; after firstLoad is false,
            // flushing moves to onResume.
            if (firstLoad) {
                firstLoad = false;
                HubeaAppManager.getInstance().flushPendingBundles();
            }
        }

        /**
         * The failure is packed as a NameCount holding the domain name and error code, plus the
         * fragment's userInfo copied into a JSON object. LocalContentManager builds a replacement
         * page URL from these. If it returns null or anything throws, nothing more is loaded.
         */
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            if (owner instanceof PageListener) {
                ((PageListener) owner).onLoadError();
            }

            try {
                JSONObject userInfo = new JSONObject();
                userInfo.put("NSErrorFailingURLStringKey", failingUrl);
                userInfo.put("NSLocalizedDescription", description);
                NameCount error = new NameCount();
                error.name = "NSURLErrorDomain";
                error.count = errorCode;
                userInfo.optString("NSLocalizedDescription");
                JSONObject extraInfo = new JSONObject();
                Bundle bundle = BrowserFragment.this.getUserInfo();
                if (bundle != null && !bundle.isEmpty()) {
                    // Each non-null bundle value is copied, and a value that JSONObject rejects is
                    // skipped on its own instead of aborting the whole copy.
                    for (String key : bundle.keySet()) {
                        Object value = bundle.get(key);
                        if (value != null) {
                            try {
                                extraInfo.put(key, value);
                            } catch (Exception ignored) {}
                        }
                    }
                }
                String errorUrl = LocalContentManager.getInstance().buildErrorPageUrl(error, extraInfo);
                if (errorUrl != null) {
                    view.loadUrl(errorUrl);
                    return;
                }
            } catch (Exception e) {}
        }

        /**
         * Decides who handles each navigation; returning true stops the WebView from loading the
         * URL itself. Bridge URLs go to the HubeaJsBridge, URLs that BaseActivity.resolveUrl
         * rewrites are loaded in their rewritten form, and the rest go to handleUrl, which returns
         * true once it has tried to launch them elsewhere.
         */
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url != null && url.startsWith("hubea-native-if")) {
                // The bridge is created on first use and kept on the fragment, so later bridge
                // URLs and the pagehide events in onPause and onDestroyView reach the same
                // instance.
                if (BrowserFragment.this.hubeaBridge == null) {
                    BrowserFragment.this.hubeaBridge = new HubeaJsBridge(owner);
                }
                BrowserFragment.this.hubeaBridge.evaluateHubeaJs(url);
                return true;
            } else {
                String nextUrl = BaseActivity.resolveUrl(url);
                if (!url.equals(nextUrl)) {
                    view.loadUrl(nextUrl);
                    return true;
                } else {
                    return BrowserFragment.handleUrl(url, false);
                }
            }
        }
    }

    /**
     * Handles window, permission, title and file-chooser requests from the page for the fragment
     * passed as owner.
     */
    public final class ChromeClient extends WebChromeClient {
        public final BrowserFragment owner;

        public ChromeClient(BrowserFragment owner) {
            this.owner = owner;
        }

        /**
         * Never creates a new window, since every path returns false. Instead, the link under the
         * last touch is taken from the hit test and handed to handleUrl with allowUnrecognized
         * true, which tries to open any non-bridge URL outside. The link is loaded into this same
         * WebView only when handleUrl returns false.
         */
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            WebView.HitTestResult result = view.getHitTestResult();
            if (result != null) {
                String src = result.getExtra();
                int type = result.getType();
                // For an image wrapped in a link, getExtra gives the image source, so the link's
                // own address is requested through requestFocusNodeHref and read from the
                // message's "url" entry.
                if (type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                    Handler handler = new Handler();
                    Message message = handler.obtainMessage();
                    view.requestFocusNodeHref(message);
                    Bundle data = message.getData();
                    src = data.getString("url");
                }

                if (src == null || BrowserFragment.handleUrl(src, true)) {
                    return false;
                }

                view.loadUrl(src);
            }
            return false;
        }

        /**
         * The dialog text names the origin asking, and both buttons share one listener that grants
         * only on the positive button.
         */
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // The user decides for the page's origin; the answer is not kept.
            DialogInterface.OnClickListener answer = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    callback.invoke(origin, which == DialogInterface.BUTTON_POSITIVE, false);
                }
            };
            // Not cancelable, so the dialog can close only through a button, and each button
            // answers the callback.
            new AlertDialog.Builder(getActivity())
                    .setMessage(getString(R.string.geolocation_prompt, origin))
                    .setPositiveButton(android.R.string.ok, answer)
                    .setNegativeButton(android.R.string.cancel, answer)
                    .setCancelable(false)
                    .show();
        }

        /**
         * Titles are forwarded only when the owner implements PageListener; otherwise they are
         * dropped.
         */
        public void onReceivedTitle(WebView view, String title) {
            if (owner instanceof PageListener) {
                ((PageListener) owner).onTitleReceived(title);
            }
        }

        /**
         * Returns true only when an activity was started; the WebView then waits for
         * onActivityResult with request code 2 to answer the callback.
         */
        @TargetApi(21)
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
            BrowserFragment browserFragment = BrowserFragment.this;
            // Any earlier unanswered request is answered with null first, so at most one callback
            // is pending at a time.
            if (browserFragment.filePathCallback != null) {
                browserFragment.filePathCallback.onReceiveValue(null);
                browserFragment.filePathCallback = null;
            }
            browserFragment.filePathCallback = filePathCallback;
            Intent intent = null;
            String[] acceptTypes = fileChooserParams.getAcceptTypes();
            if (fileChooserParams.isCaptureEnabled() && acceptTypes != null && acceptTypes.length > 0) {
                String firstType = acceptTypes[0];
                if (firstType.startsWith("image/")) {
                    intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                } else if (firstType.startsWith("audio/")) {
                    intent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
                } else if (firstType.startsWith("video/")) {
                    intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                }
            }
            if (intent == null) {
                intent = fileChooserParams.createIntent();
            }
            try {
                browserFragment.startActivityForResult(intent, 2);
                return true;
            } catch (ActivityNotFoundException e) {
                browserFragment.filePathCallback = null;
            }
            return false;
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            BrowserFragment browserFragment = BrowserFragment.this;
            if (browserFragment.uploadMessage != null) {
                browserFragment.uploadMessage.onReceiveValue(null);
            }
            browserFragment.uploadMessage = uploadMsg;
            if(TextUtils.isEmpty(acceptType)) {
                acceptType = "image/*";
            }
            Intent intent = null;
            if (!TextUtils.isEmpty(capture)) {
                if (acceptType.startsWith("image/")) {
                    intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                } else if (acceptType.startsWith("audio/")) {
                    intent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
                } else if (acceptType.startsWith("video/")) {
                    intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                }
            }
            // With no capture app chosen, a generic openable-content picker filtered to acceptType
            // is shown through the system chooser.
            if (intent == null) {
                intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType(acceptType);
                intent = Intent.createChooser(intent, null);
            }
            browserFragment.startActivityForResult(intent, 2);
        }
    }

    /**
     * Bottom toolbar, built only for stored style 2; otherwise it stays null, which onScroll
     * checks before showing it.
     */
    public LinearLayout toolbar = null;
    /**
     * Created on first use. Each toolbar show or back tap clears its queue first, so only the
     * latest HideViewTask is pending; onDestroyView clears it too.
     */
    public Handler hideHandler = null;
    public GestureDetector gestureDetector = null;
    /**
     * While true, scrolling does not show the toolbar.
     */
    public boolean toolbarLocked = false;

    /**
     * Script-side id for the pending request code 1 result; 0 means no page is waiting, and the
     * result is then dropped.
     */
    public int callbackId = 0;
    /**
     * True from onResume until onPause.
     */
    public boolean resumed = false;
    /**
     * Created lazily in shouldOverrideUrlLoading and may stay null, which the lifecycle methods
     * check before sending pagehide.
     */
    public HubeaJsBridge hubeaBridge = null;
    public BrowserFragment() {
        super();
    }

    // Opens the URL outside the WebView when it uses the exwebbrowser schemes, a non-web scheme or a social site
    public static boolean handleUrl(String url, boolean allowUnrecognized) {
        if (url == null) {
            return false;
        }

        boolean shouldOpen = allowUnrecognized;
        // Bridge URLs are never launched, even from onCreateWindow with allowUnrecognized true.
        if (url.startsWith("hubea-native-if")) {
            return false;
        } else if (url.startsWith("exwebbrowser:")) {
            url = "http:" + url.substring(13);
            shouldOpen = true;
        } else if (url.startsWith("exwebbrowsers:")) {
            url = "https:" + url.substring(14);
            shouldOpen = true;
        }
        if (!shouldOpen) {
            shouldOpen = !(url.startsWith("http") || url.startsWith("file:///android_asset"));
            if (!shouldOpen) {
                shouldOpen = url.contains("twitter") || url.contains("facebook") || url.contains("plus.google.com");
            }
        }
        if (!shouldOpen) {
            return false;
        }
        Context context = AppConfig.context;
        try {
            // The URL is parsed as an intent URI, so 'intent:' links carry their own action and
            // package. Clearing the component and selector and adding BROWSABLE limits the launch
            // to activities that accept browsable links, and NEW_TASK lets the start work from a
            // context that is not an activity.
            Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            intent.setSelector(null);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                String pkgId = intent.getPackage();
                if (pkgId != null) {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkgId)).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
            }
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Packs the fragment arguments. style must be non-zero, since 0 throws a NullPointerException,
     * and it is stored minus one: a caller passing 3 gets stored style 2, the value onCreateView
     * checks for the toolbar. The url is resolved before it is stored, and applySign becomes the
     * "x-hubea" flag that makes onCreateView send signed headers.
     */
    public static Bundle buildArguments(int style, String url, int scenarioId, Bundle userInfo, boolean applySign) {
        Bundle arguments = new Bundle();
        if (style == 0) {
            throw null;
        }
        arguments.putInt("style", style - 1);
        if (url != null) {
            arguments.putString("url", BaseActivity.resolveUrl(url));
        }
        arguments.putInt("scenarioId", scenarioId);
        if (userInfo != null) {
            arguments.putBundle("userInfo", userInfo);
        }
        arguments.putBoolean("x-hubea", applySign);
        return arguments;
    }

    /**
     * Returns 0 when there are no arguments or no scenarioId entry.
     */
    public final int getScenarioId() {
        Bundle arguments = getArguments();
        if (arguments != null) {
            return arguments.getInt("scenarioId", 0);
        }
        return 0;
    }

    /**
     * Returns the bundle given to buildArguments, or null; onReceivedError copies it into the
     * error page data.
     */
    public final Bundle getUserInfo() {
        Bundle arguments = getArguments();
        if (arguments != null) {
            return arguments.getBundle("userInfo");
        }
        return null;
    }

    /**
     * Can be called from any thread: the URL is read on the UI thread through FutureRunner, and
     * the caller waits at most 4 seconds. On the UI thread itself, runOnUiThread runs the task at
     * once, so the wait ends immediately. A timeout, interrupt or failure returns null.
     */
    public final String getCurrentUrl() {
        FutureTask<String> task = new FutureTask<>(new Callable<String>() {
            public String call() throws Exception {
                WebView webView = getWebView();
                return (webView != null) ? webView.getUrl() : null;
            }
        });
        getActivity().runOnUiThread(new FutureRunner(task));
        try {
            return task.get(4L, TimeUnit.SECONDS);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Request code 1 answers a page script with a picked document; request code 2 answers the
     * WebView's file-chooser callbacks.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 1) {
            String resultString;
            // With no callbackId, nothing on the page is waiting, so the result is discarded.
            if (this.callbackId == 0) {
                return;
            }

            JSONObject resultObject = null;
            // -1 is Activity.RESULT_OK. A cancel or missing data leaves resultObject null, which
            // reaches the page as the literal null.
            if (resultCode == -1 && intent != null) {
                Uri uri = intent.getData();
                if (uri != null) {
                    ContentResolver resolver = getActivity().getApplicationContext().getContentResolver();
                    // Keeps read access to the document beyond this result, passing on only the
                    // read flag from the returned intent.
                    resolver.takePersistableUriPermission(uri, (intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION));
                    try {
                        JSONObject fileObject = new JSONObject();
                        fileObject.put("uri", uri.toString());

                        String filename = null;
                        Cursor cursor = null;
                        try {
                            cursor = resolver.query(uri, new String[] {"_display_name"}, null, null, null);
                            // The display name is used only when the query yields exactly one row;
                            // otherwise title is an empty string.
                            if (cursor != null && cursor.getCount() == 1 && cursor.moveToFirst()) {
                                filename = cursor.getString(cursor.getColumnIndex("_display_name"));
                            }
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                        fileObject.put("title", (filename != null) ? filename : "");
                        resultObject = fileObject;
                    } catch (JSONException e) {}
                }
            }

            if (resultObject != null) {
                resultString = resultObject.toString();
            } else {
                resultString = "null";
            }

            // With callbackId 7 and a picked file, this builds javascript:hubea.event.post(7,
            // {"uri":"content:...","title":"a.pdf"}, true); a cancel builds
            // javascript:hubea.event.post(7, null, true);.
            StringBuilder builder = new StringBuilder("javascript:");
            builder.append("hubea.event.post(");
            builder.append(this.callbackId);
            builder.append(", ");
            builder.append(resultString);
            builder.append(", ");
            builder.append(true);
            builder.append(");");

            final String script = builder.toString();
            // evaluateJavascript must run on the UI thread, so the call is posted to the main
            // looper, and the WebView is looked up again when the post runs.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    WebView webView = getWebView();
                    if (webView != null) {
                        webView.evaluateJavascript(script, null);
                    }
                }
            });
        } else if (requestCode == 2) {
            // The single-Uri callback takes priority: it gets the returned data Uri on OK, or null
            // otherwise, and is then cleared so a later result cannot reach it.
            if (this.uploadMessage != null) {
                this.uploadMessage.onReceiveValue((resultCode == Activity.RESULT_OK && intent != null) ? intent.getData() : null);
                this.uploadMessage = null;
                return;
            }
            if (this.filePathCallback == null) {
                return;
            }
            // parseResult turns the result code and intent into the Uri array, null on cancel; the
            // field is cleared afterwards so the next chooser starts fresh.
            this.filePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
            this.filePathCallback = null;
        }
    }

    /**
     * Back goes back in history and restarts a 5200 ms HideViewTask. Back with no history, like
     * close, falls through to finishing the activity. Reload reloads the page, and other views do
     * nothing.
     */
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.back_button) {
                WebView webView = getWebView();
                if (webView == null) {
                    return;
                }

                if (webView.canGoBack()) {
                    webView.goBack();

                    // Clearing the queue first keeps only one HideViewTask pending.
                    if (this.hideHandler == null) {
                        this.hideHandler = new Handler();
                    } else {
                        this.hideHandler.removeCallbacksAndMessages(null);
                    }
                    this.hideHandler.postDelayed(new HideViewTask(this), 5200);
                    return;
                }
            } else if (viewId != R.id.close_button) {
                if (viewId == R.id.reload_button) {
                    WebView webView = getWebView();
                    if (webView != null) {
                        webView.reload();
                        return;
                    }
                    return;
                }
                return;
            }


            // Reached only by the close button, or by back when there is no page to return to.
            getActivity().finish();
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Sets up the WebView's clients, settings and first load from the arguments. For stored style
     * 2 it returns a FrameLayout holding the WebView and a bottom toolbar instead of the WebView's
     * own view.
     */
    @SuppressLint("JavascriptInterface")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (view != null) {
            // BackKeyListener goes back in the WebView's history before the activity sees the back
            // key.
            view.setOnKeyListener(new BackKeyListener());
        }

        // Makes the next onResume delay the page's onResume event by one second.
        resumeDelay = 1000;

        final WebView webView = getWebView();
        // Both clients keep a reference to this fragment; onDestroyView removes them before
        // destroying the WebView.
        webView.setWebViewClient(new WebClient(this));
        webView.setWebChromeClient(new ChromeClient(this));

        WebSettings settings = getWebView().getSettings();
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setSupportZoom(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setJavaScriptEnabled(true);
        settings.setGeolocationEnabled(true);
        // Scripts cannot open windows on their own, but multiple-window support stays on so that
        // new-window link requests reach ChromeClient.onCreateWindow, which opens them elsewhere.
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSupportMultipleWindows(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccessFromFileURLs(true);
        settings.setAllowUniversalAccessFromFileURLs(true);

        Bundle arguments = getArguments();
        if (arguments != null && arguments.containsKey("url")) {
            String url = arguments.getString("url");
            if (url != null) {
                // "x-hubea" is present and true only when buildArguments got applySign true.
                boolean applySign = arguments.containsKey("x-hubea") && arguments.getBoolean("x-hubea");
                if (applySign) {
                    Map<String, String> header = new HashMap<>();
                    // HubeaSigner.getInstance is called first, which also sets the GMT time zone
                    // that currentHttpDate depends on.
                    String now = HubeaSigner.getInstance().currentHttpDate();
                    String accessToken = AccountManager.getInstance().accessToken;
                    BeaconWebApi.getInstance();
                    // Signs the path relative to the API base URL when the URL points at the API
                    String requestUri = TextUtils.isEmpty(url) || !url.startsWith(BeaconWebApi.baseUrl) ? url : url.substring(BeaconWebApi.baseUrl.length());
                    // The access token is the HMAC key. The signed text is GET, empty content type
                    // and hash, the date and the request path, joined by newlines.
                    String signature = HubeaSigner.signRequest(accessToken, "GET", "", "", now, requestUri, null);
                    // Sends the install id and signature as id:signature in x-hubea-auth, and the
                    // same date that was signed in x-hubea-date.
                    header.put("x-hubea-auth", String.format("%s:%s", AccountManager.getInstance().installId, signature));
                    header.put("x-hubea-date", now);
                    webView.loadUrl(url, header);
                } else {
                    webView.loadUrl(url);
                }
            }
        }

        // Stored style 2, from a caller passing 3 to buildArguments, adds the toolbar overlay.
        if (arguments != null && arguments.containsKey("style") && arguments.getInt("style", 0) == 2) {
            Activity activity = getActivity();
            FrameLayout wrapper = new FrameLayout(activity);
            // -1 is MATCH_PARENT in both directions; the toolbar added later sits over the WebView
            // at the bottom, 44 dp high.
            wrapper.addView(view, -1, -1);
            this.toolbar = (LinearLayout) inflater.inflate(R.layout.webview_toolbar, null);
            ImageButton backButton = (ImageButton) this.toolbar.findViewById(R.id.back_button);
            backButton.setOnTouchListener(this);
            backButton.setOnClickListener(this);
            ImageButton closeButton = (ImageButton) this.toolbar.findViewById(R.id.close_button);
            closeButton.setOnTouchListener(this);
            closeButton.setOnClickListener(this);
            ImageButton reloadButton = (ImageButton) this.toolbar.findViewById(R.id.reload_button);
            reloadButton.setOnTouchListener(this);
            reloadButton.setOnClickListener(this);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, UiResources.dpToPx(44.0f));
            params.gravity = Gravity.BOTTOM;
            wrapper.addView(this.toolbar, params);
            this.gestureDetector = new GestureDetector(activity, this);
            // Touches feed the gesture detector only so onScroll can react, and returning false
            // lets the WebView still handle them normally.
            webView.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    gestureDetector.onTouchEvent(event);
                    return false;
                }
            });
            View toolbar = this.toolbar;
            if (toolbar != null) {
                // The toolbar starts hidden and appears on the first downward drag.
                toolbar.setVisibility(View.GONE);
            }
            return wrapper;
        }
        return view;
    }

    /**
     * Tears down in order: pending hide tasks are cancelled and pagehide goes to the bridge, then
     * the WebView is detached from its parent and its clients removed before destroy. Observers
     * are removed while holding the center's lock, and didDeallocWebView is posted afterwards.
     */
    public void onDestroyView() {
        Handler handler = this.hideHandler;
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (this.hubeaBridge != null) {
            this.hubeaBridge.evaluateHubeaJs(-1, "pagehide", JSONObject.NULL, null, null);
        }
        WebView webView = getWebView();
        if (webView != null) {
            ViewParent parent = webView.getParent();
            ViewGroup parentView = (ViewGroup) parent;
            if (parentView != null) {
                parentView.removeView(webView);
            }
            WebSettings settings = webView.getSettings();
            settings.setSupportZoom(false);
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            unregisterForContextMenu(webView);
            webView.destroy();
        }
        NotificationCenter notificationCenter = NotificationCenter.defaultCenter;
        synchronized (notificationCenter) {
            notificationCenter.removeObserver(this, null);
        }
        notificationCenter.postNotificationWith(null, "didDeallocWebView", null);
        super.onDestroyView();
    }

    public boolean onDown(MotionEvent e) {
        return false;
    }

    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    public void onLongPress(MotionEvent e) {
    }

    /**
     * The page's pagehide and onPause events are sent before super.onPause pauses the WebView.
     * pauseTimers afterwards stops JavaScript timers for every WebView in the process, and
     * onResume undoes this.
     */
    public void onPause() {
        this.resumed = false;
        if (this.hubeaBridge != null) {
            this.hubeaBridge.evaluateHubeaJs(-1, "pagehide", JSONObject.NULL, null, null);
        }
        WebView webView = getWebView();
        if (webView != null) {
            webView.evaluateJavascript("javascript:hubea.event.post('onPause', null, true);", null);
        }
        super.onPause();

        if (webView != null) {
            webView.pauseTimers();
        }
    }

    /**
     * Timers resume at once. The page's onResume event is either sent now or, right after
     * onCreateView, one second later, and the delayed run resumes timers again before sending it.
     */
    public void onResume() {
        super.onResume();

        this.resumed = true;

        WebView webView = getWebView();
        if (webView != null) {
            webView.resumeTimers();
        }

                if(resumeDelay > 0) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                public void run() {
                    WebView webView = getWebView();
                    if (webView != null) {
                        webView.resumeTimers();
                        webView.evaluateJavascript("javascript:hubea.event.post('onResume', null, true);", null);
                    }
                }
            }, resumeDelay);
            resumeDelay = 0;
        } else if (webView != null) {
            webView.evaluateJavascript("javascript:hubea.event.post('onResume', null, true);", null);
        }

        // Once any page has started, each resume flushes pending bundles.
        if (!firstLoad) {
            HubeaAppManager.getInstance().flushPendingBundles();
        }
    }

    /**
     * e1 above e2 means the finger moved down the screen. That shows the hidden toolbar unless
     * toolbarLocked is set, and schedules HideViewTask in 2200 ms, replacing any earlier one.
     * Returning false leaves scrolling to the WebView.
     */
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (e1.getY() < e2.getY() && this.toolbar != null && this.toolbar.getVisibility() == View.GONE && !this.toolbarLocked) {
            this.toolbar.setVisibility(View.VISIBLE);
            if (this.hideHandler == null) {
                this.hideHandler = new Handler();
            } else {
                this.hideHandler.removeCallbacksAndMessages(null);
            }
            this.hideHandler.postDelayed(new HideViewTask(this), 2200);
        }
        return false;
    }

    public void onShowPress(MotionEvent e) {
    }

    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    /**
     * Gives press feedback on toolbar buttons: a black filter at alpha 100 of 255 dims the icon
     * while pressed and is removed on release, and returning false lets the click listener still
     * fire.
     */
    public boolean onTouch(View view, MotionEvent event) {
        if (view instanceof ImageButton) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                ((ImageButton) view).setColorFilter(Color.argb(100, 0, 0, 0));
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                ((ImageButton) view).setColorFilter(null);
            }
        }
        return false;
    }
}
