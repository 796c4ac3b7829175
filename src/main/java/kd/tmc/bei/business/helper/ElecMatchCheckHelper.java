/*
 * Compares, per bank account, currency and day, the totals of electronic receipts
 * (bei_elecreceipt) with the totals of transaction details (bei_transdetail), and stores each
 * outcome as a bei_missingreord row with check type "E". processDataEntity and processBankCheck
 * split the accounts into batches by date, currency and at most 200 ids. For each batch,
 * doBankCheck builds the filters, and getAllElecRecord runs the grouped and joined queries and
 * turns each joined row into a result map. extendCurrency then spreads those maps over every
 * currency set on the account, and mergeMissingRecord updates or creates the stored rows and
 * appends a log line for each run. The other public methods are separate receipt helpers, and
 * every member is static with no shared mutable state.
 */
package kd.tmc.bei.business.helper;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.ExceptionUtils;
import kd.sdk.tmc.bei.extpoint.balance.IBalanceCheckCountErrorDetailExt;
import kd.tmc.bei.business.bean.AccountPredictDateResult;
import kd.tmc.bei.common.enums.DataSourceEnum;
import kd.tmc.bei.common.enums.DetailCorrectTypeEnum;
import kd.tmc.fbp.common.enums.BankFuncEnum;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcParameterHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 电子对账单匹配工具类
 */
public class ElecMatchCheckHelper {

    private static final Log logger = LogFactory.getLog(ElecMatchCheckHelper.class);

    /**
     * Largest number of account ids that doBankCheck gets at once, so each IN filter and each
     * joined query stays bounded; for example, 450 ids run as batches of 200, 200 and 50.
     */
    private static final int ACCOUNT_BATCH = 200;

    /**
     * Receipt fields that getReceiptOriginalInfo copies into the bei_elecreceipt_original
     * snapshot; the same names appear in that method's select list, so both must change together.
     */
    private static final String[] fields = new String[] {"amount", "creditamount", "debitamount", "oppbanknumber",
            "oppbank", "oppunit", "description" };

