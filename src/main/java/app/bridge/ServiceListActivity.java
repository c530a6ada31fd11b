/*
 * Shows the service list screen: it sets the layout, lays a ListenerSnapshot view over it, and
 * makes the toolbar the action bar with an up button.
 */
package app.bridge;

import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.appcompat.widget.Toolbar;

import androidx.appcompat.app.ActionBar;

import jp.co.belsabex.mybeaconlauncher.oem4guardiantech.R;

//
// サービス一覧画面
//
public final class ServiceListActivity extends BaseActivity {
    // 画面生成時に呼出
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 画面レイアウト設定
        setContentView(R.layout.activity_service_list);

        FrameLayout.LayoutParams layparams= new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        // Added after setContentView, so this full-size view sits on top of the inflated layout
        // rather than replacing it.
        addContentView(new ListenerSnapshot(this), layparams);
        // タイトルバー設定
        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar can return null, so the up button is enabled only when a bar exists.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }
}
