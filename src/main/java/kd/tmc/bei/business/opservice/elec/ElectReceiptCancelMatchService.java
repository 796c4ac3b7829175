/*
 * Cancels the matching between electronic receipts and bank transaction details. For each receipt
 * it loads the transaction details listed in its match entries, resets the receipt's match fields,
 * and either restores its imported values from bei_elecreceipt_original or blanks them for
 * uploaded files. It then removes the receipt's number from each detail's match rows and receipt
 * number. Details touched by several receipts in one batch are merged into one object through
 * transDetailList. Afterwards the match-entry rows are deleted by SQL, receipts and details are
 * saved, and the payment bills collected from ElecMatchDetailService are flagged through
 * ElecMatchCheckHelper.
 */
package kd.tmc.bei.business.opservice.elec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DB;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.bei.business.helper.ElecMatchCheckHelper;
import kd.tmc.bei.common.enums.DataSourceEnum;
import kd.tmc.bei.common.helper.BeiHelper;
import kd.tmc.bei.common.resource.BeiBizResource;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang.math.NumberUtils;

/**
 * 描述: 电子回单取消匹配<br>
 */
public class ElectReceiptCancelMatchService extends AbstractTmcBizOppService {

    private static final Log logger = LogFactory.getLog(ElectReceiptCancelMatchService.class);

