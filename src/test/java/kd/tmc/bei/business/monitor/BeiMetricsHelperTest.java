/*
 * Tests that BeiMetricsHelper.collect journals a metric only when the metricsEnabled setting is on
 * and a metric is given. The number joins tmc, bei, the form id and the operation. The value is
 * the cost time.
 */
package kd.tmc.bei.business.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Journal;
import kd.tmc.bei.business.HostCase;

class BeiMetricsHelperTest extends HostCase {

    private static BeiMonitorMetrics metrics() {
        return BeiMonitorMetrics.builder().formId("bei_transdetail").operation("save").costTime(120).dataCount(3).build();
    }

    @Test
    void metricIsJournaledWithItsLabels() {
        seed("{\"settings\":{\"metricsEnabled\":true}}");
        BeiMetricsHelper.collect(metrics());
        Journal.Entry metric = journal("metric").get(0);
        assertEquals("tmc_bei_bei_transdetail_save", metric.get("number"));
        // The labels add cloud and app to the form id, operation, cost and data count.
        assertEquals("{app=bei, cloud=tmc, cost=120, dataCount=3, formId=bei_transdetail, operation=save}", metric.get("labels").toString());
        assertEquals(120L, metric.get("value"));
    }

    @Test
    void nothingIsReportedWhenMetricsAreOffOrMissing() {
        // This call comes before metricsEnabled is seeded, and the next one passes null, so
        // neither journals a metric.
        BeiMetricsHelper.collect(metrics());
        seed("{\"settings\":{\"metricsEnabled\":true}}");
        BeiMetricsHelper.collect(null);
        assertTrue(journal("metric").isEmpty());
    }
}
