/*
 * Turns a set of electronic bank receipt ids into a list of JSON-serialized ResultRpc entries that
 * tell the caller how to show each receipt. getElec loads the receipt rows by id and passes them
 * to showReceipt. showReceipt takes one of two routes per row: a stored file is resolved to a full
 * image URL, and a receipt without a file is rendered through its print templates.
 * getUrlOrOpenForm and buildParameter wrap a URL in parameters for the bos_printpreview form.
 * Failures inside the per-receipt handling are added to the list as message entries instead of
 * being thrown.
 */
package kd.tmc.bei.business.opservice.elec;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.url.UrlService;
import kd.tmc.bei.common.constants.ResultRpc;
import kd.tmc.bei.common.resource.BeiBizResource;
import kd.tmc.fbp.common.helper.TmcPrintServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class NewViewReceiptService {

    private static final Log logger = LogFactory.getLog(NewViewReceiptService.class);

    /**
     * Each pk is matched against the receipt id with an in filter, so ids that match no row are
     * dropped from the result.
     */
    public List getElec(String viewPageId, Object[] pks) {
        DynamicObjectCollection receipts = QueryServiceHelper.query(
                "bei_elecreceipt",
                "id,bank,fileflag,filepath,biztype,bankcheckflag,fileserverurl,tcpurl,uploadfilename,username,password",
                new QFilter[]{new QFilter("id", "in", pks)});

        // Even when nothing is found, a one-element list holding an openType 2 message is
        // returned, so the caller still has something to show.
        if (EmptyUtil.isEmpty(receipts)) {
            ResultRpc resultRpc = new ResultRpc();
            resultRpc.setMsg(new BeiBizResource().getGetEreceipturlError());
            resultRpc.setOpenType(2);
            String resultRpcJson = JSON.toJSONString(resultRpc);
            List<String> returnList = new ArrayList<>();
            returnList.add(resultRpcJson);
            return returnList;
        }

        return showReceipt(viewPageId, receipts);

    }


    /**
     * 打开链接，或者pdf
     */
    private List<String> showReceipt(String viewPageId, DynamicObjectCollection receipts) {
        // Builds at least one entry per receipt row, and more for rows rendered through several
        // templates. pdfUrl is shared across iterations, but every branch that reads it assigns it
        // first.
        String pdfUrl = null;
        List<String> list = new ArrayList<>();
        // The error texts are resolved once before the loop and reused by the failure entry of
        // every receipt.
        String getEreceipturlError = new BeiBizResource().getGetEreceipturlError();
        String templateError = new BeiBizResource().getTemplateError();
        String getTemplateError = new BeiBizResource().getGetTemplateError();

        for (DynamicObject receipt : receipts) {
            // When fileflag is true the stored uploadfilename is used; when it is false the
            // receipt is rendered through print templates.
            if (receipt.getBoolean("fileflag")) {
                String uploadfilename = receipt.getString("uploadfilename");
                logger.info("设置tcpUrl:{},fileserverurl:{},username:{},uploadfilename:{}",
                        receipt.getString("tcpurl"),
                        UrlService.getDomainContextUrl(),
                        receipt.getString("username"),
                        uploadfilename);
                try {
                    // The suffix test only knows two spellings: invoice.pdf and invoice.PDF get a
                    // bare openType 1 URL, while invoice.Pdf falls to the else branch and gets the
                    // preview-form wrapper. A null uploadfilename throws here, and the catch below
                    // turns that into an error entry.
                    if (uploadfilename.endsWith("pdf") || uploadfilename.endsWith("PDF")) {
                        pdfUrl = UrlService.getImageFullUrl(uploadfilename);
                        logger.info("PDF文件类型回单生成的url：" + pdfUrl);
                        ResultRpc resultRpc = new ResultRpc();
                        resultRpc.setOpenType(1);
                        resultRpc.setUrl(pdfUrl);
                        String resultRpcStr = JSON.toJSONString(resultRpc);
                        list.add(resultRpcStr);
                    } else {
                           pdfUrl = UrlService.getImageFullUrl(uploadfilename);
                        logger.error("其他文件类型回单生成的url：" + pdfUrl);
                        // Non-PDF files come back as openType 0, which carries serialized form
                        // parameters so the caller can open them in the print preview form.
                        String resultRpcStr = JSON.toJSONString(getUrlOrOpenForm(pdfUrl));
                        list.add(resultRpcStr);
                    }
                } catch (Exception e) {
                    // Any failure while resolving the URL becomes an openType 2 entry, so one bad
                    // receipt does not stop the rest of the loop.
                    logger.error(e);
                    ResultRpc resultRpc = new ResultRpc();
                    resultRpc.setOpenType(2);
                    resultRpc.setMsg(getEreceipturlError);
                    String resultRpcStr = JSON.toJSONString(resultRpc);
                    list.add(resultRpcStr);
                }
            } else {
                // The id is read as a string because the template lookup takes it in both string
                // and Long form.
                String strReceiptID = receipt.getString("id");
                Long receiptID = Long.valueOf(strReceiptID);
                try {
                    Map<String, List<Long>> templateForm = TmcPrintServiceHelper.getTemplateForm(viewPageId, "bei_elecreceipt", strReceiptID, new Long[]{receiptID});
                    if (templateForm.size() > 0) {
                        // Only the template ids (the map keys) are used, and each one adds its own
                        // entry. For example, a receipt with two templates contributes two preview
                        // entries.
                        for (String templateFormId : templateForm.keySet()) {
                            pdfUrl = TmcPrintServiceHelper.printPreview(viewPageId, "bei_elecreceipt", templateFormId, new Long[]{receiptID});
                            String resultRpcStr = JSON.toJSONString(getUrlOrOpenForm(pdfUrl));
                            list.add(resultRpcStr);
                        }
                    } else {
                        // When no template is found, one openType 2 entry carries the template
                        // error.
                        ResultRpc resultRpc = new ResultRpc();
                        resultRpc.setOpenType(2);
                        resultRpc.setMsg(templateError);
                        String resultRpcStr = JSON.toJSONString(resultRpc);
                        list.add(resultRpcStr);
                    }
                } catch (Exception e) {
                    // Lookup or preview failures use a different message from the no-template
                    // case, so the two stay distinguishable.
                    logger.error(e);
                    ResultRpc resultRpc = new ResultRpc();
                    resultRpc.setOpenType(2);
                    resultRpc.setMsg(getTemplateError);
                    String resultRpcStr = JSON.toJSONString(resultRpc);
                    list.add(resultRpcStr);
                }
            }
        }
        return list;
    }

    /**
     * 获取showReceipt的返回结果
     */
    private ResultRpc getUrlOrOpenForm(String pdfUrl) {
        // The result carries the URL twice: directly, and inside the serialized form-show
        // parameters in spStr, under a localized caption.
        ResultRpc resultRpc = new ResultRpc();
        resultRpc.setUrl(pdfUrl);
        resultRpc.setOpenType(0);
        FormShowParameter parm = buildParameter(pdfUrl);
        parm.setCaption(ResManager.loadKDString("联查回单", "ViewReceiptService_0", "tmc-bei-business"));
        resultRpc.setSpStr(FormShowParameter.toJsonString(parm));
        return resultRpc;
    }


    /**
     * 打开表单
     */
    private FormShowParameter buildParameter(String pdfUrl) {
        // The URL reaches bos_printpreview as the custom parameter src, and the form opens in a
        // new main tab.
        FormShowParameter para = new FormShowParameter();
        para.setFormId("bos_printpreview");
        para.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        para.setCustomParam("src", pdfUrl);
        return para;
    }

}
