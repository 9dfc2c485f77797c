/*
 * Starts its own StandInBackend and sets the boot address before init, as BackendTestBase does. It
 * then makes the calls in an app's order: login, content, ad, upgrade, logs, payment and user
 * centre. The finally block stops the server even when a call throws.
 */
package tv.newtv.ottsdk.example;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInBackend;
import tv.newtv.ottsdk.NewtvSdk;
import tv.newtv.ottsdk.module.OttLogin;
import tv.newtv.ottsdk.module.Upgrade;

/**
 * Does an app's part with the SDK against the stand-in back end and prints each answer. Not run
 * by the test command; the README names the command that runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {
    @Test
    public void run() throws Exception {
        StandInBackend backend = new StandInBackend();
        try {
            NewtvSdk sdk = NewtvSdk.getInstance();
            sdk.setData("EXT_SET_BOOT_SERVER_ADDRESS", backend.baseUrl() + "/boot");
            // init's code is printed, not checked, so the run goes on even when boot fails and
            // later answers show the effect.
            print("init", sdk.init(RuntimeEnvironment.getApplication(), "app-key", "channel-1", "secret", ""));
            print("deviceLogin", sdk.getLoginObj().deviceLogin(OttLogin.TYPE_COMMON));
            print("panel list", sdk.getEpgObj().getPanelList());
            Map<String, String> filters = new HashMap<>();
            filters.put("area", "CN");
            // Page 1 with page size 2 prints at most the first two matches, together with the
            // total of all matches.
            print("search area=CN, page 1 of 2", sdk.getEpgObj().getSearch(filters, 1, 2));
            Map<String, String> ad = new HashMap<>();
            ad.put("at", "boot");
            print("boot ad", sdk.getAdObj().getAD(ad));
            print("upgrade info for version 3", sdk.getUpgradeObj().getUpgradeInfo(Upgrade.APP_UPGRADE, Upgrade.MAC_TYPE_WLAN, 3));
            sdk.getLogObj().logUpload(NewtvSdk.LOG_LEVEL_INFO, "example started");
            sdk.getLogObj().logUpload(NewtvSdk.LOG_LEVEL_INFO, "example finished");
            // logWait comes before backend.logs is read, so both messages are expected in the
            // printed list.
            sdk.getLogObj().logWait();
            print("logs received", backend.logs());
            Map<String, String> product = new HashMap<>();
            product.put("productId", "vip-month");
            String order = sdk.getPayObj().scanPay(NewtvSdk.PAY_TYPE_WECHAT, product).toString();
            print("scan-pay order", order);
            Map<String, String> query = new HashMap<>();
            // The order number is taken from the JSON order text, so the query refers to the order
            // just created.
            query.put("orderNumber", new JSONObject(order).getString("orderNumber"));
            print("order query", sdk.getPayObj().queryOrder(query));
            print("user-centre token",
                sdk.getUCObj().getAppCodeFlow("client-1", "client-secret").getAccessToken("open-1", "13800000000"));
        } finally {
            backend.stop();
        }
    }

    private static void print(String what, Object answer) {
        System.out.println(what + ": " + answer);
    }
}
