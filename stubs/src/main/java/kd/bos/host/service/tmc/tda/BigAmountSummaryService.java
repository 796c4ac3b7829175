/*
 * Stand-in for the transaction-analysis app's large-amount service: of the given detail numbers,
 * those whose amount reaches the setting "bigAmount" (default 1,000,000).
 */
package kd.bos.host.service.tmc.tda;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.host.Host;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BigAmountSummaryService {

    public List<String> batchBigAmount(List<String> billnos) {
        BigDecimal limit = Host.settings().containsKey("bigAmount") ? Host.settings().getBigDecimal("bigAmount") : new BigDecimal(1_000_000);
        return QueryServiceHelper.query("bei_transdetail", "billno,creditamount,debitamount", new QFilter("billno", "in", billnos).toArray())
                .stream().filter(d -> d.getBigDecimal("creditamount").max(d.getBigDecimal("debitamount")).compareTo(limit) >= 0)
                .map(d -> d.getString("billno")).collect(Collectors.toList());
    }
}
