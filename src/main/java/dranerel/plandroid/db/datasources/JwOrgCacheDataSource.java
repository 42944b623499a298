/*
 * Stores and reloads cached publication-page data in a local SQLite database. It covers five
 * tables: a global table of hashed URL entries, JwOrg publication rows and inner-page rows keyed
 * by the listing page URL, Isa5417 publication rows with their per-format link rows, and download
 * traces keyed by a download reference. open() must run before any other call, because every data
 * method uses the database field that only open() assigns, and close() releases it through the
 * helper. Writers turn objects into ContentValues and store booleans as 1 or 0. Readers query with
 * one of the column arrays and pass each row to a private converter that reads columns by
 * position. The Isa5417 data spans two tables: inserting a publication returns a row id that is
 * saved as pub_ref on each of its link rows, and the reader uses the publication's id column to
 * fetch those links back, one format at a time.
 */
package dranerel.plandroid.db.datasources;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import dranerel.plandroid.PlaLogger;
import dranerel.plandroid.db.dataIO.MyJworgSQLiteHelper;
import dranerel.plandroid.db.dataobjects.DownloadTrace;
import dranerel.plandroid.db.dataobjects.JwOrgCacheEntry;
import dranerel.plandroid.features.jworg.Isa5417Publication;
import dranerel.plandroid.features.jworg.JwOrgPage;
import dranerel.plandroid.features.jworg.JwOrgPublication;
import dranerel.plandroid.features.jworg.fragments.Isa5417SubPublicationLink;

public class JwOrgCacheDataSource {

    /**
     * Log tag passed to PlaLogger when inner link rows are saved.
     */
    private final String TAG = JwOrgCacheDataSource.class.getSimpleName();

    // Database fields
    private SQLiteDatabase database;
    /**
     * Opens the database in open() and closes it in close(); the database field above stays unset
     * until open() has run.
     */
    private final MyJworgSQLiteHelper dbHelper;
    /**
     * Projection for t_global_cache_ids. cursorToJwOrgCacheEntry reads by position (0 id, 1
     * hash_id, 2 type, 3 url, 4 percentProgression, 5 creationDate), so reordering this array
     * changes what each setter receives.
     */
    private final String[] allJwOrgGlobalCacheColumns = {"id", "hash_id", "type", "url", "percentProgression", "creationDate"};
    /**
     * Projection for t_pubs_page. cursorToJwOrgPublication reads indexes 2 through 15, so this
     * order and those indexes must change together; id at 0 and creationDate at 16 are fetched but
     * not read.
     */
    private final String[] allJwOrgPubsPageCacheColumns = {"id", "pubs_page_url", "pub_title", "pub_code", "pub_img_url", "pub_local_img_url", "pub_json_url", "pub_audio_json_url", "pub_epub_exists", "pub_pdf_exists", "pub_rtf_exists", "pub_brl_exists", "pub_mobi_exists", "pub_mp3_exists", "pub_aac_exists", "pub_online_url", "creationDate"};
    /**
     * Projection for t_pubs_page_innerp; cursorToJwOrgPage reads page_number at 2 and page_url at
     * 3.
     */
    private final String[] allJwOrgPubsPageInnerPagesCacheColumns = {"id", "pubs_page_url", "page_number", "page_url", "creationDate"};
    /**
     * Projection for t_downloads; cursorToDownloadTrace reads positions 0 through 4 in exactly
     * this order.
     */
    private final String[] allJwDownloadsColumns = {"id", "download_ref", "local_uri", "remote_uri", "creationDate"};
    /**
     * Projection for t_isa5417_pubs_page. The converter reads 2 through 11, and
     * getIsa5417PubsPageCache reads id at 0 as the key under which the publication's link rows
     * were saved.
     */
    private final String[] allIsa5417PubsPageCacheColumns = {"id", "pubs_page_url", "pub_title", "pub_code", "pub_img_url", "pub_local_img_url", "pub_epub_exists", "pub_pdf_exists", "pub_rtf_exists", "pub_brl_exists", "pub_mp3_exists", "pub_mp3_json_text", "creationDate"};
    /**
     * Projection for t_isa5417_pubs_inner_links. Only link_subtitle at 4 and link_url at 5 are
     * read into objects; pub_ref and link_type serve only as query filters.
     */
    private final String[] allIsa5417PubsInnerLinksCacheColumns = {"id", "pub_ref", "pubs_page_url", "link_type", "link_subtitle", "link_url", "creationDate"};

    /**
     * Only builds the helper; no database is opened until open() is called.
     */
    public JwOrgCacheDataSource(Context context) {
        dbHelper = new MyJworgSQLiteHelper(context);
    }

