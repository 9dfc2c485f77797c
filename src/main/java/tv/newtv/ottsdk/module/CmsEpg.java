/*
 * Exposes the native EPG content queries as Java methods, all built the same way. Each one creates
 * a fresh TransferData, passes it to the matching NativeApi call, and on status 0 copies its
 * result into a new StringBuffer. Any other status is thrown as an NTException holding that code.
 * For example, status 3 from getPageInfo gives getRetCode 3 and getMessage "getPageInfo failed
 * with 3 (3)". Success with an empty buffer returns null, so callers must check for null even when
 * nothing is thrown.
 */
package tv.newtv.ottsdk.module;

import java.util.Map;

import tv.newtv.ottsdk.common.NTException;
import tv.newtv.ottsdk.common.NativeApi;
import tv.newtv.ottsdk.common.TransferData;
import tv.newtv.ottsdk.common.utils;

public class CmsEpg {
    private static final String TAG = "newtvsdk";

    /**
     * 获取内容详情
     *
     * @param contentId 查询的contentid
     */
    public StringBuffer getContentDetail(String contentId)
        throws NTException {
        StringBuffer resultBuffer = null;
        TransferData trans = new TransferData();
        // The native call fills trans and returns a status; the buffer is read only when that
        // status is 0.
        int ret = NativeApi.epgGetContentDetail(contentId, trans);
        if (ret == 0) {
            if (trans != null && trans.getResult() != null) {
                resultBuffer = new StringBuffer();
                resultBuffer.append(trans.getResult());
            }
        } else {
            // The code is kept as retCode, so callers can branch on getRetCode instead of parsing
            // the message text.
            throw new NTException(ret, "getContentDetail failed with " + ret);
        }
        return resultBuffer;
    }

    /**
     * 获取内容附属详情
     *
     * @param contentId      唯一内容ID
     * @param subContentType 附属内容类型
     * @return 内容附属详情，详细结构请参考EPG API文档
     */
    public StringBuffer getDetailSubContent(String contentId,
                                            String subContentType)
        throws NTException {
        StringBuffer resultBuffer = null;
        TransferData trans = new TransferData();
        // The id and the sub-content type both go to native code unchanged; nothing is checked on
        // the Java side.
        int ret = NativeApi.epgGetDetailSubContent(contentId, subContentType,
            trans);
        if (ret == 0) {
            if (trans != null && trans.getResult() != null) {
                resultBuffer = new StringBuffer();
                resultBuffer.append(trans.getResult());
            }
        } else {
            // The failure code is carried both in retCode and, twice, inside the message.
            throw new NTException(ret, "getDetailSubContent failed with " + ret);
        }
        return resultBuffer;
    }

    /**
     * 获取面板模块信息
     *
     * @return 面板模块信息，详细结构请参考EPG API文档
     */
    public StringBuffer getPanelList() throws NTException {
        StringBuffer resultBuffer = null;
        TransferData trans = new TransferData();
        // Takes no input of its own; the whole request is built on the native side.
        int ret = NativeApi.epgGetPanelList(trans);
        if (ret == 0) {
            // A successful call with no result returns null rather than an empty StringBuffer.
            if (trans != null && trans.getResult() != null) {
                resultBuffer = new StringBuffer();
                resultBuffer.append(trans.getResult());
            }
        } else {
            throw new NTException(ret, "getPanelList failed with " + ret);
        }
        return resultBuffer;
    }

    /**
     * 获取页面子模块信息
     *
     * @param pageId 页面ID
     * @return 子模块信息, 详细结构请参考EPG API文档
     */
    public StringBuffer getPageInfo(String pageId) throws NTException {
        StringBuffer resultBuffer = null;
        TransferData trans = new TransferData();
        // pageId is forwarded as given; an invalid id shows up only as a non-zero status.
        int ret = NativeApi.epgGetPageInfo(pageId, trans);
        if (ret == 0) {
            if (trans != null && trans.getResult() != null) {
                resultBuffer = new StringBuffer();
                resultBuffer.append(trans.getResult());
            }
        } else {
            // Thrown for any non-zero status, whether negative or positive.
            throw new NTException(ret, "getPageInfo failed with " + ret);
        }
        return resultBuffer;
    }

    /**
     * 获取分类树
     *
     * @param searchFlag 查询标志
     * @return 分类树, 详细结构请参考EPG API文档
     */
    public StringBuffer getCategoryTree(String searchFlag) throws NTException {
        StringBuffer resultBuffer = null;
        TransferData trans = new TransferData();
        // searchFlag is passed through untouched; its meaning is decided by the native layer.
        int ret = NativeApi.epgGetCategoryTree(searchFlag, trans);
        if (ret == 0) {
            if (trans != null && trans.getResult() != null) {
                resultBuffer = new StringBuffer();
                resultBuffer.append(trans.getResult());
            }
        } else {
            // Like the other methods, nothing is returned on failure; the exception is the only
            // signal.
            throw new NTException(ret, "getCategoryTree failed with " + ret);
        }
        return resultBuffer;
    }

