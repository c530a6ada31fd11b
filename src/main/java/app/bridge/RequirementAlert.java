/*
 * Runnable that warns the user when the walkthrough page they are on has an unmet requirement, and
 * offers to move on anyway. It reads the fragment's current page and per-page completion flags.
 * Pages 1 to 4 map to network, location, Bluetooth and mandatory-item messages; any other page
 * shows nothing.
 */
package app.bridge;

import androidx.viewpager.widget.ViewPager;

import jp.co.belsabex.mybeaconlauncher.oem4guardiantech.R;

public final class RequirementAlert implements Runnable
{
    public final WalkthroughFragment fragment;
    public RequirementAlert(WalkthroughFragment fragment) { this.fragment = fragment; }

    @Override public final void run()
    {
        WalkthroughFragment fragment = this.fragment;
        boolean[] pageDone = fragment.pageDone;
        int currentPage = fragment.currentPage;

        // currentPage must be a valid index into pageDone; a completed page needs no warning.
        if (pageDone[currentPage]) {
            return;
        }
        else {
            int resource;

            switch (currentPage)
            {
                case 1:
                    resource = R.string.wtpc_require_network;
                    break;

                case 2:
                    resource = R.string.wtpc_require_location;
                    break;

                case 3:
                    resource = R.string.wtpc_require_bluetooth;
                    break;

                case 4:
                    resource = R.string.wtpc_require_mandatory_items;
                    break;

                default:
                    return;
            }

            String message = fragment.getString(resource);
            BaseActivity.AlertDialogFragment.DialogCallback callback = new BaseActivity.AlertDialogFragment.DialogCallback()
            {
                @Override public final void onPositiveClick()
                {
                    WalkthroughFragment fragment = RequirementAlert.this.fragment;

                    ViewPager pager = fragment.pager;
                    // The page is read at click time, not when the dialog opened; on the last
                    // page, page equals pageCount and nothing moves.
                    int page = fragment.currentPage + 1;

                    if (page != fragment.pageCount) {
                        // currentPage is updated before the pager scrolls, so the fragment's state
                        // already matches the target page.
                        fragment.currentPage = page;
                        pager.setCurrentItem(page, true);
                    }
                }

                // Closing or cancelling leaves the user on the current page.
                @Override public final void onNegativeClick() { }
                @Override public final void onCancel() { }
                @Override public final void onDismiss() { }
            };

            BaseActivity.showConfirmDialog(
                    callback, fragment.getString(R.string.aw_confirm), message,
                    fragment.getString(R.string.wtpc_go_next_page),
                    fragment.getString(R.string.aw_close));
        }
    }
}
