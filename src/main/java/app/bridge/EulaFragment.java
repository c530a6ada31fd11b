/*
 * Shows the license-agreement screen. A tappable link opens the full text in a dialog, and an
 * agreement checkbox controls whether the start button is enabled. The exit and start buttons
 * report to the host activity through EulaListener. The host is captured in onAttach only when the
 * activity implements EulaListener, so each callback checks it for null. When
 * AppConfig.sibgEnabled is set, onResume schedules a check-and-start two seconds later on the main
 * looper, and onPause cancels it, so the automatic start fires only if the screen stays resumed
 * that long.
 */
package app.bridge;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import jp.co.belsabex.mybeaconlauncher.oem4guardiantech.R;

public final class EulaFragment extends Fragment {
    public EulaListener host;
    private Handler autoStartHandler;
    private Runnable autoStartRunnable;

    public EulaFragment() {
    }

    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        // An activity that does not implement EulaListener leaves host null, and then the exit,
        // start and auto-start actions all do nothing.
        if (activity instanceof EulaListener) {
            this.host = (EulaListener) activity;
        }

    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.layout_eula, container, false);
        TextView linkView = (TextView) root.findViewById(R.id.eula_link);
        SpannableString linkText = new SpannableString(this.getString(R.string.eula_link_text));
        // The span runs from 0 to the text length, so the whole link text is clickable, and the
        // LinkMovementMethod set below is what routes taps to it.
        linkText.setSpan(new ClickableSpan() {
            @Override
            public final void onClick(View widget) {
                FragmentManager fragmentManager;
                // Looking up the tag first stops repeated taps from stacking a second license
                // dialog while one is already showing under that tag.
                if ((fragmentManager = EulaFragment.this.getFragmentManager()).findFragmentByTag("v0$f") == null) {
                    (new EulaDialogFragment()).show(EulaFragment.this.getFragmentManager(), "v0$f");
                }

            }
        }, 0, linkText.length(), 33);
        linkView.setText(linkText);
        linkView.setMovementMethod(LinkMovementMethod.getInstance());
        root.findViewById(R.id.exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                EulaListener listener = EulaFragment.this.host;
                if (listener != null) {
                    listener.onExit();
                }

            }
        });
        // Declared final so the checkbox listener below can enable or disable it; its enabled
        // state before any check change comes from the layout.
        final View startButton = root.findViewById(R.id.start_app);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                EulaListener listener = EulaFragment.this.host;
                if (listener != null) {
                    listener.onStartApp();
                }

            }
        });
        ((CheckBox) root.findViewById(R.id.eula_agree)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(CompoundButton button, boolean checked) {
                // Unchecking the box disables start again, so start can only be tapped while
                // agreement is checked.
                startButton.setEnabled(checked);
            }
        });
        return root;
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (AppConfig.sibgEnabled) {
            (this.autoStartHandler = new Handler(AppConfig.context.getMainLooper())).postDelayed(this.autoStartRunnable = new Runnable() {
                @Override
                public final void run() {
                    EulaFragment fragment = EulaFragment.this;
                    Activity activity = fragment.getActivity();
                    // By the time the delay expires the fragment may be detached or the host may
                    // never have been set; in that case nothing happens.
                    if (activity == null || fragment.host == null) {
                        return;
                    }
                    ((CheckBox) activity.findViewById(R.id.eula_agree)).setChecked(true);
                    fragment.host.onStartApp();
                }
            }, 2000L);
        }
    }

    @Override
    public final void onPause() {
        // autoStartHandler is created only when sibgEnabled was set in onResume, hence the null
        // check.
        if (this.autoStartHandler != null) {
            this.autoStartHandler.removeCallbacks(this.autoStartRunnable);
        }
        super.onPause();
    }

    @Override
    public final void onStart() {
        super.onStart();
    }

    /**
     * Dialog that shows the bundled eula.html asset in a WebView with a single back button that
     * only closes it.
     */
    public static final class EulaDialogFragment extends DialogFragment {
        public static final int flags = 0;

        @Override
        @SuppressLint({"InflateParams"})
        public final Dialog onCreateDialog(Bundle savedInstanceState) {
            LayoutInflater inflater = this.getActivity().getLayoutInflater();
            WebView webView = (WebView) inflater.inflate(R.layout.layout_eula_dialog, (ViewGroup) null, false);
            webView.loadUrl("file:///android_asset/eula.html");
            // Returning true consumes long presses, so the WebView's default long-press behaviour
            // does not run.
            webView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public final boolean onLongClick(View view) {
                    boolean consumed = true;
                    return consumed;
                }
            });
            return (new AlertDialog.Builder(this.getActivity())).setView(webView).setNegativeButton(R.string.back, null).create();
        }
    }

    /**
     * Implemented by the host activity to receive the exit and start choices made on this screen.
     */
    public interface EulaListener {
        void onExit();

        void onStartApp();
    }
}
