package tv.pelbevex.adsdk;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import tv.newtv.ottsdk.NewtvSdk;

/**
 * 不再维护，仅作为对外接口兼容，请所有使用adsdk人员尽快迁移到newtvsdk上
 */
@Deprecated
public class AdSDK {

    /**
     * Lazily creates the single instance. The method is synchronized so that concurrent first
     * calls cannot build two instances.
     */
    @Deprecated
    public static synchronized AdSDK getInstance() {
        if (mInstance == null)
            mInstance = new AdSDK();
        return mInstance;
    }

    /**
     * no longer needs initialization, only logs a warning
     *
     * @param serverAddress the server address
     * @param deviceID      a unique device identification
     * @param appKey        app secret key
     * @param channelCode   channel identification
     * @param path          unused
     * @param context
     * @return always true
     */
    @Deprecated
    public synchronized boolean init(String serverAddress, String deviceID, String appKey, String channelCode, String path, Context context) {
        // Only logs a warning. The server address, keys and context are ignored, so real setup
        // must go through NewtvSdk.init.
        Log.w("newtvsdk","配合NewTVSDK、认证sdk使用，不必再初始化");
        return true;
    }

    /**
     * no longer needs initialization, only logs a warning
     *
     * @param deviceID    a unique device identification
     * @param appKey      app secret key
     * @param channelCode channel identification
     * @param path        unused
     * @param context
     * @return always true
     */
    @Deprecated
    public synchronized boolean init(String deviceID, String appKey, String channelCode, String path, Context context) {
        // Passes an empty server address to the six-argument overload. That overload ignores every
        // argument anyway.
        return init("", deviceID, appKey, channelCode, path, context);
    }

    /**
     * getLocalAd
     *
     * @param url  广告地址
     * @param data 返回本地广告数据
     * @return 固定返回-1
     */
    @Deprecated
    public int getLocalAd(String url, StringBuffer data) {
        // A null buffer is swapped for a local one, so the caller never sees the result. The call
        // still reaches the ad module.
        if (data == null) data = new StringBuffer();

        // Clears any earlier content so the buffer holds only this call's result.
        data.delete(0, data.length());
        data.append(NewtvSdk.getInstance().getAdObj().getLocalAd(url));
        // Always returns -1, whatever the ad module returned. Callers get the data only through
        // the buffer.
        return -1;
    }

    /**
     * ad report interface
     *
     * @param mid       mid
     * @param aid       ad ID
     * @param mtid      mtid
     * @param seriesID  programset, optional
     * @param programID program, optional
     * @param location  st, optional
     * @param extend    extra params, key=value joined by &amp;
     * @return execute success return true otherwise false
     */
    @Deprecated
    public boolean report(String mid, String aid, String mtid, String seriesID,
                          String programID, String location, String extend) {
        // The fixed keys are put first, so a same-named pair in extend overwrites them. For
        // example, "aid=9" in extend replaces the aid argument.
        Map<String, String> map = new HashMap<>();

        map.put("aid",aid);
        map.put("mid",mid);
        map.put("mtid",mtid);
        // The optional fields are sent only when non-empty. Null and "" are treated the same.
        if(!TextUtils.isEmpty(seriesID))
            map.put("programset",seriesID);

        if(!TextUtils.isEmpty(programID))
            map.put("program",programID);

        if(!TextUtils.isEmpty(location))
            map.put("st",location);

        if(!TextUtils.isEmpty(extend)){
            // Each pair must split into exactly two parts. "a=b=c" gives three and is dropped.
            // "a=" gives one, because split drops trailing empty strings, and is dropped too.
            // Empty segments such as "x=1&&y=2" are skipped.
            String[] kvs = extend.split("&");
            for (String kv : kvs) {
                if(!TextUtils.isEmpty(kv)) {
                    String[] pair = kv.split("=");
                    if(pair.length == 2){
                        map.put(pair[0],pair[1]);
                    }
                }
            }
        }

        // Success is reported only when the ad module returns 0.
        return NewtvSdk.getInstance().getAdObj().report(map) == 0;
    }

    @Deprecated
    public int getAD(String adType, String columnID, String seriesID, String position, String duration, String extend, StringBuffer data) {
        // A null buffer is replaced locally, so the ad data is then lost to the caller.
        if (data == null) data = new StringBuffer();

        // The buffer is cleared before the adType check, so a -2 return leaves it empty.
        data.delete(0, data.length());

        Map<String, String> map = new HashMap<>();

        // adType is the only required field. Without it no request is made and -2 is returned.
        if(TextUtils.isEmpty(adType)) {
            Log.e("newtvsdk", "广告位类型为空");
            return -2;
        }
        map.put("at",adType);
        if(!TextUtils.isEmpty(columnID))
            map.put("column",columnID);

        if(!TextUtils.isEmpty(position))
            map.put("pos",position);

        if(!TextUtils.isEmpty(seriesID))
            map.put("programset",seriesID);

        if(!TextUtils.isEmpty(duration))
            map.put("vtt",duration);

        // Same rules as in report: only exact key=value pairs are kept, and they may overwrite at,
        // column, pos, programset or vtt.
        if(!TextUtils.isEmpty(extend)){
            String[] kvs = extend.split("&");
            for (String kv : kvs) {
                if(!TextUtils.isEmpty(kv)) {
                    String[] pair = kv.split("=");
                    if(pair.length == 2){
                        map.put(pair[0],pair[1]);
                    }
                }
            }
        }

        // Returns 0 even if the ad module yields nothing. An empty buffer is the only sign that no
        // ad came back.
        data.append(NewtvSdk.getInstance().getAdObj().getAD(map));

        return 0;
    }

    @Deprecated
    public int setValueByKey(String key, String value) {
        // Forwards straight to the SDK's key-value store. The result is not checked, and 0 is
        // always returned.
        NewtvSdk.getInstance().setData(key,value);
        return 0;
    }

    @Deprecated
    public int updateHotAd() {
        return 0;
    }

    @Deprecated
    public void setUserAgent(Context context){

    }

    private AdSDK() {
    }

    private static AdSDK mInstance = null;
}
