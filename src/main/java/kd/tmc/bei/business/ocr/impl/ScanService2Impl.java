/*
 * Gets bank-receipt pages and addresses from an image system, routing the token and page-url calls
 * through the platform's integration service. Every public path first builds a signed
 * token-request JSON. getToken then returns a cached token or fetches a new one, and that token is
 * placed either in a receipt-page request (getScanSystem) or in a view URL (getImgsysUrl,
 * getImage). Before each integration call, importResource makes sure the named custom API exists
 * and imports it from a bundled resource when it is missing. The token and its fetch time are kept
 * in the sessionless cache under two keys, which isTokenExpired compares.
 */
package kd.tmc.bei.business.ocr.impl;

import com.alibaba.fastjson.JSON;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.isc.util.misc.NetUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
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
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;

/**
 * 扫描服务实现2，通过集成服务调用影像系统
 */
public class ScanService2Impl implements ScanService {

    private final Log logger = LogFactory.getLog(ScanService2Impl.class);

    /**
     * The cache holds the token and its fetch time; getToken always writes both together.
     */
    private DistributeSessionlessCache cache = TmcCacheHelper.getSessionlessCacheInstance();
    /**
     * Compared against whole elapsed hours in isTokenExpired.
     */
    private final int TOKEN_TIMEOUT_HOURS = 2;

    @Override
    public String getScanSystem(String clientId, String clientSercet, String url, String phone) {
        // The interface variant sends empty account numbers and account names.
        return this.getPageUrl(clientId, clientSercet, url, phone, "", "");
    }

    public String getScanSystem(String clientId, String clientSercet, String url, String phone, String ocrAcctNum, String ocrOrgName) {
        return this.getPageUrl(clientId, clientSercet, url, phone, ocrAcctNum, ocrOrgName);
    }

    private String getTokenRequestBody(String clientId, String clientSercet, String phone, String ocrAcctNum, String ocrOrgName) {
        StringBuilder sb = new StringBuilder();
        // The same millisecond value is used both in the signature input and in the timestamp
        // field, so the two always match.
        long currentTimeMillis = System.currentTimeMillis();
        String timestamp = String.valueOf(currentTimeMillis);
        sb.append(clientId);
        sb.append(clientSercet);
        sb.append(timestamp);

        // The sign is the MD5 hex of client id, secret and timestamp joined with no separator; for
        // example, "c1", "s1" and 1000 give md5Hex("c1s11000").
        String sign = DigestUtils.md5Hex(sb.toString());

        ScanTokenRequest request = new ScanTokenRequest();
        request.setClientId(clientId);
        request.setSign(sign);
        request.setTimestamp(currentTimeMillis);
        request.setFphoneNumber(phone);
        // The language comes from the current request context rather than a fixed value.
        request.setLanguage(RequestContext.get().getLang().toString());
        request.setBankAccounts(ocrAcctNum);
        request.setAccountNames(ocrOrgName);

        // The JSON field names come from fastjson's mapping of ScanTokenRequest.
        return JSON.toJSONString(request);
    }

    private String getPageUrl(String clientId, String clientSercet, String url, String phone, String ocrAcctNum, String ocrOrgName) {
        String jsonBody = getTokenRequestBody(clientId, clientSercet, phone, ocrAcctNum, ocrOrgName);
        logger.info("ScanServiceImpl.getPageUrl jsonBody=" + jsonBody);
        // The same body serves two purposes: it is the token request, and doPost also sends it as
        // the data of the page-url request.
        return doPost(url, jsonBody);
    }

    public InputStream getImage(String clientId, String clientSercet, String url, String phone, String fileId) {
        String imgsysUrl = this.getImgsysUrl(clientId, clientSercet, url, phone, fileId);
        // This request is sent directly with HttpClient, not through the integration service.
        HttpGet httpGet = new HttpGet(imgsysUrl);
        InputStream content = null;
        try (CloseableHttpClient httpClient = HttpClientBuilder.create().build()) {
            HttpResponse response = httpClient.execute(httpGet);
            // The caller gets the response read in full, and the client is closed; an IOException
            // is only logged, in which case null is returned.
            content = new ByteArrayInputStream(EntityUtils.toByteArray(response.getEntity()));
        } catch (IOException e) {
            logger.error(e);
        }

        return content;
    }

