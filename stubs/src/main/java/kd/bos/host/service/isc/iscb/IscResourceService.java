/*
 * Stand-in for the integration platform's resource service and custom APIs. A custom API is a
 * record of isc_apic_script {number, name, input, action}, imported from its JSON definition (a
 * .dts file). Running one ("http" action) performs the HTTP call described by the map passed
 * under its input name (url, method, charset, data, headers, timeout in ms) and answers the
 * response body.
 */
package kd.bos.host.service.isc.iscb;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.Charset;
import java.time.Duration;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.exception.KDBizException;
import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;

public class IscResourceService {

    private static final String SCRIPT = "isc_apic_script";

    /** Imports (with replace: over the one of that number) a custom API; null when imported. */
    public Object importResourceWithPattern(String json, Boolean replace) {
        JSONObject definition = JSON.parseObject(json);
        String number = definition.getString("number");
        if (number == null || number.isEmpty()) {
            return "no number in the definition";
        }
        DynamicObject existing = find(number);
        if (existing != null && !Boolean.TRUE.equals(replace)) {
            return "custom API " + number + " exists";
        }
        DynamicObject script = DataStore.fromJson(definition, new DynamicObjectType(SCRIPT));
        script.set("id", existing == null ? null : existing.getPkValue());
        DataStore.save(script);
        return null;
    }

    private static DynamicObject find(String number) {
        return DataStore.all(SCRIPT).stream().filter(new QFilter("number", "=", number)::test).findFirst().orElse(null);
    }

    /** Runs the custom API of that number with the parameters. */
    @SuppressWarnings("unchecked")
    public static Object invoke(String number, Map<String, Object> params) {
        DynamicObject script = find(number);
        if (script == null) {
            throw new KDBizException("custom API " + number + " does not exist");
        }
        if (!"http".equals(script.getString("action"))) {
            throw new KDBizException("custom API " + number + ": unknown action " + script.getString("action"));
        }
        Map<String, Object> request = (Map<String, Object>) params.get(script.getString("input"));
        if (request == null) {
            throw new KDBizException("custom API " + number + ": no parameter " + script.getString("input"));
        }
        Charset charset = Charset.forName(String.valueOf(request.getOrDefault("charset", "utf-8")));
        Object data = request.get("data");
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(String.valueOf(request.get("url"))))
                .timeout(Duration.ofMillis(((Number) request.getOrDefault("timeout", 30000)).longValue()))
                .method(String.valueOf(request.getOrDefault("method", "GET")).toUpperCase(),
                        data == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(String.valueOf(data), charset));
        Map<String, Object> headers = (Map<String, Object>) request.get("headers");
        if (headers != null) {
            headers.forEach((name, value) -> builder.header(name, String.valueOf(value)));
        }
        try {
            return HttpClient.newHttpClient().send(builder.build(), HttpResponse.BodyHandlers.ofString(charset)).body();
        } catch (java.io.IOException e) {
            throw new KDBizException("custom API " + number + ": " + e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new KDBizException("custom API " + number + " interrupted");
        }
    }
}
