/*
 * Builds the settings preference list and the development sub-list, wiring each entry to stored
 * flags, notifications or the activities in HUISettingsActivity. The main fragment loads
 * prefs_settings, keeps the mute switch in step with the "muted" flag in AnnounceStore's
 * preferences, and opens the user-location and development screens. Its onCreateView wraps the
 * stock preference list in a vertical layout under a toolbar and makes that toolbar the host
 * activity's action bar. SettingsDevelopFragment loads prefs_settings_develop, colours its header
 * summary, and offers install-ID registration, a ScenarioManager save request and a reset of the
 * stored omotenashi reset date.
 */
package jp.co.belsabex.hubea.devkit.Screen.Settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.bridge.AnnounceStore;
import app.bridge.ScenarioManager;

import app.geo.NotificationCenter;
import app.geo.Timestamp;

import jp.co.belsabex.mybeaconlauncher.oem4guardiantech.R;

public class HUISettingsFragment extends PreferenceFragment {
	

    @Override
    public final void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // preferenceを反映
        addPreferencesFromResource(R.xml.prefs_settings);

        // 消音設定
        Preference prefSoundMuted = findPreference(getString(R.string.pref_key_sound_muted));
        // Each lookup in this method is null-checked, so a key missing from the XML leaves that
        // entry without a listener.
        if (prefSoundMuted != null) {
            // The cast requires the XML entry for this key to be a SwitchPreference; its state is
            // reset from AnnounceStore each time the fragment is created.
            SwitchPreference sp = (SwitchPreference) prefSoundMuted;
            sp.setChecked(AnnounceStore.getInstance().prefs.getBoolean("muted", false));
            prefSoundMuted.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public final boolean onPreferenceClick(Preference preference) {
                    AnnounceStore announceStore = AnnounceStore.getInstance();
                    // By the time this listener runs, the switch has already toggled itself, so
                    // isChecked gives the new state.
                    boolean newMuted = ((SwitchPreference) preference).isChecked();
                    //保持中と一致しないときのみ保持しているフラグを切り替える
                    if (newMuted != announceStore.prefs.getBoolean("muted", false)) {
                        // フラグを切り替え
                        announceStore.prefs.edit().putBoolean("muted", newMuted).apply();

                        // 通知
                        NotificationCenter.defaultCenter.postNotificationWith(newMuted, "jp.co.belsabex.hubea.hdk.setting.muted", null);
                    }
                    // Returning false leaves the click unconsumed, so the preference's default
                    // click handling can still run.
                    return false;
                }
            });
        }

        //ユーザー位置の設定
        Preference setUserLocation = findPreference(getString(R.string.pref_key_set_user_location));
        if (setUserLocation != null) {
            setUserLocation.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public final boolean onPreferenceClick(Preference preference) {
                    // Uses the fragment's host activity as the context; returning true marks the
                    // click as handled.
                    startActivity(new Intent(HUISettingsFragment.this.getActivity(), HUISettingsActivity.SetUserLocationActivity.class));
                    return true;
                }
            });
        }

        //開発設定
        Preference developSettings = findPreference(getString(R.string.pref_key_develop));
        if (developSettings != null) {
            developSettings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public final boolean onPreferenceClick(Preference preference) {
                    startActivity(new Intent(HUISettingsFragment.this.getActivity(), HUISettingsActivity.SettingsDevelopActivity.class));
                    return true;
                }
            });
        }
	}
	
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // super builds the preference list view, which is later placed below the toolbar.
        View listView =  super.onCreateView(inflater, container, savedInstanceState);
        // If either the list or the inflater is missing, the list is returned unwrapped and no
        // toolbar is set up.
        if (listView == null)
            return listView;

        if (inflater == null)
            return listView;

        Context context = inflater.getContext();

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));

        // Inflated with attachToRoot false, so it takes layout params from the LinearLayout but is
        // added explicitly as the first child.
        View resView = inflater.inflate(R.layout.top_toolbar, layout, false);

        layout.addView(resView);

        // tool_bar is looked up inside the wrapper, so it must be defined in top_toolbar; the host
        // activity must also be an AppCompatActivity, because it is cast to one to install this
        // toolbar.
        Toolbar toolbar = (Toolbar) layout.findViewById(R.id.tool_bar);
        toolbar.setTitle(R.string.settings);

        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);

        // Added last, so the list sits under the toolbar in the vertical layout.
        layout.addView(listView);
        return layout;
    }
	
    public static class SettingsDevelopFragment extends PreferenceFragment {
        @Override
        public final void onCreate(Bundle savedInstanceState) {

            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.prefs_settings_develop);

            /*
             * 開発者向けであることを表示（赤にする）
             */
            Preference headerDevel = findPreference("pref_key_develop_title");
            // headerDevel is used directly, so prefs_settings_develop must define
            // pref_key_develop_title. The span runs from 0 to the string's length and covers the
            // whole summary.
            SpannableString listCatName = new SpannableString(getString(R.string.settings_develop_summary));
            listCatName.setSpan(
                    new ForegroundColorSpan(-65536),
                    0,
                    listCatName.length(),
                    0
            );
            headerDevel.setSummary(listCatName);

            //install id 登録
            Preference installIdRegister = findPreference(getString(R.string.pref_key_install_id_regist));
            if (installIdRegister != null) {
                installIdRegister.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public final boolean onPreferenceClick(Preference preference) {
                        startActivity(new Intent(SettingsDevelopFragment.this.getActivity(), HUISettingsActivity.InstallIdRegistrationActivity.class));
                        return true;
                    }
                });
            }

            //今すぐ更新
            Preference updateNow = findPreference(getString(R.string.pref_key_update_now));
            if (updateNow != null) {
                updateNow.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public final boolean onPreferenceClick(Preference preference) {
                        // The click is reported as handled after the save is scheduled with true.
                        ScenarioManager.getInstance().scheduleSave(true);
                        return true;
                    }
                });
            }

            //おもてなしのリセット日時を現在時刻にする
            Preference resetDate = findPreference(getString(R.string.pref_key_omotenashi_reset_date));
            if (resetDate != null) {
                resetDate.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public final boolean onPreferenceClick(Preference preference) {
                        AnnounceStore fmAs = AnnounceStore.getInstance();
                        // Stores the current time from toAppleReferenceSeconds under
                        // "omotenashi_reset_date"; the long cast drops any fraction, so 12345.9
                        // becomes 12345. apply updates memory at once and writes to disk in the
                        // background.
                        fmAs.prefs.edit().putLong("omotenashi_reset_date", (long) new Timestamp().toAppleReferenceSeconds()).apply();
                        return true;
                    }
                });
            }
        }
    }

}
