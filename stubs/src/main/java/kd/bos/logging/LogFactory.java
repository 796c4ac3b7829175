/*
 * Stand-in for the host platform's logger factory: writes to standard error when the system
 * property host.log is "true", and stays quiet otherwise so the launcher's report stays readable.
 */
package kd.bos.logging;

public final class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        return getLog(type.getSimpleName());
    }

    public static Log getLog(String name) {
        return new Log() {
            private void write(String level, String message, Object[] args, Throwable error) {
                if (!Boolean.getBoolean("host.log")) {
                    return;
                }
                String text = String.valueOf(message);
                for (Object arg : args) {
                    text = text.contains("{}") ? text.replaceFirst("\\{}", java.util.regex.Matcher.quoteReplacement(String.valueOf(arg))) : text;
                }
                System.err.println(level + " " + name + " " + text);
                if (error != null) {
                    error.printStackTrace();
                }
            }

            private Throwable last(Object[] args) {
                return args.length > 0 && args[args.length - 1] instanceof Throwable ? (Throwable) args[args.length - 1] : null;
            }

            public void debug(String message, Object... args) {
                write("DEBUG", message, args, last(args));
            }

            public void info(String message, Object... args) {
                write("INFO", message, args, last(args));
            }

            public void warn(String message, Object... args) {
                write("WARN", message, args, last(args));
            }

            public void warn(String message, Throwable error) {
                write("WARN", message, new Object[0], error);
            }

            public void error(String message, Object... args) {
                write("ERROR", message, args, last(args));
            }

            public void error(String message, Throwable error) {
                write("ERROR", message, new Object[0], error);
            }

            public void error(Throwable error) {
                write("ERROR", String.valueOf(error), new Object[0], error);
            }

            // Info and debug both report as enabled exactly when host.log is true, so turning one
            // on turns on the other, whereas the platform's logger answers each from its
            // configured level.
            public boolean isInfoEnabled() {
                return Boolean.getBoolean("host.log");
            }

            public boolean isDebugEnabled() {
                return Boolean.getBoolean("host.log");
            }
        };
    }
}
