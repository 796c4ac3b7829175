/*
 * Stand-in for the transaction-analysis app's daily summary service: sums the stored transaction
 * details of each requested organization and business day.
 */
package kd.bos.host.service.tmc.tda;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Values;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TransDetailSummaryService {

    public List<Map<String, Object>> batchSummary(List<Map<String, Object>> params) {
        List<Map<String, Object>> summaries = new ArrayList<>();
        for (Map<String, Object> param : params) {
            java.util.Date day = Values.toDate(param.get("bizDate"));
            QFilter filter = new QFilter("company", "=", param.get("orgId")).and("bizdate", ">=", day)
                    .and("bizdate", "<", new java.util.Date(day.getTime() + 24L * 3600 * 1000));
            BigDecimal credit = BigDecimal.ZERO;
            BigDecimal debit = BigDecimal.ZERO;
            int count = 0;
            for (DynamicObject detail : QueryServiceHelper.query("bei_transdetail", "creditamount,debitamount", filter.toArray())) {
                credit = credit.add(detail.getBigDecimal("creditamount"));
                debit = debit.add(detail.getBigDecimal("debitamount"));
                count++;
            }
            Map<String, Object> summary = new LinkedHashMap<>(param);
            summary.put("count", count);
            summary.put("creditamount", credit);
            summary.put("debitamount", debit);
            summaries.add(summary);
        }
        return summaries;
    }
}
