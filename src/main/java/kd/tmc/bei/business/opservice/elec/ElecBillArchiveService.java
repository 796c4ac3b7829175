/*
 * Builds the archive payload for fund bills: their linked electronic bank receipts, or, for
 * electronic statements, the statement itself. getBizBillTicketList reads the form id from the
 * bill type and chooses a path. Statements are loaded and flattened into one JSON object each.
 * Fund bills go through findArchiveByReceipt: getFundBills and deduplicateBills give one row per
 * bill plus its merged bank-check flags, and BOTP links give transaction details. queryReceipts
 * loads every candidate receipt once. Each bill is then matched to receipts first by receipt
 * number and then by flag, and getJsonReturnData and getPdfUrl turn the matches into JSON keyed by
 * bill id.
 */
package kd.tmc.bei.business.opservice.elec;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.ext.fi.aef.GetBizBillInfoImpl;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.print.core.service.PrtAttach;
import kd.bos.print.matchtpl.MatcherTpl;
import kd.bos.print.matchtpl.ViewType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.PrintServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.tmc.bei.business.helper.CasBotpHelper;
import kd.tmc.bei.business.ocr.invoke.ScanSystemFactory;
import kd.tmc.bei.common.enums.SourceBillTypeEnum;
import kd.tmc.bei.common.helper.ReceiptPrintHelper;
import kd.tmc.bei.common.resource.BeiBizResource;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 电子回单
 * 返回资金单据关联的电子回单信息及电子对账单信息
 */
public class ElecBillArchiveService extends GetBizBillInfoImpl {

    private static final Log logger = LogFactory.getLog(ElecBillArchiveService.class);

    /**
     * Form ids that take the receipt path. cas_transferapply is listed but getBizBillTicketList
     * returns before any lookup for it. cas_bankjournal reaches the default branch of
     * getFundBills, which reads a header bankcheckflag.
     */
    private static final String[] elcReceipts = new String[] {"cas_paybill", "cas_recbill", "cas_agentpaybill",
            "fca_transupbill", "fca_transdownbill", "cas_transferapply", "cas_bankjournal", "cas_exchangebill"};

    /**
     * Returns null for a blank type, null or empty ids, or any type not handled below. The receipt
     * path needs the form id and page id joined by "_pageId=": "cas_recbill_pageId=p1" splits into
     * form "cas_recbill" and page "p1", and the page id later goes to the print service. The
     * statement type is compared whole, with no page suffix.
     */
    @Override
    public Map<Long, List<JSONObject>> getBizBillTicketList(String billType, Set<Long> billIds) {
        if (StringUtils.isEmpty(billType) || billIds == null || billIds.isEmpty()) {
            return null;
        }

        List<String> elcReceiptsList = Arrays.asList(elcReceipts);

        Map<Long, List<JSONObject>> result = null;

        String[] split = billType.split("_pageId=");
        if (split.length > 1 && elcReceiptsList.contains(split[0])) {
            // Returns the still-null result, so transfer applications get nothing from this entry
            // point even though the later methods have branches for that type.
            if ("cas_transferapply".equals(split[0])) {
                return result;
            }
            result = findArchiveByReceipt(split[0], split[1], billIds);
        } else if(StringUtils.equals(billType, "bei_elecstatement")) {
            result = findArchiveByStatement(billType, billIds);
        }
        // Logs only the form id part of the type, next to the ids and the result.
        logger.info("getBizBillTicketList。billType：{}，billIds，{}，接口返回：{}", split[0], billIds, result);
        return result;
    }

