/*
 * Shows the current install ID from AccountManager in a preference dialog and lets the user share
 * it from the negative button. onCreateDialogView lays the ID out as four stacked text rows, and
 * onClick builds a plain-text ACTION_SEND intent carrying the same ID. When no resolved activity
 * already copies to the clipboard, the share goes through a chooser that also offers
 * HUISettingsActivity.ClipToCopyActivity as an extra entry. Both methods read the ID afresh from
 * the AccountManager singleton, so the dialog and the share use whatever value it holds at that
 * moment.
 */
package jp.co.belsabex.hubea.devkit.Screen.Settings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import app.bridge.AccountManager;
import app.bridge.AppConfig;

import jp.co.belsabex.mybeaconlauncher.oem4guardiantech.R;

public class HUIInstallIdDialogPreference extends DialogPreference {
    public HUIInstallIdDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HUIInstallIdDialogPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    //ボタン押下時のイベント
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        //共有ボタン押下時
        if(which == DialogInterface.BUTTON_NEGATIVE) {
            //共有対象のIDを取得する
            AccountManager accountManager = AccountManager.getInstance();
            // The negative button acts as the share button; any other button skips this block and
            // only reaches the base-class call at the end.
            String myInstallId = accountManager.installId;
            // 共有IDを保持していなければなにもしない
            if(myInstallId == null || myInstallId.length() <= 0) {
                // A null or empty ID still passes the click to the base class, so DialogPreference
                // sees the button, but nothing is launched.
                super.onClick(dialog, which);
                return;
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT,myInstallId);
            PackageManager pm = getContext().getPackageManager();
            // MATCH_DEFAULT_ONLY limits the list to activities that can take the intent as a
            // default launch; an empty list means nothing is started below.
            List<ResolveInfo> list = pm.queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
            // クリップボードへコピーするActivityが含まれているかをチェック
            boolean inclusiveGDClipCopyActivity = false;
            for(ResolveInfo info: list) {
                // Another app's clipboard-copy activity is matched by exact class name; if any
                // resolved entry has it, a copy option already exists and no extra one is added.
                if("com.google.android.apps.docs.app.SendTextToClipboardActivity".equals(info.activityInfo.name)) {
                    inclusiveGDClipCopyActivity = true;
                    break;
                }
            }

            // 共有できるActivityが存在する場合、含まれていなければコピー用のActivityを加えたchooserを作成
            if(list.size() > 0) {
                if(inclusiveGDClipCopyActivity) {
                    // The share intent is started directly here, so the platform's own picker
                    // chooses among the matching apps.
                    getContext().startActivity(shareIntent);
                } else {
                    // The copy entry targets this app's ClipToCopyActivity and passes the ID under
                    // the "clip_text" key, which that activity reads.
                    Intent clipCopyIntent = new Intent(AppConfig.context, HUISettingsActivity.ClipToCopyActivity.class);
                    clipCopyIntent.putExtra("clip_text", myInstallId);
                    // LabeledIntent gives the entry this app's package, the copy_to_clipboard
                    // label and the launcher icon, so it shows as a normal chooser row.
                    @SuppressLint("WrongConstant") LabeledIntent labeledIntent = new LabeledIntent(clipCopyIntent, getContext().getPackageName(), getContext().getString(R.string.copy_to_clipboard), R.mipmap.ic_launcher);

                    Intent chooseIntent = new Intent(Intent.ACTION_CHOOSER);
                    chooseIntent.putExtra(Intent.EXTRA_INTENT,shareIntent);
                    // EXTRA_INITIAL_INTENTS places the copy entry alongside the apps that match
                    // shareIntent.
                    chooseIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,new Intent[]{labeledIntent});

                    getContext().startActivity(chooseIntent);
                }
            }
        }
        // Runs for every button, after any share activity has been started, so DialogPreference
        // still gets the button that closed the dialog.
        super.onClick(dialog, which);
    }

    // ダイアログViewオブジェクトの生成　
    @Override
    public final View onCreateDialogView() {
        // デバイス毎の密度を取得
        float dp = getContext().getResources().getDisplayMetrics().density;
        // Converts 8 dp to pixels, adding 0.5 before the int cast to round: density 2.0 gives
        // 16.5, so 16 px; density 1.5 gives 12.5, so 12 px. Rows are indented by twice this value.
        int padding = (int)(8 * dp + 0.5f);

        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        AccountManager accountManager = AccountManager.getInstance();

        String myInstallId = accountManager.installId;

        // 共有IDを保持していなければなにもしない
        if(myInstallId != null && myInstallId.length() > 0) {

            //インストールIDを4分割する
            int divideLength = myInstallId.length() / 4;

            // Each quarter is length / 4 characters by integer division: a 32-character ID gives
            // four 8-character rows, a 34-character ID also gives 8-character rows and its last
            // two characters are not shown, and an ID shorter than 4 gives four empty rows.
            TextView viewPart1 = new TextView(getContext());
            TextView viewPart2 = new TextView(getContext());
            TextView viewPart3 = new TextView(getContext());
            TextView viewPart4 = new TextView(getContext());

            viewPart1.setText(myInstallId.substring(0, divideLength));
            viewPart1.setPadding(padding * 2, padding, 0, 0);
            viewPart2.setText(myInstallId.substring(divideLength, divideLength * 2));
            viewPart2.setPadding(padding * 2, padding, 0, 0);
            viewPart3.setText(myInstallId.substring(divideLength * 2, divideLength * 3));
            viewPart3.setPadding(padding * 2, padding, 0, 0);
            viewPart4.setText(myInstallId.substring(divideLength * 3, divideLength * 4));
            // Only the fourth row gets bottom padding, which closes the block under the last
            // quarter.
            viewPart4.setPadding(padding * 2, padding, 0, padding);

            linearLayout.addView(viewPart1, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            linearLayout.addView(viewPart2, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            linearLayout.addView(viewPart3, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            linearLayout.addView(viewPart4, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        // With no ID, the dialog body is the empty vertical layout.
        return linearLayout;
    }
}