    /**
     * Gets a writable handle and keeps it for every query, insert, update and delete in this
     * class, so this must be called first.
     */
    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    /**
     * Closes through the helper. The database field is not cleared, so call open() again before
     * any further use.
     */
    public void close() {
        dbHelper.close();
    }

    /**
     * Uses the entry's own creation date rather than the current time, and does not write the
     * entry's id, which the database assigns. Returns the new row id, or -1 when
     * SQLiteDatabase.insert fails.
     */
    public long insertJwOrgCacheEntry(JwOrgCacheEntry cache_entry) {
        long insertId;

        ContentValues detailsValues = new ContentValues();
        detailsValues.put("hash_id", cache_entry.getUri_hash_id());
        detailsValues.put("type", cache_entry.getContentType());
        detailsValues.put("url", cache_entry.getUrl());
        detailsValues.put("percentProgression", cache_entry.getProgression());
        detailsValues.put("creationDate", cache_entry.getCreationDate());
        insertId = database.insert("t_global_cache_ids", null, detailsValues);

        return insertId;
    }

    public JwOrgCacheEntry getJwOrgCacheEntry(String url_hash_id) {
        JwOrgCacheEntry newEntry = null;

        // A null or empty hash returns null without running a query.
        if (url_hash_id != null && !"".equals(url_hash_id)) {

            Cursor cursor = database.query("t_global_cache_ids", allJwOrgGlobalCacheColumns, "hash_id = ?", new String[]{url_hash_id}, null, null, null);

            // On an empty result moveToFirst finds no row, but the converter checks the row count
            // first and returns null, so no column is read. If several rows share the hash, only
            // the first one is returned.
            cursor.moveToFirst();
            newEntry = cursorToJwOrgCacheEntry(cursor);
            cursor.close();
        }

        return newEntry;
    }

