/*
 * Links records of any entity to their matching electronic bank receipts and returns
 * JSON-serialized ResultRpc entries describing how to show each receipt. getResultRpcList reads
 * each record's bankcheckflag and finds the bei_elecreceipt whose match detail entry carries the
 * same flag, collecting those receipt keys. Records with no flag, or with no matching receipt,
 * become message entries. The collected keys then go through getElec and showReceipt, which choose
 * between a stored file URL and a template-based print preview. getUrlOrOpenForm and
 * buildParameter package those URLs for the bos_printpreview form, and failures are reported as
 * list entries rather than thrown.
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
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.ExceptionUtils;
import kd.tmc.bei.common.constants.ResultRpc;
import kd.tmc.bei.common.resource.BeiBizResource;
import kd.tmc.fbp.common.helper.TmcPrintServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class ViewReceiptNewService {

    private static final Log logger = LogFactory.getLog(ViewReceiptNewService.class);

    /**
     * entryName names the entity the ids belong to, and that entity must expose id and
     * bankcheckflag. All validation messages come first in the result, with receipt entries after
     * them, so the output order does not follow the input order. For example, rows A (empty flag),
     * B (a flag no receipt carries) and C (matched) give two openType 2 messages followed by the
     * entries for C's receipt.
     */
    public List<String> getResultRpcList(String viewPageId, String entryName,  Object[] ids) {

        DynamicObjectCollection objs = QueryServiceHelper.query(entryName,
                "id,bankcheckflag",
                new QFilter[]{new QFilter("id", "in", ids)});
        logger.info("数据共有：" + objs.size());
        // When no record matches the ids, a single no-data message is returned and no receipt
        // lookup happens.
        if (EmptyUtil.isEmpty(objs)) {
            ResultRpc resultRpc = new ResultRpc();
            resultRpc.setOpenType(2);
            resultRpc.setMsg(ResManager.loadKDString(
                    "没有对应的数据", "ViewReceiptNewService_0",
                    "tmc-bei-business"));
            String resultRpcStr = JSON.toJSONString(resultRpc);
            List<String> list = new ArrayList<>();
            list.add(resultRpcStr);
            return list;
        }

        // receiptIds gathers the primary keys of matched receipts. validRes gathers the per-record
        // messages and later receives the receipt entries as well.
        List<Object> receiptIds = new ArrayList<>(objs.size());
        List<String> validRes = new ArrayList<>(objs.size());
        for (DynamicObject obj : objs) {
            String bankCheckFlag = obj.getString("bankcheckflag");
            // A record without a bankcheckflag cannot be linked to any receipt, so it gets the
            // empty-identifier message in the else branch.
            if (!EmptyUtil.isEmpty(bankCheckFlag)) {
               // One query runs per record, matching e_bankcheckflag in the receipt's match detail
               // entry exactly against the record's flag. Two records that share a flag therefore
               // add the same receipt key twice.
               DynamicObject receipt = BusinessDataServiceHelper.loadSingle("bei_elecreceipt",
                       "id,matchdetailentry,matchdetailentry.e_transdetailid,matchdetailentry.e_bankcheckflag",
                       new QFilter[]{new QFilter("matchdetailentry.e_bankcheckflag", "=", bankCheckFlag)});
               if (!EmptyUtil.isEmpty(receipt)) {
                   receiptIds.add(receipt.getPkValue());
               } else {
                   // When no receipt carries this flag, the record gets an openType 2
                   // no-linked-receipt message and the loop moves on.
                   ResultRpc resultRpc = new ResultRpc();
                   resultRpc.setOpenType(2);
                   resultRpc.setMsg(ResManager.loadKDString(
                           "暂无关联的电子回单", "ViewReceiptNewService_1",
                           "tmc-bei-business"));
                   String resultRpcStr = JSON.toJSONString(resultRpc);
                   validRes.add(resultRpcStr);
               }
            }
            else {
                ResultRpc resultRpc = new ResultRpc();
                resultRpc.setOpenType(2);
                resultRpc.setMsg(ResManager.loadKDString(
                        "对应的数据电子对账标识码为空。", "ViewReceiptNewService_2",
                        "tmc-bei-business"));
                String resultRpcStr = JSON.toJSONString(resultRpc);
                validRes.add(resultRpcStr);
            }
        }

        // If nothing matched, only the messages are returned and the receipt query is skipped.
        if (receiptIds.size() == 0) {
            return validRes ;
        }
        // Receipt display entries are appended after the messages gathered above.
        List<String> elecRes = getElec(viewPageId, receiptIds);
        validRes.addAll(elecRes);
        return validRes;

    }

    /**
     * Loads the display fields for the collected keys. If none of them still match a row, a single
     * e-receipt URL error entry is returned.
     */
    private List<String> getElec(String viewPageId, List<Object> receiptIds) {
        DynamicObjectCollection receipts = QueryServiceHelper.query(
                "bei_elecreceipt",
                "id,bank,fileflag,filepath,biztype,bankcheckflag,fileserverurl,tcpurl,uploadfilename,username,password",
                new QFilter[]{new QFilter("id", "in", receiptIds)});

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
        // Produces at least one entry per receipt row, and more for rows with several templates.
        // pdfUrl is reused across iterations, but every branch assigns it before reading it.
        String pdfUrl = null;
        List<String> list = new ArrayList<>();
        // The error texts are looked up once and shared by the failure entries of all receipts.
        String getEreceipturlError = new BeiBizResource().getGetEreceipturlError();
        String templateError = new BeiBizResource().getTemplateError();
        String getTemplateError = new BeiBizResource().getGetTemplateError();

        for (DynamicObject receipt : receipts) {
            // When fileflag is true the receipt is shown from its stored uploadfilename; when it
            // is false it is rendered through print templates.
            if (receipt.getBoolean("fileflag")) {
                String uploadfilename = receipt.getString("uploadfilename");
                logger.info("设置tcpUrl:{},fileserverurl:{},username:{},uploadfilename：{}",
                        receipt.getString("tcpurl"),
                        UrlService.getDomainContextUrl(),
                        receipt.getString("username"),
                        uploadfilename);
                try {
                    // The suffix test is case-sensitive and accepts only two spellings: scan.pdf
                    // and scan.PDF return a bare openType 1 URL, while scan.Pdf goes to the else
                    // branch. A null uploadfilename throws here and ends up in the catch.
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
                        logger.info("其他文件类型回单生成的url：" + pdfUrl);
                        // Non-PDF files are wrapped as openType 0 together with the preview form
                        // parameters.
                        String resultRpcStr = JSON.toJSONString(getUrlOrOpenForm(pdfUrl));
                        list.add(resultRpcStr);
                    }
                } catch (Exception e) {
                    // The full stack trace text is logged, and the receipt still gets an openType
                    // 2 entry, so the remaining rows are processed.
                    logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                    ResultRpc resultRpc = new ResultRpc();
                    resultRpc.setOpenType(2);
                    resultRpc.setMsg(getEreceipturlError);
                    String resultRpcStr = JSON.toJSONString(resultRpc);
                    list.add(resultRpcStr);
                }
            } else {
                String strReceiptID = receipt.getString("id");
                Long receiptID = Long.valueOf(strReceiptID);
                try {
                    // Only the keys of the returned map, the template ids, are used below.
                    Map<String, List<Long>> templateForm = TmcPrintServiceHelper.getTemplateForm(viewPageId, "bei_elecreceipt", strReceiptID, new Long[]{receiptID});
                    if (templateForm.size() > 0) {
                        // Each template adds its own preview entry, so a receipt with two
                        // templates yields two entries.
                        for (String templateFormId : templateForm.keySet()) {
                            pdfUrl = TmcPrintServiceHelper.printPreview(viewPageId, "bei_elecreceipt", templateFormId, new Long[]{receiptID});
                            String resultRpcStr = JSON.toJSONString(getUrlOrOpenForm(pdfUrl));
                            list.add(resultRpcStr);
                        }
                    } else {
                        // When no template is found, the receipt gets exactly one openType 2 entry
                        // with the template error.
                        ResultRpc resultRpc = new ResultRpc();
                        resultRpc.setOpenType(2);
                        resultRpc.setMsg(templateError);
                        String resultRpcStr = JSON.toJSONString(resultRpc);
                        list.add(resultRpcStr);
                    }
                } catch (Exception e) {
                    // Failures in the template lookup or the preview get their own message,
                    // separate from the no-template case.
                    logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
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
        // Returns openType 0 with the URL set directly and also embedded in the serialized
        // form-show parameters in spStr, under a localized caption.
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
        // The URL is handed to bos_printpreview as the custom parameter src, and the form is
        // opened in a new main tab.
        FormShowParameter para = new FormShowParameter();
        para.setFormId("bos_printpreview");
        para.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        para.setCustomParam("src", pdfUrl);
        return para;
    }

}
