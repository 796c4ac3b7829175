/*
 * Syncs the status of bei_bankagentpay bills on a schedule. The base class's non-account path
 * loads the bills of the selected bank accounts that match the filter below, then runs syncstatus
 * on them under a per-bill mutex.
 */
package kd.tmc.bei.business.task;

import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;

/**
 * 银企代付单同步执行状态定时任务
 *
 */
public class BankAgentPayBillSyncTask extends BeiAccountTask {

	@Override
    public String getAccountKey(){
        return "accountbank";
    }

	@Override
	protected boolean isTaskByAccount() {
		return false;
	}

	@Override
	protected QFilter getQfilter() {
		// Only audited bills with isbitback "0" whose paystate is one of the four listed values
		// are synced.
		QFilter filter = new QFilter("paystate", "in", new String[]{BeBillStatusEnum.OS.getValue(), BeBillStatusEnum.BP.getValue(), BeBillStatusEnum.NC.getValue(), BeBillStatusEnum.PS.getValue()});
		filter.and(new QFilter("isbitback","=","0"));
		filter.and(new QFilter("billstatus","=", BillStatusEnum.AUDIT.getValue()));
		return filter;
	}

	@Override
	protected String getOperationKey() {
		return "syncstatus";
	}

	@Override
	protected String getEntityNumber() {
		return "bei_bankagentpay";
	}

	@Override
	public boolean isSupportReSchedule(){
		return true;
	}
}
