/*
 * Holds the entity and the bills of one bank request for logging.
 */
package kd.tmc.fbp.service.ebservice.log;

import java.util.List;

/**
 * 银企交互日志信息：本次请求涉及的单据
 */
public class BankLogInfo {

    private String entityName;

    private List<Long> billIds;

    private List<String> billNos;

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public void setBillIds(List<Long> billIds) {
        this.billIds = billIds;
    }

    public void setBillNos(List<String> billNos) {
        this.billNos = billNos;
    }

    @Override
    public String toString() {
        // Unset fields print as null; entity "x" with ids [1, 2] and numbers [A, B] gives "x
        // ids=[1, 2] nos=[A, B]".
        return entityName + " ids=" + billIds + " nos=" + billNos;
    }
}