    /**
     * Returns an arraylist of cached publications
     * @param publicationsPageURl
     * @return ArrayList<JwOrgPublication>
     */
    public ArrayList<JwOrgPublication> getJwOrgPubsPageCache(String publicationsPageURl) {
        ArrayList<JwOrgPublication> pubsList = new ArrayList<JwOrgPublication>();

        // Selects every publication stored for this listing page URL; no ordering is given, so
        // rows come back in the database's own order.
        Cursor cursor = database.query("t_pubs_page", allJwOrgPubsPageCacheColumns, "pubs_page_url = ?", new String[]{publicationsPageURl}, null, null, null);

        // An empty result returns null rather than an empty list, so callers must test for null.
        // When rows exist the converter never returns null, so the returned list always has at
        // least one entry.
        if (cursor.getCount() > 0) {
            // loop through each publication
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                JwOrgPublication jwOrgPublication = cursorToJwOrgPublication(cursor);
                if (jwOrgPublication != null) {
                    pubsList.add(jwOrgPublication);
                }

                // next publication
                cursor.moveToNext();
            }

            // Make sure to close the cursor
            cursor.close();

            return pubsList;
        }
        else{
            cursor.close();
            return null;
        }

    }

    /**
     * Loads a JwOrgPublication from the cache using a cursor
     * @param cursor
     * @return JwOrgPublication
     */
    private JwOrgPublication cursorToJwOrgPublication(Cursor cursor) {
        // The cursor must already be positioned on a row; this method never moves it.
        JwOrgPublication jwOrgPublication = null;
        // The count check only guards against an empty result, not against a cursor that is before
        // the first row or after the last one.
        if (cursor.getCount() == 0) {
            return jwOrgPublication;
        }
        jwOrgPublication = new JwOrgPublication();

        // Indexes follow allJwOrgPubsPageCacheColumns: 2 title, 3 code, 4 image URL, 5 local image
        // URL, 6 JSON URL, 7 audio JSON URL, then the format flags from 8 to 14.
        jwOrgPublication.setTitle(cursor.getString(2));
        jwOrgPublication.setCode(cursor.getString(3));
        jwOrgPublication.setImgUrl(cursor.getString(4));
        jwOrgPublication.setLocalImgUrl(cursor.getString(5));
        jwOrgPublication.setJsonUrl(cursor.getString(6));
        jwOrgPublication.setAudioJsonUrl(cursor.getString(7));
        // EPUB URL
        if(cursor.getInt(8) == 1) {
            // insertJwOrgPubCache writes each flag as 1 or 0; any stored value other than exactly
            // 1 reads as false.
            jwOrgPublication.setEpubExists(true);
        } else {
            jwOrgPublication.setEpubExists(false);
        }
        // PDF URL
        if(cursor.getInt(9) == 1) {
            jwOrgPublication.setPdfExists(true);
        } else {
            jwOrgPublication.setPdfExists(false);
        }
        // RTF URL
        if(cursor.getInt(10) == 1) {
            jwOrgPublication.setRtfExists(true);
        } else {
            jwOrgPublication.setRtfExists(false);
        }
        // BRL URL
        if(cursor.getInt(11) == 1) {
            jwOrgPublication.setBrlExists(true);
        } else {
            jwOrgPublication.setBrlExists(false);
        }
        // MOBI URL
        if(cursor.getInt(12) == 1) {
            jwOrgPublication.setMobiExists(true);
        } else {
            jwOrgPublication.setMobiExists(false);
        }
        // MP3 URL
        if(cursor.getInt(13) == 1) {
            jwOrgPublication.setMp3Exists(true);
        } else {
            jwOrgPublication.setMp3Exists(false);
        }
        // AAC URL
        if(cursor.getInt(14) == 1) {
            jwOrgPublication.setAacExists(true);
        } else {
            jwOrgPublication.setAacExists(false);
        }
        // online version
        jwOrgPublication.setOnlineFileUrl(cursor.getString(15));
        // Only a non-null online URL sets the online flag; a null URL leaves the flag as the new
        // object had it.
        if(jwOrgPublication.getOnlineFileUrl() != null){
            jwOrgPublication.setOnlineVersionExists(true);
        }

        return jwOrgPublication;
    }

    /**
     * Loads an Isa5417Publication from the cache using a cursor
     * @param cursor
     * @return Isa5417Publication
     */
    private Isa5417Publication cursorToIsa5417Publication(Cursor cursor) {
        // Same precondition as the JwOrg converter: the caller positions the cursor and this
        // method only reads the current row.
        Isa5417Publication isa5417Publication = null;
        if (cursor.getCount() == 0) {
            return isa5417Publication;
        }
        isa5417Publication = new Isa5417Publication();

        // This table has no JSON, MOBI or AAC columns, so the flags sit at 6 to 10 here, not at
        // the positions the JwOrg converter uses.
        isa5417Publication.setTitle(cursor.getString(2));
        isa5417Publication.setCode(cursor.getString(3));
        isa5417Publication.setImgUrl(cursor.getString(4));
        isa5417Publication.setLocalImgUrl(cursor.getString(5));

        // EPUB URL
        if(cursor.getInt(6) == 1) {
            isa5417Publication.setEpubExists(true);
        } else {
            isa5417Publication.setEpubExists(false);
        }
        // PDF URL
        if(cursor.getInt(7) == 1) {
            isa5417Publication.setPdfExists(true);
        } else {
            isa5417Publication.setPdfExists(false);
        }
        // RTF URL
        if(cursor.getInt(8) == 1) {
            isa5417Publication.setRtfExists(true);
        } else {
            isa5417Publication.setRtfExists(false);
        }
        // BRL URL
        if(cursor.getInt(9) == 1) {
            isa5417Publication.setBrlExists(true);
        } else {
            isa5417Publication.setBrlExists(false);
        }
        // MP3 URL
        if(cursor.getInt(10) == 1) {
            isa5417Publication.setMp3Exists(true);
            // The MP3 JSON text at 11 is read only when the MP3 flag is 1. This matches
            // insertIsa5417PubCache, which stores that text only in the same case.
            isa5417Publication.setMp3JsonString(cursor.getString(11));
        } else {
            isa5417Publication.setMp3Exists(false);
        }

        return isa5417Publication;
    }

    /**
     * Returns an arraylist of cached isa5417 publications
     * @param publicationsPageURl
     * @return ArrayList<Isa5417Publication>
     */
    public ArrayList<Isa5417Publication> getIsa5417PubsPageCache(String publicationsPageURl) {
        // Each publication on the page also costs up to four link queries, one for each set format
        // flag.
        ArrayList<Isa5417Publication> pubsList = new ArrayList<Isa5417Publication>();

        Cursor cursor = database.query("t_isa5417_pubs_page", allIsa5417PubsPageCacheColumns, "pubs_page_url = ?", new String[]{publicationsPageURl}, null, null, null);

        if (cursor.getCount() > 0) {
            // loop through each publication
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                // The id is read before conversion because it is the pub_ref value used when this
                // publication's link rows were inserted.
                long pub_ref_cache_id = cursor.getLong(0);
                Isa5417Publication isa5417PublicationV = cursorToIsa5417Publication(cursor);
                if (isa5417PublicationV != null) {
                    // load links from t_isa5417_pubs_inner_links table
                    isa5417PublicationV = loadIsa5417PubInnerLinksFromCache(pub_ref_cache_id, isa5417PublicationV);
                    // The loader returns the same object, possibly with some format flags cleared
                    // where no links were found.
                    pubsList.add(isa5417PublicationV);
                }

                // next publication
                cursor.moveToNext();
            }

            // Make sure to close the cursor
            cursor.close();
            return pubsList;
        }
        else{
            cursor.close();
            // No rows for the page gives null, not an empty list.
            return null;
        }

    }

    /**
     * For each of the EPUB, PDF, RTF and BRL flags that is set, fetches that format's link rows
     * and attaches them. A set flag with no stored links is turned off, so the returned
     * publication does not claim one of these formats without URLs. MP3 is left alone, since its
     * data is the JSON text on the publication row. The object passed in is changed in place and
     * also returned.
     */
    public Isa5417Publication loadIsa5417PubInnerLinksFromCache(long pub_ref_cache_id, Isa5417Publication isa5417PublicationV) {
        if(isa5417PublicationV.isEpubExists()) {
            // get links from table
            Isa5417SubPublicationLink[] pubLinks = loadInnerLinksByLinkType(pub_ref_cache_id, "epub");
            if(pubLinks != null) {
                isa5417PublicationV.setEpubFileUrls(pubLinks);
            } else {
                isa5417PublicationV.setEpubExists(false);
            }
        }
        if(isa5417PublicationV.isPdfExists()) {
            // get links from table
            Isa5417SubPublicationLink[] pubLinks = loadInnerLinksByLinkType(pub_ref_cache_id, "pdf");
            if(pubLinks != null) {
                isa5417PublicationV.setPdfFileUrls(pubLinks);
            } else {
                isa5417PublicationV.setPdfExists(false);
            }
        }
        if(isa5417PublicationV.isRtfExists()) {
            // get links from table
            Isa5417SubPublicationLink[] pubLinks = loadInnerLinksByLinkType(pub_ref_cache_id, "rtf");
            if(pubLinks != null) {
                isa5417PublicationV.setRtfFileUrls(pubLinks);
            } else {
                isa5417PublicationV.setRtfExists(false);
            }
        }
        if(isa5417PublicationV.isBrlExists()) {
            // get links from table
            Isa5417SubPublicationLink[] pubLinks = loadInnerLinksByLinkType(pub_ref_cache_id, "brl");
            if(pubLinks != null) {
                isa5417PublicationV.setBrlFileUrls(pubLinks);
            } else {
                isa5417PublicationV.setBrlExists(false);
            }
        }
        return isa5417PublicationV;
    }

    /**
     * Loads the isa5417 inner pub links from the t_isa5417_pubs_inner_links table
     * @param pub_ref_cache_id
     * @param link_type
     * @return the links, or null if none are cached
     */
    private Isa5417SubPublicationLink[] loadInnerLinksByLinkType(long pub_ref_cache_id, String link_type) {
        // Stays null when no link row matches, which the caller reads as a missing format.
        Isa5417SubPublicationLink[] resultArray = null;

        // Filters on both the owning publication's row id and the format label written by
        // saveISa5417PubInnerLinks.
        Cursor cursor = database.query("t_isa5417_pubs_inner_links", allIsa5417PubsInnerLinksCacheColumns, "pub_ref = ? AND link_type = ?", new String[]{String.valueOf(pub_ref_cache_id),link_type}, null, null, null);

        if (cursor.getCount() > 0) {
            // The one-element array only seeds toArray with the element type. With one link the
            // list fills this array; with three links toArray allocates a new array of length 3.
            // Because the link converter never returns null, the list here always has at least one
            // element, so a non-null result is never empty.
            resultArray = new Isa5417SubPublicationLink[1];
            ArrayList<Isa5417SubPublicationLink> linksList = new ArrayList<Isa5417SubPublicationLink>();

            // loop through each link
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Isa5417SubPublicationLink pubLink = cursorToIsa5417PubLink(cursor);
                if (pubLink != null) {
                    linksList.add(pubLink);
                }

                // next link
                cursor.moveToNext();
            }

            // Make sure to close the cursor
            cursor.close();

            // convert to array
            resultArray = linksList.toArray(resultArray);
        } else {
            cursor.close();
        }
        return resultArray;
    }

    /**
     * Constructs an isa5417 link object from the current cursor row
     * @param cursor
     * @return Isa5417SubPublicationLink
     */
    private Isa5417SubPublicationLink cursorToIsa5417PubLink(Cursor cursor) {
        // construct the isa5417 sub pub link object
        Isa5417SubPublicationLink pubLink = new Isa5417SubPublicationLink();
        // Subtitle and URL come from positions 4 and 5 of allIsa5417PubsInnerLinksCacheColumns;
        // the other columns are not copied into the link.
        pubLink.setSubtitle(cursor.getString(4));
        pubLink.setUrl(cursor.getString(5));
        return pubLink;
    }

    /**
     * Returns an arraylist of cached inner pages of a publications page
     * @param pubs_page_url
     * @return ArrayList<JwOrgPage>
     */
    public ArrayList<JwOrgPage> getJwOrgPubsPageInnerPagesCache(String pubs_page_url) {
        ArrayList<JwOrgPage> pagesList = new ArrayList<JwOrgPage>();

        // Selects every inner page stored for the listing page URL, in the database's own order.
        Cursor cursor = database.query("t_pubs_page_innerp", allJwOrgPubsPageInnerPagesCacheColumns, "pubs_page_url = ?", new String[]{pubs_page_url}, null, null, null);

        // As with the publication lists, no rows gives null and callers must check for it.
        if (cursor.getCount() > 0) {
            // loop through each page
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                JwOrgPage jwOrgPage = cursorToJwOrgPage(cursor);
                if (jwOrgPage != null) {
                    pagesList.add(jwOrgPage);
                }

                // next page
                cursor.moveToNext();
            }
            cursor.close();
            return pagesList;
        } else {
            // Make sure to close the cursor
            cursor.close();

            return null;
        }
    }

    /**
     * Loads a JwOrgPage from the cache using a cursor
     * @param cursor
     * @return JwOrgPage
     */
    private JwOrgPage cursorToJwOrgPage(Cursor cursor) {
        // Returns null only for an empty result; the caller positions the cursor before calling.
        JwOrgPage jwOrgPage = null;

        if (cursor.getCount() == 0) {
            return jwOrgPage;
        }
        jwOrgPage = new JwOrgPage();

        // The page number is read as a string, the same type it is written with in
        // insertJwOrgPubsPagesCache.
        jwOrgPage.setNumber(cursor.getString(2));
        jwOrgPage.setUrl(cursor.getString(3));

        return jwOrgPage;
    }

    /**
     * Deletes a JwOrgCacheEntry from the cache
     * @param newEntry
     * @return the number of deleted rows
     */
    public int deleteJwOrgCacheEntry(JwOrgCacheEntry newEntry) {
        int nb_rows = 0;

        // A null entry deletes nothing and returns 0.
        if(newEntry != null) {
            int newEntryId = newEntry.getId();
            // Matches only on the entry's integer id and returns the number of rows removed, which
            // is 0 when no row has that id.
            nb_rows = database.delete("t_global_cache_ids", "id = " + newEntryId, null);
        }
        return nb_rows;
    }

    /**
     * Deletes the cached publications of a publications page
     * @param pubs_page_url
     * @return the number of deleted rows
     */
    public int deleteJwOrgPubsPageCache(String pubs_page_url) {
        // Removes every publication row of the page in one statement and returns how many went.
        return database.delete("t_pubs_page", "pubs_page_url = ?", new String[]{pubs_page_url});
    }

    /**
     * Deletes the cached isa5417 publications of a publications page and their inner links
     * @param pubs_page_url
     * @return the number of deleted publication rows
     */
    public int deleteIsa5417PubsPageCache(String pubs_page_url) {
        // delete the innner links first
        database.delete("t_isa5417_pubs_inner_links", "pubs_page_url = ?", new String[]{pubs_page_url});
        // Link rows carry the page URL themselves, so they are removed by that URL without looking
        // up pub_ref values. Only the count of deleted publication rows is returned.
        return database.delete("t_isa5417_pubs_page", "pubs_page_url = ?", new String[]{pubs_page_url});
    }

    /**
     * Deletes the cached inner pages of a publications page
     * @param pubs_page_url
     * @return the number of deleted rows
     */
    public int deleteJwOrgPubsPageInnerPagesCache(String pubs_page_url) {
        // Removes every cached inner page of the page URL and returns the count.
        return database.delete("t_pubs_page_innerp", "pubs_page_url = ?", new String[]{pubs_page_url});
    }

    // update all fields of an entry
    public int updateJwOrgCacheEntry(JwOrgCacheEntry cache_entry) {

        ContentValues detailsValues = new ContentValues();
        // The row is chosen by the entry's id. All five data columns are rewritten, including
        // creationDate, which comes from the entry and not from the current time. Returns the
        // number of rows changed, 0 when no row has that id.
        long cachedResId = cache_entry.getId();

        detailsValues.put("hash_id", cache_entry.getUri_hash_id());
        detailsValues.put("type", cache_entry.getContentType());
        detailsValues.put("url", cache_entry.getUrl());
        detailsValues.put("percentProgression", cache_entry.getProgression());
        detailsValues.put("creationDate", cache_entry.getCreationDate());

        return database.update("t_global_cache_ids", detailsValues, "id = " + cachedResId, null);
    }

    /**
     * Loads a JwOrgCacheEntry from the cache using a cursor
     * @param cursor
     * @return JwOrgCacheEntry
     */
    private JwOrgCacheEntry cursorToJwOrgCacheEntry(Cursor cursor) {
        JwOrgCacheEntry newEntry = null;

        // An empty result returns null; otherwise the current row is read without moving the
        // cursor.
        if (cursor.getCount() == 0) {
            return newEntry;
        }
        newEntry = new JwOrgCacheEntry();

        // Types follow the schema order: id as int, progression as float, and creation date as a
        // long timestamp.
        newEntry.setId(cursor.getInt(0));
        newEntry.setUri_hash_id(cursor.getString(1));
        newEntry.setContentType(cursor.getString(2));
        newEntry.setUrl(cursor.getString(3));
        newEntry.setProgression(cursor.getFloat(4));
        newEntry.setCreationDate(cursor.getLong(5));

        return newEntry;
    }

    /**
     * Creates a jworg publication page entry
     * @param jwOrgPublication
     * @param ref_publications_page_url
     * @return
     */
    public long insertJwOrgPubCache(JwOrgPublication jwOrgPublication, String ref_publications_page_url) {
        long insertId;

        ContentValues detailsValues = new ContentValues();
        // The page URL is stored on each row so the whole page can later be read or deleted by it.
        detailsValues.put("pubs_page_url", ref_publications_page_url);
        detailsValues.put("pub_title", jwOrgPublication.get_title());
        detailsValues.put("pub_code", jwOrgPublication.getCode());
        detailsValues.put("pub_img_url", jwOrgPublication.getImgUrl());
        detailsValues.put("pub_local_img_url", jwOrgPublication.getLocalImgUrl());
        detailsValues.put("pub_json_url", jwOrgPublication.getJsonUrl());
        detailsValues.put("pub_audio_json_url", jwOrgPublication.getAudioJsonUrl());
        // EPUB
        if(jwOrgPublication.isEpubExists()) {
            // Each format flag is stored as 1 or 0, the encoding cursorToJwOrgPublication checks
            // for.
            detailsValues.put("pub_epub_exists", 1);
        } else {
            detailsValues.put("pub_epub_exists", 0);
        }
        // PDF
        if(jwOrgPublication.isPdfExists()) {
            detailsValues.put("pub_pdf_exists", 1);
        } else {
            detailsValues.put("pub_pdf_exists", 0);
        }
        // RTF
        if(jwOrgPublication.isRtfExists()) {
            detailsValues.put("pub_rtf_exists", 1);
        } else {
            detailsValues.put("pub_rtf_exists", 0);
        }
        // BRL
        if(jwOrgPublication.isBrlExists()) {
            detailsValues.put("pub_brl_exists", 1);
        } else {
            detailsValues.put("pub_brl_exists", 0);
        }
        // MOBI
        if(jwOrgPublication.isMobiExists()) {
            detailsValues.put("pub_mobi_exists", 1);
        } else {
            detailsValues.put("pub_mobi_exists", 0);
        }
        // MP3
        if(jwOrgPublication.isMp3Exists()) {
            detailsValues.put("pub_mp3_exists", 1);
        } else {
            detailsValues.put("pub_mp3_exists", 0);
        }
        // AAC
        if(jwOrgPublication.isAacExists()) {
            detailsValues.put("pub_aac_exists", 1);
        } else {
            detailsValues.put("pub_aac_exists", 0);
        }
        // ONLINE
        detailsValues.put("pub_online_url", jwOrgPublication.getOnlineFileUrl());

        // ADD DATE AND TIME of the creation
        detailsValues.put("creationDate", System.currentTimeMillis());

        // Unlike the global cache entry, the creation time here is stamped at insert time. Returns
        // the row id, or -1 on failure.
        insertId = database.insert("t_pubs_page", null, detailsValues);

        return insertId;
    }


    /**
     * Creates an isa5417 publication page entry
     * @param isa5417Publication
     * @param pub_page_url
     * @return
     */
    public long insertIsa5417PubCache(Isa5417Publication isa5417Publication, String pub_page_url) {
        // Stays -1 for skipped input, the same value SQLiteDatabase.insert uses for a failed
        // insert.
        long insertId = -1;

        // return if empty publication
        if(isa5417Publication == null || (!isa5417Publication.isMp3Exists() && !isa5417Publication.isEpubExists() && !isa5417Publication.isPdfExists() && !isa5417Publication.isRtfExists() && !isa5417Publication.isBrlExists())) {
            // A null publication, or one with none of the MP3, EPUB, PDF, RTF and BRL flags set,
            // is not stored.
            return insertId;
        }

        ContentValues detailsValues = new ContentValues();
        detailsValues.put("pubs_page_url", pub_page_url);
        detailsValues.put("pub_title", isa5417Publication.get_title());
        detailsValues.put("pub_code", isa5417Publication.getCode());
        detailsValues.put("pub_img_url", isa5417Publication.getImgUrl());
        detailsValues.put("pub_local_img_url", isa5417Publication.getLocalImgUrl());

        // EPUB
        if(isa5417Publication.isEpubExists()) {
            detailsValues.put("pub_epub_exists", 1);
        } else {
            detailsValues.put("pub_epub_exists", 0);
        }
        // PDF
        if(isa5417Publication.isPdfExists()) {
            detailsValues.put("pub_pdf_exists", 1);
        } else {
            detailsValues.put("pub_pdf_exists", 0);
        }
        // RTF
        if(isa5417Publication.isRtfExists()) {
            detailsValues.put("pub_rtf_exists", 1);
        } else {
            detailsValues.put("pub_rtf_exists", 0);
        }
        // BRL
        if(isa5417Publication.isBrlExists()) {
            detailsValues.put("pub_brl_exists", 1);
        } else {
            detailsValues.put("pub_brl_exists", 0);
        }
        // MP3
        if(isa5417Publication.isMp3Exists()) {
            detailsValues.put("pub_mp3_exists", 1);
            // The MP3 JSON text is written only when the MP3 flag is set; otherwise the column is
            // left out of the insert.
            detailsValues.put("pub_mp3_json_text", isa5417Publication.getMp3JsonString());
        } else {
            detailsValues.put("pub_mp3_exists", 0);
        }

        // ADD DATE AND TIME of the creation
        detailsValues.put("creationDate", System.currentTimeMillis());

        insertId = database.insert("t_isa5417_pubs_page", null, detailsValues);

        // Link rows are written only after the publication row exists, because each one stores
        // that row id as pub_ref; after a failed insert (-1) no links are written. Each set format
        // writes its own array under a label (epub, pdf, rtf, brl) that loadInnerLinksByLinkType
        // later filters on.
        if(insertId >= 0) {
            // Insert the inner links by link type
            if(isa5417Publication.isEpubExists()) {
                saveISa5417PubInnerLinks(pub_page_url,isa5417Publication.getEpubFileUrls(),insertId,"epub");
            }

            if(isa5417Publication.isPdfExists()) {
                saveISa5417PubInnerLinks(pub_page_url,isa5417Publication.getPdfFileUrls(),insertId,"pdf");
            }

            if(isa5417Publication.isRtfExists()) {
                saveISa5417PubInnerLinks(pub_page_url,isa5417Publication.getRtfFileUrls(),insertId,"rtf");
            }

            if(isa5417Publication.isBrlExists()) {
                saveISa5417PubInnerLinks(pub_page_url,isa5417Publication.getBrlFileUrls(),insertId,"brl");
            }
        }

        return insertId;
    }

    /**
     * Saves an array isa5417 inner links on a particular publication and map it to the publication reference
     * @param pubs_page_url
     * @param innerLinks
     * @param publication_reference
     * @param inner_link_type
     */
    public void saveISa5417PubInnerLinks(String pubs_page_url, Isa5417SubPublicationLink[] innerLinks, long publication_reference, String inner_link_type) {
        // A null array writes nothing and logs an exception message; an empty array writes nothing
        // and logs nothing. Each link becomes one row carrying the owner's row id, the page URL,
        // the format label and the current time.
        if(innerLinks != null) {
            for (Isa5417SubPublicationLink subPubLink : innerLinks) {
                ContentValues detailsValues = new ContentValues();
                detailsValues.put("pub_ref", publication_reference);
                detailsValues.put("pubs_page_url", pubs_page_url);
                detailsValues.put("link_type", inner_link_type);
                detailsValues.put("link_subtitle", subPubLink.getSubtitle());
                detailsValues.put("link_url", subPubLink.getUrl());
                detailsValues.put("creationDate", System.currentTimeMillis());
                long insert = database.insert("t_isa5417_pubs_inner_links", null, detailsValues);
                // Each insert result is logged, so a failed row shows up as -1 in the log instead
                // of stopping the loop.
                PlaLogger.appendLog(TAG, "<p class='debugMsg'>", "insertRes:" + insert);
            }
        } else {
            PlaLogger.appendLog(TAG, "<p class='exceptionMsg'>", "Atempted to save a null links array");
        }
    }

    /**
     * Caches an inner page of a publications page
     * @param jworgPage
     * @param pubs_page_url
     * @return long
     */
    public long insertJwOrgPubsPagesCache(JwOrgPage jworgPage, String pubs_page_url) {

        // One row per inner page, stamped with the current time; returns the row id or -1.
        ContentValues detailsValues = new ContentValues();

        detailsValues.put("pubs_page_url", pubs_page_url);
        detailsValues.put("page_number", jworgPage.getNumber());
        detailsValues.put("page_url", jworgPage.getUrl());
        detailsValues.put("creationDate", System.currentTimeMillis());
        long insertId = database.insert("t_pubs_page_innerp", null, detailsValues);

        return insertId;
    }

    /**
     * Reads the current row in allJwDownloadsColumns order and returns null only for an empty
     * result.
     */
    private DownloadTrace cursorToDownloadTrace(Cursor cursor) {
        DownloadTrace downloadTrace = null;

        if (cursor.getCount() == 0) {
            return downloadTrace;
        }
        downloadTrace = new DownloadTrace();

        downloadTrace.setId(cursor.getInt(0));
        // The download reference is read as a long, matching the long used for lookups in
        // getDownloadTraceForReference.
        downloadTrace.setDonwloadReference(cursor.getLong(1));
        downloadTrace.setLocalUri(cursor.getString(2));
        downloadTrace.setRemoteUri(cursor.getString(3));
        downloadTrace.setCreationDate(cursor.getLong(4));

        return downloadTrace;
    }
    /**
     * Stamps the current time as the creation date, ignoring any date already set on the object.
     * Returns the new row id or -1.
     */
    public long insertDownloadTrace(DownloadTrace downloadTrace) {
        long insertId;

        ContentValues detailsValues = new ContentValues();
        detailsValues.put("download_ref", downloadTrace.getDonwloadReference());
        detailsValues.put("local_uri", downloadTrace.getLocalUri());
        detailsValues.put("remote_uri", downloadTrace.getRemoteUri());
        detailsValues.put("creationDate", System.currentTimeMillis());

        insertId = database.insert("t_downloads", null, detailsValues);

        return insertId;
    }

    /**
     * Returns null when no row has the reference. If several rows share it, only the first one
     * returned by the query is used.
     */
    public DownloadTrace getDownloadTraceForReference(long downloadReference) {
        DownloadTrace requestedDownloadTrace = null;

        Cursor cursor = database.query("t_downloads", allJwDownloadsColumns, "download_ref = ?", new String[]{String.valueOf(downloadReference)}, null, null, null);

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            requestedDownloadTrace = cursorToDownloadTrace(cursor);
            cursor.close();
        } else {
            cursor.close();
        }

        return requestedDownloadTrace;
    }

    /**
     * Runs one query per reference and keeps the input order, skipping references with no row. For
     * example, {5, 9, 12} with only 9 stored gives a one-element list. The array must not be null.
     * No matches at all, including an empty array, gives null instead of an empty list.
     */
    public ArrayList<DownloadTrace> getDownloadTracesForMultipleReferences(long[] downloadReferences) {
        ArrayList<DownloadTrace> pDownloadTraces = new ArrayList<DownloadTrace>();

        // loop through each reference
        for(int i = 0; i < downloadReferences.length; i++){
            DownloadTrace newTrace = getDownloadTraceForReference(downloadReferences[i]);
            if(newTrace != null){
                pDownloadTraces.add(newTrace);
            }
        }

        if(!pDownloadTraces.isEmpty()){
            return pDownloadTraces;
        }
        else{
            return null;
        }

    }

    /**
     * A null trace deletes nothing. Otherwise the row with the trace's id is removed and the
     * number of rows deleted is returned.
     */
    public int deleteDownloadTrace(DownloadTrace downloadTrace) {
        int nb_rows = 0;

        if(downloadTrace != null){
            int traceId = downloadTrace.getId();
            nb_rows = database.delete("t_downloads", "id = " + traceId, null);
        }
        return nb_rows;
    }
}
