/*
 * Covers device login through OttLogin and through the older loginSDK singleton. It checks the MAC
 * chosen for login, the device id kept in files/ini/deviceid, and the status and message for a
 * wrong secret. It also checks init's return code when boot fails and the license each login type
 * sends. The back end's lastRequest and requestCount show what the SDK actually sent.
 */
package tv.newtv.ottsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import tv.newtv.ottsdk.module.OttLogin;
import tv.pelbevex.ottlogin.loginSDK;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends BackendTestBase {
    private Context context;

    @Before
    public void setMacs() {
        context = RuntimeEnvironment.getApplication();
        // Set before init, so the boot request already carries LOGIN_MAC. With PRIORITY_MAC_TYPE 0
        // the tests expect LOGIN_MAC both at boot and at login.
        sdk.setData("PRIORITY_MAC_TYPE", "0");
        sdk.setData("LOGIN_MAC", "AA:BB:CC:00:11:22");
    }

    private JSONObject login(int type) throws Exception {
        return new JSONObject(sdk.getLoginObj().deviceLogin(type));
    }

    @Test
    public void commonLoginAnswersTheKeptDeviceId() throws Exception {
        assertEquals(0, sdk.init(context, "app-key", "channel-1", "secret", ""));
        // The boot answer maps each service key to the back end's own base URL plus a path, so CMS
        // resolves to baseUrl + /cms.
        assertEquals(backend.baseUrl() + "/cms", sdk.getServerAddress("CMS").toString());
        assertEquals("AA:BB:CC:00:11:22", backend.lastRequest("/boot").get("mac"));

        JSONObject answer = login(OttLogin.TYPE_COMMON);
        assertEquals("0", answer.getString("status"));
        // The id is read back from the file init wrote, so login must report the kept id, not a
        // freshly generated one.
        String kept = new String(Files.readAllBytes(new File(context.getFilesDir(), "ini/deviceid").toPath()));
        assertEquals(kept, answer.getString("deviceid"));
        assertEquals("AA:BB:CC:00:11:22", answer.getString("loginmac"));
    }

    @Test
    public void wrongSecretAnswersAnotherStatusAndItsMessage() throws Exception {
        assertEquals(0, sdk.init(context, "app-key", "channel-1", "wrong", ""));
        JSONObject answer = login(OttLogin.TYPE_COMMON);
        // A wrong secret is not thrown; it comes back in the JSON as a non-zero status with the
        // back end's message.
        assertEquals("1002", answer.getString("status"));
        assertEquals("appSecret does not match", answer.getString("message"));
    }

    @Test
    public void bootFailureIsInitsReturnCode() {
        sdk.setData("EXT_SET_BOOT_SERVER_ADDRESS", backend.baseUrl() + "/no-boot");
        // A boot path the back end doesn't know answers 404, and init returns that HTTP status
        // itself rather than -1.
        assertEquals(404, sdk.init(context, "app-key", "channel-1", "secret", ""));
    }

    @Test
    public void priorityMacTypeChoosesTheLoginMac() throws Exception {
        assertEquals(0, sdk.init(context, "app-key", "channel-1", "secret", ""));
        sdk.setData("WLAN_MAC", "00:00:00:00:00:01");
        sdk.setData("ETH_MAC", "00:00:00:00:00:02");
        // PRIORITY_MAC_TYPE 2 is expected to pick ETH_MAC and 1 to pick WLAN_MAC. The setting is
        // read at each login, so changing it after init takes effect without another init.
        sdk.setData("PRIORITY_MAC_TYPE", "2");
        assertEquals("00:00:00:00:00:02", login(OttLogin.TYPE_COMMON).getString("loginmac"));
        sdk.setData("PRIORITY_MAC_TYPE", "1");
        assertEquals("00:00:00:00:00:01", login(OttLogin.TYPE_COMMON).getString("loginmac"));
    }

    @Test
    public void vendorTypesSendTheirLicence() throws Exception {
        assertEquals(0, sdk.init(context, "app-key", "channel-1", "secret", ""));
        login(OttLogin.TYPE_COMMON);
        int before = backend.requestCount("/login");
        // Without its license in settings, this type answers status -1 at once. The unchanged
        // requestCount shows no /login request was sent.
        assertEquals("{\"status\":\"-1\"}", sdk.getLoginObj().deviceLogin(OttLogin.TYPE_KONKA));
        assertEquals(before, backend.requestCount("/login"));

        // This type's license is read from Settings.Secure under this key and sent as the license
        // parameter.
        Settings.Secure.putString(context.getContentResolver(), "cntv5_license", "migu-licence");
        assertEquals("0", login(OttLogin.TYPE_KONKA_MIGU).getString("status"));
        assertEquals("migu-licence", backend.lastRequest("/login").get("license"));

        // ANDROID_ID, model and serial are fixed so each type's license can be written out. The
        // model and serial join with spaces removed and upper-cased ("KD 55" + "ab12" gives
        // KD55AB12), and the serial alone gives AB12.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "robot-7");
        ShadowBuild.setModel("KD 55");
        ShadowBuild.setSerial("ab12");
        String[][] expected = {
            {String.valueOf(OttLogin.TYPE_ROBOT), "robot-7"},
            {String.valueOf(OttLogin.TYPE_SONY), "KD55AB12"},
            {String.valueOf(OttLogin.TYPE_SERIAL), "AB12"},
            {String.valueOf(OttLogin.TYPE_LENOVO), "LNV-0042"},
        };
        for (String[] type : expected) {
            login(OttLogin.TYPE_COMMON);
            assertEquals("0", login(Integer.parseInt(type[0])).getString("status"));
            assertEquals(type[1], backend.lastRequest("/login").get("license"));
        }
    }

    @Test
    public void legacyLoginSdkAnswersFromTheLogin() throws Exception {
        loginSDK legacy = loginSDK.getInstance();
        // sdkInit takes the channel before the app key and the context last, unlike NewtvSdk.init.
        assertEquals(true, legacy.sdkInit(loginSDK.TYPE_COMMON, "channel-1", "app-key", "secret", context));
        assertEquals("0", legacy.deviceLogin());
        assertEquals("0", legacy.getLoginStatus());
        assertEquals("success", legacy.loginStatusToMsg("0"));
        StringBuffer value = new StringBuffer();
        legacy.getDeviceID(value);
        assertNotEquals("0", value.toString());
        assertEquals(new String(Files.readAllBytes(new File(context.getFilesDir(), "ini/deviceid").toPath())),
            value.toString());
        // The buffer filled by getDeviceID is passed again, so the assert expects getValueByKey to
        // leave only the login MAC in it.
        legacy.getValueByKey("EXT_GET_LOGIN_MAC", value);
        assertEquals("AA:BB:CC:00:11:22", value.toString());
    }
}
