/*
 * Turns a vendor-specific device identity into a device license, then performs the native device
 * login. deviceLogin chooses a source by type: a vendor service, a robot id, system properties
 * read through a shell, or the build serial. A non-empty license is written to native code as
 * DEVICE_LICENSE before loginDeviceLogin runs. If no license can be obtained, the fixed error JSON
 * is returned and the native login is skipped. init must be called first, because several sources
 * need mContext.
 */
package tv.newtv.ottsdk.module;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import konka.AidlHelper;

import robot.RobotID;

import tv.newtv.ottsdk.common.MD5;
import tv.newtv.ottsdk.common.NativeApi;

public class OttLogin {
    public static final String LOG_TAG = "newtvsdk";
    /**
     * Type codes accepted by deviceLogin; any other value is handled like TYPE_COMMON.
     */
    public static final int TYPE_COMMON = 0;
    public static final int TYPE_KONKA = 1;
    public static final int TYPE_ROBOT = 2;
    public static final int TYPE_KONKA_MIGU = 3;
    public static final int TYPE_SONY = 4;
    public static final int TYPE_SERIAL = 5;
    public static final int TYPE_LENOVO = 6; //联想

    /**
     * Command strings run by startRunTime; Runtime.exec splits them on spaces into getprop and a
     * property name.
     */
    private static final String SONY_MODELNAME = "getprop ro.svp.modelname";
    private static final String SONY_SERIALNO = "getprop ro.serialno";
    /**
     * Number of trailing characters of the combined Sony string kept as the license, before the
     * suffix is added.
     */
    private static final int SONY_SN_LENGTH = 12;//sn的totalCount
    private static final String SONY_SN_SUFFIX = "-999";

    private static final String LENOVO_SERIALNO = "getprop ro.odm.lenovo.gsn";

    /**
     * Returned in place of a login id whenever a license cannot be obtained; the native login is
     * not called in that case.
     */
    private static final String GET_LICENSE_ERROR = "{\"status\":\"-1\"}";

    private Context mContext;

    /**
     * A single cache shared by every type. A value stored under one cached type is reused by later
     * calls with any cached type, until a COMMON or unknown type clears it.
     */
    private String mLicense = null;

    /**
     * 传入application的context
     *
     * @param context
     */
    public void init(Context context) {
        mContext = context;
    }


