// Stand-in for Filter of the old Google Drive Android API (com.google.android.gms.drive.query), which no
// registry serves: one condition of a Drive query.
package com.google.android.gms.drive.query;

public interface Filter {
}
