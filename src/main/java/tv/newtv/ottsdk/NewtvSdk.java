package tv.newtv.ottsdk;

import android.content.Context;
import android.util.Log;

import java.util.Map;

import tv.newtv.ottsdk.common.DeviceInfo;
import tv.newtv.ottsdk.common.NativeApi;
import tv.newtv.ottsdk.common.TransferData;
import tv.newtv.ottsdk.common.utils;
import tv.newtv.ottsdk.module.AD;
import tv.newtv.ottsdk.module.CheckQuery;
import tv.newtv.ottsdk.module.CmsEpg;
import tv.newtv.ottsdk.module.OttLogin;
import tv.newtv.ottsdk.module.Pay;
import tv.newtv.ottsdk.module.Upgrade;
import tv.newtv.ottsdk.module.UserCenter;
import tv.newtv.ottsdk.module.UserLog;

/**
 * SDK 入口类，使用SDK必须先进行SDK初始化{@link #init(Context, String, String, String, String)}
 * 负责SDK内部数据存储，后续实现{@link #getData(String)}时会用到
 *
 * 左侧为各功能模块的入口
 * {@link CmsEpg}         cms相关使用入口
 * {@link UserLog}        日志相关操作
 * {@link OttLogin}       OTT认证相关操作
 * {@link AD}             广告相关操作
 * {@link Pay}            支付相关操作
 * {@link Upgrade}        升级相关操作
 * {@link CheckQuery}     查询相关操作（url\serverAddress）
 * {@link UserCenter}     用户中心相关操作
 *
 */
public class NewtvSdk {

    //SDK version
    private static final String SDK_VERSION = BuildConfig.VERSION_NAME;
    /**
     * The same tag that the adsdk compatibility layer uses, so logs from both can be filtered
     * together.
     */
    private static final String TAG = "newtvsdk";

    //object list
    private CmsEpg mCmsEpg;
    private UserLog mUserLog;
    private OttLogin mLogin;
    private AD mAd;
    private Upgrade mUpgrade;
    private Pay mPay;
    private CheckQuery mCheckQuery;
    private UserCenter mUserCenter;

    //ctx
    private Context mContext;

    //singleton
    private static NewtvSdk mInstance;

    /**
     * 获取NewtvSdk单列对象
     *
     * @return NewtvSdk单列对象
     */
    public static NewtvSdk getInstance() {
        // Creation happens under the class lock, so the module objects are built exactly once.
        synchronized (NewtvSdk.class){
            if (null == mInstance) {
                mInstance = new NewtvSdk();
            }
            return mInstance;
        }

    }

    static {
        // Runs when the class is initialised, before any instance or NativeApi call. If the
        // library is missing, class initialisation fails with UnsatisfiedLinkError.
        System.loadLibrary("newtvsdk");
    }

    /**
     * Builds all modules eagerly, so the get*Obj accessors never return null, even before init.
     */
    private NewtvSdk() {
        Log.d(TAG,"Newtvsdk version " +SDK_VERSION);
        mCmsEpg = new CmsEpg();
        mUserLog = new UserLog();
        mLogin = new OttLogin();
        mAd = new AD();
        mUpgrade = new Upgrade();
        mPay = new Pay();
        mCheckQuery = new CheckQuery();
        mUserCenter = new UserCenter();
    }

    /**
     * sdk初始化，
     * 必填项:
     * 1.channelCode:NewTV MMS 频道编号
     * 2.appKey:应用appKey
     * 3.context:上下文
     *
     * @param context       上下文
     * @param appKey        appkey
     * @param channelCode   NewTV MMS 频道编号
     * @param appSecret     appSecret
     * @param deviceId      如果需要自己写入deviceid则传，否则使用内部生成deviceid
     * @return 0表示成功，其它返回值表示失败。
     */
    public synchronized int init(Context context,
                                 String appKey,
                                 String channelCode,
                                 String appSecret,
                                 String deviceId) {
        // mContext is stored before the null check, so a null context overwrites any earlier
        // context while init still fails.
        mContext = context;
        // A null context skips every step and returns -1 without calling native init.
        int ret = -1;
        if (context != null) {
            String appFilePath = context.getFilesDir().getAbsolutePath();
            // The ini directory must exist under the app files dir before native init.
            utils.createDir(appFilePath + "/ini");
            // The login module and APP_FILE_PATH are set up before NativeApi.init, so native code
            // can read the path during its own init.
            mLogin.init(mContext);
            setData("APP_FILE_PATH",appFilePath);
            DeviceInfo.setMac();
            // The return code from native init is passed through unchanged. Here 0 means success.
            ret = NativeApi.init(appKey, channelCode, appSecret, deviceId);
        } else {
            Log.e(TAG, "context is null");
        }

        return ret;
    }

