// Platform stand-in: a logger
package kd.bos.logging;

public interface Log {
    void info(String msg);

    /** "{}" placeholders are filled from args in order. */
    void info(String format, Object... args);

    void warn(String msg, Throwable t);

    void error(String msg, Throwable t);
}
