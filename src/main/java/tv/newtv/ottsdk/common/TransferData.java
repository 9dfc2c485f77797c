package tv.newtv.ottsdk.common;

/**
 * Holder that native code fills with a call's text result and, for the user centre calls, its
 * error code and message.
 */
public class TransferData {
    /**
     * These defaults (no result, code 0, no message) stay until native code writes the fields.
     */
    private String result = null;
    private int errorCode = 0;
    private String errorMsg = null;

    public String getResult() {
        return result;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
