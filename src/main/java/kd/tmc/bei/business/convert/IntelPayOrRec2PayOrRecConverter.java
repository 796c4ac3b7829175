/*
 * Adjusts each converted target bill using the first source row behind it. The ids of those source
 * rows are collected first, and their account number, counterparty account number and business
 * date are fetched with one query. For each target, both account numbers are looked up in
 * bd_accountbanks. If any match is marked iselecpayment, settletype is set to the enabled
 * settlement type whose settlementtype is "15". The source bizdate is also copied into bookdate
 * when the target has that field.
 */
package kd.tmc.bei.business.convert;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 智能付款申请单转现金管理 付款单/收款单的 下推转换插件
 */
public class IntelPayOrRec2PayOrRecConverter extends AbstractConvertPlugIn {

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
        String targetEntityNumber = this.getTgtMainType().getName();
        ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);
        List<Object> intelIdList = new ArrayList<>(billDataEntitys.length);
        for (ExtendedDataEntity billDataEntity : billDataEntitys) {
            List<DynamicObject> srcRows = (List<DynamicObject>) billDataEntity.getValue("ConvertSource");
            // Only the first source row is read. Each target bill is therefore treated as coming
            // from a single source bill, and ConvertSource must be non-empty.
            Object pkValue = e.getFldProperties().get("id").getValue(srcRows.get(0));
            intelIdList.add(pkValue);
        }
        // The alias makes the bank account number readable as "bankaccountnumber" on each result
        // row.
        DynamicObjectCollection intelList = QueryServiceHelper.query(this.getSrcMainType().getName(),
                "id,accountbank.bankaccountnumber as bankaccountnumber,oppbanknumber,bizdate",
                new QFilter("id", "in", intelIdList.toArray()).toArray());
        // Results are keyed by the Long id so they can be matched against the id values collected
        // above.
        Map<Object, DynamicObject> intelMap = intelList.stream().collect(Collectors.toMap(srcRow -> srcRow.getLong("id"), Function.identity()));

        for (ExtendedDataEntity billDataEntity : billDataEntitys) {
            DynamicObject targetBill = billDataEntity.getDataEntity();
            List<DynamicObject> srcRows = (List<DynamicObject>) billDataEntity.getValue("ConvertSource");
            Object pkValue = e.getFldProperties().get("id").getValue(srcRows.get(0));
            DynamicObject sourceBill = intelMap.get(pkValue);
            // This list holds at most two entries: the own account and the counterparty account,
            // each included only when non-empty.
            List<String> accList = new ArrayList<>(16);
            String bankaccountnumber = sourceBill.getString("bankaccountnumber");
            if (EmptyUtil.isNoEmpty(bankaccountnumber)) {
                accList.add(bankaccountnumber);
            }
            String recAccount = sourceBill.getString("oppbanknumber");
            if (EmptyUtil.isNoEmpty(recAccount)) {
                accList.add(recAccount);
            }
            // 存在电子支付账号时设置结算方式
            if (EmptyUtil.isNoEmpty(accList)) {
                // One filter covers both account numbers, so a match on either one counts.
                QFilter filter = new QFilter("bankaccountnumber", "in", accList);
                Map<Object, DynamicObject> accountBanks = BusinessDataServiceHelper
                        .loadFromCache("bd_accountbanks", "id,iselecpayment", filter.toArray());
                // A single electronic-payment account among the matches is enough to switch the
                // settlement type.
                boolean iselecPayment = accountBanks.values().stream().anyMatch(s -> s.getBoolean("iselecpayment"));
                if (iselecPayment) {
                    QFilter[] filters = new QFilter[] {new QFilter("settlementtype", "=", "15"), new QFilter("enable", "=", "1")};
                    // When no enabled settlement type matches, settletype keeps the value set by
                    // the conversion.
                    DynamicObject dcepSettleType = BusinessDataServiceHelper.loadSingleFromCache("bd_settlementtype", "id", filters);
                    if (EmptyUtil.isNoEmpty(dcepSettleType)) {
                        targetBill.set("settletype", dcepSettleType);
                    }
                }
            }

            Date bizDate = sourceBill.getDate("bizdate");
            // This guard lets the same plugin serve target types that lack bookdate. When bizdate
            // is empty, bookdate is set to null.
            if (targetBill.containsProperty("bookdate")) {
                targetBill.set("bookdate", bizDate);
            }
        }
    }
}