    /**
     * 全系统账户电子对账单勾对
     *
     * @param bizDate           当天时间
     * @param accountFilter     银行账户 过滤
     * @param filter            每天对账 过滤
     * @param acctMap            银行账户 id=DynamicObject
     * @param acctBank_predictDate 预计日期
     * @return 对账结果
     */
    public static List<Map<String, Object>> getAllElecRecord(Date bizDate, QFilter accountFilter, QFilter filter,
                                                             Map<Object, DynamicObject> acctMap, Map<Long, Date> acctBank_predictDate) {
        // TO_INT turns the match flag into 0 or 1, so the later sum("match") gives the number of
        // matched rows in each group, next to count().
        String accountbankSelectField = "id,company,currency,bank,bankaccountnumber";
        String elecSelectField = "id,company,currency,accountbank,accountbank.bank,bizdate,debitamount,creditamount,TO_INT(ismatch) match";
        String detailSelectField = "id,company,currency,accountbank,accountbank.bank,bizdate,debitamount,creditamount,TO_INT(ismatchereceipt) match";

        //交易明细错误类型过滤，为空时不过滤错误类型
        QFilter errorTypeFilter = buildDetailErrorFilter();
        // When buildDetailErrorFilter returns null, details are limited only by the shared date
        // and account-number filter, so rows of every error type are counted.
        QFilter detailFilter = errorTypeFilter != null ? errorTypeFilter.and(filter) : filter;

        // Receipts are not filtered by account id directly; they are limited to the companies that
        // own the loaded accounts, and the join on company plus account id drops receipts of other
        // accounts later.
        Set<Long> acctCompanyIds = acctMap.values()
                .stream()
                .map(acct -> acct.getLong("company.id"))
                .collect(Collectors.toSet());
        QFilter companyIdFilter = new QFilter("company", "in", acctCompanyIds);

        // Try-with-resources closes every DataSet in reverse order, including on early return or
        // exception, so each derived set below is nested in its own try.
        try (DataSet accountbankDataSet =
                     QueryServiceHelper.queryDataSet("accountbankDataSet", "bd_accountbanks", accountbankSelectField, accountFilter.toArray(), null);
             DataSet elecDataSet =
                     QueryServiceHelper.queryDataSet("elecDataSet", "bei_elecreceipt", elecSelectField, new QFilter[] { companyIdFilter, filter }, "bizdate ASC");
             DataSet detailDataSet =
                     QueryServiceHelper.queryDataSet("detailDataSet", "bei_transdetail", detailSelectField, detailFilter.toArray(), null);
        ) {

            // The CASE expressions give both sides the same sign convention: a negative credit
            // becomes a positive debit, and a negative debit becomes a positive credit. For
            // example, debit 0 and credit -50 give debit 50 and credit null, because a CASE with
            // no matching branch yields null. Grouping by company, account, currency and day then
            // sums the amounts and the match flags and counts the rows.
            try (DataSet elecUpdated = elecDataSet.updateFields(new String[] { "debitamount", "creditamount" },
                            new String[] { "(case when debitamount > 0 then debitamount when creditamount < 0 then creditamount * -1 end)",
                                    "(case when creditamount > 0 then creditamount when debitamount < 0 then debitamount * -1 end)" });
                 DataSet elecGroupByDataSet = elecUpdated.groupBy(
                         new String[] { "company", "accountbank", "currency", "bizdate" })
                         .sum("debitamount").sum("creditamount").sum("match").count().finish();
                 DataSet detailUpdated = detailDataSet.updateFields(new String[] { "debitamount", "creditamount" },
                         new String[] { "(case when debitamount > 0 then debitamount when creditamount < 0 then creditamount * -1 end)",
                                 "(case when creditamount > 0 then creditamount when debitamount < 0 then debitamount * -1 end)" });
                 DataSet detailGroupByDataSet = detailUpdated.groupBy(
                         new String[] { "company", "accountbank", "currency", "bizdate" })
                         .sum("debitamount").sum("creditamount").sum("match").count().finish();
            ) {
                // 银行账户左连
                try (DataSet bankElecDataSet = accountbankDataSet
                        .join(elecGroupByDataSet, JoinType.LEFT).on("company", "company").on("id", "accountbank")
                        .select(new String[] { "id accountbank", "currency accountcurrency", "company", "bank", "bankaccountnumber" },
                                new String[] { "currency", "to_date(to_char(bizdate,'yyyy-MM-dd'),'yyyy-MM-dd') bizdate", "debitamount","creditamount", "match", "count" })
                        .finish(); ) {

                    // Both sides are left-joined from the account set, so an account with no
                    // receipts or no details still yields a row with its id and null date and
                    // amounts. The receipt date is cut to the day so that it can match the detail
                    // date in the full join. In the full join below, a pair is made only when
                    // company, account, day and currency are all equal; otherwise each side stays
                    // as its own half-empty row.
                    try (DataSet bankDetailDataSet = accountbankDataSet
                            .join(detailGroupByDataSet, JoinType.LEFT).on("company", "company").on("id", "accountbank")
                            .select(new String[] { "id accountbank","company","bank","bankaccountnumber" },
                                    new String[] { "currency", "bizdate", "debitamount","creditamount", "match", "count" })
                            .finish();
                    ) {

                        //elec detail join by bank account
                        try (DataSet elecAnddetailDataSet = bankElecDataSet
                                .join(bankDetailDataSet, JoinType.FULL).on("company", "company")
                                .on("accountbank", "accountbank").on("bizdate", "bizdate").on("currency", "currency")
                                .select(
                                        new String[] { "company eleccompany", "accountbank elecaccountbank", "bank elecbank",
                                        "bizdate elecbizdate", "currency eleccurrency",
                                        "debitamount elecdebitamount", "creditamount eleccreditamount", "match elecmatch",
                                        "count eleccount" },
                                        new String[] { "company detailcompany", "accountbank detailaccountbank", "bank detailbank",
                                        "bizdate detailbizdate", "currency detailcurrency",
                                        "debitamount detaildebitamount", "creditamount detailcreditamount", "match detailmatch",
                                        "count detailcount" })
                                .finish();) {
                            // rowList collects the rows that become results, emptyList holds
                            // accounts with no data on either side, and eleRowMap indexes
                            // receipt-only rows for pairing with detail-only rows.
                            List<Row> rowList = new ArrayList<>(10);
                            List<Row> emptyList = new ArrayList<>(10);
                            Map<String, Row> eleRowMap = new HashMap<>(16);
                            // Rows are sorted into four kinds. An account with no dated data on
                            // either side is kept as is. A row with both sides is a result of its
                            // own. A row with only a receipt side is only indexed. A row with only
                            // a detail side is paired with an indexed receipt row if there is one.
                            // A receipt-only row reaches the result only through such a pairing,
                            // and only receipt rows read earlier in this loop can be found.
                            for (Row row : elecAnddetailDataSet) {
                                // These rows come from accounts that had neither receipts nor
                                // details in the date range. Both left joins then gave a null
                                // date, and the full join kept the account on both sides.
                                if(Objects.nonNull(row.get("elecaccountbank")) && Objects.isNull(row.getDate("elecbizdate"))
                                        && Objects.nonNull(row.get("detailaccountbank")) && Objects.isNull(row.getDate("detailbizdate"))) {
                                    //both sides have account but no date
                                    emptyList.add(row);
                                    continue;
                                }
                                if(Objects.nonNull(row.get("elecaccountbank")) && Objects.nonNull(row.get("detailaccountbank"))) {
                                    //elec and detail row
                                    rowList.add(row);
                                    continue;
                                }
                                if(Objects.nonNull(row.get("elecaccountbank"))) {
                                    //elec row
                                    putRowEleMap(row, eleRowMap);
                                    continue;
                                }
                                //detail row
                                Row leftRow = getRowElePairRow(row, eleRowMap);
                                // getSelectRow decides which of the two rows is reported. A detail
                                // row with no receipt row for its account is reported alone, so
                                // its receipt totals are null and count as zero in the balance.
                                if(null != leftRow) {
                                    //paired with an elec row
                                    rowList.add(getSelectRow(leftRow, row));
                                }else {
                                    //no paired elec row
                                    logger.info("no fund right accountBank {} join row", row.get("detailaccountbank"));
                                    rowList.add(row);
                                }
                            }
                            // Accounts with no data are added after the paired rows, so each such
                            // account still gets a result map with all counts and totals null.
                            if(CollectionUtils.isNotEmpty(emptyList)) {
                                rowList.addAll(emptyList);
                            }
                            // dataToMap uses the receipt side first for each header field and
                            // computes the balances and the check result.
                            List<Map<String, Object>> missRecords = rowList.stream()
                                    .map(ElecMatchCheckHelper::dataToMap).collect(Collectors.toList());

                            //按账户预计日期计算结果过滤银行账户
                            Set<Long> allowAccounts = AccountBankHelper
                                    .computerByIds(BankFuncEnum.RECEIPT.getValue(), bizDate, bizDate,
                                            acctBank_predictDate, acctMap.values())
                                    .stream().filter(t -> !t.isPermit()).map(AccountPredictDateResult::getAccountId)
                                    .collect(Collectors.toSet());

                            missRecords = missRecords.stream()
                                    .filter(t -> allowAccounts.contains(Long.parseLong(t.get("accountbank").toString())))
                                    .collect(Collectors.toList());

                            // After this step there is one map per configured currency of each
                            // account in acctMap. Every bizdate is then overwritten with the
                            // requested day, so dates from the grouped rows, or null dates of
                            // empty accounts, do not carry through.
                            missRecords = extendCurrency(missRecords, acctMap);
                            missRecords.forEach(t->t.put("bizdate", bizDate));
                            return missRecords;
                        }
                    }
                }
            }
        }
    }

