/*
 * Click handler that finishes the given PDF catalogue activity, whichever view was clicked.
 */
package pdf.catalogue;

import android.view.View;

import com.dorvevex.missyou.pdf.PDFCatelogueActivity;

public class CatalogueCloseListener implements View.OnClickListener {

    public final PDFCatelogueActivity activity;

    public CatalogueCloseListener(PDFCatelogueActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final View view) {
        activity.finish();
    }
}
