// Platform stand-in: loggers writing to the console (stderr)
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        String name = type.getSimpleName();
        // Every level prints one stderr line; warn and error show only the throwable's toString,
        // not the stack trace the platform logger records.
        return new Log() {
            @Override
            public void info(String msg) {
                System.err.println("[" + name + "] " + msg);
            }

            @Override
            public void info(String format, Object... args) {
                StringBuilder sb = new StringBuilder();
                int from = 0;
                for (Object arg : args) {
                    int at = format.indexOf("{}", from);
                    if (at < 0) {
                        break;
                    }
                    sb.append(format, from, at).append(arg);
                    from = at + 2;
                }
                info(sb.append(format.substring(from)).toString());
            }

            @Override
            public void warn(String msg, Throwable t) {
                info(msg + ": " + t);
            }

            @Override
            public void error(String msg, Throwable t) {
                info(msg + ": " + t);
            }
        };
    }
}
