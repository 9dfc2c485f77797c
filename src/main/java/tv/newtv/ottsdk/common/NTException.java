/*
 * Checked exception that pairs a native return code with a description. With a code, the message
 * gets the code appended. For example, NTException(5, "x") gives getMessage "x (5)", getMsgDes "x"
 * and getRetCode 5.
 */
package tv.newtv.ottsdk.common;

public class NTException extends Exception {
    /**
     * Stays 0 when built without a code, so 0 cannot tell "no code" from an explicit 0.
     */
    private int retCode = 0;
    private String msgDes = null;

    public NTException() {
        super();
    }

    public NTException(String msg) {
        super(msg);
        msgDes = msg;
    }

    public NTException(int errCode, String msg) {
        super(msg + " (" + errCode + ")");
        retCode = errCode;
        msgDes = msg;
    }

    public int getRetCode() {
        return retCode;
    }

    public String getMsgDes() {
        return msgDes;
    }
}