    /**
     * Each receipt row is stored under two keys. The key "account:" keeps the first receipt row
     * seen for that account, as a fallback for any currency. The key "account:currency" keeps the
     * latest row for that exact currency. For example, account 7 with CNY and then USD rows stores
     * "7:" pointing to the CNY row, plus "7:CNY" and "7:USD".
     */
    private static void putRowEleMap(Row eleRow, Map<String, Row> eleRowMap) {
        //elec row -> accountBank + elec currency -> row
        String key = eleRow.get("elecaccountbank") + ":";
        if (!eleRowMap.containsKey(key)) {
            eleRowMap.put(key, eleRow);
        }
        if (Objects.nonNull(eleRow.get("eleccurrency"))) {
            key = key + eleRow.get("eleccurrency");
            eleRowMap.put(key, eleRow);
        }
    }

    /**
     * An exact account-and-currency match is preferred. Otherwise the first receipt row of the
     * account is returned, so a detail in a currency that has no receipts still pairs with some
     * receipt row of the same account. Null is returned when the account has no receipt row yet.
     */
    private static Row getRowElePairRow(Row detailRow, Map<String, Row> eleRowMap) {
        //detail row -> accountBank + currency, falls back to accountBank only
        String key = detailRow.get("detailaccountbank") + ":";
        Object currency = detailRow.get("detailcurrency");
        if (Objects.nonNull(currency) && Objects.nonNull(eleRowMap.get(key + currency))) {
            return eleRowMap.get(key + currency);
        }
        return eleRowMap.get(key);
    }

    /**
     * A left row with no detail side is a receipt-only group, and the row with the larger count
     * wins: receipt count 3 against detail count 2 returns the receipt row, while a tie returns
     * the detail row. Full pairs from the join are reported on their own and are not indexed, so
     * the left row always lacks a detail side.
     */
    private static Row getSelectRow(Row leftRow, Row rightRow) {
        if(Objects.isNull(leftRow.getLong("detailaccountbank"))) {
            //left row has no detail side, keep the row with the larger count
            long lc = null != leftRow.getLong("eleccount") ? leftRow.getLong("eleccount") : 0L;
            long rc = null != rightRow.getLong("detailcount") ? rightRow.getLong("detailcount") : 0L;
            return lc > rc ? leftRow : rightRow;
        }
        return leftRow;
    }



    /**
     * The result map uses the field names of bei_missingreord, so mapToObject and addNewLog can
     * copy it by key. The stamp time is taken when the map is built.
     */
    private static Map<String, Object> dataToMap(Row row) {
        DetailCorrectTypeEnum checkEnum = getElecCheckResult(row);
        // 转为map
        Map<String, Object> checkMap = new HashMap<>(16);

        checkMap.put("company", getRowNoNull(row, "eleccompany", "detailcompany"));
        checkMap.put("bank", getRowNoNull(row, "elecbank", "detailbank"));
        checkMap.put("accountbank", getRowNoNull(row, "elecaccountbank", "detailaccountbank"));
        checkMap.put("currency", getRowNoNull(row, "eleccurrency", "detailcurrency"));
        checkMap.put("bizdate", getRowNoNull(row, "elecbizdate", "detailbizdate"));

        checkMap.put("detailcount", row.get("detailcount"));
        checkMap.put("detailmatchcount", row.get("detailmatch"));
        checkMap.put("detaildebittotal", row.get("detaildebitamount"));
        checkMap.put("detailcredittotal", row.get("detailcreditamount"));

        checkMap.put("eleccount", row.get("eleccount"));
        checkMap.put("elecmatchcount", row.get("elecmatch"));
        checkMap.put("elecdebittotal", row.get("elecdebitamount"));
        checkMap.put("eleccredittotal", row.get("eleccreditamount"));

        checkMap.put("debitbalance", getRowBalance(row, "detaildebitamount", "elecdebitamount"));
        checkMap.put("creditbalance", getRowBalance(row, "detailcreditamount", "eleccreditamount"));

        checkMap.put("checkresult", checkEnum.getResult());
        checkMap.put("checkresultdesc", checkEnum.getName());
        checkMap.put("correcttype", checkEnum.getValue());

        checkMap.put("modifytime", new Date());
        return checkMap;
    }

