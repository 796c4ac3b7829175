/*
 * Looks up the proxy-bank SWIFT codes set up in bei_proxyaccount for a group of bank accounts and
 * returns them keyed by account and currency.
 */
package kd.tmc.bei.common.helper;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 同步查询银行账户帮助类
 */
public class SyncQueryBankAccountHelper {

    /**
     * 经代理行查询的账户币别的代理行 SWIFT 码，key 为 "账户id_币别id"
     */
    public static Map<String, String> getProxyAccountSwiftCode(Collection<DynamicObject> accountBanks) {
        // Only the id of each account is used, and one query fetches the proxy rows for all of
        // them.
        List<Long> ids = accountBanks.stream().map(a -> a.getLong("id")).collect(Collectors.toList());
        Map<String, String> swiftCodes = new HashMap<>(ids.size());
        for (DynamicObject row : QueryServiceHelper.query("bei_proxyaccount",
                "accountbank.id as accountbank,currency.id as currency,proxybank.swift_code as swiftcode",
                new QFilter("accountbank", "in", ids).toArray())) {
            // Rows whose proxy bank has no SWIFT code are left out, so a missing key means none is
            // set up; e.g. account 101 with currency 1 gives key "101_1". If two rows share a key,
            // the later one wins.
            if (EmptyUtil.isNotBlank(row.getString("swiftcode"))) {
                swiftCodes.put(row.getLong("accountbank") + "_" + row.getLong("currency"), row.getString("swiftcode"));
            }
        }
        return swiftCodes;
    }
}