    @Override
    public List<String> getSelector() {
        // These are the receipt fields this operation reads, resets, restores or blanks below.
        List<String> lst = new ArrayList<>(20);
        lst.add("billno");
        lst.add("datasource");
        lst.add("ismatch");
        lst.add("bankcheckflag");
        lst.add("transdetailid");
        lst.add("matchtype");
        lst.add("matcher");
        lst.add("matchtime");
        lst.add("receiptno");

        lst.add("fileflag");
        lst.add("uploadfilename");
        lst.add("creditdebitflag");
        lst.add("creditamount");
        lst.add("debitamount");
        lst.add("amount");
        lst.add("oppunit");
        lst.add("oppbanknumber");
        lst.add("oppbankname");
        lst.add("oppbank");
        lst.add("description");
        lst.add("extdata");
        return lst;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        List<DynamicObject> transDetailList = new ArrayList<>(10);
        List<Object[]> deleteElecIds = new ArrayList<>(dataEntities.length);//存放需要删除明细IDs的列表
        Set<Long> matchRelatedBizBillSet = new HashSet<>(2);
        //存放电子回单文件来源是导入的电子回单ID列表
        List<Long> fileFromImportIds = Arrays.stream(dataEntities)
                .filter(d -> d.getBoolean("fileflag") && EmptyUtil.isNoEmpty(d.getString("uploadfilename")) &&
                        ("image".equals(d.getString("datasource")) || DataSourceEnum.IMPORT.getValue().equals(d.getString("datasource"))))
                .map(d -> d.getLong("id")).collect(Collectors.toList());
        Map<Long, DynamicObject> idToOriginalMap = new HashMap<>(16);
        if(!EmptyUtil.isEmpty(fileFromImportIds)){
            DynamicObjectCollection originalReceiptList = QueryServiceHelper.query("bei_elecreceipt_original",
                    "elecreceipt, amount, creditamount, debitamount, oppbanknumber, oppbank, oppunit, description",
                    new QFilter[]{new QFilter("elecreceipt","in",fileFromImportIds)});
            // Collectors.toMap allows at most one original row per receipt; two rows with the same
            // elecreceipt throw IllegalStateException.
            idToOriginalMap = originalReceiptList.stream().collect(Collectors.toMap(o->o.getLong("elecreceipt"), Function.identity()));
        }

        for (DynamicObject dataEntity : dataEntities) {
            DynamicObjectCollection matchdetailentry = dataEntity.getDynamicObjectCollection("matchdetailentry");
            List<Long> transDetailIds = matchdetailentry.stream().map(e -> e.getLong("e_transdetailid"))
                    .collect(Collectors.toList());
            QFilter tFilter = new QFilter("id", "in", transDetailIds.toArray());
            DynamicObject[] transDetailDOs = BusinessDataServiceHelper.load("bei_transdetail",
                    "id,ismatchereceipt,receiptno,datasource,bankcheckflag,matchreceiptentry.e_receiptno",
                    new QFilter[]{tFilter});
            // A receipt whose match entries point to no existing transaction detail is skipped
            // entirely, so its fields are not reset and its match rows are not deleted.
            if (ObjectUtils.isEmpty(transDetailDOs)) {
                continue;
            }
            dataEntity.set("ismatch", "0");
            dataEntity.set("matchtype", "");
            dataEntity.set("matcher", NumberUtils.LONG_ZERO);
            dataEntity.set("matchtime", null);
            dataEntity.set("bankcheckflag", null);
            dataEntity.set("extdata", null);

            Long pkValue = dataEntity.getLong("id");
            // Each receipt id becomes one parameter row for the batch delete after the loop.
            deleteElecIds.add(new Object[]{ pkValue });
            DynamicObject originalReceipt = idToOriginalMap.get(pkValue);
            if(!EmptyUtil.isEmpty(originalReceipt)){
                //将取消了匹配的电子回单恢复成初始导入的值
                dataEntity.set("amount", originalReceipt.get("amount"));
                dataEntity.set("creditamount", originalReceipt.get("creditamount"));
                dataEntity.set("debitamount", originalReceipt.get("debitamount"));
                dataEntity.set("oppbanknumber", originalReceipt.get("oppbanknumber"));
                dataEntity.set("oppunit", originalReceipt.get("oppunit"));
                dataEntity.set("oppbank", originalReceipt.get("oppbank"));
                dataEntity.set("description", originalReceipt.get("description"));
            }else if(dataEntity.getBoolean("fileflag") && EmptyUtil.isNoEmpty(dataEntity.getString("uploadfilename"))){
                //将取消了匹配的电子回单文件导入来源的将关键字段为空
                dataEntity.set("creditdebitflag", null);
                dataEntity.set("creditamount", null);
                dataEntity.set("debitamount", null);
                dataEntity.set("amount", null);
                dataEntity.set("oppbanknumber", null);
                dataEntity.set("oppbankname", null);
                dataEntity.set("oppunit", null);
                dataEntity.set("oppbank", null);
                BeiBizResource bizResource = new BeiBizResource();
                dataEntity.set("description", BeiHelper.isReceiptFileFromBank(dataEntity)
                        ? bizResource.receiptFileFromBankTips() : null);
            }
            ElecMatchDetailService elecMatchDetailService = new ElecMatchDetailService();
            // Holds the ids of details already changed by earlier receipts in this batch; when one
            // of them recurs, the changed object replaces the freshly loaded copy so earlier
            // removals are not overwritten when it is saved.
            Set<Long> idSet = transDetailList.stream().map(detail -> detail.getLong("id")).collect(Collectors.toSet());
            for (DynamicObject transDetailDO : transDetailDOs) {
                if (!idSet.isEmpty() && idSet.contains(transDetailDO.getLong("id"))) {
                    Long id = transDetailDO.getLong("id");
                    transDetailDO = transDetailList.stream().filter(d -> id.longValue() == d.getLong("id")).findFirst().get();
                }
                DynamicObjectCollection matchreceiptentry = transDetailDO.getDynamicObjectCollection("matchreceiptentry");
                // Drops every match row that carries this receipt's number.
                matchreceiptentry.removeIf(entry -> entry.getString("e_receiptno")
                        .equals(dataEntity.getString("receiptno")));
                transDetailDO.set("matchreceiptentry", matchreceiptentry);
                if (DataSourceEnum.FROMBANK.getValue().equals(dataEntity.getString("datasource"))
                    && DataSourceEnum.FROMBANK.getValue().equals(transDetailDO.getString("datasource"))) {
                	// 回单来源是银行，流水来源也是银行，则清除匹配回单标识
                    transDetailDO.set("ismatchereceipt", "0");
                } else {
                	logger.error("电子回单datasource=" + dataEntity.getString("datasource") + ",交易明细datasource=" + transDetailDO.getString("datasource"));
                    String receiptNo = transDetailDO.getString("receiptno");
                    // For a semicolon-separated list, only this receipt's number is removed:
                    // "A;B;C" without B becomes A and C joined by ";" in HashSet order. A single
                    // value is cleared outright, whether or not it equals this receipt's number.
                    if (EmptyUtil.isNoEmpty(receiptNo) && receiptNo.contains(";")) {
                        Set<String> receiptNoSet = Arrays.stream(receiptNo.split(";")).collect(Collectors.toSet());
                        if (receiptNoSet.contains(dataEntity.getString("receiptno"))) {
                            receiptNoSet.remove(dataEntity.getString("receiptno"));
                            transDetailDO.set("receiptno", String.join(";", receiptNoSet));
                        }
                    } else {
                        transDetailDO.set("receiptno", null);
                    }
                    // 匹配回单分录已清空时才清除匹配回单标识
                    if (matchreceiptentry.isEmpty()) {
                        transDetailDO.set("ismatchereceipt", "0");
                    }
                }
                transDetailList.add(transDetailDO);

                // Returns payment bill ids for this detail based on its bankcheckflag; they are
                // gathered across the whole batch and flagged in one call after saving.
                Set<Long> billIds = elecMatchDetailService.checkBizBillGetReceipt("cas_paybill",
                        "bei_transdetail", transDetailDO.getLong("id"), transDetailDO.getString("bankcheckflag"));
                if(!billIds.isEmpty()){
                    matchRelatedBizBillSet.addAll(billIds);
                }
            }
        }

        // 删除对账匹配关联关系
        String sql = "delete from t_bei_matchdetailentry where fid =? ";
        // Runs one delete per collected receipt id against the fid column, directly in the
        // database and before the saves below.
        DB.executeBatch(DBRouteConst.TMC, sql, deleteElecIds);

        // Receipts are saved before transaction details, and the two arrays hold every object
        // changed above.
        SaveServiceHelper.save(dataEntities);
        SaveServiceHelper.save(transDetailList.toArray(new DynamicObject[0]));

        if (!matchRelatedBizBillSet.isEmpty()) {
            ElecMatchCheckHelper.setBizBillGetReceipt("cas_paybill", matchRelatedBizBillSet, true);
        }
    }
}
