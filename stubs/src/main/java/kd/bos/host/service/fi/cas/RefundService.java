/*
 * Stand-in for the cash-management app's refund service, answering from the store: a detail has
 * refund bills when a payment or receipt bill carries the number its refund source names.
 */
package kd.bos.host.service.fi.cas;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class RefundService {

    public boolean checkHaveRefundBills(DynamicObject transDetail) {
        QFilter[] filters = new QFilter("billno", "=", transDetail.getString("refundsource")).toArray();
        return QueryServiceHelper.exists("cas_paybill", filters) || QueryServiceHelper.exists("cas_recbill", filters);
    }
}
