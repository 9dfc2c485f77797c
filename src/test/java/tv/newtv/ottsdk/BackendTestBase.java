package tv.newtv.ottsdk;

import org.junit.After;
import org.junit.Before;

import standin.StandInBackend;

/**
 * Starts the stand-in back end for each test and points the SDK's boot address at it.
 */
public abstract class BackendTestBase {
    protected final NewtvSdk sdk = NewtvSdk.getInstance();
    protected StandInBackend backend;

    @Before
    public void startBackend() throws Exception {
        backend = new StandInBackend();
        // Each test gets a new server on a new port, so the boot address has to be set again
        // before init.
        sdk.setData("EXT_SET_BOOT_SERVER_ADDRESS", backend.baseUrl() + "/boot");
    }

    @After
    public void stopBackend() {
        backend.stop();
    }
}
