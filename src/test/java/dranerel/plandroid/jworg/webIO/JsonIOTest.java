package dranerel.plandroid.jworg.webIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import dranerel.plandroid.features.jworg.fragments.Isa5417SubPublicationLink;
import dranerel.plandroid.standin.StandInWebServer;

/** The reading rules of the publication JSON documents and of the alternate site's audio lists. */
@RunWith(RobolectricTestRunner.class)
public class JsonIOTest {

    private static String siteJson(String name) throws Exception {
        return new String(Files.readAllBytes(new File(StandInWebServer.SITE, "json/" + name).toPath()),
                StandardCharsets.UTF_8).replace("{{host}}", "127.0.0.1:8917");
    }

    @Test
    public void filesOfTheAppLanguageAndEveryLanguageAreRead() throws Exception {
        // getCurrentLocalizedFile picks the files of the app's language; under the test locale the
        // expected ones are English, whose URLs end in _E.
        JwOrgLocalizedFile english = JsonIO.loadObjectFromJsonString(siteJson("tb.json")).getFiles().getCurrentLocalizedFile();
        assertEquals("http://127.0.0.1:8917/files/tb_E.epub", english.getEPUB()[0].getFile().getUrl());
        assertEquals(2, english.getPDF().length);
        assertEquals("Test Book (large print)", english.getPDF()[1].getTitle());
        // A format the document does not list is null, not an empty array.
        assertNull(english.getMP3());

        // The new-publication reader keeps every language, keyed by language code, with its name
        // and files.
        JwOrgNewPubItem all = JsonIO.loadNewPubItemFromJsonString(siteJson("tb.json"));
        assertEquals("Français", all.getLanguages().get("F").getName());
        assertEquals("http://127.0.0.1:8917/files/tb_S.pdf", all.getFiles().get("S").getPDF()[0].getFile().getUrl());

        // A document without the app's language has no current files.
        String frenchOnly = "{\"files\":{\"F\":{\"EPUB\":[{\"title\":\"Livre\",\"file\":{\"url\":\"u\"}}]}}}";
        // With only French files present, there is no current localized file and the result is
        // null.
        assertNull(JsonIO.loadObjectFromJsonString(frenchOnly).getFiles().getCurrentLocalizedFile());
    }

    @Test
    public void textThatIsNoDocumentGivesNull() {
        // Null text, a truncated object, HTML, and an object where an array is expected all give
        // null instead of throwing.
        assertNull(JsonIO.loadObjectFromJsonString(null));
        assertNull(JsonIO.loadObjectFromJsonString("{\"files\":"));
        assertNull(JsonIO.loadNewPubItemFromJsonString("<html>"));
        assertNull(dranerel.plandroid.isa5417.JsonIO.loadLinkObjectsFromJsonString("{\"url\":\"u\"}"));

        // The isa5417 reader is named in full because both readers are called JsonIO; a
        // two-element array gives two links in order.
        Isa5417SubPublicationLink[] tracks = dranerel.plandroid.isa5417.JsonIO.loadLinkObjectsFromJsonString(
                "[{\"subtitle\":\"Part 1\",\"url\":\"http://127.0.0.1:8917/a/1.mp3\"},{\"subtitle\":\"Part 2\",\"url\":\"http://127.0.0.1:8917/a/2.mp3\"}]");
        assertEquals(2, tracks.length);
        assertEquals("Part 2", tracks[1].getSubtitle());
    }

    /** The localized files travel in the language view's arguments; missing formats stay missing. */
    @Test
    public void localizedFilesSurviveTheParcel() throws Exception {
        JwOrgLocalizedFile english = JsonIO.loadObjectFromJsonString(siteJson("tb.json")).getFiles().getCurrentLocalizedFile();
        // Round trip: write, rewind to position 0, read back with the class's loader, then recycle
        // the parcel.
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(english, 0);
        parcel.setDataPosition(0);
        JwOrgLocalizedFile copy = parcel.readParcelable(JwOrgLocalizedFile.class.getClassLoader());
        parcel.recycle();
        assertEquals("http://127.0.0.1:8917/files/tb_E_lp.pdf", copy.getPDF()[1].getFile().getUrl());
        assertEquals("Test Book", copy.getEPUB()[0].getTitle());
        assertNull(copy.getMP3());
        assertNull(copy.getAAC());
    }
}
