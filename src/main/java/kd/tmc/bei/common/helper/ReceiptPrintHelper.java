/*
 * Turns a receipt's stored file name into a downloadable address, and passes print-template
 * matching and new-engine printing on to the platform print service.
 */
package kd.tmc.bei.common.helper;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.print.core.service.PrtAttach;
import kd.bos.print.matchtpl.MatcherTpl;
import kd.bos.print.matchtpl.ViewType;
import kd.bos.servicehelper.PrintServiceHelper;
import kd.bos.url.UrlService;

/**
 * 电子回单文件及打印
 */
public class ReceiptPrintHelper {

    /**
     * Private constructor, so the class is used only through its static methods.
     */
    private ReceiptPrintHelper() {
    }

    /**
     * 回单文件的完整下载地址，没有回单文件时为null
     */
    public static String getRealUploadUrl(DynamicObject receipt) {
        String uploadfilename = receipt.getString("uploadfilename");
        // A blank or null file name means the receipt has no file, so null is returned.
        if (StringUtils.isBlank(uploadfilename)) {
            return null;
        }
        if (uploadfilename.startsWith("http://") || uploadfilename.startsWith("https://")) {
            return uploadfilename;
        }
        return UrlService.getImageFullUrl(uploadfilename);
    }

    /**
     * 回单匹配的打印模板：回单id -> 模板
     */
    public static Map<Object, Set<MatcherTpl>> getMatchReceiptTemplate(String appId, String formId, Set<Long> receiptIds, ViewType viewType, String pageId) {
        return PrintServiceHelper.getMatchTemplates(appId, formId, receiptIds, viewType, pageId);
    }

    /**
     * 新打印引擎按模板id打印回单
     */
    public static PrtAttach doNewPrint(String pageId, String formId, String templateId, Object receiptId) {
        return PrintServiceHelper.createNewPrintAttach(pageId, formId, templateId, receiptId);
    }
}
