/*
 * Represents one entry in a file list, either a plain path-based item or a document-provider item
 * that carries a document id, Uri, parent Document and file type. Title lookup, sorting, equality
 * and hashing each fall back through several fields in a fixed order, so path-based and
 * document-based items can share one list. Instances cross process or component boundaries as
 * Parcelables, and writeToParcel and readFromParcel must keep the same field order.
 */
package dranerel.plandroid.dialogs;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Comparator;

import dranerel.plandroid.features.pubs.pubselectors.Document;

//------------------------------------------------------------------------------------------------

public class FileItem implements Parcelable, Comparable<FileItem>
{
    /**
     * Set only for path-based items; document items leave it null, which makes equals and hashCode
     * use documentUri instead.
     */
    private String  filePath;
    private String  documentId;
    private Uri     documentUri;
    private String  fileTitle;
    private String  fileName;
    private String  fileType;
    private Bitmap  fileCustomImage;
    private boolean _isDirectory;
    private boolean _isReadOnly;
    private boolean _hasCustomImage;
    /**
     * Becomes true through the document constructor, the setter or a parcel read; the path
     * constructor leaves it false.
     */
    private boolean _isUsingDocumentInterface;
    private Document parentDoc;

    /**
     * The title starts equal to the name, and every document field stays null.
     */
    public FileItem(String filePath, String fileName, boolean isDirectory, boolean isReadOnly)
    {
        this.filePath = filePath;
        this.fileName = fileName;
        this.fileTitle = fileName;
        this._isDirectory = isDirectory;
        this._isReadOnly = isReadOnly;
    }

    /**
     * filePath is left null here, so identity for these items rests on the Uri.
     */
    public FileItem(String documentId, String fileName, Uri uri, boolean isDirectory,
                    boolean isReadOnly, Document parentDoc, String fileType)
    {
        this.documentId = documentId;
        this.documentUri = uri;
        this.fileName = fileName;
        this.fileTitle = fileName;
        this._isDirectory = isDirectory;
        this._isReadOnly = isReadOnly;
        this.parentDoc = parentDoc;
        this._isUsingDocumentInterface = true;
        this.fileType = fileType;
    }

    public FileItem(Parcel in)
    {
        readFromParcel( in );
    }

    public String getFileName()
    {
        return this.fileName;
    }

    public void setFileName(String fileName)
    {
        this.fileName = fileName;
    }

    public String getFilePath()
    {
        return this.filePath;
    }

    public void setFilePath(String filePath)
    {
        this.filePath = filePath;
    }

    public Bitmap getFileCustomImage()
    {
        return this.fileCustomImage;
    }

    public void setFileCustomImage(Bitmap customImage)
    {
        this.fileCustomImage = customImage;
    }

    /**
     * Returns a boxed Boolean that wraps the primitive flag, so it is never null.
     */
    public Boolean hasCustomImage()
    {
        return this._hasCustomImage;
    }

    public void setHasCustomImage(boolean b)
    {
        this._hasCustomImage = b;
    }

    public boolean isDirectory()
    {
        return this._isDirectory;
    }

    public void setIsDirectory(boolean isDir)
    {
        this._isDirectory = isDir;
    }

    /**
     * The fallback order is title, then name, then path, then the Uri's string form. For example,
     * a document item whose title and name were set to null returns its Uri text, and an item with
     * none of these returns null.
     */
    public String getFileTitle()
    {
        if ( this.fileTitle != null )
        {
            return this.fileTitle;
        }
        else if ( this.fileName != null )
        {
            return this.fileName;
        }
        else if ( this.filePath != null )
        {
            return this.filePath;
        }

        if ( this.documentUri != null )
        {
            return this.documentUri.toString();
        }

        return null;
    }

    public void setFileTitle(String fileTitle)
    {
        this.fileTitle = fileTitle;
    }

    public boolean isReadOnly()
    {
        return this._isReadOnly;
    }

    public void setIsReadOnly(boolean isReadOnly)
    {
        this._isReadOnly = isReadOnly;
    }

    public Uri getDocumentUri()
    { return this.documentUri; }
    public void setDocumentUri(Uri documentUri)
    { this.documentUri = documentUri; }

    public Document getParentDoc()
    { return parentDoc; }

    public void setParentDoc(Document parentDoc)
    { this.parentDoc = parentDoc; }