    /**
     * Loads full statement objects through their metadata and emits exactly one JSON object per
     * statement, keyed by statement id. Ids that load nothing are absent from the map. seqNo is
     * the statement id as a string.
     */
    public Map<Long, List<JSONObject>> findArchiveByStatement(String billType, Set<Long> ids) {
        // 加载电子对账单
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(billType);
        DynamicObject[] bills = BusinessDataServiceHelper.load(ids.toArray(), dataEntityType);

        Map<Long, List<JSONObject>> returnData = new HashMap<>(bills.length);
        for (DynamicObject bill : bills) {
            List<JSONObject> ticekBills = new ArrayList<>(10);
            JSONObject ticketBill = new JSONObject();
            ticketBill.put("seqNo", bill.getLong("id") + "");
            ticketBill.put("IdentificationCodeOfIssuer", bill.getString("identificationissuer"));
            ticketBill.put("NumberOfBankBranch", bill.getString("bankbranchnumber"));
            // Reference fields emit an empty string when unset, otherwise the currency number or
            // the bank account number.
            ticketBill.put("Currency", EmptyUtil.isEmpty(bill.getDynamicObject("currency")) ? "": bill.getDynamicObject("currency").getString("number"));
            ticketBill.put("CustomerSettlementBankAccount", EmptyUtil.isEmpty(bill.getDynamicObject("accountbank")) ? "": bill.getDynamicObject("accountbank").getString("bankaccountnumber"));
            ticketBill.put("NameOfCustomerAccount", bill.getString("accountbankname"));
            ticketBill.put("CodeOfBankCustomer", bill.getString("bankcustomercode"));
            // Year and month come from the period date and are written as strings.
            Date date = bill.getDate("period");
            int year = DateUtils.getYear(date);
            int month = DateUtils.getMonth(date);
            ticketBill.put("YearOfBankReconciliationStatement", year + "");
            ticketBill.put("MonthOfBankReconciliationStatement", month + "");
            // PrintTimes stays numeric, unlike the surrounding string fields.
            ticketBill.put("PrintTimes", bill.getLong("printcount"));
            ticketBill.put("PrintDate", EmptyUtil.isEmpty(bill.getDate("printdate")) ? "": DateUtils.formatString(bill.getDate("printdate"), "yyyy-MM-dd"));
            // Balances use toPlainString so a scaled value such as 1E+3 is written as "1000". A
            // missing balance becomes an empty string.
            ticketBill.put("AccountBalanceAtTheEndOfReconciliationCycleAmount", EmptyUtil.isEmpty(bill.getBigDecimal("endacctamount")) ? "": bill.getBigDecimal("endacctamount").toPlainString());
            ticketBill.put("ReserveBalanceAtTheEndOfReconciliationCycle", EmptyUtil.isEmpty(bill.getBigDecimal("endretainamount")) ? "": bill.getBigDecimal("endretainamount").toPlainString());
            ticketBill.put("FrozenBalanceAtTheEndOfReconciliationCycle", EmptyUtil.isEmpty(bill.getBigDecimal("endfreezeamount")) ? "": bill.getBigDecimal("endfreezeamount").toPlainString());
            ticketBill.put("OverdraftBalanceAtEndOfReconciliationCycle", EmptyUtil.isEmpty(bill.getBigDecimal("endoverdraftamount"))? "": bill.getBigDecimal("endoverdraftamount").toPlainString());
            ticketBill.put("AvailableBalanceAtTheEndOfReconciliationCycleAmount", EmptyUtil.isEmpty(bill.getBigDecimal("endavailableamount")) ? "": bill.getBigDecimal("endavailableamount").toPlainString());
            // 对账明细
            DynamicObjectCollection checkDetails = bill.getDynamicObjectCollection("entryentity");
            JSONArray entryEntityJson = new JSONArray();
            // Each reconciliation detail row becomes one element of
            // InformationOfReconcileDetailsTuple. No rows gives an empty array.
            for (DynamicObject checkDetail : checkDetails) {
                JSONObject checkDetailJson = new JSONObject();
                checkDetailJson.put("DateOfBookkeeping", EmptyUtil.isEmpty(checkDetail.getDate("e_bookdate")) ? "": DateUtils.formatString(checkDetail.getDate("e_bookdate"), "yyyy-MM-dd"));
                checkDetailJson.put("TypesOfBusinessProducts", checkDetail.getString("e_bizproduct"));
                checkDetailJson.put("TypeOfSourceDocument", checkDetail.getString("e_sourcedocument"));
                checkDetailJson.put("NumberOfSourceDocument", checkDetail.getString("e_sourcedocumentno"));
                checkDetailJson.put("NotesOfBankElectronicReceipt", checkDetail.getString("e_remark"));
                BigDecimal debitAmount = checkDetail.getBigDecimal("e_debitamount");
                BigDecimal creditAmount = checkDetail.getBigDecimal("e_creditamount");
                // When both amounts are present, the debit is used unless it equals zero, in which
                // case the credit is used: debit 0 and credit 250.00 give "250.00". When one side
                // is null, the other side is used.
                if (debitAmount != null && creditAmount != null) {
                    checkDetailJson.put("TransactionAmount", debitAmount.compareTo(BigDecimal.ZERO) == 0 ? creditAmount.toPlainString() : debitAmount.toPlainString());
                } else {
                    checkDetailJson.put("TransactionAmount", debitAmount == null ? creditAmount.toPlainString() : debitAmount.toPlainString());
                }
                // The credit mark is put as its raw stored value, not converted to a string.
                checkDetailJson.put("IdentificationOfCreditOrDebit", checkDetail.get("e_creditmark"));
                checkDetailJson.put("DebitOrCreditOfBalance", checkDetail.getString("e_balancedirection"));
                checkDetailJson.put("AccountBalance", EmptyUtil.isEmpty(checkDetail.getBigDecimal("e_acctamount")) ? "": checkDetail.getBigDecimal("e_acctamount").toPlainString());
                checkDetailJson.put("TransactionCode", checkDetail.getString("e_transactioncode"));
                checkDetailJson.put("AccountOfCounterparty", checkDetail.getString("e_oppositeacct"));
                checkDetailJson.put("NameOfCounterparty", checkDetail.getString("e_oppositeacctname"));
                checkDetailJson.put("DepositoryBankOfCounterparty", checkDetail.getString("e_oppositebank"));
                checkDetailJson.put("Bookkeeper", checkDetail.getString("e_bookkeeper"));
                Date bookTime = checkDetail.getDate("e_booktime");
                // The booking time is formatted with hyphens, "HH-mm-ss", while dates use
                // "yyyy-MM-dd".
                checkDetailJson.put("TimeOfBookkeeping", EmptyUtil.isEmpty(bookTime) ? "": DateUtils.formatString(bookTime, "HH-mm-ss"));
                checkDetailJson.put("JournalAccountOfBookkeeping", checkDetail.getString("e_bookjournal"));
                checkDetailJson.put("OtherAccountingInformation", checkDetail.getString("e_otherbookinfo"));
                checkDetailJson.put("NumberOfBankElectronicReceipt", checkDetail.getString("e_elecreceiptno"));
                checkDetailJson.put("BusinessSerialNumber", checkDetail.getString("e_businessserialnumber"));
                entryEntityJson.add(checkDetailJson);
            }
            ticketBill.put("InformationOfReconcileDetailsTuple", entryEntityJson);

            // All file service paths of urlentry joined by ";". An empty collection gives an empty
            // string.
            String filePaths = bill.getDynamicObjectCollection("urlentry").stream().map(s -> s.getString("e_fileservicepath")).collect(Collectors.joining(";"));
            ticketBill.put("url", filePaths);
            ticekBills.add(ticketBill);
            returnData.put(bill.getLong("id"), ticekBills);
        }
        return returnData;
    }

