/*
 * Stand-in for the host platform's service dispatcher. A call to (cloud, app, service, method)
 * reaches the stand-in of that service, kd.bos.host.service.<cloud>.<app>.<Service>, and its
 * method of that name taking as many arguments. Each call is journaled with its arguments.
 */
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;

import kd.bos.host.Journal;

public final class DispatchServiceHelper {

    private DispatchServiceHelper() {
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        Object[] args = params == null ? new Object[0] : params;
        Journal.add("service", "service", cloudId + "/" + appId + "/" + serviceName + "." + methodName, "args", Arrays.asList(args));
        String className = "kd.bos.host.service." + cloudId + "." + appId + "." + Character.toUpperCase(serviceName.charAt(0)) + serviceName.substring(1);
        try {
            Class<?> type = Class.forName(className);
            for (Method method : type.getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == args.length) {
                    return method.invoke(type.getDeclaredConstructor().newInstance(), args);
                }
            }
            throw new IllegalStateException("no method " + methodName + " on " + className);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no stand-in for service " + className, e);
        }
    }

    /** The integration platform's custom API of that number (see IscResourceService). */
    public static Object invokeExternalService(String appId, String apiNumber, Map<String, Object> params) {
        Journal.add("service", "service", "isc/external." + apiNumber, "app", appId, "args", params);
        return kd.bos.host.service.isc.iscb.IscResourceService.invoke(apiNumber, params);
    }
}
