/*
 * Stand-in for the cash-management app's bank service (fi/cas casEbService), reached through
 * DispatchServiceHelper, which journals each call. syncBankBillStatus takes a bank bill's pay
 * result (SyncStatusInfo as JSON) and writes its pay status ("bankpaystatus") onto the stored
 * source pay bill (payBillId) of the given entity; it answers whether that bill was found.
 */
package kd.bos.host.service.fi.cas;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;

public class CasEbService {

    public String syncBankBillStatus(String entityName, String syncInfo) {
        JSONObject info = JSON.parseObject(syncInfo);
        DynamicObject payBill = DataStore.find(entityName, info.getLong("payBillId"));
        JSONObject answer = new JSONObject();
        answer.put("success", payBill != null);
        if (payBill == null) {
            answer.put("message", entityName + " " + info.getLong("payBillId") + " not found");
        } else {
            payBill.set("bankpaystatus", info.getString("bankPayStatus"));
            DataStore.save(payBill);
        }
        return answer.toJSONString();
    }
}
