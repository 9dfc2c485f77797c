/*
 * Fetches upgrade information for the app or the ROM. It passes an upgrade type, a MAC address
 * type and the current version code to native code, returns the result as a StringBuffer, returns
 * null if the result is empty, and throws NTException on any non-zero status.
 */
package tv.newtv.ottsdk.module;

import tv.newtv.ottsdk.common.NTException;
import tv.newtv.ottsdk.common.NativeApi;
import tv.newtv.ottsdk.common.TransferData;

public class Upgrade {
    private static final String TAG = "newtvsdk";

    /**
     * Values for the upgradeType argument.
     */
    public static final int APP_UPGRADE = 0;
    public static final int ROM_UPGRADE = 1;

    /**
     * Values for the macType argument, telling which interface's MAC address identifies the
     * device.
     */
    public static final int MAC_TYPE_WLAN = 1;
    public static final int MAC_TYPE_ETH = 2;

    public static final int MAC_TYPE_BLUETOOTH = 3;


    /**
     * 获取升级信息
     *
     * @param upgradeType 升级类型
     * @param macType     MAC地址类型
     * @param versionCode 版本号
     * @return 升级信息
     */
    public StringBuffer getUpgradeInfo(int upgradeType, int macType, int versionCode)
        throws NTException {
        StringBuffer resultBuffer = null;
        TransferData trans = new TransferData();
        // All three ints are forwarded unchecked, so values outside these constants reach native
        // code as they are.
        int ret = NativeApi.upgradeGetInfo(upgradeType, macType,
            versionCode, trans);
        if (ret == 0) {
            if (trans != null && trans.getResult() != null) {
                resultBuffer = new StringBuffer();
                resultBuffer.append(trans.getResult());
            }
        } else {
            throw new NTException(ret, "getAppUpgradeInfo failed with " + ret);
        }
        return resultBuffer;
    }
}
