/*
 * Downloads electronic bank statements for one account through the gateway's statement service and
 * stores them. downElecStatement sends a single request for the whole period, listing all of the
 * account's currencies. It then hands each returned statement to saveStatement, which looks for
 * the existing bank-sourced bill by account, currency and period, creates one if none exists,
 * rewrites its balances and replaces its rows. A failed response ends the call with an error
 * message, and nothing is saved.
 */
package kd.tmc.bei.business.ebservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.bei.business.opservice.param.ElecStatementPram;
import kd.tmc.bei.business.opservice.result.ELecStatementResult;
import kd.tmc.bei.common.enums.BalanceDirectionEnum;
import kd.tmc.bei.common.enums.DataSourceEnum;
import kd.tmc.fbp.common.bean.Reconciliation;
import kd.tmc.fbp.common.bean.ReconciliationRecord;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.CodeRuleHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.EBGatewayClient;

/**
 * 银企接口下载电子对账单：按账户及期间向银行网关请求对账单，每个币别、每个月保存为一张
 * bei_elecstatement（数据来源 bank），重复下载时更新该单据并以银行返回的明细替换原明细。
 */
public class EBStatementService {

    private static final Log logger = LogFactory.getLog(EBStatementService.class);

    /**
     * Service name passed to EBGatewayClient.send.
     */
    private static final String SERVICE = "statement";

    /**
     * Supplies the account and the start and end dates. It is read only by downElecStatement.
     */
    private final ElecStatementPram pram;

    public EBStatementService(ElecStatementPram pram) {
        this.pram = pram;
    }

    /**
     * Returns a result without an error message on success. Each statement is saved separately
     * inside the loop.
     */
    public ELecStatementResult downElecStatement() {
        DynamicObject accountBank = pram.getAccountBank();
        String accNo = accountBank.getString("bankaccountnumber");
        // currency number -> currency of the account
        Map<String, DynamicObject> currencies = new HashMap<>();
        for (DynamicObject row : accountBank.getDynamicObjectCollection("currency")) {
            DynamicObject currency = row.getDynamicObject("fbasedataid");
            if (currency != null) {
                // Currency rows with no base data are skipped. A repeated currency number keeps
                // the last row.
                currencies.put(currency.getString("number"), currency);
            }
        }
        JSONObject request = new JSONObject();
        request.put("accNo", accNo);
        request.put("accName", accountBank.getString("acctname"));
        // Only currency numbers are sent, taken from the map keys.
        request.put("currencies", new ArrayList<>(currencies.keySet()));
        request.put("startDate", DateUtils.formatString(pram.getStartDate(), "yyyy-MM-dd"));
        request.put("endDate", DateUtils.formatString(pram.getEndDate(), "yyyy-MM-dd"));
        JSONObject response = EBGatewayClient.send(SERVICE, request);

        ELecStatementResult result = new ELecStatementResult();
        // A null response also counts as failure, and the message placeholder is then null.
        if (!EBGatewayClient.isSuccess(response)) {
            result.setErrMsg(ResManager.loadKDString("账户%1$s下载电子对账单失败：%2$s", "EBStatementService_0",
                    "tmc-bei-business", accNo, response == null ? null : response.getString("message")));
            return result;
        }
        List<Reconciliation> statements = response.getJSONArray("data").toJavaList(Reconciliation.class);
        for (Reconciliation statement : statements) {
            // The statement's currency number is matched first against the account's own
            // currencies.
            DynamicObject currency = currencies.get(statement.getCurrency());
            if (currency == null) {
                // Currencies not set on the account are looked up by number in bd_currency through
                // the cache.
                currency = TmcDataServiceHelper.loadSingleFromCache("bd_currency", "id,number",
                        new QFilter("number", "=", statement.getCurrency()).toArray());
            }
            saveStatement(accountBank, currency, statement);
        }
        // Logs how many statements the bank returned, not how many bills are new.
        logger.info("account {} statements downloaded: {}", accNo, statements.size());
        return result;
    }