    public String getImgsysUrl(String clientId, String clientSercet, String url, String phone, String fileId) {
        // The token request made here carries no account numbers or names.
        String jsonBody = getTokenRequestBody(clientId, clientSercet, phone, "", "");
        String token = getToken(url, jsonBody);
        // The image path is appended to url with a leading slash, followed by the token and the
        // file id as query parameters.
        String returnUrl = url + "/imgsys/bill/erp/bankReceipt/view?access_token=" + token + "&fileId=" + fileId;
        return returnUrl;
    }

    private String doPost(String url, String body) {
        String pageUrl = "";
        // A cached token is used when one is valid, even though body was just built with a fresh
        // signature.
        String token = getToken(url, body);

        String number = "tmc-bei-invokeimage";
        // The custom API must exist before invokeExternalService looks it up by this number, so
        // the import check runs first.
        importResource(number);
        String scanImageUrl = url + "/imgsys/bill/erp/bankReceipt/bankReceiptPageUrl/v2?access_token=" + token;

        // The integration call expects its settings under a "paramMap" key: the target url,
        // method, charset, the JSON body as "data", a headers map and a timeout value of 5000.
        Map<String, Object> params = new HashMap<>(8);
        Map<String, Object> paramMap = new HashMap<>(8);
        Map<String, Object> headersMap = new HashMap<>(8);
        paramMap.put("url", scanImageUrl);
        paramMap.put("method", "POST");
        paramMap.put("charset", "utf-8");
        paramMap.put("data", body);
        headersMap.put("Content-Type", "application/json; charset=UTF-8");
        paramMap.put("headers", headersMap);
        paramMap.put("timeout", 5000);
        params.put("paramMap", paramMap);

        String responseDody;
        try {
            // Any failure, including a null response that makes toString throw, is turned into an
            // EBBizNCException carrying the cause's message.
            Object response = DispatchServiceHelper.invokeExternalService("bei", number, params);
            logger.info("ScanServiceImpl.doPost response=" + response);
            responseDody = response.toString();
            logger.info("ScanServiceImpl.doPost responseDody=" + responseDody);

        } catch (Exception e) {
            logger.error(e);
            throw new EBBizNCException(ErrorCodeUtils.create("TOKEN", ResManager
                .loadKDString("跳转扫描系统失败：%s。", "ScanServiceImpl_0", "tmc-bei-business", e.getMessage())));
        }

        ScanResponse osResponse = JSON.parseObject(responseDody, ScanResponse.class);

        // Only errcode "0000" counts as success; any other code raises an error carrying the
        // response description.
        if (!"0000".equals(osResponse.getErrcode())) {
            throw new EBBizNCException(ErrorCodeUtils.create("TOKEN", ResManager
                .loadKDString("跳转扫描系统失败：%s。", "ScanServiceImpl_0", "tmc-bei-business", osResponse.getDescription())));
        }

        pageUrl = osResponse.getData().getBankReceiptPageUrl();

        return pageUrl;
    }

