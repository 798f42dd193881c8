// Stand-in for pdfium-android's com.shockwave.pdfium.PdfiumCore: pdfium's native code cannot load on a
// JVM, so the calls android-pdf-viewer makes are served by Apache PDFBox (page count and sizes,
// rendering a page region into a Bitmap, the outline as bookmarks, link areas).
package com.shockwave.pdfium;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.ParcelFileDescriptor;

import com.shockwave.pdfium.util.Size;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.action.PDAction;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDNamedDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class PdfiumCore {
    /** Pixels per PDF point (1/72 inch) on this screen. */
    private final float pixelsPerPoint;

    public PdfiumCore(Context context) {
        pixelsPerPoint = context.getResources().getDisplayMetrics().densityDpi / 72f;
    }

    public PdfDocument newDocument(ParcelFileDescriptor fd, String password) throws IOException {
        // closing the stream closes the descriptor: the document is kept in memory
        try (InputStream in = new FileInputStream(fd.getFileDescriptor())) {
            return newDocument(in.readAllBytes(), password);
        }
    }

    public PdfDocument newDocument(byte[] data, String password) throws IOException {
        return new PdfDocument(Loader.loadPDF(data, password != null ? password : ""));
    }

    public int getPageCount(PdfDocument doc) {
        synchronized (doc) {
            return doc.document.getNumberOfPages();
        }
    }

    /** The page as shown (crop box, turned by its rotation), in screen pixels. */
    public Size getPageSize(PdfDocument doc, int index) {
        synchronized (doc) {
            PDPage page = doc.document.getPage(index);
            PDRectangle box = page.getCropBox();
            boolean turned = page.getRotation() % 180 != 0;
            float width = turned ? box.getHeight() : box.getWidth();
            float height = turned ? box.getWidth() : box.getHeight();
            return new Size(Math.round(width * pixelsPerPoint), Math.round(height * pixelsPerPoint));
        }
    }

    /** Checks the page exists; PDFBox needs nothing kept open per page. */
    public long openPage(PdfDocument doc, int index) {
        synchronized (doc) {
            doc.document.getPage(index);
            return index;
        }
    }

    /**
     * Draws the whole page scaled to sizeX x sizeY with its top left corner at (startX, startY) of the
     * bitmap (negative for a region further into the page); what falls outside the bitmap is cut off.
     * The viewer's render thread may still ask after the document was closed (null): nothing is drawn.
     */
    public void renderPageBitmap(PdfDocument doc, Bitmap bitmap, int index, int startX, int startY,
                                 int sizeX, int sizeY, boolean renderAnnot) {
        if (doc == null) {
            return;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setBackground(Color.WHITE);
        graphics.clearRect(0, 0, width, height);
        graphics.translate(startX, startY);
        synchronized (doc) {
            if (doc.closed) {
                return;
            }
            PDPage page = doc.document.getPage(index);
            PDRectangle box = page.getCropBox();
            boolean turned = page.getRotation() % 180 != 0;
            float scaleX = sizeX / (turned ? box.getHeight() : box.getWidth());
            float scaleY = sizeY / (turned ? box.getWidth() : box.getHeight());
            doc.renderer.setAnnotationsFilter(annotation -> renderAnnot);
            try {
                doc.renderer.renderPageToGraphics(index, graphics, scaleX, scaleY);
            } catch (IOException e) {
                throw new IllegalStateException("page " + index, e);
            }
        }
        graphics.dispose();
        int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    public PdfDocument.Meta getDocumentMeta(PdfDocument doc) {
        return new PdfDocument.Meta();
    }

    /** The document outline, entries in order with their children. */
    public List<PdfDocument.Bookmark> getTableOfContents(PdfDocument doc) {
        List<PdfDocument.Bookmark> bookmarks = new ArrayList<>();
        synchronized (doc) {
            PDDocumentOutline outline = doc.document.getDocumentCatalog().getDocumentOutline();
            if (outline != null) {
                collectBookmarks(doc.document, outline, bookmarks);
            }
        }
        return bookmarks;
    }

    private void collectBookmarks(PDDocument document, PDOutlineNode node, List<PdfDocument.Bookmark> into) {
        for (PDOutlineItem item : node.children()) {
            PdfDocument.Bookmark bookmark = new PdfDocument.Bookmark();
            bookmark.title = item.getTitle();
            try {
                PDPage page = item.findDestinationPage(document);
                bookmark.pageIdx = page != null ? document.getPages().indexOf(page) : -1;
            } catch (IOException e) {
                bookmark.pageIdx = -1;
            }
            collectBookmarks(document, item, bookmark.children);
            into.add(bookmark);
        }
    }

    /** Link annotations of a page: bounds in page coordinates (top above bottom), target page or URI. */
    public List<PdfDocument.Link> getPageLinks(PdfDocument doc, int index) {
        List<PdfDocument.Link> links = new ArrayList<>();
        synchronized (doc) {
            try {
                for (PDAnnotation annotation : doc.document.getPage(index).getAnnotations()) {
                    if (!(annotation instanceof PDAnnotationLink)) {
                        continue;
                    }
                    PDAnnotationLink link = (PDAnnotationLink) annotation;
                    PDRectangle r = link.getRectangle();
                    PDAction action = link.getAction();
                    PDDestination destination = action instanceof PDActionGoTo
                            ? ((PDActionGoTo) action).getDestination() : link.getDestination();
                    if (destination instanceof PDNamedDestination) {
                        destination = doc.document.getDocumentCatalog()
                                .findNamedDestinationPage((PDNamedDestination) destination);
                    }
                    Integer page = destination instanceof PDPageDestination
                            ? ((PDPageDestination) destination).retrievePageNumber() : null;
                    String uri = action instanceof PDActionURI ? ((PDActionURI) action).getURI() : null;
                    links.add(new PdfDocument.Link(new RectF(r.getLowerLeftX(), r.getUpperRightY(),
                            r.getUpperRightX(), r.getLowerLeftY()), page, uri));
                }
            } catch (IOException e) {
                // a damaged annotation list: the links read so far
            }
        }
        return links;
    }

    /** Page coordinates to bitmap pixels for a page drawn as in renderPageBitmap. */
    public RectF mapRectToDevice(PdfDocument doc, int index, int startX, int startY, int sizeX, int sizeY,
                                 int rotate, RectF coords) {
        PDRectangle box;
        synchronized (doc) {
            box = doc.document.getPage(index).getCropBox();
        }
        float scaleX = sizeX / box.getWidth();
        float scaleY = sizeY / box.getHeight();
        float left = startX + (coords.left - box.getLowerLeftX()) * scaleX;
        float right = startX + (coords.right - box.getLowerLeftX()) * scaleX;
        float top = startY + (box.getUpperRightY() - coords.top) * scaleY;
        float bottom = startY + (box.getUpperRightY() - coords.bottom) * scaleY;
        return new RectF(Math.min(left, right), Math.min(top, bottom), Math.max(left, right), Math.max(top, bottom));
    }

    public void closeDocument(PdfDocument doc) {
        synchronized (doc) {
            doc.closed = true;
            try {
                doc.document.close();
            } catch (IOException e) {
                // nothing left to release
            }
        }
    }
}
