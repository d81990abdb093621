/*
 * Platform stand-in (host platform kd.bos.*, not served by any registry), written from the calls of
 * this project: the context URL comes from the system property fcc.domain.url, this machine by default.
 */
package kd.bos.url;

public class UrlService {

    public static String getDomainContextUrl() {
        return System.getProperty("fcc.domain.url", "http://localhost:8080/ierp");
    }
}
