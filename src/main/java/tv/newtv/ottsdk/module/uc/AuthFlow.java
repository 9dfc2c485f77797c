/*
 * Sets the client id and secret as native keyed data when a flow is constructed.
 */
package tv.newtv.ottsdk.module.uc;

import tv.newtv.ottsdk.common.NativeApi;

public abstract class AuthFlow {

    AuthFlow(String key,String value) {
        NativeApi.setData("UC_CLIENT_ID", key);
        NativeApi.setData("UC_CLIENT_SECRET", value);
    }
}