    /**
     * Used for the shared header fields: the receipt side wins, and the detail side fills in when
     * the row has no receipt half.
     */
    private static Object getRowNoNull(Row row, String primary,  String fallback) {
        return Objects.nonNull(row.get(primary)) ? row.get(primary) : row.get(fallback);
    }

    /**
     * A missing side counts as zero and the result is always detail minus receipt. For example,
     * detail 100 against receipt 80 gives 20, and detail null against receipt 80 gives -80.
     */
    private static BigDecimal getRowBalance(Row row, String leftField, String rightField) {
        BigDecimal left = row.getBigDecimal(leftField);
        BigDecimal right = row.getBigDecimal(rightField);
        left = Objects.nonNull(left) ? left : BigDecimal.ZERO;
        right = Objects.nonNull(right) ? right : BigDecimal.ZERO;
        return left.subtract(right);
    }

    /**
     * 电子对账单返回稽核结果
     *
     * @param row 稽核结果数据集
     * @return 稽核结果
     */
    private static DetailCorrectTypeEnum getElecCheckResult(Row row) {
        // The result depends on two tests: whether every detail row is matched (count equals match
        // sum), and whether both amount differences are zero. Because Objects.equals treats two
        // nulls as equal, a row with no details passes the first test. All matched with zero
        // differences gives ELEC_COMPLETE. All matched with differences gives DETAIL_LOST. Some
        // unmatched with zero differences gives DETAIL_NOT_MATCH. Some unmatched with differences
        // gives ELEC_LOST.
        BigDecimal debitBalance = getRowBalance(row, "detaildebitamount", "elecdebitamount");
        BigDecimal creditBalance = getRowBalance(row, "detailcreditamount", "eleccreditamount");
        boolean allDetailMatched = Objects.equals(row.getLong("detailcount"), row.getLong("detailmatch"));
        boolean balanceEqual = debitBalance.compareTo(BigDecimal.ZERO) == 0 && creditBalance.compareTo(BigDecimal.ZERO) == 0;
        if (allDetailMatched) {
            return balanceEqual ? DetailCorrectTypeEnum.ELEC_COMPLETE : DetailCorrectTypeEnum.DETAIL_LOST;
        }
        return balanceEqual ? DetailCorrectTypeEnum.DETAIL_NOT_MATCH : DetailCorrectTypeEnum.ELEC_LOST;
    }

    /**
     * The output is built account by account from acctMap, not from missRecords. Records of
     * accounts missing from acctMap are dropped. Records whose currency is not among the account's
     * currencies are dropped. Each configured currency with no record gets a filler from
     * createMissingRecord. Accounts with no record at all are skipped.
     */
    private static List<Map<String, Object>> extendCurrency(List<Map<String, Object>> missRecords, Map<Object, DynamicObject> acctMap) {
        if (CollectionUtils.isEmpty(missRecords)) {
            return missRecords;
        }
        // 按银行账户id分类缺失记录
        Map<Long, List<Map<String, Object>>> acctDataMap =
                missRecords.stream().collect(Collectors.groupingBy(t -> Long.valueOf(t.get("accountbank").toString())));

        List<Map<String, Object>> resRecords = new ArrayList<>(missRecords.size());
        for (Map.Entry<Object, DynamicObject> one : acctMap.entrySet()) {
            Object acctId = one.getKey();
            DynamicObject acct = one.getValue();
            Set<Long> currencyIds = acct.getDynamicObjectCollection("currency").stream()
                    .map(t -> t.getDynamicObject("fbasedataid")).filter(Objects::nonNull)
                    .map(t -> t.getLong("id")).collect(Collectors.toSet());

            List<Map<String, Object>> records = acctDataMap.get(acctId);
            if (CollectionUtils.isEmpty(records)) {
                continue;
            }
            // 相同账户根据币种分类缺失记录，补充币种和记录
            Map<Long, Map<String, Object>> curMap = records.stream().collect(Collectors.toMap(
                    t -> Objects.nonNull(t.get("currency")) ? Long.parseLong(t.get("currency").toString()) : 0L,
                    Function.identity(), (old, incoming) -> old));
            for (Long curId : currencyIds) {
                // 无币种设置为一条缺失记录
                Map<String, Object> dataMap = curMap.get(curId);
                if (Objects.isNull(dataMap)) {
                    dataMap = createMissingRecord(records);
                    dataMap.put("currency", curId);
                }
                resRecords.add(dataMap);
            }
        }
        return resRecords;
    }

    /**
     * The caller passes a non-empty list. A record with an empty currency is copied, not reused,
     * because the caller then sets its currency, and the original may be needed again for the
     * account's other currencies.
     */
    private static Map<String, Object> createMissingRecord(List<Map<String, Object>> records) {
        Optional<Map<String, Object>> find = records.stream().filter(t -> EmptyUtil.isEmpty(t.get("currency"))).findFirst();
        if (find.isPresent()) {
            return new HashMap<>(find.get());
        }

        // When no currency-less record exists, the filler takes its header from the first record.
        // All counts and totals are null, and the result is marked ELEC_COMPLETE.
        DetailCorrectTypeEnum checkEnum = DetailCorrectTypeEnum.ELEC_COMPLETE;
        Map<String, Object> tempMap = records.get(0);
        // 转为map
        Map<String, Object> checkMap = new HashMap<>(16);

        checkMap.put("company", tempMap.get("company"));
        checkMap.put("bank", tempMap.get("bank"));
        checkMap.put("accountbank", tempMap.get("accountbank"));
        checkMap.put("currency", null);
        checkMap.put("bizdate", tempMap.get("bizdate"));

        checkMap.put("detailcount", null);
        checkMap.put("detailmatchcount", null);
        checkMap.put("detaildebittotal", null);
        checkMap.put("detailcredittotal", null);

        checkMap.put("eleccount", null);
        checkMap.put("elecmatchcount", null);
        checkMap.put("elecdebittotal", null);
        checkMap.put("eleccredittotal", null);

        checkMap.put("debitbalance", null);
        checkMap.put("creditbalance", null);

        checkMap.put("checkresult", checkEnum.getResult());
        checkMap.put("checkresultdesc", checkEnum.getName());
        checkMap.put("correcttype", checkEnum.getValue());

        checkMap.put("modifytime", new Date());
        return checkMap;
    }

