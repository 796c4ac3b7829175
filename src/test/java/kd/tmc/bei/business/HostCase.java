/*
 * Base for the host-backed tests. The host is reset before every test so seeded records and
 * journal entries never carry over. Subclasses seed JSON, run tasks with string parameters and
 * read journal entries by kind.
 */
package kd.tmc.bei.business;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.context.RequestContext;
import kd.bos.host.Host;
import kd.bos.host.Journal;
import kd.bos.schedule.executor.AbstractTask;

/** Base of the tests: a fresh stand-in host, seeded per test. */
public abstract class HostCase {

    @BeforeEach
    void resetHost() {
        Host.reset();
    }

    protected static void seed(String json) {
        Host.seed(json);
    }

    protected static void runTask(AbstractTask task, String... keyValues) {
        Map<String, Object> params = new HashMap<>();
        // Reads keyValues as key, value pairs; an unpaired last key is dropped, so ("a", "1", "b")
        // gives {a=1}.
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            params.put(keyValues[i], keyValues[i + 1]);
        }
        task.execute(RequestContext.get(), params);
    }

    protected static List<Journal.Entry> journal(String kind) {
        return Journal.entries(kind);
    }

    /** The only operation journaled. */
    protected static Journal.Entry onlyOperation() {
        List<Journal.Entry> ops = journal("operation");
        // Fails on zero operations as well as on several, and names what was journaled.
        if (ops.size() != 1) {
            throw new AssertionError("expected one operation, got " + ops);
        }
        return ops.get(0);
    }
}
