/*
 * Activity with a toolbar whose home button finishes it, hosting a ScenarioDetailFragment in
 * main_frame. Each new intent replaces that fragment with a fresh one built from the intent's
 * "args" bundle, and on a fresh creation onCreate sends the launch intent through the same path.
 * After recreation from saved state, the fragment manager restores the existing fragment instead,
 * so no new one is added.
 */
package app.bridge;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.FrameLayout;

import androidx.appcompat.widget.Toolbar;

import jp.co.belsabex.mybeaconlauncher.oem4guardiantech.R;

public final class ServiceDescriptionActivity extends BaseActivity {

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.setContentView(R.layout.activity_service_description);
        // A ListenerSnapshot view is laid over the whole content, matching the parent's size in
        // both directions.
        this.addContentView(new ListenerSnapshot(this), new FrameLayout.LayoutParams(-1, -1));
        this.setSupportActionBar((Toolbar) this.findViewById(R.id.tool_bar));
        androidx.appcompat.app.ActionBar actionBar;
        if ((actionBar = this.getSupportActionBar()) != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
        if (bundle == null) {
            this.onNewIntent(this.getIntent());
        }
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Fragment fragment = new ScenarioDetailFragment();
        // Without an "args" extra the fragment gets no arguments at all.
        if (intent.hasExtra("args")) {
            fragment.setArguments(intent.getBundleExtra("args"));
        }
        this.getFragmentManager().beginTransaction().replace(R.id.main_frame, fragment).commit();
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        if (item.getItemId() == android.R.id.home) {
            this.finish();
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }
}