    /**
     * getFundBills selects entry fields, so one bill can arrive as several rows. The first row per
     * id is kept, in encounter order, and the non-blank flags of all its rows are comma-joined
     * into the caller's map as a side effect. Rows (1,"A"), (1,""), (1,"B") give one bill 1 and 1
     * -> "A,B". A repeated flag is kept twice, e.g. "A,A".
     */
    private static List<DynamicObject> deduplicateBills(DynamicObjectCollection flatBills, Map<Long, String> bankCheckFlagMap) {
        List<DynamicObject> result = new ArrayList<>(flatBills.size());
        for (DynamicObject bill : flatBills) {
            Long billId = bill.getLong("id");
            String flag = bill.getString("bankcheckflag");

            if (!bankCheckFlagMap.containsKey(billId)) {
                result.add(bill);
                // The first occurrence always gets a map entry, using "" when blank, so later
                // lookups never see a missing key for a kept bill.
                bankCheckFlagMap.put(billId, StringUtils.isNotBlank(flag) ? flag : "");
                continue;
            }

            String existing = bankCheckFlagMap.get(billId);
            // Blank flags on later rows leave the merged value unchanged.
            if (StringUtils.isNotBlank(flag)) {
                bankCheckFlagMap.put(billId, StringUtils.isNotBlank(existing) ? existing + "," + flag : flag);
            }
        }

        return result;
    }

