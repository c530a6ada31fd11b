package app.bridge;

import androidx.appcompat.widget.Toolbar;

import jp.co.belsabex.hubea.devkit.HUIBrowserActivity;
import jp.co.belsabex.mybeaconlauncher.oem4guardiantech.R;

public final class ToolbarBrowserActivity extends BrowserFragment implements BrowserFragment.PageListener {

    /*==================================================================
     * Fragment life-cycle (web UI pause/resume)
     *================================================================*/

    @Override
    public void onPause() {
        // The flag is cleared before the fragment pauses and set again only after it has fully
        // resumed.
        HUIBrowserActivity.active = false;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        HUIBrowserActivity.active = true;
    }

    /**
     * Called when load starts. We don't care
     */
    @Override
    public void onPageStart() {
    }

    /**
     * Called when page title is received; shows it in the toolbar
     */
    @Override
    public void onTitleReceived(String title) {
        // The host layout may have no toolbar. A null title is shown as empty text.
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.tool_bar);
        if (null != toolbar) {
            toolbar.setTitle(null == title ? "" : title);
        }
    }

    /**
     * Called when page load error is received. Nothing to do
     */
    @Override
    public void onLoadError() {
    }

    /**
     * Called when load finishes. Nothing to do
     */
    @Override
    public void onPageEnd() {
    }
}
