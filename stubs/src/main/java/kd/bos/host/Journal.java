/*
 * Stand-in host: the journal of what the host was asked to do that leaves no record in the store
 * (operations run, locks, MQ messages, messages sent, SQL executed, remote services called). Tests
 * and the launcher read it back.
 */
package kd.bos.host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public final class Journal {

    /** One thing the host did: its kind (e.g. "operation", "mq") and its details. */
    public static final class Entry {
        public final String kind;
        public final Map<String, Object> details;

        Entry(String kind, Map<String, Object> details) {
            this.kind = kind;
            this.details = details;
        }

        public Object get(String key) {
            return details.get(key);
        }

        @Override
        public String toString() {
            return kind + " " + details;
        }
    }

    private static final List<Entry> ENTRIES = new ArrayList<>();

    private Journal() {
    }

    /** Records an entry; the details come as key, value pairs. */
    public static synchronized Entry add(String kind, Object... keyValues) {
        Map<String, Object> details = new LinkedHashMap<>();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            details.put(String.valueOf(keyValues[i]), Text.of(keyValues[i + 1]));
        }
        Entry entry = new Entry(kind, details);
        ENTRIES.add(entry);
        return entry;
    }

    public static synchronized List<Entry> entries() {
        return new ArrayList<>(ENTRIES);
    }

    public static synchronized List<Entry> entries(String kind) {
        return ENTRIES.stream().filter(e -> e.kind.equals(kind)).collect(Collectors.toList());
    }

    public static synchronized void clear() {
        ENTRIES.clear();
    }
}