    private String getToken(String url, String body) {

        // Both keys come from TmcCacheHelper.getCacheKey: the first holds the token, the second
        // the fetch time in milliseconds as text.
        final String imisysToken = TmcCacheHelper.getCacheKey("imisys_token");
        final String imisysTimeout = TmcCacheHelper.getCacheKey("imisys_timeout");

        String token = (String) cache.get(imisysToken);

        // A cached token is reused only when it is present and the stored fetch time is not
        // expired; a missing fetch time counts as expired.
        if (token != null && !isTokenExpired(imisysTimeout)) {
            return token;
        }

        String number = "tmc-bei-gettoken";
        // This ensures the token API is imported before the integration call below looks it up by
        // the same number.
        importResource(number);

        String tokenUrl = url + "/archivebase/scan/login/token";
        logger.info("请求影像系统获取token的url:" + tokenUrl);
        Map<String, Object> params = new HashMap<>(16);
        Map<String, Object> paramMap = new HashMap<>(16);
        Map<String, Object> headersMap = new HashMap<>(16);
        paramMap.put("url", tokenUrl);
        paramMap.put("method", "POST");
        paramMap.put("charset", "utf-8");
        paramMap.put("data", body);
        headersMap.put("Content-Type", "application/json; charset=UTF-8");
        paramMap.put("headers", headersMap);
        paramMap.put("timeout", 5000);
        params.put("paramMap", paramMap);

        String responseDody;
        try {
            Object response = DispatchServiceHelper.invokeExternalService("bei", "tmc-bei-gettoken", params);
            responseDody = response.toString();
        } catch (Exception e) {
            logger.error(e);
            throw new EBBizNCException(ErrorCodeUtils
                .create("TOKEN", ResManager.loadKDString("获取TOKEN失败。", "ScanServiceImpl_1", "tmc-bei-business")));
        }

        ScanResponse result = JSON.parseObject(responseDody, ScanResponse.class);
        // The localized template is loaded with no arguments, and its %s is filled by
        // String.format with the response description.
        if (!"0000".equals(result.getErrcode())) {
            throw new EBBizNCException(ErrorCodeUtils.create("TOKEN", String.format(
                ResManager.loadKDString("获取TOKEN失败：%s。", "ScanServiceImpl_3", "tmc-bei-business"),
                result.getDescription())));
        }

        ScanResponseData data = result.getData();
        String accessToken = data.getAccessToken();
        // The fetch time is recorded only after a successful response, and it is stored together
        // with the new token.
        String timeStr = System.currentTimeMillis() + "";
        cache.put(imisysTimeout, timeStr);
        cache.put(imisysToken, accessToken);

        return accessToken;
    }

    /**
     * 自定义API不存在时，从资源文件导入
     */
    private void importResource(String number) {
        // The custom API is looked up by number in the isc_apic_script entity, going through the
        // cache.
        DynamicObject apiScript =
            BusinessDataServiceHelper.loadSingleFromCache("isc_apic_script", new QFilter[] {new QFilter("number", "=", number)});
        if (apiScript == null) {
            // The resource is read from the class path as "resources/<number>.dts", and the stream
            // is closed by try-with-resources.
            try (InputStream in =
                this.getClass().getClassLoader().getResource("resources/" + number + ".dts").openStream()) {
                String jsonStr = NetUtil.readText(in);
                Object result = DispatchServiceHelper.invokeBizService("isc", "iscb", "IscResourceService", "importResourceWithPattern",
                    new Object[] {jsonStr, true});

                // A success message is logged only when the import service returns null; any other
                // result is not logged.
                if (result == null) {
                    logger.info("【资金-银企互联】模块，编码为：" + number + "的自定义API导入成功。");
                }
            } catch (IOException e) {
                // A read failure is only logged, so the caller goes on to the integration call
                // anyway.
                logger.error("【资金-银企互联】模块导入自定义API失败，原因是：", e);
            }
        }
    }

    private boolean isTokenExpired(String imisysTimeout) {
        String timeStr = (String) cache.get(imisysTimeout);

        if (timeStr != null) {
            try {
                long currTime = System.currentTimeMillis();
                long prevTime = Long.parseLong(timeStr);

                // Elapsed milliseconds divided by 1000, 60 and 60 give whole hours, truncated; for
                // example, 7,199,999 ms gives 1 (not expired) and 7,200,000 ms gives 2 (expired).
                long hourDiff = (currTime - prevTime) / 1000 / 60 / 60;

                return hourDiff >= TOKEN_TIMEOUT_HOURS;
            } catch (Exception ex) {
                // A stored time that cannot be parsed counts as expired, which forces a new token
                // fetch.
                return true;
            }
        }

        // With no recorded fetch time, the token is treated as expired.
        return true;
    }
}