    /**
     * Returns bill id -> receipt JSON list. Bills with no matched receipt are left out, and the
     * map is empty when no receipts load at all.
     */
    public Map<Long, List<JSONObject>> findArchiveByReceipt(String billType, String pageId, Set<Long> ids) {
        logger.info("findArchiveByReceipt 开始联查电子回单 " + billType + ids);
        DynamicObjectCollection flatBills = getFundBills(billType, ids);
        // 1. 按单据去重，合并bankcheckflag
        Map<Long, String> billBankCheckFlagMap = new LinkedHashMap<>();
        List<DynamicObject> deduplicatedBills = deduplicateBills(flatBills, billBankCheckFlagMap);

        Map<Long, List<JSONObject>> returnData = new HashMap<>(deduplicatedBills.size());

        // 未关联交易明细的单据
        List<DynamicObject> billsListBankCheck = new ArrayList<>(10);
        // 交易明细ID
        Set<Long> detailIds = new HashSet<>(10);

        // 根据资金单据获取关联的交易明细
        Map<Long, Set<Long>> detailMap = CasBotpHelper.getBotpTransDetails(ids, billType);

        // Bills with linked details add their detail ids to the receipt-number lookup. Bills
        // without links go to the flag lookup instead.
        for (DynamicObject bill : deduplicatedBills) {
            long billId = bill.getLong("id");
            if (EmptyUtil.isNoEmpty(detailMap) && EmptyUtil.isNoEmpty(detailMap.get(billId))) {
                detailIds.addAll(detailMap.get(billId));
            } else {
                billsListBankCheck.add(bill);
            }
        }

        logger.info("findArchiveByReceipt detailIds: " + detailIds);
        // 2. 查询交易明细关联的回单号
        DynamicObjectCollection details = detailIds.isEmpty() ? new DynamicObjectCollection() : QueryServiceHelper.query("bei_transdetail", "id, matchreceiptentry.e_receiptno receiptno",
                new QFilter[]{new QFilter("id", "in", detailIds)});

        // 按detailId映射回单号
        Map<Long, List<String>> detailReceiptNoMap = new HashMap<>(details.size());
        // Groups receipt numbers per detail id. Blank numbers stay here and are dropped by
        // getReceiptNoSetByDetail.
        for (DynamicObject d : details) {
            detailReceiptNoMap.computeIfAbsent(d.getLong("id"), k -> new ArrayList<>(4)).add(d.getString("receiptno"));
        }
        // A flat list of non-blank numbers for the database filter. Duplicates do no harm in an
        // "in" filter.
        List<String> receiptNos = details.stream().map(detail -> detail.getString("receiptno")).filter(StringUtils::isNotBlank).collect(Collectors.toList());

        // 查询未关联过流水的单据bankcheckflag
        List<String> mergedBankCheckFlags = billsListBankCheck.stream().map(bill -> billBankCheckFlagMap.get(bill.getLong("id"))).filter(EmptyUtil::isNoEmpty).collect(Collectors.toList());
        // bankcheckflag为多个值时按逗号拆分
        List<String> bankCheckFlags = mergedBankCheckFlags.stream().flatMap(s ->  Arrays.stream(s.split(","))).filter(StringUtils::isNotBlank).collect(Collectors.toList());

        // One union of receipts for all bills. Every per-bill match below filters this collection
        // and runs no further queries.
        Collection<DynamicObject> receipts = queryReceipts(receiptNos, bankCheckFlags);

        // When no receipt is found by either key, the empty map is returned.
        if (EmptyUtil.isNoEmpty(receipts)) {
            // Computed once for all ids and read per bill in getJsonReturnData.
            Map<Long, Boolean> journalCheckMap = getIsJournalCheckMap(billType, ids);
            // 付款单、收款单、调拨申请单需重新加载单据分录
            boolean needReloadBill = "cas_paybill".equals(billType) || "cas_recbill".equals(billType) || "cas_transferapply".equals(billType);
            if (needReloadBill) {
                List<Long> billIds = deduplicatedBills.stream().map(b -> b.getLong("id")).collect(Collectors.toList());
                // cas_recbill loads cas_recbill, while cas_paybill and cas_transferapply both load
                // cas_paybill. For a transfer application the ids are already pay bill ids
                // resolved by getFundBills.
                String loadBillType = !"cas_transferapply".equals(billType) && !"cas_paybill".equals(billType) ? "cas_recbill" : "cas_paybill";
                DynamicObject[] billObjs = BusinessDataServiceHelper.load(loadBillType, "id, entry.contractnumber, " +
                        ("cas_paybill".equals(loadBillType) ? "entry.e_payableamt" : "entry.e_receivableamt"),
                        new QFilter[] { new QFilter("id", "in", billIds) });
                deduplicatedBills = Arrays.asList(billObjs);
            }
            // 处理单据级关联
            for (DynamicObject billObj : deduplicatedBills) {
                // Looked up by id from the merged flags. An empty default makes the split below
                // yield no flags.
                String bankCheckFlag = billBankCheckFlagMap.get(billObj.getLong("id"));
                if (bankCheckFlag == null) {
                    bankCheckFlag = "";
                }
                Set<String> splitBankCheckFlag = Arrays.stream(bankCheckFlag.split(",")).filter(StringUtils::isNotBlank).collect(Collectors.toCollection(HashSet::new));

                Set<Long> idsSet = detailMap.get(billObj.getLong("id"));
                List<JSONObject> tickBills = new ArrayList<>(8);

                // Strategy 1: keep the receipts whose number belongs to one of this bill's linked
                // details.
                if(!EmptyUtil.isEmpty(idsSet)){
                    Set<String> receiptNoSet = getReceiptNoSetByDetail(detailReceiptNoMap, idsSet);
                    List<DynamicObject> receiptList = receipts.stream().filter(receipt -> receiptNoSet.contains(receipt.getString("receiptno"))).collect(Collectors.toList());
                    tickBills = getJsonReturnData(receiptList, billObj, billType, pageId, journalCheckMap);
                }
                // ----- 策略2：通过单据上的 bankcheckflag 字段查找 -----
                if (EmptyUtil.isEmpty(idsSet) || tickBills.isEmpty()) {
                    logger.info(billType + billObj.getLong("id") + " BankCheckFlag:" + bankCheckFlag);
                    List<DynamicObject> receiptList = getReceiptByBankCheckFlag(receipts, splitBankCheckFlag);
                    tickBills = getJsonReturnData(receiptList, billObj, billType, pageId, journalCheckMap);
                }

                // 填充单据关联的电子回单信息
                if (!tickBills.isEmpty()) {
                    returnData.put(billObj.getLong("id"), tickBills);
                }
            }
        }
        return returnData;
    }

