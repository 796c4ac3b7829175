/*
 * Tests TransDetailCountLimiter.getCount, which reads a count by key from the bei application's
 * custom parameter JSON. A value up to 5000 is used as given and a larger one is capped at 5000,
 * while a missing or non-numeric one gives 2000.
 */
package kd.tmc.bei.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.tmc.bei.business.HostCase;

class TransDetailCountLimiterTest extends HostCase {

    private static void param(String data) {
        // The parameter JSON is stored as a string inside the seed, so its quotes are escaped.
        seed("{\"records\": {\"bos_svc_appcustomparam\": [{\"id\": 1, \"fappid\": \"bei\", \"fdata\": \"" + data.replace("\"", "\\\"") + "\"}]}}");
    }

    @Test
    void countIsTheParameterCappedAtTheMaximum() {
        param("{\"workBench\": \"3000\", \"autoMatch\": \"9000\"}");
        assertEquals(3000, TransDetailCountLimiter.getCount("workBench"));
        assertEquals(5000, TransDetailCountLimiter.getCount("autoMatch"));
    }

    @Test
    void defaultWhenMissingOrBad() {
        // No parameter record is seeded yet.
        assertEquals(2000, TransDetailCountLimiter.getCount("workBench"));
        param("{\"workBench\": \"many\"}");
        assertEquals(2000, TransDetailCountLimiter.getCount("workBench"));
        assertEquals(2000, TransDetailCountLimiter.getCount("autoMatch"));
    }
}
