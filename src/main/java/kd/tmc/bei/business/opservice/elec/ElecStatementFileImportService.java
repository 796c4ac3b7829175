/*
 * Imports one parsed electronic statement file into a bei_elecstatement bill. The JSON operation
 * variable is read as a Reconciliation, and its account number and currency are resolved to
 * bd_accountbanks and bd_currency records. Together with the year-month period and the data
 * source, these pick the bill to update, which is created when none exists. Header balances are
 * overwritten, detail records become entry rows and the file URL becomes a url entry, each
 * replacing or appending according to iscover. After saving, the bill is passed to
 * ElecStatementFileConverterService, which publishes its id to the match queue.
 */
package kd.tmc.bei.business.opservice.elec;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.cache.AppCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.bei.common.enums.BalanceDirectionEnum;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.bean.Reconciliation;
import kd.tmc.fbp.common.bean.ReconciliationRecord;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.CodeRuleHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

public class ElecStatementFileImportService extends AbstractTmcBizOppService {

	private static final Log logger = LogFactory.getLog(ElecStatementFileImportService.class);
	
	/**
	 * Created lazily the first time a saved bill is passed on, then reused for later calls on the
	 * same instance.
	 */
	private ElecStatementFileConverterService elecStatementFileConverterService;
	
	@Override
	public void process(DynamicObject[] dataEntities) throws KDException {
		
		Map<String, String> variables = this.getOperationVariable();
		// Without operation variables there is no file or JSON to import, so the call ends with no
		// error and no save.
		if(variables == null || variables.isEmpty()) {
			logger.error("OperationVariable is null.");
			return;
		}
		String importCancel = null;
		String cacheKey = "";
		// Cancellation is checked only when a pageId is supplied; the flag is kept in the app
		// cache of appId under importCancel followed by that id.
		if (variables.containsKey("pageId")) {
			cacheKey = "importCancel" + variables.get("pageId");
			importCancel = AppCache.get(variables.get("appId")).get(cacheKey, String.class);
		}
		if (Boolean.TRUE.toString().equals(importCancel)) {
			// The flag is removed before throwing so it cancels only this one import, and the next
			// import from the same page goes ahead.
			AppCache.get(variables.get("appId")).remove(cacheKey);
			logger.info("电子对账单引入取消操作");
			throw new KDException(new ErrorCode("", "operation cancel"));
		}
		logger.info("import cancel value {}", importCancel);

		String fileUrl = variables.get("fileurl");
		String jsonStr = variables.get("json");
		String isCover = variables.get("iscover");
		String dataSource = variables.get("datasource");
		Date currentDate = DateUtils.getCurrentDate();
		Timestamp currentTime = DateUtils.getCurrentTime();
		
		Reconciliation reconciliation = JSONObject.parseObject(jsonStr, Reconciliation.class);
		String accNo = reconciliation.getAccNo();
		QFilter accFilter = new QFilter("bankaccountnumber", "=", accNo);
		// The account and currency named in the JSON must resolve here, because later lines read
		// the primary keys of both results directly; an unknown account stops the import.
		DynamicObject queryAcc = TmcDataServiceHelper.loadSingleFromCache("bd_accountbanks",
                "id,createorg,openorg,bank,acctname", accFilter.toArray());
		if (queryAcc == null) {
			throw new KDBizException(ResManager.loadKDString("银行账号%s不存在。", "ElecStatementFileImportService_0",
					"tmc-bei-business", new Object[] {accNo}));
		}
		String currency = reconciliation.getCurrency();
		QFilter curFilter = new QFilter("number", "=", currency).or("name", "=", currency);
		DynamicObject queryCur = TmcDataServiceHelper.loadSingleFromCache("bd_currency",
				"id,number,name", curFilter.toArray());
		String year = reconciliation.getYear();
		String month = reconciliation.getMonth();
		Date period = DateUtils.stringToDate(year + month, "yyyyMM");
		
		Long accountId = (Long) queryAcc.getPkValue();
		QFilter qFilter = new QFilter("accountbank", "=", accountId);
		Long currencyId = (Long) queryCur.getPkValue();
		qFilter.and("currency", "=", currencyId);
		qFilter.and("period", "=", period);
		qFilter.and("datasource", "=", dataSource);
		// Account, currency, period and data source identify the statement, so repeating an import
		// for the same combination loads and updates the existing bill instead of adding one.
		DynamicObject elecStatement = TmcDataServiceHelper.loadSingle("bei_elecstatement", qFilter.toArray());
		if (EmptyUtil.isEmpty(elecStatement)) {
			// A new bill starts in audited status, with company from the account's createorg and
			// accountcompany from its openorg; the bill number comes from the code rule for that
			// org id.
			elecStatement = TmcDataServiceHelper.newDynamicObject("bei_elecstatement");
			Object orgId = queryAcc.getDynamicObject("createorg").getPkValue();
			elecStatement.set("billstatus", BillStatusEnum.AUDIT.getValue());
			elecStatement.set("company", orgId);
			elecStatement.set("accountcompany", queryAcc.getDynamicObject("openorg").getPkValue());
			elecStatement.set("accountbank", accountId);
			elecStatement.set("currency", currencyId);
			elecStatement.set("period", period);
			String accName = reconciliation.getAccName();
			// The account name from the file is used when present; the record's acctname is used
			// only when the file leaves it empty.
			elecStatement.set("accountbankname", 
					EmptyUtil.isEmpty(accName) ? queryAcc.get("acctname"): accName);
			elecStatement.set("bank", queryAcc.getDynamicObject("bank").getPkValue());
			elecStatement.set("joindate", currentDate);
			elecStatement.set("jointime", currentTime);
			elecStatement.set("createtime", currentTime);
			elecStatement.set("creator", RequestContext.get().getCurrUserId());
			elecStatement.set("billtype", "bei_elecstatement");
			String billno = CodeRuleHelper.generateNumber("bei_elecstatement", elecStatement, 
					String.valueOf(orgId), null);
			elecStatement.set("billno", billno);
		}
		// These fields and the closing balances are overwritten on every import, including for an
		// existing bill, and an empty balance string stores null.
		elecStatement.set("datasource", dataSource);
		elecStatement.set("modifytime", currentTime);
		elecStatement.set("modifier", RequestContext.get().getCurrUserId());
		elecStatement.set("identificationissuer", reconciliation.getIdentificationCode());
		elecStatement.set("bankbranchnumber", reconciliation.getBankBranch());
		elecStatement.set("bankcustomercode", reconciliation.getCodeCustomer());
		elecStatement.set("isfile", true);
		elecStatement.set("endacctamount", genAmoutField(reconciliation.getAccountBalance()));
		elecStatement.set("endretainamount", genAmoutField(reconciliation.getReserveBalance()));
		elecStatement.set("endfreezeamount", genAmoutField(reconciliation.getFrozenBalance()));
		elecStatement.set("endoverdraftamount", genAmoutField(reconciliation.getOverdraftBalance()));
		elecStatement.set("endavailableamount", genAmoutField(reconciliation.getAvailableBalance()));
		DynamicObjectCollection entity = elecStatement.getDynamicObjectCollection("entryentity");
		// With iscover "true" all existing detail rows are dropped; any other value, including a
		// missing one, appends to them.
		if ("true".equals(isCover)) {
			entity.clear();
		}
		List<ReconciliationRecord> details = reconciliation.getDetails();
		// Numbering continues from the rows that remain: with three existing rows and cover off,
		// the new rows get seq 3, 4 and so on, and after a clear they start at 0.
		int seq = entity.size();
		for (ReconciliationRecord detail : details) {
			DynamicObject addNew = entity.addNew();
			addNew.set("seq", seq);
			addNew.set("e_accountbank", accountId);
			addNew.set("e_currency", currencyId);
			addNew.set("e_bookjournal", detail.getJournalAccountOfBookkeeping());
			String transDate = detail.getTransDate();
			addNew.set("e_bookdate", EmptyUtil.isEmpty(transDate) ? null: DateUtils.stringToDate(transDate, "yyyy-MM-dd"));
			String transTime = detail.getTransTime();
			addNew.set("e_booktime", EmptyUtil.isEmpty(transTime) ? null: DateUtils.stringToDate(transTime, "yyyy-MM-dd HH:mm:ss"));
			String creditMark = detail.getIdentificationOfCreditOrDebit();
			addNew.set("e_creditmark", creditMark);
			BigDecimal transactionAmount = detail.getTransactionAmount();
			// Only a mark equal to the DEBIT value fills e_debitamount; every other mark,
			// including null, goes to e_creditamount, and the other amount field is left unset.
			if (BalanceDirectionEnum.DEBIT.getValue().equals(creditMark)) {
				addNew.set("e_debitamount", transactionAmount);
			} else {
				addNew.set("e_creditamount", transactionAmount);
			}
			addNew.set("e_balancedirection", detail.getDebitOrCreditOfBalance());
			addNew.set("e_acctamount", genAmoutField(detail.getAccountBalance()));
			addNew.set("e_oppositeacct", detail.getOppAccNo());
			addNew.set("e_oppositeacctname", detail.getOppAccName());
			addNew.set("e_remark", detail.getNote());
			addNew.set("e_elecreceiptno", detail.getNumberOfBankElectronicReceipt());
			addNew.set("e_bizproduct", detail.getTypesOfBusinessProducts());
			addNew.set("e_sourcedocument", detail.getTypeOfSourceDocument());
			addNew.set("e_sourcedocumentno", detail.getNumberOfSourceDocument());
			addNew.set("e_transactioncode", detail.getTransactionCode());
			addNew.set("e_bookkeeper", detail.getBookkeeper());
			addNew.set("e_otherbookinfo", detail.getOtherAccountingInformation());
			addNew.set("e_businessserialnumber", detail.getBusinessSerialNumber());
			seq++;
		}
		DynamicObjectCollection urlEntry = elecStatement.getDynamicObjectCollection("urlentry");
		if ("true".equals(isCover)) {
			urlEntry.clear();
		}
		// Each import adds exactly one file URL row, after the same cover rule as the detail rows.
		DynamicObject urlAddNew = urlEntry.addNew();
		urlAddNew.set("e_fileservicepath", fileUrl);
		
		SaveServiceHelper.save(new DynamicObject[] { elecStatement });
		
		Long id = (Long) elecStatement.getPkValue();
		// The converter is invoked directly, so its publishing happens inside this call right
		// after the save.
		if (EmptyUtil.isNoEmpty(id)) {
			if (elecStatementFileConverterService == null) {
				elecStatementFileConverterService = new ElecStatementFileConverterService();
			}
			logger.info("bei_elecstatement#ofdtopdf,id：{}, billno：{}", id, elecStatement.getString("billno"));
			elecStatementFileConverterService.process(new DynamicObject[] { elecStatement });
		}
	}

	/**
	 * Returns null for an empty string, otherwise a BigDecimal parsed from the text; a non-numeric
	 * value throws NumberFormatException, and since every amount is converted before the save,
	 * nothing is saved.
	 */
	private BigDecimal genAmoutField(String amount) {
		return EmptyUtil.isNoEmpty(amount) ? new BigDecimal(amount): null;
	}
}
