/*
 * Stand-in for PDFDocCatalog of the org.pdfparse PDF library, which no registry serves: page count,
 * version, language and page layout of the document catalog, as Apache PDFBox reads them.
 */
package org.pdfparse.model;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.PageLayout;

public class PDFDocCatalog {
    private final int pagesCount;
    private final String version;
    private final String language;
    private final PageLayout pageLayout;

    PDFDocCatalog(PDDocument document) {
        PDDocumentCatalog catalog = document.getDocumentCatalog();
        pagesCount = document.getNumberOfPages();
        version = String.valueOf(document.getVersion());
        language = catalog.getLanguage();
        pageLayout = catalog.getPageLayout();
    }

    public int getPagesCount() {
        return pagesCount;
    }

    public String getVersion() {
        return version;
    }

    public String getLanguage() {
        return language;
    }

    public PageLayout getPageLayout() {
        return pageLayout;
    }
}
