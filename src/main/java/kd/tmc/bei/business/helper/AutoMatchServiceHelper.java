package kd.tmc.bei.business.helper;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * 自动匹配公共数据
 */
public class AutoMatchServiceHelper {

    /** 存放在资金库（而非财务库）中的入账单据类型：上划单、下拨单 */
    public static final Set<String> mTmcDb = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "fca_transupbill", "fca_transdownbill", "ifm_transupbill", "ifm_transdownbill")));
}
