/*
 * Wraps native user-center calls that look up an access token or user id from an open id and
 * mobile number. Construction first passes the client credentials to the base class. Each getter
 * has the native call fill a fresh TransferData with an error code and message. It returns the
 * result only when the result is non-empty and the code is zero, and otherwise throws NTException.
 */
package tv.newtv.ottsdk.module.uc;

import android.text.TextUtils;

import tv.newtv.ottsdk.common.NTException;
import tv.newtv.ottsdk.common.NativeApi;
import tv.newtv.ottsdk.common.TransferData;

public class AppCodeFlow extends AuthFlow {

    public AppCodeFlow(String clientId, String clientSecret) {
        super(clientId, clientSecret);
    }

    public String getAccessToken(String openId, String mobile) throws NTException {
        TransferData buf = new TransferData();
        String accessToken = NativeApi.ucACFGetAccessToken(openId, mobile, buf);
        int ret = buf.getErrorCode();
        // A null or empty result with code zero still throws, and the exception carries code zero.
        if (!TextUtils.isEmpty(accessToken) && ret == 0) {
            return accessToken;
        } else {
            throw new NTException(ret, buf.getErrorMsg());
        }
    }

    public String getUserId(String openId, String mobile) throws NTException {
        TransferData buf = new TransferData();
        String userId = NativeApi.ucACFGetUserId(openId, mobile, buf);
        int ret = buf.getErrorCode();
        if (!TextUtils.isEmpty(userId) && ret == 0) {
            return userId;
        } else {
            throw new NTException(ret, buf.getErrorMsg());
        }
    }

}
