/*
 * Stand-in host: seeds the store, the SQL database, the locks, the context and the settings of
 * the stand-in servers from a data file, and resets it all. The data file:
 *   {"context": {"userId": 1, "orgId": 100},
 *    "records": {"<entity>": [{"id": 1, "<field>": value, "<ref>": {"id": 2}, "<entry>": [{...}]}]},
 *    "sql": ["insert into ..."],
 *    "locks": [{"entity": "...", "id": "...", "operation": "..."}],
 *    "settings": {...}}
 * Parameters are records too (bos_svc_sysparameter, bos_svc_appcustomparam).
 */
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.mutex.DataMutex;

public final class Host {

    private static JSONObject settings = new JSONObject();

    private Host() {
    }

    public static void reset() {
        DataStore.clear();
        Journal.clear();
        DataMutex.clear();
        DB.reset();
        settings = new JSONObject();
        RequestContext.set(new RequestContext());
        ImageSystemServer.stop();
        kd.bos.cache.DistributeSessionlessCache.clear();
    }

    public static void seedFile(String path) throws IOException {
        seed(new String(Files.readAllBytes(Path.of(path)), StandardCharsets.UTF_8));
    }

    public static void seed(String json) {
        JSONObject data = JSON.parseObject(json, Feature.OrderedField);
        JSONObject context = data.getJSONObject("context");
        if (context != null) {
            RequestContext.get().setCurrUserId(context.getLongValue("userId"));
            RequestContext.get().setOrgId(context.getLongValue("orgId"));
        }
        JSONObject records = data.getJSONObject("records");
        if (records != null) {
            for (String entity : records.keySet()) {
                for (Object record : records.getJSONArray(entity)) {
                    DataStore.save(DataStore.fromJson((JSONObject) record, new DynamicObjectType(entity)));
                }
            }
        }
        JSONArray sql = data.getJSONArray("sql");
        if (sql != null) {
            sql.forEach(statement -> DB.execute(DBRoute.base, statement.toString()));
        }
        JSONArray locks = data.getJSONArray("locks");
        if (locks != null) {
            for (Object item : locks) {
                JSONObject lock = (JSONObject) item;
                DataMutex.create().require(lock.getString("id"), lock.getString("entity"), lock.getString("operation"));
            }
        }
        if (data.getJSONObject("settings") != null) {
            settings.putAll(data.getJSONObject("settings"));
            if (data.getJSONObject("settings").containsKey("imageSystem")) {
                try {
                    ImageSystemServer.start(settings.getJSONObject("imageSystem"));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        }
        Journal.clear();
    }

    /** A text resource the module ships (e.g. "/operation-registry.json"), or null when absent. */
    public static String resource(String name) {
        try (InputStream in = Host.class.getResourceAsStream(name)) {
            return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A new instance of the named class (a plug-in, validator, service or task). */
    public static Object instance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + className, e);
        }
    }

    /** Settings of the stand-in host and servers, from the data file's "settings". */
    public static JSONObject settings() {
        return settings;
    }
}
