// Stand-in for the host platform's type kd.bos.logging.LogFactory: hands out loggers writing to java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class LogFactory {
    private LogFactory() {
    }

    public static Log getLog(Class<?> clazz) {
        return new JulLog(Logger.getLogger(clazz.getName()));
    }

    public static Log getLog(String name) {
        return new JulLog(Logger.getLogger(name));
    }

    /** A Log that formats "{}" placeholders and writes to a java.util.logging Logger. */
    static final class JulLog implements Log {
        private final Logger logger;

        JulLog(Logger logger) {
            this.logger = logger;
        }

        /**
         * Only a bare "{}" is replaced, in order: extra args are dropped, and "{}" left over with
         * no arg stays as text, so ("a {} b {}", 1) gives "a 1 b {}".
         */
        private static String format(String format, Object[] args) {
            if (format == null || args == null || args.length == 0) {
                return format;
            }
            StringBuilder sb = new StringBuilder();
            int argIndex = 0;
            int i = 0;
            while (i < format.length()) {
                if (i + 1 < format.length() && format.charAt(i) == '{' && format.charAt(i + 1) == '}'
                        && argIndex < args.length) {
                    sb.append(args[argIndex++]);
                    i += 2;
                } else {
                    sb.append(format.charAt(i++));
                }
            }
            return sb.toString();
        }

        private static Throwable lastThrowable(Object[] args) {
            if (args != null && args.length > 0 && args[args.length - 1] instanceof Throwable) {
                return (Throwable) args[args.length - 1];
            }
            return null;
        }

        private void log(Level level, String format, Object[] args) {
            if (!logger.isLoggable(level)) {
                return;
            }
            // A trailing Throwable is attached to the record and, if a "{}" is left for it, also
            // written into the message.
            Throwable t = lastThrowable(args);
            if (t != null) {
                logger.log(level, format(format, args), t);
            } else {
                logger.log(level, format(format, args));
            }
        }

        @Override
        public void info(String msg) {
            logger.log(Level.INFO, msg);
        }

        @Override
        public void info(String format, Object... args) {
            log(Level.INFO, format, args);
        }

        @Override
        public void warn(String msg) {
            logger.log(Level.WARNING, msg);
        }

        @Override
        public void warn(String format, Object... args) {
            log(Level.WARNING, format, args);
        }

        @Override
        public void error(String msg) {
            logger.log(Level.SEVERE, msg);
        }

        @Override
        public void error(String msg, Throwable t) {
            logger.log(Level.SEVERE, msg, t);
        }

        @Override
        public void error(Throwable t) {
            logger.log(Level.SEVERE, t == null ? null : t.getMessage(), t);
        }

        @Override
        public void error(String format, Object... args) {
            log(Level.SEVERE, format, args);
        }

        @Override
        public void debug(String msg) {
            logger.log(Level.FINE, msg);
        }

        @Override
        public void debug(String format, Object... args) {
            // debug maps to FINE, which java.util.logging's default configuration (root level
            // INFO) does not print.
            log(Level.FINE, format, args);
        }

        @Override
        public boolean isInfoEnabled() {
            return logger.isLoggable(Level.INFO);
        }

        @Override
        public boolean isDebugEnabled() {
            return logger.isLoggable(Level.FINE);
        }
    }
}
