/*
 * Runs syncstatus on a schedule for bei_bankpaybill records linked through accountbank to the
 * selected bank accounts, using the base class's per-record mutex path.
 */
package kd.tmc.bei.business.task;

import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;

/**
 * 付款银行回单定时同步状态
 */
public class BankPayBillSyncTask extends BeiAccountTask {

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
		// Unlike the other sync tasks, this one filters on bankpaystate and adds no billstatus
		// condition.
		QFilter filter = new QFilter("bankpaystate", "in", new String[]{BeBillStatusEnum.OS.getValue(), BeBillStatusEnum.BP.getValue(), BeBillStatusEnum.NC.getValue(), BeBillStatusEnum.PS.getValue()});
		filter.and(new QFilter("isbitback","=","0"));
		return filter;
	}

	@Override
	protected String getOperationKey() {
		return "syncstatus";
	}

	@Override
	protected String getEntityNumber() {
		return "bei_bankpaybill";
	}

	@Override
	public boolean isSupportReSchedule() {
		return true;
	}
}
