/*
 * A CoordinatorLayout overlay holding two controls: a status-alert floating button and a stop
 * button for playing sounds, both driven by notifications from the shared NotificationCenter.
 * setUp adds the views and registers handlers by method-name string, so renaming a handler means
 * changing its string too. The media handlers read SoundManager's active count and mute flag to
 * show, hide or animate the stop button. The toast handler builds a styled Snackbar whose optional
 * action reposts a notification. Both this layout and StatusAlertButton remove their observers
 * when detached from the window.
 */
package app.bridge;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.snackbar.SnackbarContentLayout;

import app.geo.NotificationCenter;
import app.geo.TaggedValues;
import jp.co.belsabex.hubea.devkit.HDKDeviceManager;
import jp.co.belsabex.hubea.devkit.HUIImageButton;
import jp.co.belsabex.mybeaconlauncher.oem4guardiantech.R;

public final class ListenerSnapshot extends CoordinatorLayout {

    public HUIImageButton stopButton;

    public StatusAlertButton alertButton;

    public ListenerSnapshot(Context context) {
        super(context, null);

        // setUp runs right after the superclass constructor, while stopButton is still null, so it
        // always builds a new button.
        setUp(context);

    }

    //region Media event handlers

    private void onMediaPlayerAudioStartedNotification(Object target, Object args) {
        // Acts only when exactly one sound is active, so a second sound starting while another
        // plays does not restart the enlarge-and-shrink sequence.
        SoundManager sc = SoundManager.getInstance();
        if (1 == sc.getActiveCount()) {
            setStopButtonImage(true);
        }
    }

    private void onMediaPlayerAudioStoppedNotification(Object target, Object args) {
        // Resets the button only when nothing is left playing; the reset has no delay, and its
        // delayed animation does nothing while the count stays zero.
        SoundManager sc = SoundManager.getInstance();
        if (0 == sc.getActiveCount()) {
            setStopButtonImage(false);
        }
    }

    private void onMediaPlayerMuteChangedNotification(Object target, Object args) {
        SoundManager sc = SoundManager.getInstance();
        // Shows the button only when something is playing and sound is not muted; every other
        // combination hides it.
        boolean active = sc.getActiveCount() > 0;
        stopButton.setVisibility((!active || sc.muted) ? View.INVISIBLE : View.VISIBLE);
    }