    /**
     * 分批执行银行账户电子对账单稽核
     * @param idList    银行账户
     * @param bizDate   业务日期
     * @param bankNumber 银行账号
     * @param filterCurrency 过滤币种
     * @return 银行账号：错误信息
     */
    public static Map<Long, String> processBankCheck(List<Long> idList, Date bizDate, String bankNumber, Long filterCurrency) {
        // Splits the ids into batches of ACCOUNT_BATCH and merges the per-batch maps. Since every
        // id is in exactly one batch, later batches add keys and do not overwrite earlier ones.
        logger.info("processBankCheck id size {}, bizdate {}, bankNumber {}, filterCurrency {}", idList.size(),
                DateUtils.formatString(bizDate, "yyyy-MM-dd"), bankNumber, filterCurrency);

        // 银行账号：错误信息
        Map<Long, String> errorMsgMap = new HashMap<>(16);

        //account limit - 200 account
        List<List<Long>> accountPart = Lists.partition(idList, ACCOUNT_BATCH);
        for(List<Long> part : accountPart) {
            Map<Long, String> tempMap = doBankCheck(part, bizDate, bankNumber, filterCurrency);
            if (EmptyUtil.isNoEmpty(tempMap)) {
                errorMsgMap.putAll(tempMap);
            }
        }
        return errorMsgMap;
    }

    /**
     * Same as the four-argument form, with no currency restriction on the results.
     */
    public static Map<Long, String> processBankCheck(List<Long> idList, Date bizDate, String bankNumber) {
        return processBankCheck(idList, bizDate, bankNumber, null);
    }

    private static Map<Long, String> doBankCheck(List<Long> idList, Date bizDate, String bankNumber, Long filterCurrency) {
        QFilter accountFilter = new QFilter("id", "in", idList);
        // The date filter runs from bizDate to the value DateUtils.getDataFormat derives from it
        // with false. A comma-separated bankNumber adds an IN filter on the account number, so
        // "a,b" matches either number.
        Date enddate = DateUtils.getDataFormat(bizDate, false);
        QFilter filter =  new QFilter("bizdate", ">=", bizDate).and("bizdate", "<=", enddate);
        if (StringUtils.isNotEmpty(bankNumber)) {
            String[] number = bankNumber.split(",");
            filter = filter.and("accountbank.bankaccountnumber", "in", number);
        }
        // acctMap is keyed by account id. getAllElecRecord, and extendCurrency through it, use
        // this map to decide which accounts and currencies produce results.
        Map<Object, DynamicObject> acctMap = TmcDataServiceHelper.loadFromCache("am_accountbank",
                "id,name,company,bankaccountnumber,currency", new QFilter("id", "in", idList).toArray());
        Map<Long, Date> acctBank_predictDate = AccountBankHelper.getAcctBankWithPredictDate(acctMap.values(), BankFuncEnum.RECEIPT.getValue());

        Map<Long, String> errorMsgMap = new HashMap<>(16);
        List<Map<String, Object>> allRecords = getAllElecRecord(bizDate, accountFilter, filter, acctMap, acctBank_predictDate);
        // The currency filter runs after extendCurrency, so filler records for other currencies
        // are removed as well.
        if (EmptyUtil.isNoEmpty(filterCurrency)) {
            allRecords = allRecords.stream().filter(t -> Objects.equals(filterCurrency, t.get("currency")))
                    .collect(Collectors.toList());
        }
        // 数值为空直接跳过
        if (CollectionUtils.isEmpty(allRecords)) {
            return errorMsgMap;
        }
        Map<Object, List<Map<String, Object>>> recordMaps = allRecords.stream().filter(t-> Objects.nonNull(t.get("accountbank")))
                .collect(Collectors.groupingBy(t-> t.get("accountbank")));

        // Stored rows are loaded once for the whole batch. Each account in idList is then merged
        // with its own records and its own stored rows, and an account with no records is left
        // untouched.
        Map<Object, List<DynamicObject>> missDbMap = getAllMissingRecord(idList, bizDate);
        for (Long acctId : idList) {
            String errorMsg = mergeMissingRecord(acctId, bizDate, recordMaps.get(acctId), missDbMap.get(acctId));
            if (StringUtils.isNotBlank(errorMsg)) {
                errorMsgMap.put(acctId, errorMsg);
            }
        }
        return errorMsgMap;
    }