    /**
     * 查询电子回单信息
     * @param receiptNos // 回单号
     * @param bankCheckFlags // 银行流水
     * @return
     */
    private static Collection<DynamicObject> queryReceipts(List<String> receiptNos, List<String> bankCheckFlags) {
        // The fields cover three users: matchdetailentry for flag matching, file fields for
        // getPdfUrl, and amount and currency for the JSON. Each query is skipped when its key list
        // is empty, so two empty lists give an empty collection.
        String selectFields = "id,bank,fileflag,filepath,biztype,datasource,originalfileid,bankcheckflag,receiptno,fileserverurl,tcpurl,uploadfilename,username,password,validcode," +
                "matchdetailentry,matchdetailentry.e_transdetailid,matchdetailentry.e_bankcheckflag," +
                "amount,currency";
        // 按流水标识和回单号分别查询电子回单后合并
        DynamicObject[] receiptsByBankCheckFlag = new DynamicObject[0];
        if (EmptyUtil.isNoEmpty(bankCheckFlags)) {
            receiptsByBankCheckFlag = BusinessDataServiceHelper.load("bei_elecreceipt", selectFields,
                    new QFilter[]{new QFilter("matchdetailentry.e_bankcheckflag", "in", bankCheckFlags)});
        }
        DynamicObject[] receiptsByReceiptno = new DynamicObject[0];
        if (EmptyUtil.isNoEmpty(receiptNos)) {
            receiptsByReceiptno = BusinessDataServiceHelper.load("bei_elecreceipt", selectFields,
                    new QFilter[]{new QFilter("receiptno", "in", receiptNos)});
        }
        // Flag results go in first. Receipt-number results are added only when their id is new, so
        // a receipt found both ways appears once. The values keep insertion order.
        Map<Long, DynamicObject> receiptMap = new java.util.LinkedHashMap<>(receiptsByBankCheckFlag.length + receiptsByReceiptno.length + 1);
        for (DynamicObject r : receiptsByBankCheckFlag) {
            receiptMap.put(r.getLong("id"), r);
        }
        for (DynamicObject r : receiptsByReceiptno) {
            receiptMap.putIfAbsent(r.getLong("id"), r);
        }
        return receiptMap.values();
    }

    /**
     * A receipt qualifies when any of its matchdetailentry rows carries a flag from the set. An
     * empty set yields an empty list.
     */
    private static List<DynamicObject> getReceiptByBankCheckFlag(Collection<DynamicObject> receipts, Set<String> splitBankCheckFlag) {
        // 按流水标识筛选回单
        List<DynamicObject> receiptList = new ArrayList<>(10);
        for (DynamicObject receipt : receipts) {
            DynamicObjectCollection matchdetailentry = receipt.getDynamicObjectCollection("matchdetailentry");
            List<DynamicObject> existsFlag = matchdetailentry.stream().filter(entry ->
                                    splitBankCheckFlag.contains(String.valueOf(entry.get("e_bankcheckflag")))
                    ).collect(Collectors.toList());
            if (existsFlag.size() > 0) {
                receiptList.add(receipt);
            }
        }
        return receiptList;
    }

