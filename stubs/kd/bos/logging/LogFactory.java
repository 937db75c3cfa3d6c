// Platform stand-in: loggers that write to stderr.
package kd.bos.logging;

import java.util.Arrays;

public class LogFactory {
    public static Log getLog(Class<?> owner) {
        String name = owner.getSimpleName();
        return new Log() {
            private void print(String level, String message) {
                System.err.println(level + " " + name + ": " + message);
            }

            @Override
            public void info(String message) {
                print("INFO", message);
            }

            @Override
            public void info(String message, Object... args) {
                // Appends the arguments as a list instead of filling the message's placeholders.
                print("INFO", message + " " + Arrays.toString(args));
            }

            @Override
            public void error(String message) {
                print("ERROR", message);
            }

            @Override
            public void error(Throwable e) {
                print("ERROR", String.valueOf(e));
            }
        };
    }
}
