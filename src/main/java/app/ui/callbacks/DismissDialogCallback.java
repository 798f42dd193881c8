/*
 * Holds no state, so one shared INSTANCE serves every dialog button, and the private constructor
 * keeps it the only instance.
 */
package app.ui.callbacks;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

// Dismisses the dialog on click.
public final class DismissDialogCallback implements MaterialDialog.SingleButtonCallback {
    public static final DismissDialogCallback INSTANCE = new DismissDialogCallback();

    private DismissDialogCallback() {
    }

    @Override
    public final void onClick(MaterialDialog dialog, DialogAction action) {
        dialog.dismiss();
    }
}
