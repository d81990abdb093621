/*
 * Platform stand-in (host platform kd.bos.*, not served by any registry), written from the calls of
 * this project: the one in-memory H2 database of the JVM behind every DBRoute, created on first use
 * from the classpath DDL (ddl/platform.sql, then ddl/fcc.sql). Rows come from SQL files.
 */
package kd.bos.db;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import org.h2.tools.RunScript;

public final class H2Database {

    public static final String URL = "jdbc:h2:mem:fi;DB_CLOSE_DELAY=-1";
    private static final String[] DDL = {"ddl/platform.sql", "ddl/fcc.sql"};
    private static Connection connection;

    private H2Database() {
    }

    public static synchronized Connection getConnection() {
        if (connection == null) {
            try {
                connection = DriverManager.getConnection(URL);
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
            for (String ddl : DDL) {
                runSqlFile(ddl);
            }
        }
        return connection;
    }

    /** Runs the statements of a file (a path on disk, else a classpath resource). */
    public static synchronized void runSqlFile(String pathOrResource) {
        File file = new File(pathOrResource);
        try (InputStream in = file.isFile() ? new FileInputStream(file)
                : H2Database.class.getClassLoader().getResourceAsStream(pathOrResource.replaceFirst("^/", ""))) {
            if (in == null) {
                throw new IllegalArgumentException("no SQL file or resource " + pathOrResource);
            }
            Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
            RunScript.execute(getConnection(), reader);
        } catch (IOException | SQLException e) {
            throw new IllegalStateException("running " + pathOrResource + ": " + e.getMessage(), e);
        }
    }

    /** Drops every table and row and recreates the tables from the DDL. */
    public static synchronized void reset() {
        try (Statement st = getConnection().createStatement()) {
            st.execute("DROP ALL OBJECTS");
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        for (String ddl : DDL) {
            runSqlFile(ddl);
        }
    }
}
