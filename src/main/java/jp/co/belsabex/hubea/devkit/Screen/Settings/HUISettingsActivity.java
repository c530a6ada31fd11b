/*
 * Hosts the settings screen and the screens it opens, each a BaseActivity that loads its own
 * layout, lays a full-size ListenerSnapshot view over it and turns a toolbar into an action bar
 * with an up arrow. The main activity also reads the "url" and "param" extras, keeping param in
 * page and passing url to pageTypeOf. ClipToCopyActivity is the target of the install-ID dialog's
 * copy entry: it puts the "clip_text" extra on the clipboard, shows a toast and closes.
 */
package jp.co.belsabex.hubea.devkit.Screen.Settings;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import app.bridge.BaseActivity;
import app.bridge.ListenerSnapshot;

import jp.co.belsabex.mybeaconlauncher.oem4guardiantech.R;

public class HUISettingsActivity extends BaseActivity {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);
        // Added after setContentView, so the ListenerSnapshot view sits on top of the whole layout
        // and fills it.
        addContentView(new ListenerSnapshot(this), new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        // tool_bar must exist in activity_settings, and findViewById can only find it once the
        // layout is set.
        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            // Shows the up arrow, whose android.R.id.home click is handled in
            // onOptionsItemSelected.
            ab.setDisplayHomeAsUpEnabled(true);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Either extra may be absent; getStringExtra then returns null, and that null is what
            // page and pageTypeOf receive.
            String url = intent.getStringExtra("url");
            page = intent.getStringExtra("param");
            pageTypeOf(url);
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {

        if( item.getItemId() == android.R.id.home) {

            // Up simply finishes this activity and returns to whatever started it.
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }


    /**
     * インストールIDを共有したときにクリップボードにコピーするActivity
     */
    public static class ClipToCopyActivity extends Activity {
        public static final int DEFAULT_FLAGS = 0x00000000;

        @Override
        public final void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            //コピーするテキストを取得
            Intent intent = getIntent();
            // The key matches the one HUIInstallIdDialogPreference puts on its copy intent.
            String clipText = intent.getStringExtra("clip_text");

            if(clipText != null && clipText.length() > 0) {
                ClipboardManager cm = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("clip_text", clipText);
                cm.setPrimaryClip(clip);
                Toast.makeText(this, R.string.copied_to_clipboard, Toast.LENGTH_SHORT).show();
                // finish() is only reached when text was present; with a null or empty extra the
                // activity stays open with no layout set.
                finish();
            }
        }
    }
    
    /**
     * Opened from the development-settings preference. It has the same setup as the main activity
     * but uses activity_settings_develop and reads no extras.
     */
    public static class SettingsDevelopActivity extends BaseActivity {
	
		@Override
        public final void onCreate(Bundle savedInstanceState) {
        	super.onCreate(savedInstanceState);

	        setContentView(R.layout.activity_settings_develop);
	        addContentView(new ListenerSnapshot(this), new FrameLayout.LayoutParams(
	                FrameLayout.LayoutParams.MATCH_PARENT,
	                FrameLayout.LayoutParams.MATCH_PARENT));

	        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
	        setSupportActionBar(toolbar);
	
	        ActionBar ab = getSupportActionBar();
	        if (ab != null) {
                ab.setDisplayHomeAsUpEnabled(true);
	        }
		}
		    
	}

    /**
     * Opened from the user-location preference in HUISettingsFragment, using
     * activity_setuserlocation.
     */
    public static class SetUserLocationActivity extends BaseActivity {
        @Override
        public final void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            setContentView(R.layout.activity_setuserlocation);
            addContentView(new ListenerSnapshot(this), new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));

            Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
            setSupportActionBar(toolbar);

            ActionBar ab = getSupportActionBar();
            if (ab != null) {
                ab.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    /**
     * Opened from the install-ID registration entry in SettingsDevelopFragment, using
     * activity_installidregistration.
     */
    public static class InstallIdRegistrationActivity extends BaseActivity {


        @Override
        public final void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            setContentView(R.layout.activity_installidregistration);
            addContentView(new ListenerSnapshot(this), new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));

            Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
            setSupportActionBar(toolbar);

            ActionBar ab = getSupportActionBar();
            if (ab != null) {
                ab.setDisplayHomeAsUpEnabled(true);
            }
        }
    }
}
