/*
 * Builds library entries for PDF files: loadPdfBook gathers metadata with the pdfparse library and
 * then renders the first page into a cover bitmap with Android's PdfRenderer, and loadPdfCover
 * renders only that cover. The two stages in loadPdfBook run in separate try blocks, so a metadata
 * failure still leaves a file-name title and an attempted cover. Each native handle is closed in a
 * finally block in the order page, renderer, descriptor, and failures are logged instead of
 * thrown. The DocumentFile overload copies the content to a temporary local file first.
 */
package dranerel.plandroid.plaIO.pdfIO;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.pdfparse.model.PDFDocCatalog;
import org.pdfparse.model.PDFDocInfo;
import org.pdfparse.model.PDFDocument;

import dranerel.plandroid.BuildConfig;
import dranerel.plandroid.PlaLogger;
import dranerel.plandroid.features.pubs.pubselectors.Book;
import dranerel.plandroid.plaIO.DisplayIO;
import dranerel.plandroid.plaIO.FileIO;

public abstract class LoadHelper
{
    private final static String TAG = LoadHelper.class.getSimpleName();

    public static Book loadPdfBook(File bookFile, Context context)
    {
        // The file name fills both of the first constructor arguments and stays the title unless
        // the document info below supplies one.
        Book pdfBook = new Book(bookFile.getName(), bookFile.getName(), "pdf");
        pdfBook.setBookFilePath(bookFile.getPath());

        PDFDocument document = null;
        try
        {
            document = new PDFDocument(bookFile);
            PDFDocInfo docInfo = document.getDocumentInfo();
            PDFDocCatalog docCat = document.getDocumentCatalog();
            // Metadata is only logged in debug builds, while the title step below runs in every
            // build.
            if (BuildConfig.DEBUG_MODE)
            {
                if (docInfo != null)
                {
                    final String documentInfoStr =
                            "Subject: " + docInfo.getSubject() + "<br/>\r\n"
                                    + "Title: " + docInfo.getTitle() + "<br/>\r\n"
                                    + "Author: " + docInfo.getAuthor() + "<br/>\r\n"
                                    + "Creator: " + docInfo.getCreator() + "<br/>\r\n"
                                    + "Producer: " + docInfo.getProducer() + "<br/>\r\n"
                                    + "Creation date: " + docInfo.getCreationDate().getTime() + "<br/>\r\n"
                                    + "Keywords: " + docInfo.getKeywords() + "<br/>\r\n";
                    PlaLogger.appendLog(TAG, "<p class='debugMsg'>", "--- Document info:" + documentInfoStr);
                }
                if (docCat != null)
                {
                    final String catalogStr =
                            "Pages count: " + docCat.getPagesCount() + "<br/>\r\n"
                                    + "Version: " + docCat.getVersion() + "<br/>\r\n"
                                    + "Language: " + docCat.getLanguage() + "<br/>\r\n"
                                    + "PageLayout: " + docCat.getPageLayout().toString() + "<br/>\r\n";
                    PlaLogger.appendLog(TAG, "<p class='debugMsg'>", "--- Document catalog:<br/>\r\n" + catalogStr);

                }
            }
            // A missing info dictionary or title keeps the file-name title.
            if (docInfo != null && docInfo.getTitle() != null)
            {
                pdfBook.setBookTitle(docInfo.getTitle());
            }
        } catch (Exception e)
        {
            System.err.println(e.getMessage());
        } finally
        {
            // The document is closed in finally so that it is released whether or not reading the
            // metadata threw.
            if (document != null)
                try
                {
                    document.close();
                } catch (Exception e)
                {
                    System.err.println(e.getMessage());
                }
        }

        PdfRenderer renderer = null;
        ParcelFileDescriptor descriptor = null;
        PdfRenderer.Page page = null;
        Bitmap bitmapCover = null;
        try
        {
            PlaLogger.appendLog(TAG, "<p class='debugMsg'>", "localFile.getPath(): " + bookFile.getPath());

            // The file is opened read-only, and PdfRenderer needs a seekable descriptor, which a
            // plain File provides.
            descriptor = ParcelFileDescriptor.open(bookFile, ParcelFileDescriptor.MODE_READ_ONLY);
            // This is the PdfRenderer we use to render the PDF.
            renderer = new PdfRenderer(descriptor);
            renderer.getPageCount();
            // openPage(0) throws for a PDF with no pages; the catch logs it and the cover stays
            // null.
            page = renderer.openPage(0);

            // The bitmap height comes from the display through DisplayIO, and its width from the
            // page's height and width run through FileIO.getBitmapScaleInfo with that height.
            final int preferedCoverImageRequiredHeight = DisplayIO.getCoverImageRequiredHeight(context);
            final int preferedCoverImageRequiredWidth = DisplayIO.getCoverImageRequiredWidth(FileIO.getBitmapScaleInfo(page.getHeight(), page.getWidth(), preferedCoverImageRequiredHeight), preferedCoverImageRequiredHeight);

            bitmapCover = Bitmap.createBitmap(preferedCoverImageRequiredWidth, preferedCoverImageRequiredHeight, Bitmap.Config.ARGB_8888);
            // With a null clip and transform, PdfRenderer scales the whole page to fill the
            // bitmap. The bitmap is assigned before this call, so if rendering throws, a blank
            // bitmap is still returned.
            page.render(bitmapCover, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            // Important: the destination bitmap must be ARGB (not RGB).

            // Close the current page before closing the renderer.
            page.close();
            // Nulling page keeps the finally block from closing it a second time.
            page = null;
            renderer.close();
        } catch (Exception e)
        {
            PlaLogger.appendLog(TAG, e);
        } finally
        {
            // Cleanup keeps the page, renderer, descriptor order, and page is non-null here only
            // after an exception that followed openPage.
            if (page != null)
                try
                {
                    page.close();
                } catch (Exception e)
                {
                    PlaLogger.appendLog(TAG, e, true);
                }
            if (renderer != null)
                try
                {
                    renderer.close();
                } catch (Exception e)
                {
                    PlaLogger.appendLog(TAG, e, true);
                }
            // The descriptor is closed last, after the renderer that reads from it.
            if (descriptor != null)
                try
                {
                    descriptor.close();
                } catch (Exception e)
                {
                    PlaLogger.appendLog(TAG, e, true);
                }
        }
        // cover for current page
        pdfBook.setCoverImage(bitmapCover);

        // The book is returned even when both stages failed, carrying the file-name title and a
        // null cover.
        return pdfBook;
    }

    /**
     * Uses the same rendering steps as the cover stage of loadPdfBook, and returns null when
     * opening the file or the first page fails.
     */
    public static Bitmap loadPdfCover(File bookFile, Context context)
    {
        Bitmap bitmapCover = null;

        PdfRenderer renderer = null;
        ParcelFileDescriptor descriptor = null;
        PdfRenderer.Page page = null;
        try
        {
            descriptor = ParcelFileDescriptor.open(bookFile, ParcelFileDescriptor.MODE_READ_ONLY);
            // This is the PdfRenderer we use to render the PDF.
            renderer = new PdfRenderer(descriptor);
            renderer.getPageCount();
            page = renderer.openPage(0);

            final int preferedCoverImageRequiredHeight = DisplayIO.getCoverImageRequiredHeight(context);
            final int preferedCoverImageRequiredWidth = DisplayIO.getCoverImageRequiredWidth(FileIO.getBitmapScaleInfo(page.getHeight(), page.getWidth(), preferedCoverImageRequiredHeight), preferedCoverImageRequiredHeight);

            bitmapCover = Bitmap.createBitmap(preferedCoverImageRequiredWidth, preferedCoverImageRequiredHeight, Bitmap.Config.ARGB_8888);
            page.render(bitmapCover, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            // Important: the destination bitmap must be ARGB (not RGB).

            // Close the current page before closing the renderer.
            page.close();
            page = null;
            renderer.close();
        } catch (Exception e)
        {
            PlaLogger.appendLog(TAG, e);
        } finally
        {
            if (page != null)
                try
                {
                    page.close();
                } catch (Exception e)
                {
                    PlaLogger.appendLog(TAG, e, true);
                }
            if (renderer != null)
                try
                {
                    renderer.close();
                } catch (Exception e)
                {
                    PlaLogger.appendLog(TAG, e, true);
                }
            if (descriptor != null)
                try
                {
                    descriptor.close();
                } catch (Exception e)
                {
                    PlaLogger.appendLog(TAG, e, true);
                }
        }

        return bitmapCover;
    }

    /**
     * ParcelFileDescriptor.open needs a File, so the document's content is copied to a local
     * temporary file named after it, rendered, and then deleted.
     */
    public static Bitmap loadPdfCover(DocumentFile bookDocFile, Context context)
    {
        try
        {
            final InputStream is = context.getContentResolver().openInputStream(bookDocFile.getUri());
            File localTempFile = FileIO.createEmptyLocalTempFile(bookDocFile.getName());
            FileIO.saveInputStreamToFile(is, localTempFile);
            // The File overload catches its own errors and returns null, so the temporary file is
            // deleted on that path as well.
            Bitmap bitmapCover = loadPdfCover(localTempFile, context);
            localTempFile.delete();
            return bitmapCover;
        } catch (Exception e)
        {
            // Failures in opening or copying the stream are logged and give a null cover.
            PlaLogger.appendLog(TAG, e);
            return null;
        }
    }
}
