/*
 * Platform stand-in (host platform kd.bos.*, not served by any registry), written from the calls of
 * this project: logger factory.
 */
package kd.bos.logging;

public final class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> clazz) {
        return new Log(clazz.getName());
    }

    public static Log getLog(String name) {
        return new Log(name);
    }
}