    /**
     * Only rows of check type "E" whose bizdate equals the requested date exactly are loaded. The
     * select list includes the entryentity log fields, so addNewLog can append to the loaded
     * collection before saving.
     */
    private static Map<Object, List<DynamicObject>> getAllMissingRecord(List<Long> idList, Date bizDate) {
        QFilter filter = new QFilter("accountbank", "in", idList).and("bizdate", "=", bizDate)
                .and("checktype", "=", "E");
        String selectProp =
                "billno,company,accountbank,currency,bizdate,checktype,checkresult,checkresultdesc,trynum,detailcount,detailmatchcount,eleccount,elecmatchcount"
                        + ",detaildebittotal,detailcredittotal,elecdebittotal,eleccredittotal,debitbalance,creditbalance,correcttype"
                        + ",modifytime,entryentity,edetailcount,edetailmatchcount,eeleccount,eelecmatchcount,edetaildebittotal,edetailcredittotal,eelecdebittotal,eeleccredittotal"
                        + ",edebitbalance,ecreditbalance,lcheckresult,lcheckresultdesc,exectime";
        DynamicObject[] objects = TmcDataServiceHelper.load("bei_missingreord", selectProp, filter.toArray());
        return Arrays.stream(objects).collect(Collectors.groupingBy(t -> t.getLong("accountbank.id")));
    }

    /**
     * Every path returns an empty string, so the caller never adds an entry to its error map from
     * this method.
     */
    private static String mergeMissingRecord(Long acctId, Date bizDate, List<Map<String, Object>> recordList, List<DynamicObject> objectList) {
        if (CollectionUtils.isEmpty(recordList)) {
            logger.info("acctId [{}] bizDate [{}] not exist record", acctId, DateUtils.formatString(bizDate, "yyyy-MM-dd"));
            return "";
        }

        logger.info("acctId [{}] bizDate [{}] recordSize [{}]", acctId, DateUtils.formatString(bizDate, "yyyy-MM-dd"),
                recordList.size());

        // Stored rows are keyed by currency primary key, and 0L is used when the currency is
        // empty, to line up with records whose currency is null. When two rows share a currency,
        // the first one is kept.
        Map<Object, DynamicObject> objectMap = Optional.ofNullable(objectList).orElseGet(ArrayList::new).stream()
                .collect(Collectors.toMap(
                t -> Objects.nonNull(t.getDynamicObject("currency")) ? t.getDynamicObject("currency").getPkValue() : 0L,
                Function.identity(), (old, incoming) -> old));

        List<DynamicObject> addObjects = new ArrayList<>(16);
        List<DynamicObject> updateObjects = new ArrayList<>(16);

        // A record with a stored row of the same currency always refreshes that row and appends a
        // log line. A record with no stored row creates a new row only when its checkresult equals
        // the result of LOST_LST_BALANCE; otherwise it is not saved.
        for (Map<String, Object> rcMap : recordList) {
            if (Objects.isNull(rcMap.get("bizdate"))) {
                rcMap.put("bizdate", bizDate);
            }
            Object curId = rcMap.get("currency");
            if (Objects.isNull(curId)) {
                logger.info("acctId [{}] bizDate [{}] not exist currency", acctId, DateUtils.formatString(bizDate, "yyyy-MM-dd"));
                curId = 0L;
            }
            String result = rcMap.get("checkresult").toString();
            DynamicObject object = objectMap.get(curId);
            if (Objects.nonNull(object)) {
                mapToObject(rcMap, object);
                object.set("modifytime", rcMap.get("modifytime"));
                addNewLog(object, rcMap);
                updateObjects.add(object);
            } else if (DetailCorrectTypeEnum.LOST_LST_BALANCE.getResult().equals(result)) {
                DynamicObject obj = TmcDataServiceHelper.newDynamicObject("bei_missingreord");
                mapToObject(rcMap, obj);
                // New rows start with check type "E", so getAllMissingRecord finds them on the
                // next run, and trynum starts at 0.
                obj.set("checktype", "E");
                obj.set("trynum", 0);
                addNewLog(obj, rcMap);
                addObjects.add(obj);
            }
        }
        if (CollectionUtils.isNotEmpty(addObjects)) {
            logger.info("acctId [{}] bizDate [{}] save object {}", acctId, DateUtils.formatString(bizDate, "yyyy-MM-dd"),
                    addObjects.size());
            // New rows are saved through the save operation of bei_missingreord. Rows that already
            // exist are written with a plain save.
            SaveServiceHelper.saveOperate("bei_missingreord", addObjects.toArray(new DynamicObject[0]),
                    OperateOption.create());
        }
        if (CollectionUtils.isNotEmpty(updateObjects)) {
            logger.info("acctId [{}] bizDate [{}] update object {}", acctId, DateUtils.formatString(bizDate, "yyyy-MM-dd"),
                    updateObjects.size());
            SaveServiceHelper.save(updateObjects.toArray(new DynamicObject[0]));
        }

        return "";
    }

    /**
     * Each call appends one log line to entryentity, taken from the result map. Repeated runs for
     * the same day therefore add lines instead of replacing the previous one.
     */
    private static void addNewLog(DynamicObject obj, Map<String, Object> map) {
        DynamicObjectCollection logList = obj.getDynamicObjectCollection("entryentity");
        DynamicObject row = logList.addNew();
        row.set("edetailcount", map.get("detailcount"));
        row.set("edetailmatchcount", map.get("detailmatchcount"));
        row.set("eeleccount", map.get("eleccount"));
        row.set("eelecmatchcount", map.get("elecmatchcount"));
        row.set("edetaildebittotal", map.get("detaildebittotal"));
        row.set("edetailcredittotal", map.get("detailcredittotal"));
        row.set("eelecdebittotal", map.get("elecdebittotal"));
        row.set("eeleccredittotal", map.get("eleccredittotal"));
        row.set("edebitbalance", map.get("debitbalance"));
        row.set("ecreditbalance", map.get("creditbalance"));
        row.set("lcheckresult", map.get("checkresult"));
        row.set("lcheckresultdesc", map.get("checkresultdesc"));
        row.set("exectime", map.get("modifytime"));
    }

