/*
 * Robolectric tests of the help PDF viewer on a fixed 360x640 dp screen. The bundled help loads
 * with six pages and a table of contents, renders page parts with ink, and keeps its current page
 * across pause and resume. The catalogue activity shows the contents as an expandable tree and
 * returns the page of a tapped entry, which the viewer then jumps to. A help.pdf in the package
 * folder replaces the bundled file. The viewer decodes and renders on its own threads, so the
 * tests poll with await, and tearDown deletes any downloaded file so later tests see only the
 * bundled help.
 */
package com.dorvevex.missyou.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvevex.missyou.App;
import com.dorvevex.missyou.R;
import com.dorvevex.missyou.pdf.PDFCatelogueActivity;
import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.model.PagePart;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import pdf.catalogue.tree.TreeAdapter;

/** Job H1: the help PDF, its table of contents as a tree, jumping to a chosen entry. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class PdfActivityTest {

    /**
     * The path the activity checks for a downloaded help file. Only
     * downloadedHelpReplacesTheBundledOne writes it.
     */
    private final File downloaded = new File(App.instance.getPackageFolder(), "help.pdf");

    @After
    public void tearDown() {
        downloaded.delete();
    }

    /** Runs the main looper until the condition holds (the viewer decodes and renders on its own threads). */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Runs up to 3000 passes, each advancing the looper clock by 10 ms and sleeping 10 ms, so
        // it waits about 30 s or more before the assert fails.
        for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++) {
            // idleFor moves the looper clock forward, so delayed tasks come due as well, which
            // plain idle would leave waiting.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static PdfActivity openLoaded(ActivityController<PdfActivity> controller) throws InterruptedException {
        PdfActivity activity = controller.setup().get();
        // Waits for both the page count and the table of contents, since they can arrive
        // separately.
        await(() -> activity.pdfView.getPageCount() > 0 && !activity.catalogues.isEmpty());
        return activity;
    }

    @Test
    public void bundledHelpOpensRenderedAtTheRememberedPage() throws Exception {
        ActivityController<PdfActivity> controller = Robolectric.buildActivity(PdfActivity.class);
        PdfActivity activity = openLoaded(controller);
        assertEquals(6, activity.pdfView.getPageCount());
        // cacheManager is a private field of PDFView, so its rendered parts are read through
        // reflection.
        Field field = PDFView.class.getDeclaredField("cacheManager");
        field.setAccessible(true);
        Object cache = field.get(activity.pdfView);
        Method pageParts = cache.getClass().getMethod("getPageParts");
        pageParts.setAccessible(true);
        // Parts are rendered on a background thread, so the test waits for at least one.
        await(() -> !parts(pageParts, cache).isEmpty());
        assertTrue(hasInk(parts(pageParts, cache)));

        activity.pdfView.jumpTo(3);
        assertEquals(3, activity.currentPage);
        controller.pause().resume();
        assertEquals(0, activity.pdfView.getPageCount());   // onResume loads the document again
        await(() -> activity.pdfView.getPageCount() > 0);
        // After the reload the viewer returns to page 3, the page set before the pause.
        assertEquals(3, activity.pdfView.getCurrentPage());
    }

    @Test
    public void catalogueOpensAsATree() throws Exception {
        RecyclerView tree = openCatalogue(openLoaded(Robolectric.buildActivity(PdfActivity.class))).findViewById(R.id.rv_tree);
        // Four top-level entries show while the tree is collapsed. Expanding "Devices" brings the
        // count to 7, so it has three children, the first being "Log in" on page 1.
        assertEquals(4, tree.getAdapter().getItemCount());
        TreeAdapter.ViewHolder devices = (TreeAdapter.ViewHolder) tree.findViewHolderForAdapterPosition(0);
        assertEquals("Devices", devices.title.getText().toString());
        devices.arrow.performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(7, tree.getAdapter().getItemCount());
        TreeAdapter.ViewHolder login = (TreeAdapter.ViewHolder) tree.findViewHolderForAdapterPosition(1);
        assertEquals("Log in", login.title.getText().toString());
        assertEquals("1", login.pageNum.getText().toString());
    }

    @Test
    public void tappedEntryReturnsItsPageAndTheViewerJumps() throws Exception {
        PdfActivity activity = openLoaded(Robolectric.buildActivity(PdfActivity.class));
        PDFCatelogueActivity catalogue = openCatalogue(activity);
        RecyclerView tree = catalogue.findViewById(R.id.rv_tree);
        ((TreeAdapter.ViewHolder) tree.findViewHolderForAdapterPosition(2)).itemView.performClick();   // "Medias"
        assertTrue(catalogue.isFinishing());
        Intent result = shadowOf(catalogue).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(catalogue).getResultCode());
        // The tapped entry's page comes back as the pageNum extra.
        assertEquals(4, result.getIntExtra("pageNum", -1));

        // The catalogue's result is handed back against the request that opened it, and that is
        // what makes the viewer jump to page 4.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, result);
        assertEquals(4, activity.pdfView.getCurrentPage());
    }

    @Test
    public void downloadedHelpReplacesTheBundledOne() throws Exception {
        // PDFBox writes a blank two-page document with no outline, which is why the table of
        // contents stays empty.
        try (PDDocument document = new PDDocument()) {
            document.addPage(new PDPage());
            document.addPage(new PDPage());
            document.save(downloaded);
        }
        ActivityController<PdfActivity> controller = Robolectric.buildActivity(PdfActivity.class);
        PdfActivity activity = controller.setup().get();
        await(() -> activity.pdfView.getPageCount() > 0);
        assertEquals(2, activity.pdfView.getPageCount());
        assertTrue(activity.catalogues.isEmpty());
    }

    private static PDFCatelogueActivity openCatalogue(PdfActivity activity) {
        activity.findViewById(R.id.btn_catalogue).performClick();
        // The request is only peeked, so it stays queued for
        // tappedEntryReturnsItsPageAndTheViewerJumps to take later with getNextStartedActivity.
        Intent intent = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(PDFCatelogueActivity.class.getName(), intent.getComponent().getClassName());
        PDFCatelogueActivity catalogue = Robolectric.buildActivity(PDFCatelogueActivity.class, intent).setup().get();
        // Gives the tree 100 ms of looper time to lay out its rows before they are looked up.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        return catalogue;
    }

    @SuppressWarnings("unchecked")
    private static List<PagePart> parts(Method pageParts, Object cache) {
        try {
            return (List<PagePart>) pageParts.invoke(cache);
        } catch (ReflectiveOperationException e) {
            // The reflective failure is rethrown as an AssertionError so that the lambdas in await
            // can call this without handling checked exceptions.
            throw new AssertionError(e);
        }
    }

    /** Whether a rendered part holds more than blank paper. */
    private static boolean hasInk(List<PagePart> parts) {
        for (PagePart part : parts) {
            Bitmap bitmap = part.getRenderedBitmap();
            for (int x = 0; x < bitmap.getWidth(); x++) {
                for (int y = 0; y < bitmap.getHeight(); y++) {
                    // A pixel whose red channel is below 128 counts as ink, whereas white paper
                    // has 255. The loop stops at the first such pixel, and an empty list of parts
                    // gives false.
                    if (Color.red(bitmap.getPixel(x, y)) < 128) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
