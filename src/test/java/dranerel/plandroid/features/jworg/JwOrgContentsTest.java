package dranerel.plandroid.features.jworg;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import dranerel.plandroid.R;
import dranerel.plandroid.features.jworg.activities.JwOrgContentListerActivity;
import dranerel.plandroid.online.OnlineTestHelper;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "mcc999")
public class JwOrgContentsTest {

    /** The content menu lists its 13 items; the site and TV items open their addresses. */
    @Test
    public void menuListsItemsAndOpensSiteAndTv() {
        Intent intent = OnlineTestHelper.tapHomeFeature(OnlineTestHelper.startHome(), "jworg");
        JwOrgContentListerActivity menu = OnlineTestHelper.launch(JwOrgContentListerActivity.class, intent);
        ListView list = menu.findViewById(R.id.BooksListView);
        assertEquals(13, list.getAdapter().getCount());

        // tapRow returns the intent that the tapped row started.
        Intent site = OnlineTestHelper.tapRow(menu, list, 0);
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("http://127.0.0.1:8917/en/", site.getDataString());

        // Row 12 is the last of the thirteen.
        Intent tv = OnlineTestHelper.tapRow(menu, list, 12);
        assertEquals(Intent.ACTION_VIEW, tv.getAction());
        assertEquals("http://127.0.0.1:8917/tv/", tv.getDataString());
    }
}
