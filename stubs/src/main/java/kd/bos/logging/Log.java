/*
 * Stand-in for the host platform's logger.
 */
package kd.bos.logging;

public interface Log {

    void debug(String message, Object... args);

    void info(String message, Object... args);

    void warn(String message, Object... args);

    void warn(String message, Throwable error);

    void error(String message, Object... args);

    void error(String message, Throwable error);

    void error(Throwable error);

    boolean isInfoEnabled();

    boolean isDebugEnabled();
}
