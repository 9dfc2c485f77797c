package tv.newtv.ottsdk.module;

import tv.newtv.ottsdk.common.NativeApi;

/**
 * Log wrapper; native error codes are dropped, so upload failures are not reported to the caller.
 */
public class UserLog {
    /**
     * 上传日志
     *
     * @param type    消息类型
     * @param content 日志内容
     */
    public void logUpload(int type, String content) {
        NativeApi.logUpload(type, content);
    }

    /**
     * 阻塞等待日志发送完毕
     */
    public void logWait() {
        // Blocks the calling thread, so keep it off the UI thread.
        NativeApi.logWait();
    }
}
