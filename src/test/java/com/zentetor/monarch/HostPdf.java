/*
 * Gives Robolectric host versions of the natives behind PdfDocument and the PDF renderer, built on
 * PDFBox. Writer keeps each written document as a list of white ARGB bitmaps under a handle from
 * sHandles; each page's native canvas draws into its bitmap, and writing turns each bitmap into
 * one lossless image page. Processor loads a file with PDFBox under a new handle in sRead and
 * installs a PdfDocumentProxy carrying that handle and the page count; Proxy finds the document
 * again by that handle to report page sizes, render and close. A document must be created before
 * its pages, and read before it is rendered.
 */
package com.zentetor.monarch;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.LoadParams;
import android.graphics.pdf.PdfDocument;
import android.graphics.pdf.PdfDocumentProxy;
import android.graphics.pdf.PdfProcessor;
import android.os.ParcelFileDescriptor;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The phone's PDF engines, which Robolectric lacks (android.graphics.pdf's natives: the PDF
 * writer behind PdfDocument and the renderer behind PdfRenderer), given to the host for the tests
 * with desktop PDFBox. Registered in robolectric.properties. A written page is the raster of what
 * was drawn on its canvas; rendering rasterises the PDF's pages with PDFBox.
 */
public final class HostPdf {
    /**
     * One counter for both maps, starting at 1, so a handle is never given to both a written and a
     * read document.
     */
    private static final AtomicLong sHandles = new AtomicLong(1);
    /**
     * Concurrent maps, as calls for different documents may come from different threads.
     */
    private static final Map<Long, List<Bitmap>> sWritten = new ConcurrentHashMap<>();
    private static final Map<Long, PDDocument> sRead = new ConcurrentHashMap<>();

    private HostPdf() {
    }

