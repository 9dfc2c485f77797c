package tv.newtv.ottsdk.module;

import tv.newtv.ottsdk.module.uc.AppCodeFlow;

/**
 * Entry point that builds a fresh AppCodeFlow for each pair of client credentials.
 */
public class UserCenter {
    private static final String TAG = "newtvsdk";

    /**
     * 通过clientId和clientSecret，获取appcode流程类
     *
     * @param clientId     客户端ID
     * @param clientSecret 客户端密钥
     * @return AppCodeFlow 类
     */
    public AppCodeFlow getAppCodeFlow(String clientId, String clientSecret) {
        return new AppCodeFlow(clientId, clientSecret);
    }

}
