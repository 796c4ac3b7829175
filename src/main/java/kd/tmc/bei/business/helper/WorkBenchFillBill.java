/*
 * Copies the output of a matching rule, passed as a map keyed by names such as "e_paymenttype" or
 * "e_payer", onto a payment bill, a receipt bill or a fund-flow bill held as a DynamicObject. Each
 * static method works only on the first row of the bill's entry collection, so that row must
 * already exist. Counterparty fields are resolved through base-data lookups keyed by the
 * counterparty type, and they are cleared when the type changes and no counterparty can be
 * resolved. The methods share no state and may be called in any order.
 */
package kd.tmc.bei.business.helper;

import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.bei.common.constants.BillTypeConstants;
import kd.tmc.bei.common.enums.AsstActTypeEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 按规则结果填充付款单、收款单及流水分录
 */
public class WorkBenchFillBill {

    /**
     * 填充付款单与规则
     *
     * @param returnPay   规则结果
     * @param paymentBill 付款单
     */
    public static void setPayValueByRule(Map<String, Object> returnPay, DynamicObject paymentBill) {

        // Only the first entry row is filled, and get(0) fails if the bill has no rows.
        DynamicObject payEntry = paymentBill.getDynamicObjectCollection("entry").get(0);
        //支付方式
        DynamicObject paymenttype = (DynamicObject) returnPay.get("e_paymenttype");
        //收款单位类型
        String payeetype = Objects.toString(returnPay.get("e_payeetype"), null);
        //收款单位
        Object payee = returnPay.get("e_recer");

        //资金流量项目
        DynamicObject e_fundflowitem = null;
        // The fund flow item is only taken when the rule supplies the key, so an absent key keeps
        // the entry's current item.
        if (returnPay.containsKey("e_fundflowitem")) {
            e_fundflowitem = (DynamicObject) returnPay.get("e_fundflowitem");
        }
        String e_remark = "";

        if (returnPay.containsKey("e_remark")) {
            e_remark = String.valueOf(returnPay.get("e_remark"));
        }
        Object payeeacctbank = paymentBill.get("payeeacctbank");
        // A value of "0" counts as no bank account, so the account form id is only set when a real
        // account id is present.
        if (!EmptyUtil.isEmpty(payeeacctbank) && !"0".equals(payeeacctbank.toString())) {
            paymentBill.set("payeeaccformid", "bd_accountbanks");
        }
        if (!EmptyUtil.isEmpty(paymenttype)) {
            paymentBill.set("paymenttype", paymenttype);
            Boolean ispartpayment = paymenttype.getBoolean("ispartpayment");
            if (ispartpayment) {
                // A partial-payment type recomputes both open amounts from the entry, for example
                // actamt 1000 with settledamt 200 gives e_unsettledamt 800.
                payEntry.set("e_unsettledamt", payEntry.getBigDecimal("e_actamt").subtract(payEntry.getBigDecimal("e_settledamt")));
                payEntry.set("e_unlockamt", payEntry.getBigDecimal("e_actamt").subtract(payEntry.getBigDecimal("e_lockamt")));
            }
            DynamicObject billType = paymentBill.getDynamicObject("billtype");
            // The bill type is replaced only when it is empty or currently PAYBILL_PUR. It becomes
            // PAYBILL_PUR for a partial-payment type and PAYBILL_OTR otherwise, so any other
            // existing bill type is kept.
            if (EmptyUtil.isEmpty(billType) || BillTypeConstants.PAYBILL_PUR.equals(billType.getLong("id"))) {
                billType = BusinessDataServiceHelper.loadSingle(
                        "bos_billtype",
                        "id",
                        new QFilter[]{new QFilter("id", "=", ispartpayment ? BillTypeConstants.PAYBILL_PUR : BillTypeConstants.PAYBILL_OTR)});
                paymentBill.set("billtype", billType);
            }
        }

        // The previous payee type is read before it is overwritten, so that the clearing step
        // further down can tell whether the type changed.
        String oldPayeeType = paymentBill.getString("payeetype");

        if (!EmptyUtil.isEmpty(payeetype)) {
            paymentBill.set("payeetype", payeetype);
            paymentBill.set("payeeformid", payeetype);
            boolean clearPayeeInfo = true;
            if (!AsstActTypeEnum.OTHER.getValue().equals(payeetype)) {
                if (!EmptyUtil.isEmpty(payee)) {
                    // The payee type doubles as the entity name for the lookup, and the payee must
                    // parse as a long id.
                    DynamicObject payeeBaseData = QueryServiceHelper.queryOne(payeetype,
                            "id,name,number", new QFilter[]{new QFilter("id", "=", Long.parseLong(payee.toString()))});
                    if (EmptyUtil.isNoEmpty(payeeBaseData)) {
                        paymentBill.set("itempayee", payeeBaseData.getLong("id"));
                        paymentBill.set("payee", payeeBaseData.getLong("id"));
                        paymentBill.set("payeename", payeeBaseData.getString("name"));
                        paymentBill.set("payeenumber", payeeBaseData.getString("number"));
                        clearPayeeInfo = false;
                    }
                }
            } else {
                // For the OTHER type the payee is free text, so it becomes the name and the id and
                // number fields are emptied.
                if (!EmptyUtil.isEmpty(payee)) {
                    paymentBill.set("itempayee", null);
                    paymentBill.set("payee", null);
                    paymentBill.set("payeenumber", null);
                    paymentBill.set("payeename", payee);
                    clearPayeeInfo = false;
                }
            }
            // Stale payee data is cleared only when nothing was resolved and the type actually
            // changed. For OTHER the name is kept because it may hold typed text.
            if (clearPayeeInfo && !StringUtils.equals(oldPayeeType, payeetype)) {
                paymentBill.set("itempayee", null);
                paymentBill.set("payee", null);
                paymentBill.set("payeenumber", null);
                if (!AsstActTypeEnum.OTHER.getValue().equals(payeetype)) {
                    paymentBill.set("payeename", null);
                }
            }
        }
        if (!EmptyUtil.isEmpty(e_fundflowitem)) {
            payEntry.set("e_fundflowitem", e_fundflowitem);
        }
        if (!EmptyUtil.isEmpty(e_remark)) {
            // A non-empty rule remark overwrites the bill's description.
            paymentBill.set("description", e_remark);
        }
    }

