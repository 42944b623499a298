/*
 * Stand-in for PDFDocument of the org.pdfparse PDF library, which no registry serves. Only the
 * members that plaIO/pdfIO/LoadHelper calls; the file is read by Apache PDFBox (Maven Central).
 */
package org.pdfparse.model;

import org.apache.pdfbox.pdmodel.PDDocument;

import java.io.File;
import java.io.IOException;

public class PDFDocument {
    private final PDDocument document;
    private final PDFDocInfo documentInfo;
    private final PDFDocCatalog documentCatalog;

    /**
     * Reads the file; a file that is not a PDF throws. The info and the catalog are read here, so
     * they stay readable after close().
     */
    public PDFDocument(File file) throws IOException {
        document = PDDocument.load(file);
        documentInfo = new PDFDocInfo(document.getDocumentInformation());
        documentCatalog = new PDFDocCatalog(document);
    }

    public PDFDocInfo getDocumentInfo() {
        return documentInfo;
    }

    public PDFDocCatalog getDocumentCatalog() {
        return documentCatalog;
    }

    public void close() throws IOException {
        document.close();
    }
}
