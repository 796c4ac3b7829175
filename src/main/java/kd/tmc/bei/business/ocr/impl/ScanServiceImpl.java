/*
 * Gets bank-receipt pages and addresses from an image system using Apache HttpClient requests sent
 * directly, with no integration service in between. The token-request body is signed with MD5 over
 * client id, secret and timestamp. getToken reuses a cached token or posts for a new one, and the
 * token is then used in a GET for the receipt-page URL or placed in a view URL. Apart from the
 * interface entry point, the members are static and share one static cache. The cache keys are
 * built from the same names that ScanService2Impl uses.
 */
package kd.tmc.bei.business.ocr.impl;

import com.alibaba.fastjson.JSON;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.annotation.SdkDeprecated;
import kd.tmc.bei.business.ocr.api.ScanService;
import kd.tmc.bei.common.scan.ScanResponse;
import kd.tmc.bei.common.scan.ScanResponseData;
import kd.tmc.bei.common.scan.ScanTokenRequest;
import kd.tmc.fbp.common.helper.TmcCacheHelper;
import kd.tmc.fbp.service.ebservice.errorcode.ErrorCodeUtils;
import kd.tmc.fbp.service.ebservice.exception.EBBizNCException;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;

public class ScanServiceImpl implements ScanService {

    private static final Log logger = LogFactory.getLog(ScanServiceImpl.class);

    /**
     * The cache is static so that the static getToken and isTokenExpired can reach it without an
     * instance.
     */
    private static DistributeSessionlessCache cache = TmcCacheHelper.getSessionlessCacheInstance();
    private static final int TOKEN_TIMEOUT_HOURS = 2;

    @Override
    public String getScanSystem(String clientId, String clientSercet, String url, String phone) {
        // Only the phone number is sent; no account numbers or names are included.
        String pageUrl = getPageUrl(clientId, clientSercet, url, phone);
        return pageUrl;
    }

    /**
     * 依据扫描系统返回的验证，构建获取token入参
     * 
     * @param clientId 客户端ID
     * @param clientSercet 客户端密钥
     * @param phone 手机号码
     * @return 请求token入参
     */
    private static String getTokenRequestBody(String clientId, String clientSercet, String phone) {
        // 依据扫描系统返回的验证，构建获取token入参
        StringBuilder sb = new StringBuilder();
        // One timestamp is used for both the signature input and the timestamp field, so they
        // always match.
        long currentTimeMillis = System.currentTimeMillis();
        String timestamp = String.valueOf(currentTimeMillis);
        sb.append(clientId);
        sb.append(clientSercet);
        sb.append(timestamp);

        // For example, client id "c1", secret "s1" and time 1000 sign the text "c1s11000".
        String sign = DigestUtils.md5Hex(sb.toString());

        ScanTokenRequest request = new ScanTokenRequest();
        request.setClientId(clientId);
        request.setSign(sign);
        request.setTimestamp(currentTimeMillis);
        request.setFphoneNumber(phone);
        // The language is always fixed here instead of being taken from the request context.
        request.setLanguage("zh-CN");
        logger.info("ScanServiceImpl.getTokenRequestBody clientId:{}, sign:{}, timestamp:{}", clientId, sign, currentTimeMillis);
        String jsonBody = JSON.toJSONString(request);

        return jsonBody;
    }

    /**
     * 获取跳转影像系统URL
     * 
     * @param clientId 扫描系统给定的客户ID
     * @param clientSercet 扫描系统给定的密钥
     * @param url 扫描系统URL
     * @param phone 用户手机号码
     * @return 跳转URL
     */
    private String getPageUrl(String clientId, String clientSercet, String url, String phone) {
        String jsonBody = getTokenRequestBody(clientId, clientSercet, phone);
        return doPost(url, jsonBody);
    }

    /**
     * 依据链接获取图片，标记为废弃，使用getImgsysUrl方法
     * 
     * @param clientId 客户端ID
     * @param clientSercet 密钥
     * @param url URL地址
     * @param phone 客户手机号码
     * @param fileId 文件ID
     * @return 图片字节输入流
     */
    @SdkDeprecated
    public static InputStream getImage(String clientId, String clientSercet, String url, String phone, String fileId) {
        // Marked deprecated by SdkDeprecated; the method builds the view URL and then fetches it
        // directly.
        String imgsysUrl = getImgsysUrl(clientId, clientSercet, url, phone, fileId);

        // 创建 GET 请求
        HttpGet httpGet = new HttpGet(imgsysUrl);

        InputStream content = null;
        // 创建 HttpClient 实例，读完响应后关闭
        try (CloseableHttpClient httpClient = HttpClientBuilder.create().build()) {
            HttpResponse response = httpClient.execute(httpGet);

            // 读取 HTTP 响应实体的全部内容
            content = new ByteArrayInputStream(EntityUtils.toByteArray(response.getEntity()));

        } catch (IOException e) {
            logger.error(e);
        }

        return content;
    }

    /**
     * 获取影像系统访问地址
     * 
     * @param clientId 客户端ID
     * @param clientSercet 密钥
     * @param url 影响系统URL
     * @param phone 手机号码
     * @param fileId 文件ID
     * @return 影像系统访问地址
     */
    public static String getImgsysUrl(String clientId, String clientSercet, String url, String phone, String fileId) {
        String jsonBody = getTokenRequestBody(clientId, clientSercet, phone);
        String token = getToken(url, jsonBody);
        // The view path is appended to url, which ends with a slash as in the token and page
        // requests, and the token and file id follow as query parameters.
        String returnUrl = url + "imgsys/bill/erp/bankReceipt/view?access_token=" + token + "&fileId=" + fileId;
        return returnUrl;
    }

