/*
 * Covers log upload, advertising, hot-ad preload, payment and user-centre calls against the back
 * end. It mixes NewtvSdk module objects with the older logSDK and AdSDK singletons, which must
 * reach the same services once NewtvSdk.init has run. A back-end error status is expected as
 * NTException carrying the HTTP status and response body.
 */
package tv.newtv.ottsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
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
import tv.newtv.ottsdk.module.AD;
import tv.newtv.ottsdk.module.Pay;
import tv.newtv.ottsdk.module.uc.AppCodeFlow;
import tv.pelbevex.adsdk.AdSDK;
import tv.pelbevex.logsdk.logSDK;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest extends BackendTestBase {
    @Before
    public void initSdk() {
        assertEquals(0, sdk.init(RuntimeEnvironment.getApplication(), "app-key", "channel-1", "secret", ""));
    }

    @Test
    public void logsReachTheReceiverInOrder() {
        sdk.getLogObj().logUpload(NewtvSdk.LOG_LEVEL_INFO, "first");
        logSDK.getInstance().logUpload(NewtvSdk.LOG_LEVEL_WARN, "second & more");
        sdk.getLogObj().logUpload(NewtvSdk.LOG_LEVEL_ERROR, "third");
        // logWait runs before backend.logs is read. The back end records each /log request as
        // "level content", so INFO, WARN and ERROR arrive as 4, 5 and 6, and the & survives URL
        // encoding and decoding.
        sdk.getLogObj().logWait();
        assertEquals(Arrays.asList("4 first", "5 second & more", "6 third"), backend.logs());
    }

    @Test
    public void adsOfTheTypeAskedForAndTheirReport() throws Exception {
        AD ad = sdk.getAdObj();
        Map<String, String> params = new HashMap<>();
        params.put("at", "pause");
        assertEquals("a3", new JSONArray(ad.getAD(params).toString()).getJSONObject(0).getString("aid"));
        params.put("aid", "a3");
        assertEquals(0, ad.report(params));

        StringBuffer data = new StringBuffer();
        // AdSDK.getAD takes the ad type first and writes the answer text into data; the boot type
        // is expected to return ad a2.
        assertEquals(0, AdSDK.getInstance().getAD("boot", null, null, null, null, "x=1", data));
        assertTrue(data.toString().contains("\"aid\":\"a2\""));
        // An empty type gives -2 and leaves data empty, so the buffer from the previous call is
        // cleared even on failure.
        assertEquals(-2, AdSDK.getInstance().getAD("", null, null, null, null, null, data));
        assertEquals("", data.toString());
    }

    @Test
    public void preloadedHotAdsAreSavedLocally() throws Exception {
        File folder = new File(RuntimeEnvironment.getApplication().getCacheDir(), "hotads");
        assertEquals(0, sdk.getAdObj().enablePreloadHotAd(folder.getPath()));
        String saved = sdk.getAdObj().getLocalAd(backend.baseUrl() + "/ad/material/pause-1.jpg").toString();
        assertEquals("material pause-1.jpg", new String(Files.readAllBytes(new File(saved).toPath())));
        assertNull(sdk.getAdObj().getLocalAd(backend.baseUrl() + "/ad/material/boot-2.jpg"));
    }

    @Test
    public void ordersStayUnpaidAndCantBeRefunded() throws Exception {
        Pay pay = sdk.getPayObj();
        Map<String, String> params = new HashMap<>();
        params.put("productId", "vip-month");
        // The back end echoes the request's parameters into the new order, so payType "1" is the
        // value the SDK sent for this pay type.
        JSONObject order = new JSONObject(pay.scanPay(NewtvSdk.PAY_TYPE_ALIPAY, params).toString());
        assertEquals("1", order.getString("payType"));
        Map<String, String> query = new HashMap<>();
        query.put("orderNumber", order.getString("orderNumber"));
        assertEquals("unpaid", new JSONObject(pay.queryOrder(query).toString()).getString("status"));
        try {
            // Refunding an unpaid order answers 409, expected as NTException. markPaid then
            // changes the back end's record directly, so the same refund succeeds.
            pay.unifyRefund(query);
            fail();
        } catch (NTException e) {
            assertEquals(409, e.getRetCode());
        }
        backend.markPaid(order.getString("orderNumber"));
        assertEquals("refunded", new JSONObject(pay.unifyRefund(query).toString()).getString("status"));
    }

    @Test
    public void userCentreOnlyForARegisteredClient() throws Exception {
        AppCodeFlow flow = sdk.getUCObj().getAppCodeFlow("client-1", "client-secret");
        // Tokens are random per call, so only the prefix is checked. User ids come from a hash of
        // openId plus mobile, so the same pair repeats and another openId differs.
        assertTrue(flow.getAccessToken("open-1", "13800000000").startsWith("token-"));
        String userId = flow.getUserId("open-1", "13800000000");
        assertEquals(userId, flow.getUserId("open-1", "13800000000"));
        assertNotEquals(userId, flow.getUserId("open-2", "13800000000"));
        try {
            sdk.getUCObj().getAppCodeFlow("client-2", "x").getAccessToken("open-1", "13800000000");
            fail();
        } catch (NTException e) {
            // An unregistered client gets HTTP 401 and the body "unknown client", which
            // NTException carries as getRetCode and getMsgDes.
            assertEquals(401, e.getRetCode());
            assertEquals("unknown client", e.getMsgDes());
        }
    }
}