    /**
     * 获取登录ID
     *
     * @param type 类型
     * @return 登录ID
     */
    public String deviceLogin(int type) {
        if (type == TYPE_COMMON) {
            // Clearing the cache means the native login runs without any DEVICE_LICENSE being set
            // by this call.
            mLicense = null;
        } else if (type == TYPE_KONKA) {
            // The Konka, Robot, Konka-Migu and Sony branches fetch a license only when the cache
            // is empty, so repeated logins skip the lookup.
            if (mLicense == null || mLicense.length() == 0) {
                AidlHelper helper = new AidlHelper(mContext);
                mLicense = helper.getCNTV4License();
                // The helper is destroyed right after one lookup, so a new one is created on each
                // cache miss.
                helper.destroy();
                if (mLicense == null || mLicense.length() == 0) {
                    Log.e(LOG_TAG, "loginSDK sdkInit getCNTV4License failed");
                    // mLicense is left null or empty here, so the next call tries the lookup
                    // again.
                    return GET_LICENSE_ERROR;
                }
            }
        } else if (type == TYPE_ROBOT) {
            if (mLicense == null || mLicense.length() == 0) {
                mLicense = RobotID.getRobotId(mContext);
                if (mLicense == null || mLicense.length() == 0) {
                    Log.e(LOG_TAG, "loginSDK sdkInit getRobotId failed");
                    return GET_LICENSE_ERROR;
                }
            }
        } else if (type == TYPE_KONKA_MIGU) {
            if (mLicense == null || mLicense.length() == 0) {
                AidlHelper helper = new AidlHelper(mContext);
                mLicense = helper.getCNTV5License();
                helper.destroy();
                if (mLicense == null || mLicense.length() == 0) {
                    Log.e(LOG_TAG, "loginSDK sdkInit getCNTV5License failed");
                    return GET_LICENSE_ERROR;
                }
            }
        } else if (type == TYPE_SONY) {
            if (mLicense == null || mLicense.length() == 0) {
                try {
                    // On Android P and later the license is model plus serial with spaces removed,
                    // upper-cased. For example, model "KD 55X" and serial "ab12" give "KD55XAB12".
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        //获取modelname
                        String modelname = Build.MODEL;
                        if (modelname == null || modelname.length() == 0) {
                            Log.e(LOG_TAG, "loginSDK sdkInit sony get modelname failed");
                            return GET_LICENSE_ERROR;
                        }
                        //获取serialno
                        String serialnoUsed = Build.getSerial();
                        if (serialnoUsed == null || serialnoUsed.length() == 0) {
                            Log.e(LOG_TAG, "loginSDK sdkInit sony get serialno failed");
                            return GET_LICENSE_ERROR;
                        }
                        String sn = modelname + serialnoUsed;
                        mLicense = sn.replaceAll(" ", "");
                        mLicense = mLicense.toUpperCase();
                    } else {
                        //获取modelname
                        String modelname = startRunTime(SONY_MODELNAME);
                        if (modelname == null || modelname.length() == 0) {
                            Log.e(LOG_TAG, "loginSDK sdkInit sony get modelname failed");
                            return GET_LICENSE_ERROR;
                        }

                        //获取serialno
                        String serialno;
                        // The serial uses Build.getSerial on O and later, and the getprop command
                        // on older versions.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            serialno = Build.getSerial();
                        } else {
                            serialno = startRunTime(SONY_SERIALNO);
                        }
                        if (serialno == null || serialno.length() == 0) {
                            Log.e(LOG_TAG, "loginSDK sdkInit sony get serialno failed");
                            return GET_LICENSE_ERROR;
                        }

                        //modelname：大写+md5
                        String modelnameUsed = modelname.toUpperCase();
                        //md5后的modelname与serialno末7位合并
                        String serialnoUsed = serialno.substring(serialno.length() - 7, serialno.length());
                        Log.d(LOG_TAG, "modelnameUsed: " + modelnameUsed + ", serialnoUsed: " + serialnoUsed);
                        String sn = MD5.encrypt(modelnameUsed) + serialnoUsed;
                        Log.d(LOG_TAG, "sn: " + sn);
                        // The license is the last 12 characters of the hash plus the serial tail,
                        // so it ends with the 7 serial characters. For example, a serial ending
                        // "DEFGH12" gives a license ending "DEFGH12-999".
                        mLicense = sn.substring(sn.length() - SONY_SN_LENGTH, sn.length());
                        mLicense = mLicense + SONY_SN_SUFFIX;
                    }
                } catch (Exception e) {
                    Log.e(LOG_TAG, "loginSDK sdkInit sony get sn failed");
                    e.printStackTrace();
                    // The cache is reset so the next call retries instead of keeping a partial
                    // value.
                    mLicense = null;
                    return GET_LICENSE_ERROR;
                }
            }
        } else if (type == TYPE_SERIAL) {
            // This branch ignores the cache and recomputes the serial on every call. It has no try
            // block, so an exception from Build.getSerial reaches the caller.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
                mLicense = Build.getSerial().toUpperCase();//全部转换为大写的sn
            }else {
                mLicense = Build.SERIAL.toUpperCase();//全部转换为大写的sn
            }
        } else if (type == TYPE_LENOVO) {
            try {
                // The serial is read from a system property through startRunTime and recomputed on
                // every call.
                String serialno = startRunTime(LENOVO_SERIALNO);
                if (TextUtils.isEmpty(serialno)) {
                    Log.e(LOG_TAG, "loginSDK sdkInit lenovo get serialno failed");
                    return GET_LICENSE_ERROR;
                }
                mLicense = serialno.toUpperCase();//全部转换为大写的sn
            } catch (Exception e) {
                Log.e(LOG_TAG, "loginSDK sdkInit lenovo get serialno failed");
                e.printStackTrace();
                mLicense = null;
                return GET_LICENSE_ERROR;
            }
        } else {
            mLicense = null;
        }

        // Only a non-empty license is pushed to native code, so COMMON and unknown types log in
        // without one.
        if (mLicense != null && mLicense.length() > 0) {
            NativeApi.setData("DEVICE_LICENSE", mLicense);
        }

        // The native login result is returned as is; a failure here is not replaced by the error
        // JSON.
        return NativeApi.loginDeviceLogin();
    }

    private String startRunTime(String cmd) throws Exception {
        Log.d(LOG_TAG, "startRunTime cmd: " + cmd);
        // Runs the command as a separate process; only its standard output is read.
        java.lang.Process p = Runtime.getRuntime().exec(cmd);
        InputStream is = p.getInputStream();
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        String result = null;
        String line = null;
        // Only the first output line is kept; null means the command printed nothing.
        if ((line = reader.readLine()) != null) {
            result = line;
            Log.d(LOG_TAG, "startRunTime result: " + result);
        }
        // Waits for the process to exit before closing the streams and destroying the process.
        p.waitFor();
        is.close();
        reader.close();
        p.destroy();
        return result;
    }
}
