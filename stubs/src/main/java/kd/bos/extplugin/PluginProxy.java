/*
 * Stand-in for the host platform's extension point proxy. The stand-in host registers no
 * extension, so a call reaches the extension interface's default implementation (its default
 * methods) and answers with that one result.
 */
package kd.bos.extplugin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class PluginProxy<T> {

    private final T defaultImplementation;

    private PluginProxy(T defaultImplementation) {
        this.defaultImplementation = defaultImplementation;
    }

    @SuppressWarnings("unchecked")
    public static <T> PluginProxy<T> create(Class<T> type, String extPointName) {
        InvocationHandler handler = (proxy, method, args) -> method.isDefault()
                ? InvocationHandler.invokeDefault(proxy, method, args) : null;
        return new PluginProxy<>((T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, handler));
    }

    public <R> List<R> callReplace(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        results.add(call.apply(defaultImplementation));
        return results;
    }
}