    /**
     * SDK日志调试开关
     *
     * @param level 日志等级 调试阶段 LOG_LEVEL_DEBUG变量传入 ；发布版本时 LOG_LEVEL_ERROR变量传入
     */
    public void setDebugLevel(int level) {
        // Passed straight to native code. Use the LOG_LEVEL_* constants, from 3 (debug) to 8
        // (silent).
        NativeApi.setDebugLevel(level);
    }

    /**
     * 存储数据，通过key-value方式在SDK内部存储，后续根据key值读取
     * <p>
     * appfilepath: 获取APP文件目录
     * <p>
     * mac: 获取网卡MAC地址
     * <p>
     * L1LoginMac: 下载此网卡对应的配置，如果没有对应配置下载默认配置
     * 如果没有调用这个key-value对存储值，默认取LOGIN_MAC作为MAC地址
     * <p>
     * PRIORITY_MAC_TYPE：MAC地址类型 1：强制使用wlan，2：强制使用eth
     * , 0：不使用此特性，按优先级从高至低LOGIN_MAC、wlan、eth
     * <p>
     * CHANNEL_CODE：频道编号
     * <p>
     * VERSION_CODE：应用版本号
     *
     * @param key   存储key
     * @param value 存储value
     */
    public void setData(String key, String value) {
        // No checks are made in Java. Nulls and unknown keys are handled by native code.
        NativeApi.setData(key, value);
    }

    /**
     * 获取数据
     * <p>
     * CACHE_INFO：CACHE地址；urlstyle：链接样式；
     *
     * @param key 关键字
     * @return 返回对应value，获取失败返回null
     */
    public StringBuffer getData(String key) {
        StringBuffer data = null;
        TransferData buf = new TransferData();
        // Native code fills buf. A value is copied out only when the return code is 0 and the
        // result is non-null.
        int ret = NativeApi.getData(key, buf);

        if ((0 == ret) && (null != buf) && (null != buf.getResult())) {
            data = new StringBuffer();
            data.append(buf.getResult());
        }

        // Null means failure or no value. Callers must check for null before use.
        return data;
    }

    /**
     * 获取OTT、CMS服务器地址
     *
     * @param key 当前可选key值
     *            key<OTTLOGIN.DEVICELOGIN> 表示OTT认证地址
     *            key<OTTLOGIN.LOGIN> 表示用户登录地址
     *            key<OTTLOGIN.LOGIN_OUT> 用户注销
     *            MGTV_URL 芒果请求无线url
     *            CDN_URL 播放链接
     *            CACHE_CONTENT 获取缓存cachecontent内容
     *            LOG 日志上传地址
     *            其中如果前方带上CMS,表示获取CMS地址
     * @return 服务器地址，获取失败返回null
     */
    public StringBuffer getServerAddress(String key) {
        StringBuffer data = null;
        TransferData buf = new TransferData();
        // Same contract as getData: null unless native code returns 0 with a non-null result.
        int ret = NativeApi.getServerAddress(key, buf);

        if ((0 == ret) && (null != buf) && (null != buf.getResult())) {
            data = new StringBuffer();
            data.append(buf.getResult());
        }

        return data;
    }

