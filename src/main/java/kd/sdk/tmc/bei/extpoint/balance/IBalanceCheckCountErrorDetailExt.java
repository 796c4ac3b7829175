/*
 * Declares one default hook that returns an immutable empty set; an implementation overrides it to
 * supply bank numbers.
 */
package kd.sdk.tmc.bei.extpoint.balance;

import java.util.Collections;
import java.util.Set;

/**
 * 扩展点：回单对账计入错误类型交易明细的银行（银行编码）；默认不指定，即所有银行都计入
 */
public interface IBalanceCheckCountErrorDetailExt {

    default Set<String> getBankNumbers() {
        return Collections.emptySet();
    }
}
