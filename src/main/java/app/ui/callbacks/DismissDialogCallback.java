package app.ui.callbacks;

import d.a.a.b_2;
import d.a.a.f_2;

// Dismisses the dialog on click.
public final class DismissDialogCallback implements f_2.k_2 {
    /**
     * Holds no state, so one shared instance serves every dialog.
     */
    public static final DismissDialogCallback INSTANCE = new DismissDialogCallback();

    private DismissDialogCallback() {
    }

    @Override
    public final void a(f_2 dialog, b_2 action) {
        dialog.dismiss();
    }
}