    @SuppressLint("RestrictedApi")
    private void onToastNotification(Object target, Object args) {

        String message;
        // A null or non-String target gives an empty Snackbar message rather than an exception.
        if (target != null && target instanceof String) {
            message = (String) target;
        } else {
            message = "";
        }

        // Walk up to the nearest CoordinatorLayout, or else the content frame (or the outermost FrameLayout)
        View view = this;
        ViewGroup parentGroup = null;
        // This view is itself a CoordinatorLayout, so the loop stops on its first pass with
        // parentGroup set to this.
        while (view != null) {
            if (view instanceof CoordinatorLayout) {
                parentGroup = (ViewGroup) view;
                break;
            }
            if (view instanceof FrameLayout) {
                if (view.getId() == android.R.id.content) {
                    parentGroup = (ViewGroup) view;
                    break;
                }
                // A FrameLayout that is not the content frame is remembered but the walk
                // continues, so the outermost such frame wins if nothing better is found.
                parentGroup = (ViewGroup) view;
            }
            ViewParent parent = view.getParent();
            view = parent instanceof View ? (View) parent : null;
        }
        if (parentGroup == null) {
            // Reached only when no CoordinatorLayout or FrameLayout lies anywhere on the chain up
            // from this view.
            throw new IllegalArgumentException("No suitable parent found from the given view. Please provide a valid view.");
        }

        Snackbar snackbar = Snackbar.make(parentGroup, message, Snackbar.LENGTH_LONG);

        Snackbar.SnackbarLayout snackbarLayout = (Snackbar.SnackbarLayout) snackbar.getView();

        // Width is 80% of the shorter screen side, capped at 864 px; for example a 720x1280 screen
        // gives 576 px, and a 1440x2560 screen gives 1152, capped to 864.
        float fixedWidth = (float) (Math.min(UiResources.screenSize.x, UiResources.screenSize.y) * 0.8);
        float toastWidth = fixedWidth > 864.0f ? 864 : fixedWidth;
        ViewGroup.LayoutParams params = snackbarLayout.getLayoutParams();
        params.width = (int) toastWidth;
        params.height = UiResources.dpToPx(88);
        if (params instanceof CoordinatorLayout.LayoutParams) {
            CoordinatorLayout.LayoutParams cp = (CoordinatorLayout.LayoutParams) params;
            // The bottom margin and the centred-bottom gravity apply only when the Snackbar sits
            // in a CoordinatorLayout; width and height are set either way.
            cp.bottomMargin = UiResources.dpToPx(48);
            cp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        }
        snackbarLayout.setLayoutParams(params);

        float r = 10.0f;
        GradientDrawable gd = new GradientDrawable();
        // Eight values because each of the four corners takes an x and a y radius, here all 10 px;
        // the fill is black at alpha 0x99 (153 of 255, about 60%).
        gd.setCornerRadii(new float[]{r, r, r, r, r, r, r, r});
        gd.setColor(Color.argb(0x99, 0, 0, 0));
        snackbarLayout.setBackground(gd);

        // snackbar_text is the material library's id for the Snackbar's message view.
        TextView tv = (TextView) snackbarLayout
                .findViewById(R.id.snackbar_text);
        tv.setTextColor(Color.WHITE);

        // An action button is added only when args is TaggedValues; its first field becomes the
        // label, or an empty label if it is not a String.
        if (args != null && args instanceof TaggedValues) {

            int actionTextColor = AppConfig.context.getResources().getColor(
                android.R.color.holo_green_light);

            snackbar.setActionTextColor(actionTextColor);

            TaggedValues notiValues = (TaggedValues) args;
            String actionText;
            if (notiValues.first != null && notiValues.first instanceof String) {
                actionText = (String) notiValues.first;
            } else {
                actionText = "";
            }
            // The action button and a tap on the Snackbar body both repost the same TaggedValues,
            // so either gesture triggers the same notification.
            View.OnClickListener notificationActionClickListener = new ActionClickListener(notiValues);

            snackbar.setAction(actionText, notificationActionClickListener);

            snackbarLayout.setClickable(true);
            snackbarLayout.setOnClickListener(new ContentClickListener(notiValues));
        }

        // Hand the snackbar over to the snackbar manager for display
        snackbar.show();
    }

    private void setStopButtonImage(boolean forceOnFinished) {

        // With forceOnFinished true, the button is first put in the large, off-corner pose, then
        // after 5000 ms it is animated back; with false, the reset happens now and the check runs
        // at once.
        long delayTime = forceOnFinished ? 5000 : 0;

        setStopButtonDefault(forceOnFinished);

        Handler h = new Handler(Looper.getMainLooper());

        h.postDelayed(new Runnable() {
            @Override
            public void run() {

                // Active sounds are re-checked when the delayed task runs, so if playback stopped
                // during the 5 seconds the button keeps whatever pose it has.
                boolean hasStack = SoundManager.getInstance().getActiveCount() > 0;

                float r = 0.0f;

                if (hasStack) {

                    float touchTarget = UiResources.touchTarget;

                    float screenCenterHorizontal = UiResources.screenSize.x / 2.0f;
                    // The start offset places the enlarged button near the screen centre. For
                    // example, with a width of 1080, touchTarget 96 and padding 16: 540 - 48 - 32
                    // = 460, so translationX starts at -460; a height of 1920 gives translationY
                    // 960 - 96 = 864.
                    float circleCenterHorizontal = screenCenterHorizontal - (touchTarget / 2.0f) - UiResources.padding * 2;
                    float horizontalMarginDelta = -circleCenterHorizontal;
                    float verticalMarginStart = UiResources.screenSize.y / 2.0f - touchTarget;
                    float scaleStart = 4.5f;

                    float scaleEnd = 1.5f;

                    // Both translations animate to 0 (r) and the scale shrinks from 4.5 to 1.5
                    // over 400 ms, landing on the rest pose that setStopButtonDefault(false) sets
                    // directly.
                    PropertyValuesHolder stopPropertyValuesHolder0 = PropertyValuesHolder.ofFloat("translationX", horizontalMarginDelta, r);
                    PropertyValuesHolder stopPropertyValuesHolder1 = PropertyValuesHolder.ofFloat("translationY", verticalMarginStart, r);
                    PropertyValuesHolder stopPropertyValuesHolder2 = PropertyValuesHolder.ofFloat("scaleX", scaleStart, scaleEnd);
                    PropertyValuesHolder stopPropertyValuesHolder3 = PropertyValuesHolder.ofFloat("scaleY", scaleStart, scaleEnd);

                    ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(stopButton, stopPropertyValuesHolder0, stopPropertyValuesHolder1, stopPropertyValuesHolder2, stopPropertyValuesHolder3);
                    // Auto-cancel stops a running animator on the same button and properties when
                    // this one starts, so overlapping start notifications don't fight.
                    anim.setAutoCancel(true);
                    anim.setDuration(400);
                    anim.start();
                }
            }
        }, delayTime);
    }

