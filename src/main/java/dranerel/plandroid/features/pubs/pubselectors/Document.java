/*
 * Represents one file or folder reached through the Storage Access Framework, extending Book with
 * a document id, content Uri, size and parent Document. A folder can look up a named child with
 * findChildDocument. That method queries the content resolver for the folder's children under the
 * app's external directory tree. It then wraps the first match as a new Document whose parent is
 * this one. Parcelling writes the Book fields first and this class's fields after them, so
 * writeToParcel and readFromParcel must keep the same order.
 */
package dranerel.plandroid.features.pubs.pubselectors;

import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;

import dranerel.plandroid.PlandroidApp;
import dranerel.plandroid.plaIO.DocumentFileIO;

public class Document extends Book implements Parcelable {
	private Uri documentUri;
	private Document parentDoc;
	private int dataSize;
	public String docId;

	/**
	 * File constructor: the file name becomes the title, the book code and the short file name.
	 * fileType is whatever findChildDocument chose, such as epub, pdf or the raw MIME type.
	 */
	public Document(Document pDoc, String docId, String fileName, Uri docUri, String fileType, int size) {
		// constructor used for files
		super(fileName, fileName, fileType);
		this.parentDoc = pDoc;
		this.docId = docId;
		this.documentUri = docUri;
		this.dataSize = size;
	}

	public Document(Parcel in) {
		super(in);
		readFromParcel(in);
	}

	/**
	 * Folder constructor: the Book path is set to the Uri string, so Book.equals and hashCode
	 * compare folders by Uri. The short name is set separately because the Book folder constructor
	 * leaves it unset.
	 */
	public Document(String docId, String displayName, Uri node, Document parentDoc) {
		// constructor used for folders
		super(displayName, node.toString());
		this.docId = docId;
		isDirectory = true;
		this.documentUri = node;
		this.parentDoc = parentDoc;
		super.setBookShortFileName(displayName);
	}

	public String getDocId() { return docId;	}

	public void setDocId(String id) { this.docId = id; }

	public Uri getDocumentUri() { return documentUri; }

	public void setDocumentUri(Uri uri) { this.documentUri = uri; }

	public int getDataSize() { return dataSize; }

	public Document getParentDoc() { return parentDoc; }

	public static final Parcelable.Creator<Document> CREATOR = new Parcelable.Creator<Document>() {
		public Document createFromParcel(Parcel in) {
			return new Document(in);
		}

		public Document[] newArray(int size) {
			return new Document[size];
		}
	};

	private void readFromParcel(Parcel in) {
		docId = in.readString();
		documentUri = in.readParcelable(Uri.class.getClassLoader());
		dataSize = in.readInt();
		parentDoc = in.readParcelable(Document.class.getClassLoader());
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		out.writeString(docId);
		out.writeParcelable(documentUri, 0);
		out.writeInt(dataSize);
		out.writeParcelable(parentDoc, 0);
	}

	@Override
	public int describeContents() {
		return 0;
	}
	/**
	 * Returns null unless this is a folder with a document id and a non-empty name, and also when
	 * no child's display name equals name exactly. For example, a child named "x.epub" gets type
	 * epub, one with MIME "application/pdf" gets pdf, and "notes.txt" with MIME "text/plain" keeps
	 * "text/plain" as its fileType.
	 */
	public Document findChildDocument(String name) {
		Document d = null;
		Cursor c = null;
		if (isDirectory && getDocId() != null && name != null && !"".equals(name)) {
			try {
				Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(DocumentFileIO.getMyAppExternalDirectoryTreeUri(),
						getDocId());
				c = PlandroidApp.getContext().getContentResolver().query(childrenUri, new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID,
										OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE, DocumentsContract.Document.COLUMN_MIME_TYPE},
								null, null, null);
				while (c.moveToNext()) {
					final String docId = c.getString(0);
					final String docDisplayName = c.getString(1);
					final int docSize = c.getInt(2);
					final String mimeType = c.getString(3);
					boolean found = docDisplayName.equals(name);
					if (found) {
						Uri rootUri = DocumentFileIO.getMyAppExternalDirectoryTreeUri();
						if (mimeType.equals(DocumentsContract.Document.MIME_TYPE_DIR)) {
							Uri nodeUri = DocumentsContract.buildDocumentUriUsingTree(rootUri, docId);
							return new Document(docId, docDisplayName, nodeUri, this);
						} else {
							Uri nodeUri = DocumentsContract.buildDocumentUriUsingTree(rootUri, docId);
							if (docDisplayName.endsWith("." + epubType) || mimeType.startsWith("application/" + epubType))
								return new Document(this, docId, docDisplayName, nodeUri, epubType, docSize);
							else if (docDisplayName.endsWith("." + pdfType) || mimeType.startsWith("application/" + pdfType))
								return new Document(this, docId, docDisplayName, nodeUri, pdfType, docSize);
							else
								return new Document(this, docId, docDisplayName, nodeUri, mimeType, docSize);
						}
					}
				}
			} finally {
				// Runs on every path, including the early returns from inside the loop, so the
				// cursor is closed either way.
				closeQuietly(c);
			}
		}
		return d;
	}

	private void closeQuietly(AutoCloseable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (RuntimeException rethrown) {
				throw rethrown;
			} catch (Exception ignored) {
			}
		}
	}

}
