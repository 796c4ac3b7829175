/*
 * Validates imported bank transaction detail rows before they are saved, and adds error messages
 * to each failing row instead of throwing. validate first loads the stored records in two batch
 * queries, keyed by id and by detailid, so the per-row checks can use map lookups. Each row then
 * gets the update or new-row checks, an amount check, checks against its bank account and a
 * closed-period check. checkSortNos then runs once over the whole batch. Results of the account
 * checks are cached per account number and day, and two option variables can switch off the
 * interface check and the period check.
 */
package kd.tmc.bei.business.validate.detail;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.tmc.bei.common.enums.ReceredTypeEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BankFuncEnum;
import kd.tmc.fbp.common.helper.BeiParameterHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * Runs as a save-operation validator; every rejection goes through addErrorMessage on the row's
 * ExtendedDataEntity.
 */
public class DetailImportSaveValdator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // Adds to the parent's field list the properties that validate and its helpers read from
        // each data entity.
        List<String> selector = super.getSelector();
        selector.add("receredtype");
        selector.add("claimnoticebillno");
        selector.add("isdowntobankstate");
        selector.add("bankcheckflag");
        selector.add("detailid");
        selector.add("billno");
        selector.add("creditamount");
        selector.add("debitamount");
        selector.add("company");
        selector.add("bizdate");
        selector.add("biztime");
        selector.add("isdownbankjournal");
        selector.add("ismatchereceipt");
        selector.add("accountbank");
        selector.add("currency");
        selector.add("oppbanknumber");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendDetailDatas) throws KDBizException {
        // If an option key is missing, its value stays an empty string; the checks below treat
        // empty the same as "true", so both checks run unless the caller sets the value to
        // something else.
        Map<String, String> variables = getOption().getVariables();
        String checkInterFace = "", settleAccountsInterFace="";
        if(variables.containsKey("checkInterFace")){
            checkInterFace = variables.get("checkInterFace");
        }
        if(variables.containsKey("settleAccountsInterFace")){
            settleAccountsInterFace = variables.get("settleAccountsInterFace");
        }
        // Collects the ids of every configured settlement center; the set stays null when none is
        // configured, and the inner-account check below is skipped in that case.
        QFilter settCenterFilter = new QFilter("settlecenter", "is not null", null);
        DynamicObjectCollection setCenterSettings = QueryServiceHelper.query("ifm_settcentersetting", "settlecenter.id as settlecenter", new QFilter[]{settCenterFilter});
        Set<Long> settleCenterIds = null;
        if (EmptyUtil.isNoEmpty(setCenterSettings)) {
            settleCenterIds = setCenterSettings.stream().map(s -> s.getLong("settlecenter")).collect(Collectors.toSet());
        }

        // Null or blank detailid values are dropped so they take no part in the duplicate lookup.
        List<Object> detailIds = Arrays.stream(extendDetailDatas).map(ExtendedDataEntity::getDataEntity)
                .map(b -> b.get("detailid")).filter(Objects::nonNull)
                .filter(c -> !c.toString().trim().isEmpty())
                .collect(Collectors.toList());
        // Ids are present only for rows that already exist; new rows add nothing here.
        List<Object> ids = Arrays.stream(extendDetailDatas).map(ExtendedDataEntity::getDataEntity)
                .map(b -> b.get("id")).filter(Objects::nonNull)
                .filter(c -> !c.toString().trim().isEmpty())
                .collect(Collectors.toList());
        // One query finds every stored import sharing any detailid in the batch, including the
        // stored copies of rows being edited, which updateDataValidate must then exclude.
        DynamicObjectCollection prefDatas = QueryServiceHelper.query("bei_betransdetail_imp", "id,detailid",
                new QFilter[]{new QFilter("detailid", "in", detailIds)});
        // Loads the persisted status flags of the edited rows, so the update checks judge the
        // stored state rather than the values being imported.
        DynamicObjectCollection dataBaseDatas = QueryServiceHelper.query("bei_betransdetail_imp",
                "id,receredtype,claimnoticebillno,isdowntobankstate,isdownbankjournal,ismatchereceipt",
                new QFilter[]{new QFilter("id", "in", ids)});

        // Several stored rows may share one detailid, so each key maps to a list.
        Map<Object, List<DynamicObject>> prefDatasMapping = prefDatas.stream().filter(Objects::nonNull)
                .collect(Collectors.groupingBy(o -> o.get("detailid")));

        Map<Long, DynamicObject> dataBaseDatasMapping = dataBaseDatas.stream().filter(Objects::nonNull)
                .collect(Collectors.toMap(o -> o.getLong("id"), o -> o));
        // Cache keyed "accountNumber;yyyy-MM-dd"; it holds the messages from the account checks so
        // later rows with the same account and day reuse them.
        Map<String, List<String>> accCheckResult = new HashMap<>(16);
        for (ExtendedDataEntity extendDetailData : extendDetailDatas) {
            DynamicObject dataEntity = extendDetailData.getDataEntity();
            // Rows loaded from the database are edits of existing imports and get the stricter
            // status checks; all other rows are new.
            boolean fromDatabase = dataEntity.getDataEntityState().getFromDatabase();
            //如果不是新页面还需要校验收款收款认领
            if (fromDatabase) {
                updateDataValidate(extendDetailData, prefDatasMapping, dataBaseDatasMapping);
            } else {
                newDataValidate(extendDetailData, prefDatasMapping);
            }
            // A null amount counts as zero, so a row with only one side filled in can still pass.
            BigDecimal creditAmt = Optional.ofNullable(dataEntity.getBigDecimal("creditamount")).orElse(BigDecimal.ZERO);// 贷方金额
            BigDecimal debitAmt = Optional.ofNullable(dataEntity.getBigDecimal("debitamount")).orElse(BigDecimal.ZERO);// 借方金额
            // Exactly one side must be non-zero: credit 100 and debit 0 passes, while 0/0 or
            // 100/50 is rejected.
            if ((creditAmt.compareTo(BigDecimal.ZERO) == 0 && debitAmt.compareTo(BigDecimal.ZERO) == 0) ||
                    (creditAmt.compareTo(BigDecimal.ZERO) != 0 && debitAmt.compareTo(BigDecimal.ZERO) != 0)) {
                // 贷方金额和借方金额不能同时为 0 或 同时不为 0
                this.addErrorMessage(extendDetailData, ResManager.loadKDString("交易明细中的收付款金额不合法，不能导入。", "TransDetailImportNewOp_1",
                        "tmc-bei-business"));
            }
            // 校验银行账户
            DynamicObject accountBank = dataEntity.getDynamicObject("accountbank");

            // The normalized date is used in every date comparison below and in the cache key; the
            // period check further down uses the raw date instead.
            Date bizdate = DateUtils.getDataFormat(dataEntity.getDate("bizdate"), true);
            if (EmptyUtil.isNoEmpty(accountBank)) {
                QFilter qFilter = new QFilter("id", "=", accountBank.getPkValue());
                // Replaces the reference held on the row with a cached load carrying the fields
                // needed below: currency entries, flags, bank and company.
                accountBank = TmcDataServiceHelper.loadSingleFromCache("bd_accountbanks", "id,name,bankaccountnumber,isvirtual,issetbankinterface,currency,bank,company",
                        qFilter.toArray());
                //相同收款账号在同一个交易日期下只需要校验一次即可
                String bankNumber = accountBank.getString("bankaccountnumber");
                // 收支币种必须在银行账户的币种包含
                DynamicObject currency = dataEntity.getDynamicObject("currency");
                DynamicObjectCollection accountCurrency = accountBank.getDynamicObjectCollection("currency");
                // Matches the row's currency number against the fbasedataid number of each
                // currency entry on the account; for example, an account holding CNY and USD
                // rejects an EUR row.
                List<DynamicObject> sameCur = accountCurrency.stream().filter(s -> s.get("fbasedataid.number").equals(currency.getString("number"))).collect(Collectors.toList());
                if (sameCur.size() == 0) {
                    this.addErrorMessage(extendDetailData, ResManager.loadKDString("填写的币种在对应银行账户中不存在，请先维护对应币种再导入。", "TransDetailImportNewOp_4",
                            "tmc-bei-business"));
                }
                // The key has day granularity, so two rows for the same account on the same day
                // share one result.
                List<String> checkResult = accCheckResult.getOrDefault(bankNumber + ";" + DateUtils.formatString(bizdate, "yyyy-MM-dd"), null);
                // Earlier messages are replayed without querying again; an empty stored list means
                // that key passed, and the checks are run again.
                if (checkResult != null && !checkResult.isEmpty()) {
                    for (String result : checkResult) {
                        this.addErrorMessage(extendDetailData, result);
                    }
                } else {
                    // Collects every message from this block so it can be stored in the cache
                    // under the key.
                    List<String> checkList = new ArrayList<>(10);
                    boolean isvirtual = accountBank.getBoolean("isvirtual");
                    if (isvirtual) {
                        String message = ResManager.loadKDString("银行账户【%s】的银行类别是虚拟银行，不能导入。",
                                "TransDetailImportNewOp_2", "tmc-bei-business", bankNumber);
                        this.addErrorMessage(extendDetailData, message);
                        checkList.add(message);
                    }
                    // Applies only to accounts flagged issetbankinterface; the result depends on
                    // the company parameter and on the function entries in am_accountbank.
                    if(EmptyUtil.isEmpty(checkInterFace) || "true".equals(checkInterFace)) {
                        boolean issetBankInterface = accountBank.getBoolean("issetbankinterface");
                        if (issetBankInterface) {
                            DynamicObject company = accountBank.getDynamicObject("company");
                            // 根据银行账户id，找到银福接口子申请 预计开通时间
                            boolean isPredictOpenDate = BeiParameterHelper.getAppBoolParameter(Long.parseLong(company.getPkValue().toString()), "bei008");
                            if (isPredictOpenDate) {
                                // 银福接口申请的数据。
                                QFilter queryFilter = new QFilter("id", "=", accountBank.getLong("id")).and("entry.e_enable", "=", "1")
                                        .and("entry.e_bankfunction", "=", BankFuncEnum.QUERY.getValue());
                                DynamicObjectCollection banks = QueryServiceHelper.query("am_accountbank", "id,bankaccountnumber,entry,entry.e_predictopendate", new QFilter[]{queryFilter});
                                if (!EmptyUtil.isEmpty(banks)) {
                                    // Only the first returned row's predicted open date is
                                    // checked.
                                    if (banks.get(0).getDate("entry.e_predictopendate") != null) {
                                        Date predictOpendate = DateUtils.getDataFormat(banks.get(0).getDate("entry.e_predictopendate"), true);
                                        // Equal days are rejected too; only a transaction day
                                        // strictly before the predicted open date passes.
                                        if (bizdate.compareTo(predictOpendate) >= 0) {
                                            // 交易日期 >= 预计开通时间, 说明日记账在中台开通了
                                            String message = ResManager.loadKDString("银行账户“%s”已开通银企接口且交易日期大于等于该账户银企接口查询功能的预计开通时间，不能导入。",
                                                    "TransDetailImportNewOp_3", "tmc-bei-business", bankNumber);
                                            this.addErrorMessage(extendDetailData, message);
                                            checkList.add(message);
                                        }
                                    } else {
                                        // 若预计开通时间为空，则表示银行账户在中台开通了
                                        String message = getOpenInterFaceMsg(bankNumber);
                                        this.addErrorMessage(extendDetailData, message);
                                        checkList.add(message);
                                    }
                                } else {
                                    // 此分支是开通查询之外的其他功能
                                    queryFilter = new QFilter("id", "=", accountBank.getLong("id")).and("entry.e_enable", "=", "1")
                                            .and("entry.e_bankfunction", "!=", BankFuncEnum.QUERY.getValue());
                                    banks = QueryServiceHelper.query("am_accountbank", "id,bankaccountnumber", new QFilter[]{queryFilter});
                                    if (banks == null || banks.isEmpty()) {
                                        // 若为空，则说明银行账户在中台开通了
                                        String message = getOpenInterFaceMsg(bankNumber);
                                        this.addErrorMessage(extendDetailData, message);
                                        checkList.add(message);
                                    }
                                }
                            } else {
                                // 若未启用银企接口启用且允许通过接口获取资金业务单据参数，
                                // 一旦该银行账户开通银企接口后，只允许通过接口获取银行交易明细。
                                String message = getOpenInterFaceMsg(bankNumber);
                                // With the parameter off, any account flagged with the bank
                                // interface is rejected whatever its dates.
                                this.addErrorMessage(extendDetailData, message);
                                checkList.add(message);
                            }
                        }
                    }
                    //结算中心内部账户已初始化时，交易日期必须小于初始化的余额日期
                    Long bankid = accountBank.getDynamicObject("bank").getLong("id");
                    if (settleCenterIds != null && settleCenterIds.contains(bankid)) {
                        QFilter qFilterIfm = new QFilter("isinit", "=", "1");
                        qFilterIfm.and("inneraccount.number", "=", bankNumber);
                        // The initialized inner account is found by matching its number to the
                        // bank account number, and only the first record's amountdate is used.
                        DynamicObjectCollection innerAccountInit = QueryServiceHelper.query("ifm_inneraccountinit", "amountdate", new QFilter[]{qFilterIfm});
                        if (EmptyUtil.isNoEmpty(innerAccountInit)) {
                            Date bankDate = DateUtils.getDataFormat(innerAccountInit.get(0).getDate("amountdate"), true);
                            // Same-day rows fail as well; the transaction day must be strictly
                            // earlier than the balance date.
                            if (bizdate.compareTo(bankDate) >= 0) {
                                String message = ResManager.loadKDString("导入交易明细的银行账户是初始化的结算中心内部账户，此交易明细的交易日期需小于该内部账户对应的余额日期。",
                                        "TransDetailImportNewOp_6", "tmc-bei-business");
                                this.addErrorMessage(extendDetailData, message);
                                checkList.add(message);
                            }
                        }
                    }
                    // The list is stored even when empty, and a later row with the same key then
                    // runs these checks again.
                    accCheckResult.put(bankNumber + ";" + DateUtils.formatString(bizdate, "yyyy-MM-dd"), checkList);
                }
                // Lies outside the cached block, so it runs for every row, including rows that
                // share an account and day.
                if(EmptyUtil.isEmpty(settleAccountsInterFace) || "true".equals(settleAccountsInterFace)) {
                    DynamicObject company = accountBank.getDynamicObject("company");
                    // The closed-period check runs only when the company's "bei015" app parameter
                    // is false.
                    boolean isPermitClose = BeiParameterHelper.getAppBoolParameter(Long.parseLong(company.getPkValue().toString()), "bei015");
                    if(!isPermitClose) {
                        //查询出账户对应公司下的会计期间类型
                        QFilter queryFilter = new QFilter("org", "=", company.getPkValue());
                        // The company's cash management init supplies the period type; without one
                        // the check is skipped.
                        DynamicObject casInit = QueryServiceHelper.queryOne("cas_cashmgtinit", "id,periodtype", new QFilter[]{queryFilter});
                        if (EmptyUtil.isNoEmpty(casInit)) {
                            Long periodType = casInit.getLong("periodtype");
                            if (EmptyUtil.isNoEmpty(periodType)) {
                                //取当前交易明细单据的业务日期
                                Date detailBizDate = dataEntity.getDate("bizdate");
                                //查询期间类型下的所有期间
                                QFilter typeFilter = new QFilter("group", "=", periodType);
                                Map<Object, DynamicObject> periods = BusinessDataServiceHelper.loadFromCache("bd_periodoutline_tree", "id,outlinebegindate,outlineenddate", new QFilter[]{typeFilter});
                                // Finds outlines of that period type whose begin and end dates
                                // contain the raw transaction date, both ends inclusive, comparing
                                // milliseconds; the first match is used.
                                List<DynamicObject> period = periods.values().stream().filter(e -> detailBizDate.getTime() - e.getDate("outlinebegindate").getTime() >= 0
                                        && detailBizDate.getTime() - e.getDate("outlineenddate").getTime() <= 0
                                ).collect(Collectors.toList());
                                if (period.size() > 0) {
                                    DynamicObject periodData = period.get(0);
                                    QFilter peFilter = new QFilter("periodoutline", "=", periodData.getLong("id"));
                                    DynamicObjectCollection bdPeriods = QueryServiceHelper.query("bd_period", "id,name,begindate,enddate", new QFilter[]{peFilter});
                                    // Inside that outline, picks the first bd_period whose
                                    // inclusive date range contains the transaction date.
                                    Optional<DynamicObject> per = bdPeriods.stream().filter(e -> detailBizDate.getTime() - e.getDate("begindate").getTime() >= 0
                                            && detailBizDate.getTime() - e.getDate("enddate").getTime() <= 0
                                    ).findFirst();
                                    if (per.isPresent()) {
                                        DynamicObject perData = per.get();
                                        QFilter filter = new QFilter("org", "=", company.getPkValue());
                                        filter.and(new QFilter("period", "=", perData.getLong("id")));
                                        DynamicObjectCollection finalCheckOuts = QueryServiceHelper.query("cas_finalcheckout", "id,checkoutstatus", new QFilter[]{filter});
                                        // Rejects only when the first checkout record of the
                                        // company and period has status "3"; no record means the
                                        // row passes.
                                        if (finalCheckOuts.size() > 0 && "3".equals(finalCheckOuts.get(0).getString("checkoutstatus"))) {
                                            String message = String.format(ResManager.loadKDString("该交易明细对应的会计期间【%s】已结账，请先进行反结账再导入该笔交易明细。",
                                                    "TransDetailImportNewOp_18", "tmc-bei-business"), perData.getString("name"));
                                            this.addErrorMessage(extendDetailData, message);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Runs after every row has been checked, over the whole batch, whatever errors were added
        // above.
        checkSortNos(extendDetailDatas);
    }

    /**
     * Requires sort numbers to be all filled or all empty within each account-and-currency group
     * of the current batch.
     */
    private void checkSortNos(ExtendedDataEntity[] extendDetailDatas) {
        List<DynamicObject> details = Arrays.stream(extendDetailDatas).map(ExtendedDataEntity::getDataEntity).collect(Collectors.toList());
        // Key is account number + "---" + currency number; a missing account or currency becomes
        // the literal "accountbank" or "currency".
        Map<String, List<DynamicObject>> groupMap = details.stream().collect(Collectors.groupingBy(v ->
                (v.getDynamicObject("accountbank") == null ? "accountbank" : v.getDynamicObject("accountbank").getString("bankaccountnumber"))
                        + "---" + (v.getDynamicObject("currency") == null ? "currency" : v.getDynamicObject("currency").getString("number"))));
        Map<String, Boolean> checkFlagMap = new HashMap<>(16);
        for(Map.Entry<String, List<DynamicObject>> entry : groupMap.entrySet()) {
            List<DynamicObject> dataList = entry.getValue();
            // A sortno of 0 counts as not filled in.
            List<Integer> sortNoList = dataList.stream().map(b -> b.getInt("sortno")).filter(c -> c != 0).collect(Collectors.toList());
            // Flags partial filling: in a group of three with sort numbers 1, 2 and 0, two of
            // three are filled, so the flag is true; all zero or all filled gives false.
            boolean checkFlag = sortNoList.size() > 0 && sortNoList.size() < dataList.size();
            checkFlagMap.put(entry.getKey(), checkFlag);
        }
        // Builds the key again for each row; it must match the grouping expression exactly, or the
        // lookup fails.
        for(ExtendedDataEntity extendedDataEntity : extendDetailDatas) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            DynamicObject accountBank = dataEntity.getDynamicObject("accountbank");
            String acctBankPropVal = accountBank == null ? "accountbank" : accountBank.getString("bankaccountnumber");
            DynamicObject currency = dataEntity.getDynamicObject("currency");
            String currencyPropVal = currency == null ? "currency" : currency.getString("number");
            String key = acctBankPropVal + "---" + currencyPropVal;
            // Every row in a flagged group gets the message, including the rows that do have a
            // sort number.
            if(checkFlagMap.get(key)) {
                String errMsg = String.format(ResManager.loadKDString("账户“%1$s”（%2$s）本次导入数据中只有部分填写了排序号，请全部填写排序号后再导入；也可以全部清空，系统将自动根据数据导入时间进行排序。",
                        "DetailImportSaveValdator_1", "tmc-bei-business"), acctBankPropVal, currencyPropVal);
                this.addErrorMessage(extendedDataEntity, errMsg);
            }
        }
    }

    /**
     * 更新时候的校验
     *
     * @param extendDetailData
     * @param prefDatasMapping
     * @param dataBaseDatasMapping
     */
    private void updateDataValidate(ExtendedDataEntity extendDetailData, Map<Object, List<DynamicObject>> prefDatasMapping, Map<Long, DynamicObject> dataBaseDatasMapping) {
        // Looks up the stored copy by id, so every check below reads the persisted flags loaded in
        // validate.
        DynamicObject detailData = extendDetailData.getDataEntity();
        DynamicObject dataBaseData = dataBaseDatasMapping.get(detailData.getLong("id"));
        //校验收款认领状态
        String receredType = dataBaseData.getString("receredtype");
        // Any of the three receipt statuses (confirmed, partly confirmed, no confirmation needed)
        // rejects the overwrite; each adds its own message.
        if (ReceredTypeEnum.RECERED.getValue().equals(receredType)) {
            this.addErrorMessage(extendDetailData, ResManager.loadKDString("操作失败，交易明细状态为已确认。", "CAS-E-846330",
                    "tmc-bei-business"));
        }
        if (ReceredTypeEnum.PARTCONFIRM.getValue().equals(receredType)) {
            this.addErrorMessage(extendDetailData, ResManager.loadKDString("操作失败，交易明细状态为部分确认。", "CAS-E-186718",
                    "tmc-bei-business"));
        }
        if (ReceredTypeEnum.NONEEDCONFIRM.getValue().equals(receredType)) {
            this.addErrorMessage(extendDetailData, ResManager.loadKDString("操作失败，交易明细为无需确认。", "CAS-E-523864",
                    "tmc-bei-business"));
        }
        //校验是否存在收款通知
        String claimNotice = dataBaseData.getString("claimnoticebillno");
        if (StringUtils.isNotEmpty(claimNotice)) {
            this.addErrorMessage(extendDetailData, ResManager.loadKDString("操作失败，交易明细已存在收款认领通知。", "TransDetailImportNewOp_9",
                    "tmc-bei-business"));
        }
        //校验是否已经下推对账单
        boolean isDownloadToBankState = dataBaseData.getBoolean("isdowntobankstate");
        if (isDownloadToBankState) {
            this.addErrorMessage(extendDetailData, ResManager.loadKDString("操作失败，交易明细已下推对账单。", "TransDetailImportNewOp_10",
                    "tmc-bei-business"));
        }
        //校验是否已经下载日记账
        boolean isDownBankJournal = dataBaseData.getBoolean("isdownbankjournal");
        if (isDownBankJournal) {
            this.addErrorMessage(extendDetailData, ResManager.loadKDString("操作失败，交易明细已下载日记账。", "TransDetailImportNewOp_13",
                    "tmc-bei-business"));
        }
        //校验是否已经匹配电子回单
        boolean isMatchEreceipt = dataBaseData.getBoolean("ismatchereceipt");
        if (isMatchEreceipt) {
            this.addErrorMessage(extendDetailData, ResManager.loadKDString("该交易明细数据已匹配电子回单，不能被覆盖。", "TransDetailImportNewOp_15",
                    "tmc-bei-business"));
        }
        // The string form of detailid is looked up in the map grouped from the query results.
        String detailId = detailData.getString("detailid");
        if (prefDatasMapping.containsKey(detailId)) {
            // The row's own stored record is skipped by comparing ids; for example, if row 10
            // shares its detailid with stored rows 10 and 11, row 11 causes the rejection.
            boolean isSameDetailId = prefDatasMapping.get(detailId).stream().anyMatch(item -> item.getLong("id") != detailData.getLong("id"));
            if (isSameDetailId) {
                String errMsg = String.format(ResManager.loadKDString("导入失败，已存在相同流水号“%s”的记录。",
                        "TransDetailImportNewOp_7", "tmc-bei-business"), detailId);
                this.addErrorMessage(extendDetailData, errMsg);
            }
        }
    }

    /**
     * 新增时候的校验
     *
     * @param extendDetailData 数据
     * @param prefDatasMapping 历史数据
     */
    private void newDataValidate(ExtendedDataEntity extendDetailData, Map<Object, List<DynamicObject>> prefDatasMapping) {
        DynamicObject detailData = extendDetailData.getDataEntity();
        // A new row without a detailid skips the duplicate check entirely.
        Object detailId = detailData.get("detailid");
        if (null == detailId || detailId.toString().trim().isEmpty()) {
            return;
        }
        // A new row has no stored copy, so any stored record with the same detailid is a
        // duplicate; only stored records are compared, not other rows in this batch.
        boolean exists = prefDatasMapping.containsKey(detailId);
        if (exists) {
            String errMsg = String.format(ResManager.loadKDString("导入失败，已存在相同流水号“%s”的记录。",
                    "TransDetailImportNewOp_7", "tmc-bei-business"), detailId);
            this.addErrorMessage(extendDetailData, errMsg);

        }
    }

    /**
     * Shared by the three interface-rejection branches; puts the account number into the localized
     * message.
     */
    private String getOpenInterFaceMsg(String bankNum) {
        return ResManager.loadKDString("银行账户：%s已开通银企接口，不能导入。", "TransDetailImportNewOp_16",
                "tmc-bei-business", bankNum);
    }

}
