/*
 * Wraps the native ad calls. Map parameters are flattened into one query string before crossing to
 * native code, and results come back through a TransferData that is copied into a new
 * StringBuffer. Failures are never thrown: getAD and getLocalAd return null on a non-zero code,
 * while report and enablePreloadHotAd return the native code as is.
 */
package tv.newtv.ottsdk.module;

import java.util.Map;

import tv.newtv.ottsdk.common.NativeApi;
import tv.newtv.ottsdk.common.TransferData;
import tv.newtv.ottsdk.common.utils;

public class AD {
    /**
     * 获取广告信息
     *
     * @param params 参数列表
     * @return 广告信息
     */
    public StringBuffer getAD(Map<String, String> params) {
        StringBuffer resultBuffer = null;
        TransferData trans = new TransferData();
        StringBuffer mapBuffer = utils.mapToHttpQuery(params);
        int ret = NativeApi.adGetAD(mapBuffer.toString(), trans);
        // A non-zero code and a successful call with no result both give null, so callers cannot
        // tell them apart.
        if (ret == 0 && trans != null && trans.getResult() != null) {
            resultBuffer = new StringBuffer();
            resultBuffer.append(trans.getResult());
        }
        return resultBuffer;
    }

    /**
     * 广告点击上报
     *
     * @param params 参数列表
     * @return 错误码
     */
    public int report(Map<String, String> params) {
        // Same flattening as getAD; the report goes out as one string.
        StringBuffer mapBuffer = utils.mapToHttpQuery(params);
        return NativeApi.adReport(mapBuffer.toString());
    }

    /**
     * 启动热点广告预加载
     *
     * @param path 预加载信息
     * @return 错误码
     */
    public int enablePreloadHotAd(String path) {
        return NativeApi.adEnablePreloadHotAd(path);
    }

    /**
     * 获取本地广告
     *
     * @param url 广告地址
     * @return 广告信息
     */
    public StringBuffer getLocalAd(String url) {
        StringBuffer resultBuffer = null;
        TransferData trans = new TransferData();
        // The url goes to native code untouched, with no map flattening.
        int ret = NativeApi.adGetLocalAd(url, trans);
        if (ret == 0 && trans != null && trans.getResult() != null) {
            resultBuffer = new StringBuffer();
            resultBuffer.append(trans.getResult());
        }
        return resultBuffer;
    }
}