    /**
     * 发起GET请求获取影像系统访问URL
     * 
     * @param url token请求url(影像系统)
     * @param body 请求入参
     * @return 影像系统访问URL
     * @see #getToken(String, String)
     */
    private String doPost(String url, String body) {
        String pageUrl = "";

        // The token may come from the cache; body is used only when a new token has to be fetched.
        String token = getToken(url, body);

        // The page-url request is a GET with the token in the query string and no body.
        HttpGet httpGet = new HttpGet(url + "imgsys/bill/erp/bankReceipt/bankReceiptPageUrl?access_token=" + token);
        String responseDody;
        try (CloseableHttpClient httpClient = HttpClientBuilder.create().build()) {
            HttpResponse response = httpClient.execute(httpGet);
            logger.info("ScanServiceImpl.doPost response=" + response);
            // EntityUtils reads the whole response entity into one string before it is parsed.
            responseDody = EntityUtils.toString(response.getEntity());
            logger.info("ScanServiceImpl.doPost responseDody=" + responseDody);

        } catch (Exception e) {
            logger.error(e);
            throw new EBBizNCException(ErrorCodeUtils.create("TOKEN", ResManager
                    .loadKDString("跳转扫描系统失败：%s。", "ScanServiceImpl_0", "tmc-bei-business", e.getMessage())));
        }

        ScanResponse osResponse = JSON.parseObject(responseDody, ScanResponse.class);

        // Only errcode "0000" yields the page URL; any other code raises an EBBizNCException
        // carrying the response description.
        if ("0000".equals(osResponse.getErrcode())) {
            pageUrl = osResponse.getData().getBankReceiptPageUrl();
        } else {
            throw new EBBizNCException(ErrorCodeUtils.create("TOKEN", ResManager
                    .loadKDString("跳转扫描系统失败：%s。", "ScanServiceImpl_0", "tmc-bei-business", osResponse.getDescription())));
        }

        return pageUrl;
    }

    /**
     * 获取token
     * 
     * @param url token请求url(影像系统)
     * @param body 请求token的请求入参
     * @return 影像系统token
     */
    private static String getToken(String url, String body) {
        final String imisysToken = TmcCacheHelper.getCacheKey("imisys_token");
        final String imisysTimeout = TmcCacheHelper.getCacheKey("imisys_timeout");
        String token = (String) cache.get(imisysToken);
        // A cached token is reused only when it is present and its recorded fetch time is under
        // the timeout.
        if (token != null && !isTokenExpired(imisysTimeout)) {
            return token;
        }

        String tokenUrl = url + "archivebase/scan/login/token";

        logger.info("请求影像系统获取token的url:" + tokenUrl);

        HttpPost httpPost = new HttpPost(tokenUrl);
        httpPost.addHeader("Content-Type", "application/json; charset=UTF-8");
        // The JSON body is encoded as UTF-8.
        StringEntity se = new StringEntity(body, "UTF-8");

        se.setContentType("text/json");
        se.setContentEncoding(new BasicHeader("Content-Type", "application/json; charset=UTF-8"));

        httpPost.setEntity(se);

        String responseDody;
        try (CloseableHttpClient httpClient = HttpClientBuilder.create().build()) {
            HttpResponse response = httpClient.execute(httpPost);
            responseDody = EntityUtils.toString(response.getEntity());
        } catch (Exception e) {
            logger.error(e);
            throw new EBBizNCException(ErrorCodeUtils
                    .create("TOKEN", ResManager.loadKDString("获取TOKEN失败。", "ScanServiceImpl_1", "tmc-bei-business")));
        }

        ScanResponse result = JSON.parseObject(responseDody, ScanResponse.class);
        // The localized template has no arguments bound, and String.format fills its %s with the
        // response description.
        if (!"0000".equals(result.getErrcode())) {
            throw new EBBizNCException(ErrorCodeUtils.create("TOKEN", String
                    .format(ResManager.loadKDString("获取TOKEN失败：%s。", "ScanServiceImpl_3", "tmc-bei-business"), result.getDescription())));
        }

        ScanResponseData data = result.getData();
        String accessToken = data.getAccessToken();
        // 记录token获取时间，用于判断是否过期
        String timeStr = System.currentTimeMillis() + "";
        // The fetch time and the token are written together, only after the response reports
        // success.
        cache.put(imisysTimeout, timeStr);
        cache.put(imisysToken, accessToken);
        return accessToken;
    }

    /**
     * 判断缓存中记录的token获取时间是否超过超时时间
     * 
     * @param imisysTimeout token获取时间的缓存键
     * @return true-过期，false-未过期
     */
    private static boolean isTokenExpired(String imisysTimeout) {
        String timeStr = (String) cache.get(imisysTimeout);

        if (timeStr != null) {
            try {
                long currTime = System.currentTimeMillis();
                long prevTime = Long.parseLong(timeStr);

                // The division gives whole elapsed hours, truncated; for example, 1 hour 59
                // minutes gives 1 and is not expired, while exactly 2 hours gives 2 and is
                // expired.
                long hourDiff = (currTime - prevTime) / 1000 / 60 / 60;

                return hourDiff >= TOKEN_TIMEOUT_HOURS;
            } catch (Exception ex) {
                // An unparsable stored time counts as expired.
                return true;
            }
        }

        // A missing fetch time also counts as expired, so a new token is requested.
        return true;
    }
}
