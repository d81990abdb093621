/*
 * Platform stand-in (host platform kd.bos.*, not served by any registry), written from the calls of
 * this project: a logger that prints to standard error only when -Dfcc.log=true.
 */
package kd.bos.logging;

public class Log {

    private static final boolean ENABLED = Boolean.getBoolean("fcc.log");

    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String message) {
        print("INFO", message, null);
    }

    public void warn(String message) {
        print("WARN", message, null);
    }

    public void error(String message) {
        print("ERROR", message, null);
    }

    public void error(String message, Throwable error) {
        print("ERROR", message, error);
    }

    private void print(String level, String message, Throwable error) {
        if (ENABLED) {
            System.err.println(level + " " + name + " - " + message);
            if (error != null) {
                error.printStackTrace();
            }
        }
    }
}
