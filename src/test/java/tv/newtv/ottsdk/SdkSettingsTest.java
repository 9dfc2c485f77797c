/*
 * Exercises NewtvSdk with no back end running, since this class doesn't extend BackendTestBase. It
 * covers the generated device id and its persistence, init's failure code for missing arguments,
 * and the round trip of data values and server addresses.
 */
package tv.newtv.ottsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SdkSettingsTest {
    private final NewtvSdk sdk = NewtvSdk.getInstance();

    @Test
    public void initKeepsTheDeviceIdItGenerated() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The singleton may still hold a boot address from another test class; clearing it lets
        // init return 0 with no server.
        sdk.setData("EXT_SET_BOOT_SERVER_ADDRESS", null);
        File idFile = new File(context.getFilesDir(), "ini/deviceid");
        // Deleting the file forces the first init to generate an id (32 lower-case hex digits);
        // the second init must keep the same file content.
        idFile.delete();
        assertEquals(0, sdk.init(context, "app-key", "channel-1", "secret", ""));
        String deviceId = new String(Files.readAllBytes(idFile.toPath()));
        assertTrue(deviceId.matches("[0-9a-f]{32}"));
        assertEquals(0, sdk.init(context, "app-key", "channel-1", "secret", ""));
        assertEquals(deviceId, new String(Files.readAllBytes(idFile.toPath())));
    }

    @Test
    public void initFailsWithoutContextOrAppKey() {
        Context context = RuntimeEnvironment.getApplication();
        // A null context, a null app key and an empty channel each give -1.
        assertEquals(-1, sdk.init(null, "app-key", "channel-1", "secret", ""));
        assertEquals(-1, sdk.init(context, null, "channel-1", "secret", ""));
        assertEquals(-1, sdk.init(context, "app-key", "", "secret", ""));
    }

    @Test
    public void dataAndServerAddressesComeBack() {
        sdk.setData("VERSION_CODE", "17");
        assertEquals("17", sdk.getData("VERSION_CODE").toString());
        assertNull(sdk.getData("NO_SUCH_KEY"));

        Map<String, String> addresses = new HashMap<>();
        addresses.put("OTTLOGIN.LOGIN", "http://127.0.0.1:1/login");
        sdk.setServerAddress(addresses);
        // An empty map is expected to leave the address set just before in place.
        sdk.setServerAddress(new HashMap<String, String>());
        assertEquals("http://127.0.0.1:1/login", sdk.getServerAddress("OTTLOGIN.LOGIN").toString());
        assertNull(sdk.getServerAddress("OTTLOGIN.LOGIN_OUT"));
    }
}
