/*
 * Tests the two image-system clients and the archive service that links receipts to the image
 * system. imageSystem starts the host's image server with one client and one file, and answers a
 * base URL that ends in a slash. ScanServiceImpl and ScanService2Impl fetch a token from its login
 * path and build page and view URLs around it. The token and its fetch time live in the
 * sessionless cache under imisys_token and imisys_timeout. The tests count token requests in the
 * imgsys journal and edit those entries to force a reuse or a refetch.
 */
package kd.tmc.bei.business.ocr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.host.DataStore;
import kd.bos.host.ImageSystemServer;
import kd.tmc.bei.business.HostCase;
import kd.tmc.bei.business.ocr.impl.ScanService2Impl;
import kd.tmc.bei.business.ocr.impl.ScanServiceImpl;
import kd.tmc.bei.business.opservice.elec.ElecBillArchiveService;
import kd.tmc.fbp.common.helper.TmcCacheHelper;
import kd.tmc.fbp.service.ebservice.exception.EBBizNCException;

class ScanServiceTest extends HostCase {

    /** Starts the image system (client c1/s1, file f1) and answers its URL. */
    private static String imageSystem() {
        // File f1 holds the text PDF-1, which getImage is expected to return.
        seed("{\"settings\": {\"imageSystem\": {\"port\": 0, \"clientId\": \"c1\", \"clientSecret\": \"s1\", \"files\": {\"f1\": \"PDF-1\"}}}}");
        return ImageSystemServer.url();
    }

    private static long tokensFetched() {
        // Counts only token requests, so a reused token adds nothing.
        return journal("imgsys").stream().filter(e -> e.get("path").equals("/archivebase/scan/login/token")).count();
    }

    private static String token(String url) {
        // Takes the access_token value out of a URL; a URL without it comes back unchanged.
        return url.replaceAll(".*access_token=([^&]*).*", "$1");
    }

    @Test
    void scanServiceGivesPageAndViewUrlsAndTheImage() throws Exception {
        String url = imageSystem();
        String page = new ScanServiceImpl().getScanSystem("c1", "s1", url, "138");
        String view = ScanServiceImpl.getImgsysUrl("c1", "s1", url, "138", "f1");
        // The view URL reuses the page's token, and a single fetch serves all three calls.
        assertEquals(url + "imgsys/bill/erp/bankReceipt/page?access_token=" + token(page) + "&phone=138", page);
        assertEquals(url + "imgsys/bill/erp/bankReceipt/view?access_token=" + token(page) + "&fileId=f1", view);
        assertEquals("PDF-1", new String(ScanServiceImpl.getImage("c1", "s1", url, "138", "f1").readAllBytes(), StandardCharsets.UTF_8));
        assertEquals(1, tokensFetched());
    }

    @Test
    void scanServiceRefusesAWrongSecretAndAnUnknownToken() {
        String url = imageSystem();
        EBBizNCException wrong = assertThrows(EBBizNCException.class, () -> new ScanServiceImpl().getScanSystem("c1", "bad", url, "138"));
        // The server refuses the wrong secret, and its reason is carried into the exception
        // message.
        assertEquals("获取TOKEN失败：sign check failed。", wrong.getMessage());
        // A made-up token with a current fetch time is taken from the cache without a request, so
        // the server rejects it.
        TmcCacheHelper.getSessionlessCacheInstance().put(TmcCacheHelper.getCacheKey("imisys_token"), "stale");
        TmcCacheHelper.getSessionlessCacheInstance().put(TmcCacheHelper.getCacheKey("imisys_timeout"), String.valueOf(System.currentTimeMillis()));
        EBBizNCException stale = assertThrows(EBBizNCException.class, () -> new ScanServiceImpl().getScanSystem("c1", "s1", url, "138"));
        assertEquals("跳转扫描系统失败：invalid access token。", stale.getMessage());
    }