    private void setStopButtonDefault(boolean forLock) {

        final float hDelta;
        final float vDelta;
        final float scale;
        // forLock selects the same enlarged, shifted pose that setStopButtonImage animates from;
        // otherwise the rest pose is scale 1.5 with no translation.
        if (forLock) {

            int touchTarget = UiResources.touchTarget;

            float screenCenterHorizontal = UiResources.screenSize.x / 2.0f;
            float circleCenterHorizontal = screenCenterHorizontal - (touchTarget / 2) - UiResources.padding * 2;
            hDelta = -circleCenterHorizontal;
            vDelta = UiResources.screenSize.y / 2.0f - touchTarget;
            scale = 4.5f;

        } else {
            hDelta = 0.0f;
            vDelta = 0.0f;
            scale = 1.5f;
        }
        // The view changes are posted to the main Looper, so they take effect after the current
        // main-thread message finishes, not at once.
        Handler h = new Handler(Looper.getMainLooper());

        h.post(new Runnable() {
            @Override
            public void run() {
                stopButton.setScaleX(scale);
                stopButton.setScaleY(scale);
                stopButton.setTranslationX(hDelta);
                stopButton.setTranslationY(vDelta);
                stopButton.setAlpha(1.0f);
                SoundManager sc = SoundManager.getInstance();
                boolean active = sc.getActiveCount() > 0;
                // Visibility is recomputed when the post runs, using the same rule as the mute
                // handler, so it reflects the sound state at that moment.
                stopButton.setVisibility((!active || sc.muted) ? View.INVISIBLE : View.VISIBLE);
            }
        });

    }

    //endregion

    //region Conveniences