    /**
     * Collects the non-blank receipt numbers from all detail ids of one bill. Ids with no queried
     * rows are skipped.
     */
    private static Set<String> getReceiptNoSetByDetail(Map<Long, List<String>> detailReceiptNoMap, Set<Long> idsSet) {
        Set<String> receiptNoSet = new HashSet<>(8);
        for (Long detailId : idsSet) {
            List<String> nos = detailReceiptNoMap.get(detailId);
            if (nos != null) {
                for (String no : nos) {
                    if (StringUtils.isNotBlank(no)) {
                        receiptNoSet.add(no);
                    }
                }
            }
        }
        return receiptNoSet;
    }


    /**
     * Emits one JSON object per receipt, all with the same bill-level fields. A null or empty
     * receipt list gives an empty list.
     */
    private List<JSONObject> getJsonReturnData(List<DynamicObject> receiptList, DynamicObject bill, String billType, String pageId, Map<Long, Boolean> journalCheckMap) {
        List<JSONObject> tickBills = new ArrayList<>(8);
        if (receiptList == null || receiptList.isEmpty()) {
            return tickBills;
        }

        // Contract numbers of all entry rows are comma-joined, but only for pay and receipt bills.
        // Other types send an empty string.
        String contractNumberStr = "";
        if ("cas_paybill".equals(billType) || "cas_recbill".equals(billType)) {
            DynamicObjectCollection col = bill.getDynamicObjectCollection("entry");
            if (col != null) {
                contractNumberStr = StringUtils.join(col.stream().map(dyObj -> dyObj.getString("contractnumber")).toArray(), ",");
            }
        }
        // Sums the entry amounts: payable for pay bills, receivable for receipt bills. Entries of
        // 100 and 50.5 give "150.5". Other types send "0". A transfer application reloaded as a
        // pay bill still has billType cas_transferapply, so both fields stay at their defaults for
        // it.
        BigDecimal amountPayAndRec = BigDecimal.ZERO;
        if ("cas_paybill".equals(billType)) {
            DynamicObjectCollection col = bill.getDynamicObjectCollection("entry");
            if (col != null) {
                for (DynamicObject dyObj : col) {
                    amountPayAndRec = amountPayAndRec.add(dyObj.getBigDecimal("e_payableamt"));
                }
            }
        } else if ("cas_recbill".equals(billType)) {
            DynamicObjectCollection col = bill.getDynamicObjectCollection("entry");
            if (col != null) {
                for (DynamicObject dyObj : col) {
                    amountPayAndRec = amountPayAndRec.add(dyObj.getBigDecimal("e_receivableamt"));
                }
            }
        }

        for (DynamicObject receipt : receiptList) {
            JSONObject ticketBill = new JSONObject();
            // validcode fills both IdentifyingCode and seqNo.
            ticketBill.put("IdentifyingCode", receipt.getString("validcode"));
            ticketBill.put("seqNo", receipt.getString("validcode"));
            ticketBill.put("ContractNumber", contractNumberStr);
            ticketBill.put("AmountPayableAndReceivable", amountPayAndRec.toPlainString());
            ticketBill.put("WhetherInvoiceHasBeenClaimed", "");

            // Defaults to false. It is true only when getIsJournalCheckMap recorded a checked
            // journal for this bill id.
            Boolean ischeck = false;
            Boolean checkVal = journalCheckMap.get(bill.getLong("id"));
            if (checkVal != null) {
                ischeck = checkVal;
            }

            ticketBill.put("WhetherReceiptHasBeenReconciled", ischeck);
            ticketBill.put("WhetherReceiptHasBeenTransferredToBank", "");
            // Only the first URL is sent. An empty list gives an empty url.
            List<String> pdfUrls = getPdfUrl(pageId, receipt);
            if (!pdfUrls.isEmpty()) {
                ticketBill.put("url", pdfUrls.get(0));
            } else {
                ticketBill.put("url", "");
            }
            ticketBill.put("receiptId", receipt.getLong("id") + "");
            ticketBill.put("Currency", receipt.getDynamicObject("currency") == null ? "" : receipt.getDynamicObject("currency").getString("number"));
            // A missing amount is sent as "0".
            ticketBill.put("TransactionAmountInFigures", receipt.getBigDecimal("amount") == null ? BigDecimal.ZERO.toPlainString() : receipt.getBigDecimal("amount").toPlainString());

            tickBills.add(ticketBill);
        }
        return tickBills;
    }


