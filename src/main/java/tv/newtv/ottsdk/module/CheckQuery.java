package tv.newtv.ottsdk.module;

import android.util.Log;

import tv.newtv.ottsdk.common.NativeApi;

/**
 * Thin wrapper that logs the inputs and asks native code for a yes/no answer.
 */
public class CheckQuery {
    private static final String TAG = "CheckQuery";

    /**
     * 校验查询
     *
     * @param appId 应用ID
     * @param id    查询的ID
     * @param type  查询类型
     * @return 校验结果
     */
    public boolean query(String appId, String id, String type) {
        // The ids are written to the debug log before each query.
        Log.d(TAG, "appId = " + appId + " && id=" + id + " && type=" + type);
        return NativeApi.checkQuery(appId, id, type);
    }
}