    /**
     * Bitmap and BufferedImage.TYPE_INT_ARGB both use packed ARGB ints, so the row-major pixels
     * copy across unchanged.
     */
    static BufferedImage toImage(Bitmap bitmap) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] px = new int[w * h];
        bitmap.getPixels(px, 0, w, 0, 0, w, h);
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, w, h, px, 0, w);
        return image;
    }

    /** PdfDocument's natives: a document is a list of raster pages. */
    @Implements(PdfDocument.class)
    public static class Writer {
        @Implementation
        protected long nativeCreateDocument() {
            long handle = sHandles.getAndIncrement();
            sWritten.put(handle, new ArrayList<Bitmap>());
            return handle;
        }

        @Implementation
        protected static long nativeStartPage(long doc, int width, int height, int left, int top, int right, int bottom) {
            // The page bitmap is width by height; the content rectangle arguments are not used.
            Bitmap page = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // White, so undrawn areas of the page look like paper.
            page.eraseColor(Color.WHITE);
            // Throws if doc was never created or is already closed, since get returns null.
            sWritten.get(doc).add(page);
            try {
                // A native raster canvas on the page; the PdfCanvas that wraps it owns and frees it.
                Method init = Canvas.class.getDeclaredMethod("nInitRaster", long.class);
                init.setAccessible(true);
                return (long) init.invoke(null, page.getNativeInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }

        /**
         * Nothing to do: the page joined the document's list when it was started.
         */
        @Implementation
        protected void nativeFinishPage(long doc) {
        }

        @Implementation
        protected void nativeWriteTo(long doc, OutputStream out, byte[] chunk) throws IOException {
            // The whole PDF is built in memory and written to the stream in one call.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (PDDocument pdf = new PDDocument()) {
                for (Bitmap bitmap : sWritten.get(doc)) {
                    // One PDF point per pixel, so a 595 x 842 bitmap makes a 595 x 842 point page
                    // showing the image at full size.
                    PDPage page = new PDPage(new PDRectangle(bitmap.getWidth(), bitmap.getHeight()));
                    pdf.addPage(page);
                    try (PDPageContentStream content = new PDPageContentStream(pdf, page)) {
                        content.drawImage(LosslessFactory.createFromImage(pdf, toImage(bitmap)), 0, 0,
                                bitmap.getWidth(), bitmap.getHeight());
                    }
                }
                pdf.save(bytes);
            }
            out.write(bytes.toByteArray());
        }

        @Implementation
        protected void nativeClose(long doc) {
            // Drops the document's page bitmaps; later calls with this handle find nothing.
            sWritten.remove(doc);
        }
    }

    /** PdfProcessor.create hands the file to the native renderer: here PDFBox reads it. */
    @Implements(value = PdfProcessor.class, isInAndroidSdk = false)
    public static class Processor {
        @RealObject
        private PdfProcessor mReal;

        @Implementation
        protected void create(ParcelFileDescriptor input, LoadParams params) throws IOException {
            long handle = sHandles.getAndIncrement();
            // PDFBox reads the whole file from the descriptor when the processor is created.
            PDDocument doc = PDDocument.load(new FileInputStream(input.getFileDescriptor()));
            sRead.put(handle, doc);
            try {
                // The proxy's constructor takes the handle and the page count; a three-page file
                // gives a proxy with handle h and 3 pages.
                Constructor<PdfDocumentProxy> proxy = PdfDocumentProxy.class.getDeclaredConstructor(long.class, int.class);
                proxy.setAccessible(true);
                // Setting mPdfDocument routes later page calls on the processor to this proxy and
                // so to Proxy.
                Field field = PdfProcessor.class.getDeclaredField("mPdfDocument");
                field.setAccessible(true);
                field.set(mReal, proxy.newInstance(handle, doc.getNumberOfPages()));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The native renderer's per-document calls. */
    @Implements(value = PdfDocumentProxy.class, isInAndroidSdk = false)
    public static class Proxy {
        @RealObject
        private PdfDocumentProxy mReal;

        private PDDocument doc() {
            // The handle given to the proxy in Processor.create comes back as its document
            // pointer.
            return sRead.get(mReal.getPdfDocPtr());
        }

        @Implementation
        protected int getPageWidth(int page) {
            // The media box in points, cut to an int: 595.3 wide reads 595.
            return (int) doc().getPage(page).getMediaBox().getWidth();
        }

        @Implementation
        protected int getPageHeight(int page) {
            return (int) doc().getPage(page).getMediaBox().getHeight();
        }

        /** Draws the page through the transform (android.graphics.Matrix values) onto the bitmap. */
        @Implementation
        protected boolean render(int page, Bitmap bitmap, int left, int top, int right, int bottom, float[] t,
                                 int renderMode, int annotations, boolean formFields) {
            // Renders onto a copy of the bitmap's pixels, so the page is drawn over what the
            // bitmap already holds.
            BufferedImage image = toImage(bitmap);
            Graphics2D g = image.createGraphics();
            // Drawing is kept inside the target rectangle left, top, right, bottom.
            g.clipRect(left, top, right - left, bottom - top);
            // Android Matrix values run scaleX, skewX, transX, skewY, scaleY, transY;
            // AffineTransform takes m00, m10, m01, m11, m02, m12, hence the order 0, 3, 1, 4, 2,
            // 5.
            g.transform(new AffineTransform(t[0], t[3], t[1], t[4], t[2], t[5]));
            try {
                new PDFRenderer(doc()).renderPageToGraphics(page, g);
            } catch (IOException e) {
                // On a read failure the method returns false before the pixels are copied back, so
                // the bitmap is left as it was.
                return false;
            } finally {
                g.dispose();
            }
            int w = bitmap.getWidth(), h = bitmap.getHeight();
            // The whole image is copied back into the bitmap, the areas outside the clip
            // unchanged.
            bitmap.setPixels(image.getRGB(0, 0, w, h, null, 0, w), 0, w, 0, 0, w, h);
            return true;
        }

        @Implementation
        protected void destroy() throws IOException {
            // remove returns null for a handle already destroyed, so a second destroy does
            // nothing.
            PDDocument doc = sRead.remove(mReal.getPdfDocPtr());
            if (doc != null) {
                doc.close();
            }
        }
    }
}
