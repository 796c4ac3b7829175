/*
 * Reports one business-operation metric to the platform metrics service. collect takes a filled
 * BeiMonitorMetrics and derives a metric id when none is set. It then stamps the current request's
 * trace id onto that same object, builds a string label map, logs a summary line and passes the
 * id, business date, labels and cost time to BizMetricsServiceHelper. Any exception raised after
 * the null check is caught and only logged, so metric failures do not reach the caller.
 */
package kd.tmc.bei.business.monitor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.ext.bd.metrics.BizMetricsServiceHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class BeiMetricsHelper {

    private static final Log logger = LogFactory.getLog(BeiMetricsHelper.class);

    /**
     * CLOUD_ID and APP_ID are used twice: as the prefix of a derived metric id and as the fixed
     * "cloud" and "app" labels.
     */
    private static final String CLOUD_ID = "tmc";
    private static final String APP_ID = "bei";

    /**
     * The class holds only static members, so it is never instantiated.
     */
    private BeiMetricsHelper() {
    }

    /**
     * 采集指标数据
     * @param metrics 监控指标对象
     */
    public static void collect(BeiMonitorMetrics metrics) {
        // A null record is rejected before the try block because the catch block reads formId and
        // operation from metrics.
        if (metrics == null) {
            logger.error("BeiMetricsCollect_failed, metrics is null");
            return;
        }

        try {
            // 1. 检查监控服务是否可用
            if (!BizMetricsServiceHelper.isEnable()) {
                // When the service is disabled, collect returns without setting the trace id or
                // logging anything.
                return;
            }

            // 2. 构建metricId
            String number = metrics.getNumber();
            // A null or empty number is replaced by a derived id; for example, formId "F1" and
            // operation "save" give "tmc_bei_F1_save", while a null formId is concatenated as the
            // text "null".
            if (number == null || number.isEmpty()) {
                number = CLOUD_ID + "_" + APP_ID + "_" + metrics.getFormId() + "_" + metrics.getOperation();
            }

            // 3. 设置traceId
            metrics.setTraceId(RequestContext.get().getTraceId());

            // 4. 构建扩展标签
            Map<String, String> labels = new HashMap<>();
            labels.put("cloud", CLOUD_ID);
            labels.put("app", APP_ID);
            // Null form id and operation become empty strings, so the label map never holds null
            // values.
            labels.put("formId", metrics.getFormId() != null ? metrics.getFormId() : "");
            labels.put("operation", metrics.getOperation() != null ? metrics.getOperation() : "");
            // The numeric fields are stored as decimal text; for example, a cost of 120 becomes
            // the label "120", and the same cost is also passed unconverted as the reported value.
            labels.put("dataCount", String.valueOf(metrics.getDataCount()));
            labels.put("cost", String.valueOf(metrics.getCostTime()));

            // 5. 记录日志
            List<String> dataIds = metrics.getDataIds();
            // A null dataIds list is printed as "[]".
            logger.info("BeiMetrics_collect, " +
                    "traceId=" + metrics.getTraceId() +
                    ", number=" + number +
                    ", formId=" + metrics.getFormId() +
                    ", operation=" + metrics.getOperation() +
                    ", dataCount=" + metrics.getDataCount() +
                    ", costTime=" + metrics.getCostTime() + "ms" +
                    ", dataIds=" + (dataIds != null ? dataIds : "[]"));

            // 6. 调用BizMetricsServiceHelper.bizMetrics()上报数据
            BizMetricsServiceHelper.bizMetrics(
                    number,
                    metrics.getBizDate(),
                    labels,
                    metrics.getCostTime()
            );

        } catch (Exception e) {
            // 异常捕获：仅记录错误日志，不影响主流程
            logger.error("BeiMetrics_collect_exception, " +
                    "formId=" + metrics.getFormId() +
                    ", operation=" + metrics.getOperation() +
                    ", error=" + e.getMessage(), e);
        }
    }
}
