/*
 * Mutable holder for the measurements of one monitored operation, filled either through setters or
 * through the nested Builder and read by BeiMetricsHelper.collect. collect also writes traceId
 * back into it. No field is validated: reference fields may stay null, and costTime and dataCount
 * default to zero when not set.
 */
package kd.tmc.bei.business.monitor;

import java.util.Date;
import java.util.List;

public class BeiMonitorMetrics {

    /**
     * 链路追踪ID
     */
    private String traceId;

    /**
     * ID
     */
    private String formId;

    /**
     * 操作类型
     */
    private String operation;

    /**
     * 业务发生日期
     */
    private Date bizDate;

    /**
     * 耗时(毫秒)
     */
    private long costTime;

    /**
     * 处理数据条数
     */
    private long dataCount;

    /**
     * 数据ID列表
     */
    private List<String> dataIds;

    /**
     * 指标编码(可选)
     */
    private String number;

    /**
     * 获取链路追踪ID
     */
    public String getTraceId() {
        return traceId;
    }

    /**
     * 设置链路追踪ID
     */
    public void setTraceId(String traceId) {
        // BeiMetricsHelper.collect overwrites this with the request's trace id, replacing any
        // value set earlier; the Builder offers no trace id setter.
        this.traceId = traceId;
    }

    /**
     * 获取ID
     */
    public String getFormId() {
        return formId;
    }

    /**
     * 设置ID
     */
    public void setFormId(String formId) {
        this.formId = formId;
    }

    /**
     * 获取操作类型
     */
    public String getOperation() {
        return operation;
    }

    /**
     * 设置操作类型
     */
    public void setOperation(String operation) {
        this.operation = operation;
    }

    /**
     * 获取业务发生日期
     */
    public Date getBizDate() {
        return bizDate;
    }

    /**
     * 设置业务发生日期
     */
    public void setBizDate(Date bizDate) {
        this.bizDate = bizDate;
    }

    /**
     * 获取耗时
     */
    public long getCostTime() {
        // costTime is used twice by collect: as the "cost" label text and as the numeric value
        // handed to the metrics service.
        return costTime;
    }

    /**
     * 设置耗时
     */
    public void setCostTime(long costTime) {
        this.costTime = costTime;
    }

    /**
     * 获取数据条数
     */
    public long getDataCount() {
        return dataCount;
    }

    /**
     * 设置数据条数
     */
    public void setDataCount(long dataCount) {
        this.dataCount = dataCount;
    }

    /**
     * 获取数据ID列表
     */
    public List<String> getDataIds() {
        return dataIds;
    }

    /**
     * 设置数据ID列表
     */
    public void setDataIds(List<String> dataIds) {
        // The list is stored as given, so later changes the caller makes to it show up in logs and
        // in toString.
        this.dataIds = dataIds;
    }

    /**
     * 获取指标编码
     */
    public String getNumber() {
        // An optional value; when it is null or empty, collect builds a metric id from the cloud,
        // app, form id and operation instead.
        return number;
    }

    /**
     * 设置指标编码
     */
    public void setNumber(String number) {
        this.number = number;
    }

    /**
     * Nulls print as "null"; bizDate and dataIds use their own toString forms.
     */
    @Override
    public String toString() {
        return "BeiMonitorMetrics{" +
                "traceId='" + traceId + '\'' +
                ", formId='" + formId + '\'' +
                ", operation='" + operation + '\'' +
                ", bizDate=" + bizDate +
                ", costTime=" + costTime +
                ", dataCount=" + dataCount +
                ", dataIds=" + dataIds +
                ", number='" + number + '\'' +
                '}';
    }

    /**
     * 创建构建器
     */
    public static Builder builder() {
        // Each call starts a fresh, independent record.
        return new Builder();
    }

    /**
     * 构建器类
     */
    public static class Builder {
        /**
         * All builder methods write straight into this single instance instead of collecting
         * values first.
         */
        private final BeiMonitorMetrics metrics = new BeiMonitorMetrics();

        public Builder formId(String formId) {
            metrics.setFormId(formId);
            return this;
        }

        public Builder operation(String operation) {
            metrics.setOperation(operation);
            return this;
        }

        public Builder bizDate(Date bizDate) {
            metrics.setBizDate(bizDate);
            return this;
        }

        public Builder costTime(long costTime) {
            metrics.setCostTime(costTime);
            return this;
        }

        public Builder dataCount(long dataCount) {
            metrics.setDataCount(dataCount);
            return this;
        }

        public Builder dataIds(List<String> dataIds) {
            metrics.setDataIds(dataIds);
            return this;
        }

        public Builder number(String number) {
            metrics.setNumber(number);
            return this;
        }

        /**
         * 构建监控指标对象
         */
        public BeiMonitorMetrics build() {
            // build returns the same instance on every call with no copy, so calling a builder
            // method after build changes the object already returned.
            return metrics;
        }
    }
}