    @Test
    void tokenIsFetchedAgainAfterTwoHours() {
        String url = imageSystem();
        String first = token(ScanServiceImpl.getImgsysUrl("c1", "s1", url, "138", "f1"));
        String timeKey = TmcCacheHelper.getCacheKey("imisys_timeout");
        // 7,140,000 ms is 119 minutes, so the cached token is still reused, here even by
        // ScanService2Impl, since both clients read the same cache keys.
        TmcCacheHelper.getSessionlessCacheInstance().put(timeKey, String.valueOf(System.currentTimeMillis() - 7_140_000L));
        assertEquals(first, token(new ScanService2Impl().getImgsysUrl("c1", "s1", url, "138", "f1")));
        // At 7,200,000 ms, two hours, a new token is fetched, which makes two requests in all.
        TmcCacheHelper.getSessionlessCacheInstance().put(timeKey, String.valueOf(System.currentTimeMillis() - 7_200_000L));
        assertNotEquals(first, token(ScanServiceImpl.getImgsysUrl("c1", "s1", url, "138", "f1")));
        assertEquals(2, tokensFetched());
    }

    @Test
    void scanService2GoesThroughTheCustomApis() {
        String url = imageSystem();
        ScanService2Impl service = new ScanService2Impl();
        // this client's base address has no trailing slash
        String page = service.getScanSystem("c1", "s1", url.substring(0, url.length() - 1), "138", "6222", "A");
        // The page URL still has one slash before imgsys and appends the account numbers and names
        // as parameters.
        assertEquals(url + "imgsys/bill/erp/bankReceipt/page?access_token=" + token(page) + "&phone=138&bankAccounts=6222&accountNames=A", page);
        service.getScanSystem("c1", "s1", url, "139");
        // Two calls go through importResourceWithPattern twice, yet only two script records are
        // stored.
        assertEquals(List.of("tmc-bei-gettoken", "tmc-bei-invokeimage"),
                DataStore.all("isc_apic_script").stream().map(s -> s.getString("number")).toList());
        assertEquals(2, journal("service").stream().filter(e -> e.get("service").toString().endsWith("importResourceWithPattern")).count());
        EBBizNCException wrong = assertThrows(EBBizNCException.class, () -> {
            // Clearing the cache forces a token request, which the server refuses for the unknown
            // client c2.
            kd.bos.cache.DistributeSessionlessCache.clear();
            service.getImgsysUrl("c2", "s1", url, "138", "f1");
        });
        assertEquals("获取TOKEN失败：unknown client。", wrong.getMessage());
    }

    @Test
    void archiveOfAnImageReceiptLinksTheImageSystem() {
        String url = imageSystem();
        String data = """
                {"records": {"bos_user": [{"id": 1, "phone": "138"}],
                  "bas_imageconfig": [{"id": 1, "enable": "%s", "clientid": "c1", "clientsecret": "s1", "imageurl": "%s"}],
                  "bei_elecreceipt": [{"id": 15, "fileflag": true, "uploadfilename": "r/c.pdf", "datasource": "image",
                    "fileserverurl": "f1", "matchdetailentry": [{"e_bankcheckflag": "F1"}]}],
                  "cas_paybill": [{"id": 21, "bankcheckentity": [{"ebankcheckflag": "F1"}]}]}}""";
        // The configured image URL lacks the trailing slash, and the view URL adds one.
        String base = url.substring(0, url.length() - 1);
        seed(String.format(data, "A", base));
        // Pay bill 21 shares check flag F1 with receipt 15, which comes from the image source with
        // file f1.
        String view = new ElecBillArchiveService().getBizBillTicketList("cas_paybill_pageId=p1", Set.of(21L)).get(21L).get(0).getString("url");
        assertEquals(base + "/imgsys/bill/erp/bankReceipt/view?access_token=" + token(view) + "&fileId=f1", view);
        seed(String.format(data, "B", url));
        // With the config's enable value B, the link comes back empty.
        assertEquals("", new ElecBillArchiveService().getBizBillTicketList("cas_paybill_pageId=p1", Set.of(21L)).get(21L).get(0).getString("url"));
    }
}