    /**
     * 获取回单附件链接
     *
     * @param pageId  页面id
     * @param receipt 电子回单
     * @return List<String>
     */
    private List<String> getPdfUrl(String pageId, DynamicObject receipt) {
        // With fileflag set, links to the stored file. Otherwise the PDF is rendered from matched
        // print templates. The list is empty on a blank upload name, when no template matches, or
        // after an error.
        List<String> returnUrls = new ArrayList<>(10);

        if (receipt.getBoolean("fileflag")) {
            String uploadfilename = ReceiptPrintHelper.getRealUploadUrl(receipt);
            // originalfileid is preferred over fileserverurl as the imaging file id.
            String fileId = EmptyUtil.isNoEmpty(receipt.getString("originalfileid")) ? receipt.getString("originalfileid") : receipt.getString("fileserverurl");
            logger.info("ElecBillArchiveService.getPdfUrl datasource = " + receipt.getString("datasource") + " uploadfilename = " + uploadfilename + " fileId = " + fileId + " originalfileid = " + receipt.getString("originalfileid"));
            // With no resolvable upload URL, an error is logged and an empty list is returned, so
            // the caller writes an empty url.
            if (StringUtils.isBlank(uploadfilename)) {
                logger.error(receipt.getPkValue() + new BeiBizResource().getNoReceiptnoError());
                return returnUrls;
            }
            // Image-sourced receipts get a URL from the scan service, built from the first enabled
            // image config and the current user's phone. With no enabled config the URL stays ""
            // and is still added.
            if (EmptyUtil.isNoEmpty(fileId) && "image".equals(receipt.getString("datasource"))) {
                Long userId = RequestContext.get().getCurrUserId();
                DynamicObjectCollection users = QueryServiceHelper.query("bos_user", "id,phone", new QFilter("id", "=", userId).toArray());
                DynamicObjectCollection imageConfigs = QueryServiceHelper.query("bas_imageconfig", "imageurl,clientid,clientsecret", new QFilter("enable", "=", "A").toArray());
                String imgsysUrl = "";
                if (EmptyUtil.isNoEmpty(imageConfigs)) {
                    imgsysUrl = ScanSystemFactory.getScanService().getImgsysUrl(
                            imageConfigs.get(0).getString("clientid"),
                            imageConfigs.get(0).getString("clientsecret"),
                            imageConfigs.get(0).getString("imageurl"),
                            users.get(0).getString("phone"),
                            fileId
                    );
                }
                logger.info("imgsysUrl==========================" + imgsysUrl);
                returnUrls.add(imgsysUrl);
            } else {
                // Otherwise the resolved upload URL is used as is.
                returnUrls.add(uploadfilename);
            }
        } else {
            // No stored file: render from the templates matched to bei_elecreceipt in list view
            // for this page.
            String strReceiptID = receipt.getString("id");
            Long receiptID = Long.valueOf(strReceiptID);
            try {
                Map<Object, Set<MatcherTpl>> receiptTemplate = ReceiptPrintHelper.getMatchReceiptTemplate("bei", "bei_elecreceipt", Collections.singleton(receiptID), ViewType.LIST, pageId);
                // Drops the empty-string key before checking whether any template matched.
                receiptTemplate.remove("");
                if (!receiptTemplate.isEmpty()) {
                    // Each matched template adds URLs. The first "print.do" in the URL is replaced
                    // with "download.do" so the link points at the download endpoint.
                    for (MatcherTpl template : receiptTemplate.get(receiptID)) {
                        String templateId = template.getTplId();
                        logger.info("templateForm.keySet=" + templateId);
                        String templateFormId = MetadataDao.getNumberById(templateId);
                        String url = PrintServiceHelper.createPdfUrl(pageId, "bei_elecreceipt", templateFormId, new Long[]{receiptID});
                        if (StringUtils.isNotEmpty(url)) {
                            logger.info("url = " + url);
                            url = url.replaceFirst("print\\.do", "download.do");
                            returnUrls.add(url);
                        } else {
                            // When createPdfUrl returns nothing, doNewPrint is used, and every
                            // attachment path is added with the same endpoint rewrite.
                            PrtAttach attach = ReceiptPrintHelper.doNewPrint(pageId, "bei_elecreceipt", templateId, receipt.get("id"));
                            if (Objects.nonNull(attach)) {
                                List<PrtAttach.AttachDetail> attachDewtail = attach.getAttachDetail();
                                for (PrtAttach.AttachDetail detail : attachDewtail) {
                                    String filePath = detail.getFilePath();
                                    filePath = filePath.replaceFirst("print\\.do", "download.do");
                                    returnUrls.add(filePath);
                                }
                            }
                        }
                    }
                } else {
                    logger.info("none printTemplete");
                }
            } catch (Exception e) {
                logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            }
        }
        return returnUrls;
    }

