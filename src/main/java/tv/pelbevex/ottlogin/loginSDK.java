package tv.pelbevex.ottlogin;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import tv.newtv.ottsdk.NewtvSdk;

/**
 * 不再维护，仅作为对外接口兼容，请所有使用ottlogin人员尽快迁移到newtvsdk上
 */
@Deprecated
public class loginSDK {

    /**
     * These constants are kept for compatibility. sdkInit ignores its type argument.
     */
    public final static int TYPE_COMMON = 0;
    public final static int TYPE_KONKA = 1;
    public final static int TYPE_ROBOT = 2;
    public final static int TYPE_KONKA_MIGU = 3;
    public final static int TYPE_SONY = 4;
    public final static int TYPE_SERIAL = 5;

    static public final String SET_BOOT_SERVER = "EXT_SET_BOOT_SERVER_ADDRESS";
    static public final String SET_MAC_TYPE = "PRIORITY_MAC_TYPE";

    public class LoginType {
        static public final String KEY = "LOGIN_TYPE";
        static public final String DEVICE_HARD = "0";
        static public final String DEVICE_SOFT = "1";
        static public final String APP = "2";
        static public final String CHANNEL = "3";
    }

    /**
     * Lazy singleton, guarded by the class lock.
     */
    @Deprecated
    public static synchronized loginSDK getInstance() {
        if (mInstance == null)
            mInstance = new loginSDK();
        return mInstance;
    }

    /**
     * init SDK
     *
     * @param type        unused
     * @param channelCode channel identification
     * @param appKey      providing by newtv
     * @param appSecret   providing by newtv
     * @param context     application context
     * @return true success false fail
     */
    @Deprecated
    public synchronized boolean sdkInit(int type, String channelCode, String appKey, String appSecret, Context context) {
        // An empty deviceId is passed, and type is ignored. Only a return value of 0 counts as
        // success.
        return NewtvSdk.getInstance().init(context,appKey,channelCode,appSecret,"") == 0;
    }

    /**
     * deviceLogin
     *
     * @return status of the login result, empty if unavailable
     */
    @Deprecated
    public String deviceLogin() {

        // TYPE_COMMON is passed to the login module. The parsed JSON is cached in mLoginInfo, and
        // the other getters read it.
        String loginResult = NewtvSdk.getInstance().getLoginObj().deviceLogin(TYPE_COMMON);
        String loginStatus = "";
        // A null result leaves mLoginInfo from any earlier login in place, and "" is returned.
        if (loginResult != null) {
            try {
                // mLoginInfo is assigned before "status" is read. A response without "status" is
                // still cached, and "" is returned.
                mLoginInfo = new JSONObject(loginResult);
                loginStatus = mLoginInfo.getString("status");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return loginStatus;
    }

    /**
     * get login info
     *
     * @return status of the last login, empty if unavailable
     */
    @Deprecated
    public String getLoginStatus() {
        // Reads only the cached response. It is "" until deviceLogin has parsed one.
        String loginStatus = "";
        if (mLoginInfo != null) {
            try {
                loginStatus = mLoginInfo.getString("status");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return loginStatus;
    }

    /**
     * message introduction
     *
     * @return message of the last login, empty if unavailable
     */

    @Deprecated
    public String loginStatusToMsg(String status) {
        // The status argument is ignored. The message comes from the cached login response.
        String loginStatus = "";
        if (mLoginInfo != null) {
            try {
                loginStatus = mLoginInfo.getString("message");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return loginStatus;
    }

    /**
     * getServerAddress
     *
     * @param name       获取服务器名
     * @param serverAddr 返回服务器地址
     * @return success
     */
    @Deprecated
    public int getServerAddress(String name, StringBuffer serverAddr) {

        // A null buffer is replaced locally, so the caller sees nothing.
        if(serverAddr == null)serverAddr = new StringBuffer();

        serverAddr.delete(0, serverAddr.length());

        // getServerAddress returns null on failure. Appending null writes the text "null" into the
        // buffer.
        serverAddr.append(NewtvSdk.getInstance().getServerAddress(name));

        return 0;
    }

    /**
     * getDeviceID
     *
     * @param deviceID  获取
     * @return always success
     */
    @Deprecated
    public int getDeviceID(StringBuffer deviceID) {
        if (deviceID == null) deviceID = new StringBuffer();

        // The cached login answer's deviceid is copied in. The buffer stays empty if no login
        // response is cached or the key is absent.
        deviceID.delete(0, deviceID.length());
        if (mLoginInfo != null) {
            try {
                deviceID.append(mLoginInfo.getString("deviceid"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return 0;
    }

    /**
     * getValueByKey
     * 目前支持key-EXT_GET_LOGIN_MAC\EXT_VERSION_TYPE\EXT_VERSION_CODE
     *
     * @param key       key
     * @param value     value
     * @return always success
     */
    @Deprecated
    public int getValueByKey(String key, StringBuffer value) {
        if (value == null) value = new StringBuffer();

        value.delete(0, value.length());

        // Keys other than the three listed leave the buffer empty but still return 0.
        if (TextUtils.equals("EXT_GET_LOGIN_MAC", key)) {
            if (mLoginInfo != null) {
                try {
                    value.append(mLoginInfo.getString("loginmac"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if (TextUtils.equals("EXT_VERSION_TYPE", key)) {
            value.append("NewTVSDK");
        } else if (TextUtils.equals("EXT_VERSION_CODE", key)) {
            // Must match the version in getVersion and BuildConfig by hand.
            value.append("v1.4.0");
        }

        return 0;
    }

    /**
     * Version
     *
     * @return always 0, version receives the version string
     */
    @Deprecated
    public int getVersion(StringBuffer version) {
        // A null buffer is replaced locally, so the version is lost to the caller.
        if (version == null) version = new StringBuffer();

        version.delete(0, version.length());
        version.append("v1.4.0");

        return 0;
    }


    /**
     * Stub. The buffer is not touched and 0 is always returned.
     */
    @Deprecated
    public int getUserID(StringBuffer userID) {
        return 0;
    }

    @Deprecated
    public int getTemplateID(StringBuffer templateID) {
        return 0;
    }

    @Deprecated
    public int getAppKey(StringBuffer platformID) {
        return 0;
    }

    @Deprecated
    public int getToken(StringBuffer token) {
        return 0;
    }

    @Deprecated
    public int getSTBext(StringBuffer data) {
        return 0;
    }

    @Deprecated
    public int bootGuide() {
        return 0;
    }

    @Deprecated
    public int logUpload() {
        return 0;
    }

    /**
     * sdkExit
     *
     * @return always true
     */
    @Deprecated
    public boolean sdkExit() {
        return true;
    }

    /**
     * setLogOpen
     *
     * @param isOpen true: debug log level, false: error log level
     */
    @Deprecated
    public void setLogOpen(boolean isOpen) {
        // Only two levels are reachable here: debug (3) or error (6).
        if(isOpen)
            NewtvSdk.getInstance().setDebugLevel(NewtvSdk.LOG_LEVEL_DEBUG);
        else
            NewtvSdk.getInstance().setDebugLevel(NewtvSdk.LOG_LEVEL_ERROR);
    }

    @Deprecated
    public int setLoginType(String type) {
        return 0;
    }


    private loginSDK() {
    }

    private static loginSDK mInstance = null;
    private int mType;
    /**
     * Set only by deviceLogin. Every getter treats null as "no data" and returns empty.
     */
    private JSONObject mLoginInfo;

}