    /**
     * 获取分类详情
     *
     * @param categoryId 分类ID
     * @return 分类详情，详细结构请参考EPG API文档
     */
    public StringBuffer getCategoryContent(String categoryId)
        throws NTException {
        StringBuffer resultBuffer = null;
        TransferData trans = new TransferData();
        // categoryId is forwarded as is; null or empty values are left for native code to handle.
        int ret = NativeApi.epgGetCategoryContent(categoryId, trans);
        if (ret == 0) {
            if (trans != null && trans.getResult() != null) {
                resultBuffer = new StringBuffer();
                resultBuffer.append(trans.getResult());
            }
        } else {
            // The method name in the message is the only way to tell which query failed when these
            // exceptions are logged together.
            throw new NTException(ret, "getCategoryContent failed with " + ret);
        }
        return resultBuffer;
    }

    /**
     * 获取详情页卡角标
     *
     * @return 详情页卡角标，详细结构请参考EPG API文档
     */
    public StringBuffer getCornerList() throws NTException {
        StringBuffer resultBuffer = null;
        TransferData trans = new TransferData();
        // No arguments; the result comes only from whatever the native layer fetches.
        int ret = NativeApi.epgGetCornerList(trans);
        if (ret == 0) {
            if (trans != null && trans.getResult() != null) {
                resultBuffer = new StringBuffer();
                resultBuffer.append(trans.getResult());
            }
        } else {
            // The thrown code is the raw native status.
            throw new NTException(ret, "getCornerList failed with " + ret);
        }
        return resultBuffer;
    }

    /**
     * 获取系统资源
     *
     * @param type      资源类型
     * @param modelCode 型号代码
     * @return 系统资源
     */
    public StringBuffer getSystemResource(String type, String modelCode)
        throws NTException {
        StringBuffer resultBuffer = null;
        TransferData trans = new TransferData();
        // type and modelCode travel together in one native request, and the answer comes back as
        // one string.
        int ret = NativeApi.epgGetSystemResource(type, modelCode, trans);
        if (ret == 0) {
            if (trans != null && trans.getResult() != null) {
                resultBuffer = new StringBuffer();
                resultBuffer.append(trans.getResult());
            }
        } else {
            // Any non-zero status ends the call here, with no retry.
            throw new NTException(ret, "getSystemResource failed with " + ret);
        }
        return resultBuffer;
    }

    /**
     * 获取系统联想词
     *
     * @param contentId 内容ID
     * @return 系统联想词
     */
    public StringBuffer getAlternateList(String contentId) throws NTException {
        StringBuffer resultBuffer = null;
        TransferData trans = new TransferData();
        // contentId is the only input; the result is read from trans only on status 0.
        int ret = NativeApi.epgGetAlternateList(contentId, trans);
        if (ret == 0) {
            if (trans != null && trans.getResult() != null) {
                resultBuffer = new StringBuffer();
                resultBuffer.append(trans.getResult());
            }
        } else {
            // The code is both stored in the exception and included in its text.
            throw new NTException(ret, "getAlternateList failed with " + ret);
        }
        return resultBuffer;
    }

    /**
     * 获取支持语音的应用列表
     *
     * @return 支持语音的应用列表
     */
    public StringBuffer getAppListBySpeech() throws NTException {
        StringBuffer resultBuffer = null;
        TransferData trans = new TransferData();
        // Another call with no input; only the native status decides between a result and an
        // exception.
        int ret = NativeApi.epgGetAppListBySpeech(trans);
        if (ret == 0) {
            if (trans != null && trans.getResult() != null) {
                resultBuffer = new StringBuffer();
                resultBuffer.append(trans.getResult());
            }
        } else {
            // On failure nothing partial is returned; the caller gets only the exception.
            throw new NTException(ret, "getAppListBySpeech failed with " + ret);
        }
        return resultBuffer;
    }

    /**
     * 获取页卡过滤关键词
     *
     * @param categoryId 分类ID
     * @return 页卡过滤关键词
     */
    public StringBuffer getFilterKeywords(String categoryId) throws NTException {
        StringBuffer resultBuffer = null;
        TransferData trans = new TransferData();
        // categoryId is forwarded without checks, the same way as in getCategoryContent.
        int ret = NativeApi.epgGetFilterKeywords(categoryId, trans);
        if (ret == 0) {
            if (trans != null && trans.getResult() != null) {
                resultBuffer = new StringBuffer();
                resultBuffer.append(trans.getResult());
            }
        } else {
            // The failure path matches the other queries: the status code becomes retCode.
            throw new NTException(ret, "getFilterKeywords failed with " + ret);
        }
        return resultBuffer;
    }

    /**
     * 过滤查询，获取页卡内容
     *
     * @param filterFlag 查询过滤参数
     * @param pageNum    页码
     * @param pageSize   每页条目数
     * @return 页卡内容，格式参考API协议文档
     */
    public StringBuffer getSearch(Map<String, String> filterFlag, int pageNum,
                                  int pageSize) throws NTException {
        StringBuffer resultBuffer = null;
        TransferData trans = new TransferData();
        // The map is flattened into a String here because epgGetSearch accepts a String, not a
        // Map.
        StringBuffer filterBuf = utils.mapToHttpQuery(filterFlag);
        int ret = NativeApi.epgGetSearch(filterBuf.toString(), pageNum, pageSize,
            trans);
        if (ret == 0) {
            if (trans != null && trans.getResult() != null) {
                resultBuffer = new StringBuffer();
                resultBuffer.append(trans.getResult());
            }
        } else {
            // A failed search gives no partial result, only the exception with the native status.
            throw new NTException(ret, "getSearch failed with " + ret);
        }
        return resultBuffer;
    }
}
