package kd.tmc.fbp.common.helper;

import java.util.List;
import java.util.stream.Collectors;

/**
 * 业务基础帮助类
 */
public class TmcBusinessBaseHelper {

    /** id 列表拼成以逗号分隔的文本（如 "1,2,3"），用于 SQL 的 in 条件 */
    public static String idListToString(List<Long> idList) {
        return idList.stream().map(String::valueOf).collect(Collectors.joining(","));
    }
}