    /**
     * 填充收款单与规则
     *
     * @param returnRec 规则结果
     * @param recBill   收款单
     */
    public static void setRecValueByRule(Map<String, Object> returnRec, DynamicObject recBill) {
        //获得收款单的分录数据
        DynamicObject entry = recBill.getDynamicObjectCollection("entry").get(0);
        //收款类型
        DynamicObject receivingtype = (DynamicObject) returnRec.get("e_receivingtype");
        //付款单位类型
        String payertype = Objects.toString(returnRec.get("e_payertype"), null);
        //付款单位
        Object payer = returnRec.get("e_payer");
        //资金流量项目
        DynamicObject e_fundflowitem = null;
        // Unlike the payment method, this one checks for null values rather than for key presence,
        // so a key mapped to null is ignored.
        Object o_fundflowitem = returnRec.get("e_fundflowitem");
        if (o_fundflowitem != null) {
            e_fundflowitem = (DynamicObject) o_fundflowitem;
        }
        //主表摘要
        String e_remark = "";
        Object o_remark = returnRec.get("e_remark");
        if (o_remark != null) {
            e_remark = String.valueOf(o_remark);
        }

        if (!EmptyUtil.isEmpty(receivingtype)) {
            recBill.set("receivingtype", receivingtype);
            QFilter qf = new QFilter("number", "=", receivingtype.get("number"));
            // The receiving type is reloaded from cache by its number to read the ispartreceivable
            // flag, which the passed-in object may not carry.
            DynamicObject recType = BusinessDataServiceHelper.loadSingleFromCache("cas_receivingbilltype", "id,ispartreceivable,number", new QFilter[]{qf});
            if (recType != null && recType.getBoolean("ispartreceivable")) {
                // A partially receivable type resets both open amounts to the full receivable
                // amount, with no subtraction as in the payment case.
                entry.set("e_unsettledamt", entry.get("e_receivableamt"));
                entry.set("e_unlockamt", entry.get("e_receivableamt"));
                // The business type is only filled when empty. It becomes SalesRec for a partially
                // receivable type, and OtherRec otherwise, including when no receiving type record
                // is found.
                if (EmptyUtil.isEmpty(recBill.getString("biztype"))) {
                    recBill.set("biztype", "SalesRec");
                }
            }else if (EmptyUtil.isEmpty(recBill.getString("biztype"))){
                recBill.set("biztype", "OtherRec");
            }
        }
        String oldPayerType = recBill.getString("payertype");
        if (!EmptyUtil.isEmpty(payertype)) {
            recBill.set("payertype", payertype);
            recBill.set("payerformid", payertype);
            boolean clearPayerInfo = true;
            if (!AsstActTypeEnum.OTHER.getValue().equals(payertype)) {
                if (!EmptyUtil.isEmpty(payer)) {
                    // The payer base data is loaded through the cache, keyed by the payer type as
                    // entity name, and the payer must parse as a long id.
                    DynamicObject payerBaseData = BusinessDataServiceHelper.loadSingleFromCache(payertype,
                            "id,name,number", new QFilter[]{new QFilter("id", "=", Long.parseLong(payer.toString()))});
                    if (EmptyUtil.isNoEmpty(payerBaseData)) {
                        recBill.set("itempayer", payerBaseData.getLong("id"));
                        recBill.set("payer", payerBaseData.getLong("id"));
                        recBill.set("payername", payerBaseData.getString("name"));
                        recBill.set("payernumber", payerBaseData.getString("number"));
                        clearPayerInfo = false;
                    }
                }
            } else {
                if (!EmptyUtil.isEmpty(payer)) {

                    recBill.set("itempayer", null);
                    recBill.set("payer", null);
                    // For the OTHER type the payer value is stored as free-text name, with the id
                    // and number fields emptied.
                    recBill.set("payername", payer);
                    recBill.set("payernumber", null);
                    clearPayerInfo = false;
                }
            }
            if (clearPayerInfo && !StringUtils.equals(oldPayerType, payertype)) {
                recBill.set("itempayer", null);
                recBill.set("payer", null);
                // The payer number is cleared to an empty string here, while the ids are set to
                // null.
                recBill.set("payernumber", "");
                if (!AsstActTypeEnum.OTHER.getValue().equals(payertype)) {
                    recBill.set("payername", null);
                }
            }
        }
        if (!EmptyUtil.isEmpty(e_fundflowitem)) {
            entry.set("e_fundflowitem", e_fundflowitem);
        }
        if (!EmptyUtil.isEmpty(e_remark)) {
            // The remark goes to txt_description on the receipt bill, not to description.
            recBill.set("txt_description", e_remark);
        }
        // A rule value under "inneracct" must be a Long, otherwise the cast throws.
        Long innerAcct = (Long) returnRec.get("inneracct");
        if (!EmptyUtil.isEmpty(innerAcct)) {
            DynamicObject[] iaccount = BusinessDataServiceHelper.load(
                    "ifm_inneracct",
                    "id,number",
                    new QFilter[]{new QFilter("id", "=", innerAcct)});
            if (iaccount != null && iaccount.length > 0) {
                // The inner account is mapped to a bank account whose bankaccountnumber equals the
                // inner account's number, and the first match is used.
                DynamicObject[] account = BusinessDataServiceHelper.load(
                        "am_accountbank",
                        "id",
                        new QFilter[]{new QFilter("bankaccountnumber", "=", iaccount[0].getString("number"))});
                if (account != null && account.length != 0) {
                    recBill.set("inneraccount", account[0]);
                }
            }
        }
    }

    /**
     * 填充资金流水分录的备注和规则名称
     * @param map
     * @param recBill
     */
    public static void setTransBillValue(Map<String, Object> map, DynamicObject recBill) {
        // Fills the first row of the "entrys" collection, which must already exist.
        DynamicObject detail = recBill.getDynamicObjectCollection("entrys").get(0);
        // 如果规则中的备注和关键字不为空——》那么直接获取后就给流水表体字段赋值
        if (map != null && map.size() > 0) {
            String ruleName = (String) map.get("e_rulesname");
            // Only non-empty remark and rule-name values overwrite the row, so an empty rule value
            // keeps what the row already holds.
            if (map.containsKey("e_remark") && EmptyUtil.isNoEmpty(map.get("e_remark"))) {
                detail.set("remark", (String) map.get("e_remark"));
            }
            if (map.containsKey("e_rulesname") && EmptyUtil.isNoEmpty(map.get("e_rulesname"))) {
                detail.set("e_rule_name", (String) map.get("e_rulesname"));
            }
        }

    }

}
