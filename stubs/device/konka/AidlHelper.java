package konka;

import android.content.Context;
import android.provider.Settings;

/**
 * Stand-in for a TV maker's licence service, which the SDK reaches through AIDL on the maker's
 * devices. It answers the licence that the device keeps in its secure settings under
 * "cntv4_license" or "cntv5_license", and null where the device keeps none.
 */
public class AidlHelper {
    private Context mContext;

    public AidlHelper(Context context) {
        mContext = context;
    }

    public String getCNTV4License() {
        return read("cntv4_license");
    }

    public String getCNTV5License() {
        return read("cntv5_license");
    }

    /**
     * Releases the service connection; the stand-in holds none beyond its context.
     */
    public void destroy() {
        mContext = null;
    }

    private String read(String name) {
        return mContext == null ? null : Settings.Secure.getString(mContext.getContentResolver(), name);
    }
}