    /**
     * The copied keys match both the map built by dataToMap and the fields of bei_missingreord. A
     * key missing from the map sets its field to null.
     */
    private static void mapToObject(Map<String, Object> map, DynamicObject obj) {
        setProperties(obj, map, "company", "accountbank", "currency", "bizdate", "checkresult", "checkresultdesc",
                "detailcount", "detailmatchcount", "eleccount", "elecmatchcount", "detaildebittotal", "detailcredittotal",
                "elecdebittotal", "eleccredittotal", "debitbalance", "creditbalance", "correcttype");
    }

    private static void setProperties(DynamicObject obj, Map<String, Object> map, String... keys) {
        for (String key : keys) {
            obj.set(key, map.get(key));
        }
    }

    /**
     * Entities are grouped by bizdate and then by currency id, and each group is run as one
     * processBankCheck call with that currency as the filter. Messages for the same account from
     * different groups are joined with ";". For example, "a" and then "b" become "a;b".
     */
    public static Map<Long, String> processDataEntity(DynamicObject[] dataEntities) {
        Map<Date, List<DynamicObject>> dateEntityMap = Arrays.stream(dataEntities)
                .collect(Collectors.groupingBy(d -> d.getDate("bizdate"), Collectors.toList()));
        // 银行账号：错误信息
        Map<Long, String> resMap = new HashMap<>(16);

        for (Map.Entry<Date, List<DynamicObject>> one : dateEntityMap.entrySet()) {
            Date bizDate = one.getKey();
            Map<Long, List<DynamicObject>> currMap = one.getValue().stream().collect(Collectors.groupingBy(
                    t -> t.getDynamicObject("currency").getLong("id")));

            // 同一币种一个批次执行
            for (List<DynamicObject> dataList : currMap.values()) {
                Long currency = dataList.get(0).getDynamicObject("currency").getLong("id");
                List<Long> idList = dataList.stream().map(d -> d.getDynamicObject("accountbank").getLong("id")).distinct()
                        .collect(Collectors.toList());
                logger.info("processDataEntity id size {}", idList.size());
                Map<Long, String> map = processBankCheck(idList, bizDate, null, currency);

                for (Map.Entry<Long, String> cur : map.entrySet()) {
                    Long acct = cur.getKey();
                    String res = resMap.get(acct);
                    res = StringUtils.isBlank(res) ? cur.getValue() : res + ";" + cur.getValue();
                    resMap.put(acct, res);
                }

            }
        }
        return resMap;
    }

    /**
     * The update runs in its own new transaction. A failed save marks it for rollback and
     * rethrows, and the outer catch logs the failure, so the caller never sees an exception. A
     * cancel stores false in isgetreceipt, and anything else stores true.
     */
    public static void setBizBillGetReceipt(String billFormId, Set<Long> billIds, Boolean isCancel) {
        try {
            try (TXHandle tx = TX.requiresNew()) {
                DynamicObject[] bills = BusinessDataServiceHelper.load(billFormId,
                        "id, isgetreceipt",
                        new QFilter[] { new QFilter("id", "in", billIds) });
                for (DynamicObject bill : bills) {
                    bill.set("isgetreceipt", !isCancel); // 取消时置为未获取回单
                }
                try {
                    SaveServiceHelper.save(bills);
                } catch (Exception e) {
                    tx.markRollback();
                    throw e;
                }
            }
        } catch (Exception e) {
            logger.error("setBizBillGetReceipt fail. " + ExceptionUtils.getExceptionStackTraceMessage(e));
        }
    }

    // 电子回单标识为是且收款、付款金额均为0
    public static boolean checkReceiptIsFile(DynamicObject receipt) {
        // Returns true only when fileflag is set and both the credit amount and the debit amount
        // compare equal to zero.
        return receipt.getBoolean("fileflag") && receipt.getBigDecimal("creditamount").compareTo(BigDecimal.ZERO) == 0
                && receipt.getBigDecimal("debitamount").compareTo(BigDecimal.ZERO) == 0;
    }

