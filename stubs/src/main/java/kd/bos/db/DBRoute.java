/*
 * Platform stand-in (host platform kd.bos.*, not served by any registry), written from the calls of
 * this project: a database route; every route is the one H2 database (H2Database).
 */
package kd.bos.db;

public class DBRoute {

    private static final DBRoute THE_DATABASE = new DBRoute();

    public static DBRoute of(String name) {
        return THE_DATABASE;
    }
}
