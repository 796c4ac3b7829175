/*
 * Stand-in for the host platform's electronic-archive provider base: an app answers the archive
 * data of its bills by overriding getBizBillTicketList; the base has none.
 */
package kd.bos.ext.fi.aef;

import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

public class GetBizBillInfoImpl {

    public Map<Long, List<JSONObject>> getBizBillTicketList(String billType, Set<Long> billIds) {
        return null;
    }
}
