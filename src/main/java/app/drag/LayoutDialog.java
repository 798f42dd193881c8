package app.drag;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

import androidx.annotation.LayoutRes;

/**
 * Dialog showing a layout; a click on one of the given view ids dismisses it and is passed on to
 * the listener. With no ids it is a plain progress dialog.
 */
public class LayoutDialog extends Dialog implements View.OnClickListener {

    public interface OnDialogClickListener {
        void onDialogClick(LayoutDialog dialog, View view);
    }

    public OnDialogClickListener listener;

    public LayoutDialog(Context context, @LayoutRes int layout, int... clickIds) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(layout);
        for (int id : clickIds) {
            findViewById(id).setOnClickListener(this);
        }
    }

    public void setOnDialogClickListener(OnDialogClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        dismiss();
        if (listener != null) {
            listener.onDialogClick(this, view);
        }
    }
}
