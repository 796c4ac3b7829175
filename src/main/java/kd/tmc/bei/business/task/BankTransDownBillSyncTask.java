/*
 * Runs syncstatus on a schedule for bei_banktransdownbill. The base class resolves the bank
 * accounts, loads the matching bills by accountbank and this filter, and locks each bill before
 * the operation.
 */
package kd.tmc.bei.business.task;

import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;

/**
 * @Description 转账下拨银行回单定时同步状态
 */
public class BankTransDownBillSyncTask extends BeiAccountTask {

	@Override
	public String getAccountKey() {
		return "accountbank";
	}

	@Override
	protected boolean isTaskByAccount() {
		return false;
	}

	@Override
	protected QFilter getQfilter() {
		QFilter filter = new QFilter("paystate", "in", new String[]{BeBillStatusEnum.OS.getValue(), BeBillStatusEnum.BP.getValue(), BeBillStatusEnum.NC.getValue(), BeBillStatusEnum.PS.getValue()});
		filter.and(new QFilter("isbitback","=","0"));
		// Besides the four paystate values and isbitback "0", bills must have billstatus "C"; a
		// literal is compared here, not an enum value.
		filter.and(new QFilter("billstatus", "=", "C"));
		return filter;
	}

	@Override
	protected String getOperationKey() {
		return "syncstatus";
	}

	@Override
	protected String getEntityNumber() {
		return "bei_banktransdownbill";
	}

	@Override
	public boolean isSupportReSchedule() {
		return true;
	}
}