    /**
     * Saves one statement: the bill of the account, currency, period and bank source is updated
     * when it exists, else created; its detail rows are replaced by the bank's.
     */
    private void saveStatement(DynamicObject accountBank, DynamicObject currency, Reconciliation statement) {
        // The bill key is account, currency, period and bank data source. Statements from other
        // sources for the same period are never loaded or changed here.
        Object accountId = accountBank.getPkValue();
        Object currencyId = currency.getPkValue();
        // The period is built by concatenating the statement's year and month and parsing them
        // with the pattern yyyyMM.
        Date period = DateUtils.stringToDate(statement.getYear() + statement.getMonth(), "yyyyMM");
        Date now = DateUtils.getCurrentTime();
        QFilter filter = new QFilter("accountbank", "=", accountId);
        filter.and("currency", "=", currencyId);
        filter.and("period", "=", period);
        filter.and("datasource", "=", DataSourceEnum.FROMBANK.getValue());
        DynamicObject bill = TmcDataServiceHelper.loadSingle("bei_elecstatement", filter.toArray());
        // Fields that fix the bill's identity and ownership are set only when the bill is created.
        // A later download keeps them as they are.
        if (bill == null) {
            bill = TmcDataServiceHelper.newDynamicObject("bei_elecstatement");
            // The account's create org becomes both the bill company and the org for numbering, so
            // the account must have one.
            Object orgId = accountBank.getDynamicObject("createorg").getPkValue();
            bill.set("billstatus", BillStatusEnum.AUDIT.getValue());
            bill.set("company", orgId);
            DynamicObject openOrg = accountBank.getDynamicObject("openorg");
            // Open org and bank are optional and stay null when the account lacks them.
            bill.set("accountcompany", openOrg == null ? null : openOrg.getPkValue());
            bill.set("accountbank", accountId);
            bill.set("currency", currencyId);
            bill.set("period", period);
            bill.set("bank", accountBank.getDynamicObject("bank") == null ? null : accountBank.getDynamicObject("bank").getPkValue());
            bill.set("joindate", DateUtils.getCurrentDate());
            bill.set("jointime", now);
            bill.set("createtime", now);
            bill.set("creator", RequestContext.get().getCurrUserId());
            bill.set("billtype", "bei_elecstatement");
            // The bill number is generated last, so the coding rule receives a bill whose other
            // fields are already filled.
            bill.set("billno", CodeRuleHelper.generateNumber("bei_elecstatement", bill, String.valueOf(orgId), null));
        }
        // The bank's account name takes precedence, and the account's own name is the fallback
        // when the bank sends none.
        bill.set("accountbankname", EmptyUtil.isEmpty(statement.getAccName()) ? accountBank.get("acctname") : statement.getAccName());
        // From here on, fields are rewritten on every download, whether the bill is new or
        // existing.
        bill.set("datasource", DataSourceEnum.FROMBANK.getValue());
        bill.set("isfile", false);
        bill.set("modifytime", now);
        bill.set("modifier", RequestContext.get().getCurrUserId());
        bill.set("identificationissuer", statement.getIdentificationCode());
        bill.set("bankbranchnumber", statement.getBankBranch());
        bill.set("bankcustomercode", statement.getCodeCustomer());
        // amount maps a missing balance to null rather than zero.
        bill.set("endacctamount", amount(statement.getAccountBalance()));
        bill.set("endretainamount", amount(statement.getReserveBalance()));
        bill.set("endfreezeamount", amount(statement.getFrozenBalance()));
        bill.set("endoverdraftamount", amount(statement.getOverdraftBalance()));
        bill.set("endavailableamount", amount(statement.getAvailableBalance()));
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("entryentity");
        // Old rows are cleared before the bank's rows are added, so downloading the same month
        // again does not duplicate rows.
        entries.clear();
        // Rows are numbered from 0 in the order the bank returned them.
        int seq = 0;
        for (ReconciliationRecord detail : statement.getDetails()) {
            DynamicObject entry = entries.addNew();
            entry.set("seq", seq++);
            entry.set("e_accountbank", accountId);
            entry.set("e_currency", currencyId);
            entry.set("e_bookjournal", detail.getJournalAccountOfBookkeeping());
            // Empty date and time strings stay null. Non-empty ones must match the given patterns.
            entry.set("e_bookdate", EmptyUtil.isEmpty(detail.getTransDate()) ? null : DateUtils.stringToDate(detail.getTransDate(), "yyyy-MM-dd"));
            entry.set("e_booktime", EmptyUtil.isEmpty(detail.getTransTime()) ? null : DateUtils.stringToDate(detail.getTransTime(), "yyyy-MM-dd HH:mm:ss"));
            entry.set("e_creditmark", detail.getIdentificationOfCreditOrDebit());
            // Only a mark equal to the debit value fills e_debitamount. Any other mark, null
            // included, fills e_creditamount. Each row sets just one of the two.
            entry.set(BalanceDirectionEnum.DEBIT.getValue().equals(detail.getIdentificationOfCreditOrDebit())
                    ? "e_debitamount" : "e_creditamount", detail.getTransactionAmount());
            entry.set("e_balancedirection", detail.getDebitOrCreditOfBalance());
            entry.set("e_acctamount", amount(detail.getAccountBalance()));
            entry.set("e_oppositeacct", detail.getOppAccNo());
            entry.set("e_oppositeacctname", detail.getOppAccName());
            entry.set("e_remark", detail.getNote());
            entry.set("e_elecreceiptno", detail.getNumberOfBankElectronicReceipt());
            entry.set("e_bizproduct", detail.getTypesOfBusinessProducts());
            entry.set("e_sourcedocument", detail.getTypeOfSourceDocument());
            entry.set("e_sourcedocumentno", detail.getNumberOfSourceDocument());
            entry.set("e_transactioncode", detail.getTransactionCode());
            entry.set("e_bookkeeper", detail.getBookkeeper());
            entry.set("e_otherbookinfo", detail.getOtherAccountingInformation());
            entry.set("e_businessserialnumber", detail.getBusinessSerialNumber());
        }
        // Each statement is saved in its own call, so bills saved earlier in the loop are not
        // undone by a later failure in this method.
        SaveServiceHelper.save(new DynamicObject[] {bill});
    }

    private static BigDecimal amount(String amount) {
        // Null or empty text gives null. Non-numeric text makes the BigDecimal constructor throw
        // NumberFormatException.
        return EmptyUtil.isNoEmpty(amount) ? new BigDecimal(amount) : null;
    }
}