    /**
     * 按单据类型查询资金单据及其bankcheckflag：
     * 付款单、代付单、收款单、调拨申请单（转查付款单）、上划单、下拨单、汇兑单，其余直接取bankcheckflag
     *
     * @return
     */
    private DynamicObjectCollection getFundBills(String billType, Set<Long> ids) {
        // Aliases make every branch return "id" and "bankcheckflag". Branches that select entry
        // fields return one row per entry, which is why deduplicateBills follows.
        DynamicObjectCollection bills;
        if (SourceBillTypeEnum.PAYBILL.getValue().equals(billType) || SourceBillTypeEnum.AGENTPAYBILL.getValue().equals(billType)) {
            bills = QueryServiceHelper.query(billType, "id, bankcheckentity.ebankcheckflag bankcheckflag, payeracctbank accountbank",
                    new QFilter[]{new QFilter("id", "in", ids)});
        } else if (SourceBillTypeEnum.RECBILL.getValue().equals(billType)) {
            bills = QueryServiceHelper.query(billType, "id, bankcheckentity.ebankcheckflag bankcheckflag, accountbank",
                    new QFilter[]{new QFilter("id", "in", ids)});
        } else if (SourceBillTypeEnum.TRANSFERBILL.getValue().equals(billType)) {
            // A transfer application resolves to pay bills by the pay bill numbers in its entries.
            // The rows returned carry pay bill ids, not transfer application ids.
            List<String> payBillNos = QueryServiceHelper.query(billType, "id, cas_transferapply_entry.e_paybillno paybillno",
                    new QFilter[]{new QFilter("id", "in", ids)}).stream().map(p -> p.getString("paybillno"))
                    .collect(Collectors.toList());
            logger.info(billType + ids + " query cas_paybill paybillNos: " + payBillNos);
            bills = QueryServiceHelper.query(SourceBillTypeEnum.PAYBILL.getValue(), "id, bankcheckentity.ebankcheckflag bankcheckflag",
                    new QFilter[]{new QFilter("billno", "in", payBillNos)});
        } else if (SourceBillTypeEnum.TRANSDOWNBILL.getValue().equals(billType) || SourceBillTypeEnum.TRANSUPBILL.getValue().equals(billType)) {
            bills = QueryServiceHelper.query(billType, "id, entrys.bankcheckflag bankcheckflag",
                    new QFilter[]{new QFilter("id", "in", ids)});
        } else if(SourceBillTypeEnum.EXCHANGEBILL.getValue().equals(billType)) {
            // 汇兑单 买入汇兑、卖出汇兑、手续费关联
            bills = QueryServiceHelper.query(billType,
                    "id, buybankcheckflag || ',' || sellingbankcheckflag || ',' || feebankcheckflag as bankcheckflag",
                    new QFilter[]{new QFilter("id", "in", ids)});
        } else {
            // Any other type reads bankcheckflag from the bill header.
            bills = QueryServiceHelper.query(billType, "id, bankcheckflag",
                    new QFilter[]{new QFilter("id", "in", ids)});
        }
        return bills;
    }

    /**
     * Queries the bank journals generated from these source bills. Only checked journals are
     * recorded, each as true. Bills with no checked journal stay absent, and getJsonReturnData
     * then reports false.
     */
    private Map<Long, Boolean> getIsJournalCheckMap(String billType, Set<Long> ids) {
        QFilter[] journalFilters = new QFilter[] {new QFilter("sourcebilltype", "=", billType),
                new QFilter("sourcebillid", "in", ids)};
        DynamicObjectCollection allJournals = QueryServiceHelper.query("cas_bankjournal", "sourcebillid,ischeck", journalFilters);
        // 存在已对账日记账的单据标记为true
        Map<Long, Boolean> billCheckedMap = new HashMap<>();
        for (DynamicObject j : allJournals) {
            long srcId = j.getLong("sourcebillid");
            if (j.getBoolean("ischeck")) {
                billCheckedMap.put(srcId, true);
            }
        }
        return billCheckedMap;
    }
}