    /**
     * 银行来源的电子回单按借贷标志用流水上的本方账户、对方账户、户名、开户行赋值
     * @param tranObj  交易流水
     * @param elecObj  电子回单
     */
    public static void setFieldValue(DynamicObject tranObj, DynamicObject elecObj) {
        String oppBankNumber = tranObj.getString("oppbanknumber"); // 对方账号
        String oppUnit = tranObj.getString("oppunit"); // 对方户名
        String oppBank = tranObj.getString("oppbank"); // 对方开户行
        DynamicObject accountBank = tranObj.getDynamicObject("accountbank"); // 银行账户
        String bankAccountNumer = accountBank.getString("bankaccountnumber"); // 银行账号
        String accName = accountBank.getString("acctname"); // 户名
        String bankName = accountBank.getString("bank.name"); // 开户行
        String dataSource = elecObj.getString("datasource"); // 数据来源
        String flag = elecObj.getString("creditdebitflag"); // 借贷标志
        boolean fileFlag = elecObj.getBoolean("fileflag"); // 电子回单标志
        // Only receipts with fileflag set and data source FROMBANK are filled in. For all others,
        // elecObj is left unchanged.
        if (fileFlag && DataSourceEnum.FROMBANK.getValue().equals(dataSource)) {
            // Flag "1" makes the own account the payer (acc fields) and the counterparty the payee
            // (rec fields). Any other value, including null, swaps the two roles.
            if ("1".equals(flag)) {	// 借贷标志为借方，付款企业为银行账户信息
                elecObj.set("accno", bankAccountNumer);
                elecObj.set("accname", accName);
                elecObj.set("bankname", bankName);
                elecObj.set("recno", oppBankNumber);
                elecObj.set("recname", oppUnit);
                elecObj.set("recbankname", oppBank);
            } else {	// 贷方
                elecObj.set("accno", oppBankNumber);
                elecObj.set("accname", oppUnit);
                elecObj.set("bankname", oppBank);
                elecObj.set("recno", bankAccountNumer);
                elecObj.set("recname", accName);
                elecObj.set("recbankname", bankName);
            }
        }
    }

    /**
     * 未勾对的电子回单保存其当前的金额、对方账户等原始信息
     * @param receiptOriginalList 电子流水保存对象集合
     * @param receipt 电子流水当前对象
     */
    public static void getReceiptOriginalInfo(List<DynamicObject> receiptOriginalList, DynamicObject receipt) {
        // Null receipts and receipts already matched are skipped, so only unmatched receipts get a
        // snapshot.
        if (EmptyUtil.isEmpty(receipt) || receipt.getBoolean("ismatch")) {
            return;
        }

        // Only receipts with fileflag set, a non-empty upload file name, and a data source of
        // "image" or "import" are snapshotted.
        if (receipt.getBoolean("fileflag") //电子回单标识
                && EmptyUtil.isNoEmpty(receipt.getString("uploadfilename"))    //电子回单名称
                && ("image".equals(receipt.getString("datasource")) || "import".equals(receipt.getString("datasource")))) {  //数据来源手工导入或从图片识别

            Long receiptId = receipt.getLong("id"); // 获取电子回单单据id
            // 查询保存前电子回单数据
            DynamicObject original = BusinessDataServiceHelper
                    .loadSingle("bei_elecreceipt_original",
                            "elecreceipt, amount, creditamount, debitamount, oppbanknumber, oppbank, oppunit, description",
                            new QFilter[] { new QFilter("elecreceipt", "=", receiptId) });
            // The snapshot row for this receipt is reused when it exists, so there is at most one
            // snapshot per receipt found through this lookup. When none exists, a new row is
            // created and linked by receipt id.
            if (EmptyUtil.isEmpty(original)) {
                original = BusinessDataServiceHelper.newDynamicObject("bei_elecreceipt_original");
                original.set("elecreceipt", receiptId);
            }

            for (String field : fields) {
                original.set(field, receipt.get(field));
            }
            // The snapshot is only collected here. The caller must save the objects in
            // receiptOriginalList.
            receiptOriginalList.add(original);
        }
    }

    /**
     * 构建交易明细错误类型过滤条件
     * @return 过滤条件，为空时不过滤错误类型
     */
    private static QFilter buildDetailErrorFilter() {
        // By default, details whose errortype is "U" or "D" are excluded from the counts. The
        // "bei026" parameter of the root organisation decides whether the extension point below is
        // consulted.
        QFilter defaultFilter = new QFilter("errortype",  "not in", Arrays.asList("U", "D"));
        boolean isCountErrorDetail = TmcParameterHelper.getAppBoolParameter(TmcAppEnum.BEI.getId(),
                OrgUnitServiceHelper.getRootOrgId(), "bei026");
        if (!isCountErrorDetail) {
            // 对账单的错误类型默认filter
            return defaultFilter;
        }
        Set<String> bankNumbers = Collections.emptySet();
        try {
            PluginProxy<IBalanceCheckCountErrorDetailExt> pluginProxy = PluginProxy.create(
                    IBalanceCheckCountErrorDetailExt.class,
                    "kd.sdk.tmc.bei.extpoint.balance.IBalanceCheckCountErrorDetailExt.getBankNumbers");
            // Only the first result from the extension is used. A null or empty result list leaves
            // the bank set empty.
            List<Set<String>> resultList = pluginProxy.callReplace(ext -> ext.getBankNumbers());
            if (resultList != null && !resultList.isEmpty() && resultList.get(0) != null) {
                bankNumbers = resultList.get(0);
            }
        } catch (Exception e) {
            // 扩展插件调用失败时使用默认filter
            logger.warn("buildDetailErrorFilter call ext point error, use default filter", e);
            return defaultFilter;
        }
        // When the extension gives no bank numbers, null is returned, and the caller then counts
        // details of every error type.
        if (bankNumbers.isEmpty()) {
            // 未指定银行时不过滤错误类型
            return null;
        }

        QFilter bankFilter = new QFilter("accountbank.bank.number", "in", bankNumbers);

        // Details pass when their error type is outside "U" and "D", or when the account's bank
        // number is in the extension's set. Details of the listed banks are therefore counted
        // whatever their error type.
        return defaultFilter.or(bankFilter);
    }
}
