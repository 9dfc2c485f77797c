/*
 * Covers the CmsEpg calls, search paging, upgrade checks and CheckQuery against the back end that
 * BackendTestBase starts for every test. Each answer is an object whose toString is JSON text, so
 * most checks parse it with org.json and compare single fields. An unknown id is expected to
 * surface as NTException carrying the HTTP status.
 */
package tv.newtv.ottsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.newtv.ottsdk.common.NTException;
import tv.newtv.ottsdk.module.CmsEpg;
import tv.newtv.ottsdk.module.Upgrade;

@RunWith(RobolectricTestRunner.class)
public class ContentTest extends BackendTestBase {
    @Before
    public void initSdk() {
        assertEquals(0, sdk.init(RuntimeEnvironment.getApplication(), "app-key", "channel-1", "secret", ""));
    }

    @Test
    public void epgCallsAnswerTheDataForTheirParameters() throws Exception {
        CmsEpg epg = sdk.getEpgObj();
        assertEquals("page-home", new JSONArray(epg.getPanelList().toString()).getJSONObject(0).getString("pageId"));
        assertEquals("b2", new JSONObject(epg.getPageInfo("page-film").toString())
            .getJSONArray("blocks").getJSONObject(0).getString("blockId"));
        assertEquals("River Town", new JSONObject(epg.getContentDetail("c1").toString()).getString("title"));
        assertEquals(2, new JSONArray(epg.getDetailSubContent("c3", "episode").toString()).length());
        assertEquals("film-cn", new JSONArray(epg.getCategoryTree("1").toString()).getJSONObject(0)
            .getJSONArray("children").getJSONObject(0).getString("categoryId"));
        assertEquals(1, new JSONObject(epg.getCategoryContent("series").toString()).getInt("total"));
        assertEquals(2, new JSONArray(epg.getCornerList().toString()).length());
        assertEquals("logo-tv2.png", new JSONArray(epg.getSystemResource("logo", "TV-2").toString())
            .getJSONObject(0).getString("url"));
        // The alternate list is compared as raw text, unlike the parsed checks around it, so the
        // exact JSON formatting of the answer matters here.
        assertEquals("[\"river\",\"town\"]", epg.getAlternateList("c1").toString());
        assertEquals("tv.voice.player", new JSONArray(epg.getAppListBySpeech().toString())
            .getJSONObject(0).getString("package"));
        assertEquals(2, new JSONObject(epg.getFilterKeywords("film").toString()).getJSONArray("area").length());
    }

    @Test
    public void unknownContentThrowsTheServersCode() {
        try {
            // For an id absent from the data the back end answers HTTP 404, and the call must
            // throw rather than return; fail() catches a return.
            sdk.getEpgObj().getContentDetail("no-such-id");
            fail();
        } catch (NTException e) {
            assertEquals(404, e.getRetCode());
        }
    }

    @Test
    public void searchFiltersAndPages() throws Exception {
        Map<String, String> filters = new HashMap<>();
        filters.put("categoryId", "film");
        filters.put("area", "CN");
        // With page 1 and page size 1 the back end starts at index (1-1)*1 = 0, so data holds the
        // first match. total counts every match (here 2) whatever the page.
        JSONObject first = new JSONObject(sdk.getEpgObj().getSearch(filters, 1, 1).toString());
        assertEquals(2, first.getInt("total"));
        assertEquals("c1", first.getJSONArray("data").getJSONObject(0).getString("contentId"));
        // Page 2 of size 1 starts at index (2-1)*1 = 1, the second and last match, so data holds
        // exactly one item.
        JSONArray second = new JSONObject(sdk.getEpgObj().getSearch(filters, 2, 1).toString()).getJSONArray("data");
        assertEquals(1, second.length());
        assertEquals("c4", second.getJSONObject(0).getString("contentId"));
    }

    @Test
    public void upgradeInfoOnlyForAnOlderVersion() throws Exception {
        // ETH_MAC is set directly so the request carries a known MAC. MAC_TYPE_ETH must choose it,
        // as the recorded mac parameter confirms.
        sdk.setData("ETH_MAC", "00:00:00:00:00:02");
        Upgrade upgrade = sdk.getUpgradeObj();
        JSONObject info = new JSONObject(upgrade.getUpgradeInfo(Upgrade.APP_UPGRADE, Upgrade.MAC_TYPE_ETH, 3).toString());
        assertEquals(20, info.getInt("versionCode"));
        assertEquals("00:00:00:00:00:02", backend.lastRequest("/upgrade").get("mac"));
        assertEquals("channel-1", backend.lastRequest("/upgrade").get("channelCode"));
        // Sending version 20, the newest one itself, gives upgrade false, because the back end
        // only offers a version strictly greater than the one sent.
        assertFalse(new JSONObject(upgrade.getUpgradeInfo(Upgrade.APP_UPGRADE, Upgrade.MAC_TYPE_ETH, 20).toString())
            .getBoolean("upgrade"));
        // ROM_UPGRADE is answered from its own entry, so its version differs from the app's.
        assertEquals(7, new JSONObject(upgrade.getUpgradeInfo(Upgrade.ROM_UPGRADE, Upgrade.MAC_TYPE_ETH, 6).toString())
            .getInt("versionCode"));
    }

    @Test
    public void checkQueryIsTrueOnlyForAListedTriple() {
        assertTrue(sdk.getCheckQueryObj().query("app-key", "c1", "content"));
        // Only the content id changes from the first call, so a single differing field is enough
        // to make query false.
        assertFalse(sdk.getCheckQueryObj().query("app-key", "c2", "content"));
    }
}
