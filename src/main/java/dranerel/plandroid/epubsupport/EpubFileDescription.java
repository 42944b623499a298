package dranerel.plandroid.epubsupport;

/**
 * What an EPUB's OPF says about the book: title, language, identifier, publisher, the cover
 * image's path inside the zip and the package version.
 */
public class EpubFileDescription {

    private String title;
    private String language;
    private String identifier;
    private String publisher;
    private String coverImageFullPath;
    private String epubVersion;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getPublisher() {
        return publisher;
    }

    public void setPublisher(String publisher) {
        this.publisher = publisher;
    }

    public String getCoverImageFullPath() {
        return coverImageFullPath;
    }

    public void setCoverImageFullPath(String coverImageFullPath) {
        this.coverImageFullPath = coverImageFullPath;
    }

    public String getEpubVersion() {
        return epubVersion;
    }

    public void setEpubVersion(String epubVersion) {
        this.epubVersion = epubVersion;
    }
}