    /**
     * A field is compared only when it is non-null on both sides. If this item has title "B" and
     * the other has a null title, the titles are skipped and the names are compared, even though
     * this item is displayed as "B".
     */
    @Override
    public int compareTo(FileItem fileItem)
    {
        if ( this.fileTitle != null && fileItem.fileTitle != null )
        {
            return this.fileTitle.compareTo(fileItem.fileTitle);
        }
        else if ( this.fileName != null && fileItem.fileName != null )
        {
            return this.fileName.compareTo(fileItem.fileName);
        }
        else if ( this.filePath != null && fileItem.filePath != null )
        {
            return this.filePath.compareTo(fileItem.filePath);
        }
        String thisTitle = getFileTitle();
        String otherTitle = fileItem.getFileTitle();
        // When either fallback title is null, null sorts first. A null title against a non-null
        // one gives 0 - 1 = -1, and two nulls give 0.
        if ( thisTitle == null || otherTitle == null )
        {
            return ( thisTitle == null ? 0 : 1 ) - ( otherTitle == null ? 0 : 1 );
        }
        return thisTitle.compareTo( otherTitle );
    }

    /**
     * The arguments are swapped, so the order is descending by name. For example, "b" comes before
     * "a". When either name is null, fi2.compareTo(fi1) is used, which keeps the same reversed
     * direction.
     */
    public static final Comparator<FileItem> fileNameComparator = new Comparator<FileItem>()
    {
        @Override
        public int compare(FileItem fi1, FileItem fi2)
        {
            if ( fi1.getFileName() != null && fi2.getFileName() != null )
            {
                return fi2.getFileName().compareTo( fi1.getFileName() );
            }
            else
            {
                return fi2.compareTo(fi1);
            }
        }
    };

    public static final Parcelable.Creator<FileItem> CREATOR
            = new Parcelable.Creator<FileItem>()
    {
        public FileItem createFromParcel(Parcel in) { return new FileItem(in); }

        public FileItem[] newArray(int size) { return new FileItem[size]; }
    };

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * The reads must follow writeToParcel's order exactly, because Parcel fields carry no names
     * and any mismatch shifts every later value.
     */
    public void readFromParcel(Parcel in)
    {
        this.fileTitle = in.readString();
        this.filePath = in.readString();
        this.fileName = in.readString();
        // The length must be four, matching the four flags written in writeToParcel.
        boolean[] myBooleanArray = new boolean[4];
        in.readBooleanArray(myBooleanArray);
        this._isDirectory = myBooleanArray[0];
        this._isReadOnly = myBooleanArray[1];
        this._hasCustomImage = myBooleanArray[2];
        this._isUsingDocumentInterface = myBooleanArray[3];

        this.fileCustomImage = (Bitmap) in.readParcelable(Bitmap.class.getClassLoader());
        this.documentId = in.readString();
        this.documentUri = (Uri) in.readParcelable(Uri.class.getClassLoader());
        this.parentDoc = in.readParcelable(Document.class.getClassLoader());
        this.fileType = in.readString();
    }

    @Override
    public void writeToParcel(Parcel outData, int arg1)
    {
        outData.writeString(this.fileTitle);
        outData.writeString(this.filePath);
        outData.writeString(this.fileName);
        // Each flag has a fixed position, which readFromParcel relies on to unpack them.
        outData.writeBooleanArray(new boolean[]{ this._isDirectory, this._isReadOnly, this._hasCustomImage, this._isUsingDocumentInterface });

        outData.writeParcelable(this.fileCustomImage, 0);
        outData.writeString(this.documentId);
        outData.writeParcelable(this.documentUri, 0);
        outData.writeParcelable(this.parentDoc, 0);
        outData.writeString(this.fileType);
    }

    /**
     * When this item has a path, only the paths are compared. Without a path, the Uris are
     * compared. With neither, two items are equal only if they are the same object.
     */
    public boolean equals (Object obj)
    {
        if (obj == null)
        {
            return false;
        }

        if (this.getClass() != obj.getClass())
        {
            return false;
        }

        FileItem other = (FileItem) obj;

        if ( this.filePath != null )
        {
            return this.filePath.equals( other.getFilePath() );
        }
        else if ( this.documentUri != null )
        {
            return this.documentUri.equals( other.getDocumentUri() );
        }

        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        // Document based items have no file path, so hash on the same field equals() uses
        if ( this.filePath != null )
        {
            return this.filePath.hashCode();
        }
        if ( this.documentUri != null )
        {
            return this.documentUri.hashCode();
        }
        // Items with neither a path nor a Uri all hash to 0. This still agrees with the
        // identity-based equality they fall back to.
        return 0;
    }

    public boolean isUsingDocumentInterface() {
        return _isUsingDocumentInterface;
    }

    public void setIsUsingDocumentInterface(boolean isUsingDocumentInterface) {
        this._isUsingDocumentInterface = isUsingDocumentInterface;
    }

    public String getDocumentId() {
        return documentId;
    }

    public void setDocumentId(String documentId) {
        this.documentId = documentId;
    }

    public String getFileType() { return this.fileType; }

    public void setFileType(String fileType) { this.fileType = fileType; }
}
