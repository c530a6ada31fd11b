/*
 * Dialog callback whose only action is on the negative button, which calls
 * HUIBrowserActivity.openBodyPage; the positive, cancel and dismiss callbacks do nothing.
 */
package app.bridge;

import jp.co.belsabex.hubea.devkit.HUIBrowserActivity;

public final class ExitDialogCallback implements BaseActivity.AlertDialogFragment.DialogCallback {

    @Override
    public final void onPositiveClick() {
    }

    @Override
    public final void onNegativeClick() {
        HUIBrowserActivity.openBodyPage();
    }

    @Override
    public final void onCancel() {
    }

    @Override
    public final void onDismiss() {
    }
}
