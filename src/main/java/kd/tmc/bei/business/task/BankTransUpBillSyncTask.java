/*
 * Runs syncstatus on a schedule for bei_banktransupbill through the base class's non-account
 * branch, which locks each matching bill for as long as the operation runs.
 */
package kd.tmc.bei.business.task;

import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;

/**
 * @Description 转账上拨银行回单定时同步状态
 */
public class BankTransUpBillSyncTask extends BeiAccountTask  {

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
		// The filter is the same as in the downward-transfer task: paystate in the four values,
		// isbitback "0" and billstatus "C".
		QFilter filter = new QFilter("paystate", "in", new String[]{BeBillStatusEnum.OS.getValue(), BeBillStatusEnum.BP.getValue(), BeBillStatusEnum.NC.getValue(), BeBillStatusEnum.PS.getValue()});
		filter.and(new QFilter("isbitback","=","0"));
		filter.and(new QFilter("billstatus", "=", "C"));
		return filter;
	}

	@Override
	protected String getOperationKey() {
		return "syncstatus";
	}

	@Override
	protected String getEntityNumber() {
		return "bei_banktransupbill";
	}
	@Override
	public boolean isSupportReSchedule(){
		return true;
	}
}
