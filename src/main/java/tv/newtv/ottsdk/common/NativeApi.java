package tv.newtv.ottsdk.common;

import java.util.Map;

/**
 * JNI entry points into the native SDK library; most return an int error code where 0 means
 * success, and text results are written into the TransferData passed in.
 */
public class NativeApi {
     /**
      * SDK初始化
      *
      * @param appKey      应用appKey
      * @param channelCode NewTV MMS 频道编号
      * @param appSecret   appSecret
      * @param deviceId    外部写入的deviceid，为空时使用内部生成deviceid
      * @return 错误码
      */
     public static native int init(String appKey, String channelCode,
                                   String appSecret,
                                   String deviceId);

     /**
      * Changes how much the native library logs; the level meaning is set on the native side.
      */
     public static native int setDebugLevel(int level);

     /**
      * 设置SDK内部运行参数
      *
      * @param key   名称，如openId、userToken、envtype、APIUrl、PanelUrl等
      * @param value 对应类型的值
      */
     public static native int setData(String key, String value);

     /**
      * 获取SDK运行参数
      *
      * @param key    名称，如openId、userToken、envtype、APIUrl、PanelUrl等
      * @param buffer 获取内容的Buffer，通过getResult获取返回结果
      */
     public static native int getData(String key, TransferData buffer);

     /**
      * 获取服务器地址
      *
      * @param apiName 接口名称
      * @param buffer  服务器地址
      * @return 错误码
      */
     public static native int getServerAddress(String apiName,
                                               TransferData buffer);

     /**
      * 设置服务器地址
      *
      * @param addrs 服务器地址
      * @return 错误码
      */
     public static native int setServerAddress(Map<String, String> addrs);

     /**
      * Like the other epg calls, the result text is read from buffer.getResult() and only used
      * when the return code is 0.
      */
     public static native int epgGetPanelList(TransferData buffer);

     public static native int epgGetPageInfo(String pageId,
                                             TransferData buffer);

     public static native int epgGetContentDetail(String contentId,
                                                  TransferData buffer);

     public static native int epgGetDetailSubContent(String contentId,
                                                     String contentType,
                                                     TransferData buffer);

     public static native int epgGetCategoryTree(String searchFlag,
                                                 TransferData buffer);

     public static native int epgGetCategoryContent(String categoryid,
                                                    TransferData buffer);

     public static native int epgGetCornerList(TransferData buffer);

     public static native int epgGetSystemResource(String type,
                                                   String modelCode,
                                                   TransferData buffer);

     public static native int epgGetAlternateList(String contentId,
                                                  TransferData buffer);

     public static native int epgGetAppListBySpeech(TransferData buffer);

     public static native int epgGetFilterKeywords(String categoryId,
                                                   TransferData buffer);

     /**
      * filterFlags is a query string built from a map by the caller; page and pagesize are passed
      * through unchecked.
      */
     public static native int epgGetSearch(String filterFlags,
                                           int page, int pagesize,
                                           TransferData buffer);

     /**
      * 上传日志
      *
      * @param logLevel 日志类型
      * @param logStr   日志String
      */
     public static native int logUpload(int logLevel, String logStr);

     /**
      * 阻塞等待SDK日志发送完毕
      */
     public static native int logWait();

     /**
      * extParams is the ad parameter map already flattened into one HTTP query string.
      */
     public static native int adGetAD(String extParams,
                                      TransferData buffer);

     /**
      * mapStr is a query string built from the report parameters rather than a Map.
      */
     public static native int adReport(String mapStr);

     public static native int adEnablePreloadHotAd(String path);

     public static native int adGetLocalAd(String url,
                                           TransferData buffer);

     /**
      * 获取登录ID
      *
      * @return 登录ID
      */
     public static native String loginDeviceLogin();

     /**
      * upgradeType and macType take the constants defined in Upgrade.
      */
     public static native int upgradeGetInfo(int upgradeType,
                                             int macType,
                                             int verCode,
                                             TransferData buffer);

     /**
      * Unlike the epg and ad calls, the pay calls receive the parameter Map itself, not a query
      * string.
      */
     public static native int payScanPay(int paytype, Map<String, String> params,
                                         TransferData buffer);

     /**
      * 银联扫码支付，获取动态信息
      *
      * @param params 动态参数信息
      * @param buffer 返回动态信息
      * @return 错误码
      */
     public static native int payPaPay(Map<String, String> params,
                                       TransferData buffer);

     /**
      * 银联激活
      *
      * @param params 动态参数信息
      * @param buffer 返回银联信息
      * @return 错误码
      */
     public static native int payPaPayActive(Map<String, String> params,
                                              TransferData buffer);

     /**
      * 查询银联支付订单
      *
      * @param orderNumber 订单号
      * @param buffer      返回订单信息
      * @return 错误码
      */
     public static native int payQueryPaPayOrder(String orderNumber,
                                                 TransferData buffer);

     /**
      * 支付订单退款
      *
      * @param params 动态参数信息
      * @param buffer 返回退款结果
      * @return 错误码
      */
     public static native int payUnifyRefund(Map<String, String> params,
                                             TransferData buffer);

     /**
      * 查询支付订单
      *
      * @param params 动态参数信息
      * @param buffer 返回订单信息
      * @return 错误码
      */
     public static native int payQueryOrder(Map<String, String> params,
                                            TransferData buffer);

     /**
      * Both Pay.getOrderFlow and Pay.addOrderFlow go through this one native call.
      */
     public static native int payGetOrderFlow(Map<String, String> params,
                                              TransferData buffer);

     /**
      * Returns the check result directly as a boolean, with no error code and no buffer.
      */
     public static native boolean checkQuery(String appId,
                                             String id, String type);

     /**
      * 获取用户授权码
      *
      * @return 用户授权码
      */
     public static native String ucACFGetAccessToken(String openId,
                                                     String mobile,
                                                     TransferData buffer);

     /**
      * 获取用户ID
      *
      * @return 用户ID
      */
     public static native String ucACFGetUserId(String openId,
                                                String mobile,
                                                TransferData buffer);
}