    private void setUp(Context context) {

        int touchTarget = UiResources.touchTarget;
        alertButton = new StatusAlertButton(context);
        // The alert button sits top-right with a single padding of right margin; the stop button
        // goes below it.
        CoordinatorLayout.LayoutParams lp = new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.RIGHT | Gravity.TOP;
        lp.rightMargin = UiResources.padding;
        alertButton.setLayoutParams(lp);
        this.addView(alertButton);

        NotificationCenter nc = NotificationCenter.defaultCenter;

        // The toast observer is registered before the stop button exists; its handler does not
        // touch stopButton.
        nc.addObserver(this, "onToastNotification", "jp.co.belsabex.hubea.devkit.notification_window_toast");

        if (stopButton == null) {
            stopButton = new HUIImageButton(context);
            stopButton.setImageResource(R.drawable.stop_button);
            stopButton.setScaleType(ImageView.ScaleType.FIT_XY);
            lp = new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.RIGHT | Gravity.TOP;
            // Top margin of one touch target plus padding drops the stop button below the alert
            // button; the right margin is double the padding.
            lp.topMargin = touchTarget + UiResources.padding;
            lp.rightMargin = UiResources.padding + UiResources.padding;
            stopButton.setLayoutParams(lp);
            stopButton.setOnClickListener(new StopButtonClickListener());
            setStopButtonDefault(false);
            stopButton.setVisibility(View.INVISIBLE);
        }
        this.addView(stopButton);
        SoundManager sc = SoundManager.getInstance();
        stopButton.setVisibility((!sc.muted && sc.getActiveCount() > 0) ? View.VISIBLE : View.INVISIBLE);
        // The media observers are registered only after stopButton is created and added, so their
        // handlers never see it null.
        nc.addObserver(this, "onMediaPlayerMuteChangedNotification", "jp.co.belsabex.hubea.media.mute.changed");
        nc.addObserver(this, "onMediaPlayerAudioStartedNotification", "jp.co.belsabex.hubea.media.audio.started");
        nc.addObserver(this, "onMediaPlayerAudioStoppedNotification", "jp.co.belsabex.hubea.media.audio.stopped");
    }

    //endregion

    @Override
    public final void onDetachedFromWindow() {
        NotificationCenter nc = NotificationCenter.defaultCenter;
        synchronized (nc) {
            // Passes null as the second argument to unregister this layout under the center's lock
            // before the superclass detach runs.
            nc.removeObserver(this, null);
        }
        super.onDetachedFromWindow();
    }

    /**
     * A fab that tells the user about problems with the device status.
     */
    public static final class StatusAlertButton extends FloatingActionButton {

        /**
         * Reports an alert on the first failing check, in this order: Bluetooth LE missing while
         * loggingEnabled is also false, then no location permission, then no network, then a
         * pending app update.
         */
        public static boolean hasAlert() {
            HDKDeviceManager dm = HDKDeviceManager.getInstance();
            boolean hasBle = HDKDeviceManager.isBluetoothLeAvailable();
            boolean isBleOn = AppConfig.loggingEnabled;
            if (!hasBle && !isBleOn) return true;
            HDKDeviceManager.isLocationEnabled();
            boolean hasLocationPerm = HDKDeviceManager.hasLocationPermission();
            if (!hasLocationPerm) return true;
            boolean isNetworkEnabled = HDKDeviceManager.isNetworkConnected();
            if (!isNetworkEnabled) return true;
            BeaconWebApi api = BeaconWebApi.getInstance();
            boolean needsAppUpdate;
            synchronized (api.pendingLock) {
                // The non-short-circuit | reads both fields under pendingLock; a pending update is
                // flagged by needsAppUpdate or by any queued id.
                needsAppUpdate = api.needsAppUpdate | api.pendingAppUpdateIds.size() > 0;
            }
            if (needsAppUpdate) return true;
            return false;
        }

