// Stand-in for SearchableField of the old Google Drive Android API (com.google.android.gms.drive.query),
// which no registry serves: the file fields a query can test. Only the title is used here.
package com.google.android.gms.drive.query;

public class SearchableField {

    public static final Object TITLE = "title";
}
