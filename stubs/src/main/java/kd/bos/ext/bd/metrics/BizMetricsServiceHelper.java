/*
 * Stand-in for the platform's business metrics service: enabled by the setting "metricsEnabled";
 * each reported metric is journaled with its number, business date, labels and value.
 */
package kd.bos.ext.bd.metrics;

import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.host.Host;
import kd.bos.host.Journal;

public final class BizMetricsServiceHelper {

    private BizMetricsServiceHelper() {
    }

    public static boolean isEnable() {
        return Host.settings().getBooleanValue("metricsEnabled");
    }

    public static void bizMetrics(String number, Date bizDate, Map<String, String> labels, long value) {
        Journal.add("metric", "number", number, "bizDate", bizDate, "labels", new TreeMap<>(labels), "value", value);
    }
}