    /**
     * 设置服务器地址，列表为空时不做处理
     *
     * @param addressList 服务器地址列表，当前可选service值如下：
     *                    OTTLOGIN.DEVICELOGIN	                 OTT认证地址
     *                    OTTLOGIN.LOGIN	                     OTT用户登录
     *                    OTTLOGIN.LOGIN_OUT	                 OTT用户注销
     *                    MGTV_URL	                         芒果请求无线url
     *                    PAYDICNETCN.GETTOKEN	             获取支付token
     *                    PAYDICNETCN.PAY	                     支付
     *                    PAYDICNETCN.QUERYORDER	             查询订单
     *                    PAYDICNETCN.CLOSEORDER	             关闭订单
     *                    PAYDICNETCN.RESULTLIST	             支付结果
     *                    PAYDICNETCN.PRICEQUERYBY*	         依据过滤参数获取产品列表
     *                    PAYDICNETCN.PRODUCTDETAIL	             获取产品详情
     *                    CMS_MASTER(MASTER)	                 主VMS地址
     *                    CMS_SLAVE(SLAVE)	                     从VMS地址
     *                    CMS开头，表示CMS的VMS服务器地址
     *                    CMS_PROGRAM_LIST	                    节目单查询
     *                    CMS_PROGRAM_POLICY	                获取节目政策信息，包含了在线看或下载看
     *                    CMS_SUBJECT_LIST	                    节目单订阅
     *                    CMS_SEARCH	                        节目搜索
     *                    CMS_ONE_PROGRAM	                    单集信息
     *                    CMS_DETAIL_PROGRAM	                详情页查询
     *                    CMS_PROGRAM_DOWNLOAD	                获取节目播放地址
     *                    CMS_PLAYCOUNT	                    播放量记录
     *                    CMS_RECOMMEND	                    我的频道推荐列表
     *                    CMS_CHECKBLACKLIST	                检查黑名单
     *                    CMS_SOLRIMAGESEARCH	                Solr搜索
     *                    CMS_CHECKEPISODE	                    检测订购或鉴权信息
     *                    CMS_GETCERTINFO	                    获取证书信息及是否订购，即vip详情查询
     *                    CMS_UPDATE_DETAIL_INFO	            详情页面的产品数据和包数据更新
     *                    CMS_CHECKPRODUCT	                根据子集id,获取子集可支持的产品包
     *                    CMS_GETCERTIFICATION	                按包获取证书，证书列表
     *                    CMS_GETCERTIFICATION_BND	            获取证书,获取订购的证书列表使用，视讯前端订阅使用
     *                    CMS_TRAILER	                        用户是否看过预告片
     *                    CMS_SETPORTALDATA	                portalData上报
     *                    CMS_GETISPORTALDATA	                portalData是否过期
     *                    CMS_PLAYRECORD	                    增加播放历史
     *                    CMS_FAVORITE_LIST	                获取收藏列表
     *                    CMS_MODF_FAVORITE_LIST	            批量修改收藏列表
     *                    CMS_FAVORITE_EXPLORE	                根据媒资编号获取播放源收藏信息
     *                    CMS_GETFAVORAGE_ZT	                获取收藏影片总数
     *                    CMS_MYORDER	                        查看用户订单
     *                    CMS_PLAYHISTORY_LIST	                查询播放历史列表信息
     *                    CMS_PLAYHISTORY_INFO	                查询单点播放记录
     *                    CMS_DELETE_PLAYHISTORY	            删除播放记录
     *                    CMS_ALTER_PLAYHISTORY	            更改播放记录
     *                    CMS_CLONEHISTORY_EXPLORE	            在线看播放历史获取
     *                    CMS_GET_COLUMN	                    获取栏目及内容
     *                    CMS_GET_PEDIA	                    获取剧集类型
     *                    CMS_DYNAMICCONFIG	                动态栏目配置
     *                    CMS_GET_RECOMMEND_INFO	            首页推荐位信息
     *                    CMS_APPLE_VIP	                    Apple 购买返回信息
     *                    CMS_POSTMAN_EPG_BLACKLIST	        epg黑名单
     *                    CODE-OTT 包含整个OTT服务器返回的错误信息
     */
    public void setServerAddress(Map<String, String> addressList) {

        // A null or empty map is ignored, so native code never receives an empty list.
        if ((addressList != null) && (addressList.size() > 0)) {
            NativeApi.setServerAddress(addressList);
        }
    }

    /**********************************************************
     功能模块
     *********************************************************/

    public CmsEpg getEpgObj() {
        // These accessors return the instances built in the constructor. They are shared by every
        // caller of the singleton.
        return mCmsEpg;
    }

    public UserLog getLogObj() {
        return mUserLog;
    }

    public OttLogin getLoginObj() {
        return mLogin;
    }

    public AD getAdObj() {
        return mAd;
    }

    public Upgrade getUpgradeObj() {
        return mUpgrade;
    }

    public Pay getPayObj() {
        return mPay;
    }

    public CheckQuery getCheckQueryObj() {
        return mCheckQuery;
    }

    public UserCenter getUCObj() {
        return mUserCenter;
    }

/***********************************************************
    静态常量定义
 ***********************************************************/

    //认证方式
    /**
     * These mirror the TYPE_* values in loginSDK: 0 to 4 keep the same meaning.
     */
    public static final int LOGIN_TYPE_COMMON = 0;
    public static final int LOGIN_TYPE_KONKA = 1;
    public static final int LOGIN_TYPE_ROBOT = 2;
    public static final int LOGIN_TYPE_KONKA_MIGU = 3;
    public static final int LOGIN_TYPE_SONY = 4;

    //升级类型
    /**
     * Upgrade kinds, application or ROM.
     */
    public static final int APP_UPGRADE = 0;
    public static final int ROM_UPGRADE = 1;

    //mac类型
    public static final int MAC_TYPE_UNKNOWN = 0;
    //强制使用wifi mac
    public static final int MAC_TYPE_WLAN = 1;
    //强制使用有线 mac
    public static final int MAC_TYPE_ETH = 2;
    //强制使用蓝牙 mac
    public static final int MAC_TYPE_BLUETOOTH = 3;

    //支付方式
    /**
     * Payment type codes.
     */
    public static final int PAY_TYPE_WECHAT = 0;
    public static final int PAY_TYPE_ALIPAY = 1;
    public static final int PAY_TYPE_JOINT = 2;    //联合支付

    //日志级别
    /**
     * LOG_LEVEL_SILENT is 8, so there is a gap at 7.
     */
    public static final int LOG_LEVEL_DEBUG = 3;
    public static final int LOG_LEVEL_INFO = 4;
    public static final int LOG_LEVEL_WARN = 5;
    public static final int LOG_LEVEL_ERROR = 6;
    public static final int LOG_LEVEL_SILENT = 8;
}