        public StatusAlertButton(Context context) {
            super(context);

            int fabSize = 0;
            // Reads fabSize from the statusAlertButton theme attribute, falling back to the
            // Widget_Design_FloatingActionButton style.
            TypedArray a = context.obtainStyledAttributes(null, R.styleable.FloatingActionButton, R.attr.statusAlertButton, R.style.Widget_Design_FloatingActionButton);
            // fabSize holds the size; when it is absent, the normal size is used.
            fabSize = a.getInt(
                    R.styleable.FloatingActionButton_fabSize, FloatingActionButton.SIZE_NORMAL);
            a.recycle();
            // fabSize picks the normal or the mini design dimension; any value other than
            // SIZE_NORMAL maps to mini.
            int fabPx = getResources().getDimensionPixelSize(fabSize == FloatingActionButton.SIZE_NORMAL ?
                    R.dimen.design_fab_size_normal : R.dimen.design_fab_size_mini);

            Bitmap baseBmp = BitmapFactory.decodeResource(getResources(), R.drawable.ic_status_alert);
            int w = baseBmp.getWidth();
            int h = baseBmp.getHeight();
            // The icon is scaled by height to match the fab size, keeping the aspect ratio; for
            // example a 112x84 bitmap with a 56 px fab gives ratio 0.5 and a 56x42 result.
            float ratio = (float) fabPx / h;
            Matrix matrix = new Matrix();
            matrix.postScale(ratio, ratio);
            Bitmap bmp = Bitmap.createBitmap(baseBmp, 0, 0, w, h, matrix, true);
            baseBmp.recycle();
            setImageBitmap(bmp);
            setScaleType(ScaleType.CENTER);

            // The button starts hidden unless hasAlert is true at construction; status
            // notifications later show or hide it.
            if (!hasAlert()) {
                hide();
            }
            setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Context ctx = AppConfig.context;

                    StringBuilder sb = new StringBuilder();

                    HDKDeviceManager dm = HDKDeviceManager.getInstance();
                    boolean hasBluetoothLe = dm.isBluetoothLeAvailable();
                    // Unlike hasAlert, a missing Bluetooth LE adds a message even when
                    // loggingEnabled is true, so the dialog can list a reason hasAlert ignored.
                    if (!hasBluetoothLe) {
                        sb.append(ctx.getString(R.string.saw_alert_message_bluetooth));
                    }
                    boolean hasLocationPerm = HDKDeviceManager.hasLocationPermission();
                    if (!hasLocationPerm) {
                        sb.append(ctx.getString(R.string.saw_alert_message_location_permission));
                    } else {
                        HDKDeviceManager.isLocationEnabled();
                    }
                    boolean isNetworkEnabled = HDKDeviceManager.isNetworkConnected();
                    if (!isNetworkEnabled) {
                        sb.append(ctx.getString(R.string.saw_alert_message_network));
                    }
                    BeaconWebApi api = BeaconWebApi.getInstance();
                    boolean needsAppUpdate;
                    synchronized (api.pendingLock) {
                        needsAppUpdate = api.needsAppUpdate | api.pendingAppUpdateIds.size() > 0;
                    }
                    if (needsAppUpdate) {
                        sb.append(ctx.getString(R.string.saw_alert_message_need_app_update));
                    }

                    // No dialog appears when every check passes; the second button label is set
                    // only for a pending app update and is otherwise null.
                    if (sb.length() > 0) {
                        String message = sb.toString();
                        final Resources resources = getResources();
                        String okButtonText = resources.getString(R.string.aw_ok);
                        String cancelButtonText = needsAppUpdate ? resources.getString(R.string.saw_move_app_update_page) : null;
                        BaseActivity.showConfirmDialog(new ExitDialogCallback(), resources.getString(R.string.aw_confirm), message, okButtonText, cancelButtonText);
                    }
                }
            });
            NotificationCenter nc = NotificationCenter.defaultCenter;
            // Both the device-status and the app-update notifications go to the same handler,
            // which re-runs every check in hasAlert.
            nc.addObserver(StatusAlertButton.this, "onStatusChangedNotification", "jp.co.belsabex.hubea.device.status");
            nc.addObserver(StatusAlertButton.this, "onStatusChangedNotification", "jp.co.belsabex.hubea.devkit.webapi_need_app_update_notification");
        }

        private void onStatusChangedNotification(Object target, Object args) {
            Handler h = new Handler(Looper.getMainLooper());
            // hasAlert runs on the thread that delivered the notification, and only the chosen
            // show or hide is posted to the main Looper.
            Runnable r = StatusAlertButton.this.hasAlert() ? new Runnable() {
                @Override
                public void run() {
                    StatusAlertButton.this.show();
                }
            } : new Runnable() {
                @Override
                public void run() {
                    StatusAlertButton.this.hide();
                }
            };
            h.post(r);
        }

        @Override
        public final void onDetachedFromWindow() {
            NotificationCenter nc = NotificationCenter.defaultCenter;
            synchronized (nc) {
                // Same unregistering as the outer layout, since this button registers its own
                // observers in its constructor.
                nc.removeObserver(this, null);
            }
            super.onDetachedFromWindow();
        }
    }
}
