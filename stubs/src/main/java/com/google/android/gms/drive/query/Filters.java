// Stand-in for Filters of the old Google Drive Android API (com.google.android.gms.drive.query), which no
// registry serves: builds the condition "field equals value".
package com.google.android.gms.drive.query;

public class Filters {

    public static Filter eq(final Object field, final Object value) {
        return new Filter() {
            @Override
            public String toString() {
                return field + " = '" + value + "'";
            }
        };
    }
}
