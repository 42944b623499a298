/*
 * Stand-in for PDFDocInfo of the org.pdfparse PDF library, which no registry serves: the document
 * information dictionary, as Apache PDFBox reads it. Values missing from the file are null.
 */
package org.pdfparse.model;

import org.apache.pdfbox.pdmodel.PDDocumentInformation;

import java.util.Calendar;

public class PDFDocInfo {
    private final String title;
    private final String subject;
    private final String author;
    private final String creator;
    private final String producer;
    private final String keywords;
    private final Calendar creationDate;

    PDFDocInfo(PDDocumentInformation info) {
        title = info.getTitle();
        subject = info.getSubject();
        author = info.getAuthor();
        creator = info.getCreator();
        producer = info.getProducer();
        keywords = info.getKeywords();
        creationDate = info.getCreationDate();
    }

    public String getTitle() {
        return title;
    }

    public String getSubject() {
        return subject;
    }

    public String getAuthor() {
        return author;
    }

    public String getCreator() {
        return creator;
    }

    public String getProducer() {
        return producer;
    }

    public String getKeywords() {
        return keywords;
    }

    public Calendar getCreationDate() {
        return creationDate;
    }
}
