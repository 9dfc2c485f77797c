/*
 * Wraps the native payment calls: scan pay, the PaPay dynamic-info, activation and order-query
 * calls, refunds, order queries and order flow. Each method builds a fresh TransferData and passes
 * the caller's map to native code as a Map, without flattening it into a query string. On status 0
 * the buffer result is copied into a new StringBuffer, or null if it is empty. Any other status is
 * thrown as an NTException holding that code. For example, status 7 from paPay gives getMessage
 * "paPay failed with 7 (7)".
 */
package tv.newtv.ottsdk.module;

import java.util.Map;

import tv.newtv.ottsdk.common.NTException;
import tv.newtv.ottsdk.common.NativeApi;
import tv.newtv.ottsdk.common.TransferData;

public class Pay {
    /**
     * 获取扫码支付
     *
     * @param type   支付命令字
     * @param params 请求参数
     * @return ScanOrder信息，格式参考API协议文档
     */
    public StringBuffer scanPay(int type, Map<String, String> params)
        throws NTException {
        StringBuffer resultBuffer = null;
        TransferData trans = new TransferData();
        // type is a command code chosen by the caller, and params go to native code as a Map.
        int ret = NativeApi.payScanPay(type, params, trans);
        if (ret == 0) {
            if (trans != null && trans.getResult() != null) {
                resultBuffer = new StringBuffer();
                resultBuffer.append(trans.getResult());
            }
        } else {
            // The code is kept in retCode, so callers can react to specific payment errors without
            // parsing text.
            throw new NTException(ret, "scanPay failed with " + ret);
        }
        return resultBuffer;
    }

    /**
     * 获取银联扫码
     *
     * @param param 请求参数
     * @return 银联动态
     */
    public StringBuffer paPay(Map<String, String> param)
        throws NTException {
        StringBuffer resultBuffer = null;
        TransferData trans = new TransferData();
        // param is passed straight through; nothing is checked or copied on the Java side.
        int ret = NativeApi.payPaPay(param, trans);
        if (ret == 0) {
            if (trans != null && trans.getResult() != null) {
                resultBuffer = new StringBuffer();
                resultBuffer.append(trans.getResult());
            }
        } else {
            throw new NTException(ret, "paPay failed with " + ret);
        }
        // Null here means the call succeeded but the buffer held no result.
        return resultBuffer;
    }

    /**
     * 获取银联激活信息
     *
     * @param param 请求参数
     * @return 银联激活信息
     */
    public StringBuffer paPayActive(Map<String, String> param)
        throws NTException {
        StringBuffer resultBuffer = null;
        TransferData trans = new TransferData();
        // Activation uses the same rule: only status 0 reads the buffer, and any other status
        // throws.
        int ret = NativeApi.payPaPayActive(param, trans);
        if (ret == 0) {
            if (trans != null && trans.getResult() != null) {
                resultBuffer = new StringBuffer();
                resultBuffer.append(trans.getResult());
            }
        } else {
            throw new NTException(ret, "paPayActive failed with " + ret);
        }
        return resultBuffer;
    }

    /**
     * 获取银联订单
     *
     * @param orderNumber 订单号
     * @return 银联订单信息
     */
    public StringBuffer queryPaPayOrder(String orderNumber)
        throws NTException {
        StringBuffer resultBuffer = null;
        TransferData trans = new TransferData();
        // orderNumber is the only input and is passed to native code as a plain String.
        int ret = NativeApi.payQueryPaPayOrder(orderNumber, trans);
        if (ret == 0) {
            if (trans != null && trans.getResult() != null) {
                resultBuffer = new StringBuffer();
                resultBuffer.append(trans.getResult());
            }
        } else {
            throw new NTException(ret, "queryPaPayOrder failed with " + ret);
        }
        return resultBuffer;
    }

    /**
     * 订单退款
     *
     * @param param 请求参数
     * @return 退款结果
     */
    public StringBuffer unifyRefund(Map<String, String> param)
        throws NTException {
        StringBuffer resultBuffer = null;
        TransferData trans = new TransferData();
        // A refund request follows the same pattern, so a non-zero status means no refund result
        // is returned.
        int ret = NativeApi.payUnifyRefund(param, trans);
        if (ret == 0) {
            if (trans != null && trans.getResult() != null) {
                resultBuffer = new StringBuffer();
                resultBuffer.append(trans.getResult());
            }
        } else {
            throw new NTException(ret, "unifyRefund failed with " + ret);
        }
        return resultBuffer;
    }

    /**
     * 查询订单
     *
     * @param param 请求参数
     * @return 订单信息
     */
    public StringBuffer queryOrder(Map<String, String> param)
        throws NTException {
        StringBuffer resultBuffer = null;
        TransferData trans = new TransferData();
        // Order queries take a parameter map, unlike queryPaPayOrder, which takes only an order
        // number.
        int ret = NativeApi.payQueryOrder(param, trans);
        if (ret == 0) {
            if (trans != null && trans.getResult() != null) {
                resultBuffer = new StringBuffer();
                resultBuffer.append(trans.getResult());
            }
        } else {
            throw new NTException(ret, "queryOrder failed with " + ret);
        }
        return resultBuffer;
    }

    /**
     * 查询支付流水订单
     *
     * @param param 请求参数
     * @return 流水订单信息
     */
    @Deprecated
    public StringBuffer getOrderFlow(Map<String, String> param)
        throws NTException {
        StringBuffer resultBuffer = null;
        TransferData trans = new TransferData();
        // Deprecated, but it still performs the native order-flow call.
        int ret = NativeApi.payGetOrderFlow(param, trans);
        if (ret == 0) {
            if (trans != null && trans.getResult() != null) {
                resultBuffer = new StringBuffer();
                resultBuffer.append(trans.getResult());
            }
        } else {
            throw new NTException(ret, "getOrderFlow failed with " + ret);
        }
        return resultBuffer;
    }

    /**
     * 支付流水订单
     *
     * @param param 请求参数
     * @return 流水订单信息
     */
    public StringBuffer addOrderFlow(Map<String, String> param)
        throws NTException {
        StringBuffer resultBuffer = null;
        TransferData trans = new TransferData();
        // Delegates to the same native order-flow call as getOrderFlow, and uses the same text in
        // its failure message.
        int ret = NativeApi.payGetOrderFlow(param, trans);
        if (ret == 0) {
            if (trans != null && trans.getResult() != null) {
                resultBuffer = new StringBuffer();
                resultBuffer.append(trans.getResult());
            }
        } else {
            throw new NTException(ret, "getOrderFlow failed with " + ret);
        }
        return resultBuffer;
    }

}
