/*
 * Legacy log entry point kept as a lazily created singleton: its init methods do nothing and
 * return true, uploads are forwarded to the NewtvSdk log module, and the version is a fixed
 * string.
 */
package tv.pelbevex.logsdk;

import android.content.Context;

import tv.newtv.ottsdk.NewtvSdk;

@Deprecated
public class logSDK {
    @Deprecated
    public static synchronized logSDK getInstance()
    {
        if(mInstance == null)
            mInstance = new logSDK();
        return mInstance;
    }

    @Deprecated
    public boolean sdkInit(String serverAddr,String pelbevexID,String uuID, String channelID,String appKey){
        return true;
    }
    @Deprecated
    public boolean sdkInit(String serverAddr,String pelbevexID,String uuID, String channelID,String appKey,Context context){
        return true;
    }
    @Deprecated
    public synchronized int logUpload(int type, String content){
        // The module's result is dropped, so callers always get 0 whether or not the upload went
        // through.
        NewtvSdk.getInstance().getLogObj().logUpload(type,content);
        return 0;
    }
    @Deprecated
    public synchronized int setLogFieldByKey(String key, String value){
        return 0;
    }

    @Deprecated
    public synchronized String getVersion()
    {
        // A hardcoded literal, not read from BuildConfig.VERSION_NAME, so the two values change
        // separately.
        return "v1.4.0";
    }

    private logSDK(){}
    private static logSDK mInstance = null;
}
