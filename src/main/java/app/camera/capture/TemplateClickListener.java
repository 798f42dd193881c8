/*
 * Click listener for one template in the design list. Unless a file send is in progress, it opens
 * MaterialEditActivity with the template attached as an extra.
 */
package app.camera.capture;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.dorvevex.missyou.App;
import com.dorvevex.missyou.activity.MaterialEditActivity;
import com.dorvevex.missyou.fragment.DesignFragment;
import com.dorvevex.missyou.model.Template;

public class TemplateClickListener implements View.OnClickListener {
    public final DesignFragment.TemplateAdapter owner;
    public final Template template;

    public TemplateClickListener(DesignFragment.TemplateAdapter owner, Template template) {
        this.owner = owner;
        this.template = template;
    }

    @Override
    public void onClick(View view) {
        // While a send is busy, taps are dropped with no message to the user.
        if (App.isFileSendBusy()) {
            return;
        }
        Activity activity = owner.fragment.activity;
        // The Template goes through Intent.putExtra, so it has to be Serializable or Parcelable,
        // and the receiving activity has to read the same key string.
        activity.startActivity(new Intent(activity, MaterialEditActivity.class)
                .putExtra("com.dorvevex.missyou.extra.TEMPLATE", template));
    }
}
