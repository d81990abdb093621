/*
 * Platform stand-in (host platform kd.bos.*, not served by any registry), written from the calls of
 * this project: plain SQL on the one H2 database (H2Database); every route is that database. Query
 * results are read whole into a DataSet; java.util.Date parameters are bound as timestamps.
 */
package kd.bos.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.algo.DataSet;

public final class DB {

    /** Fresh ids, far above 2^31 and above the ids that data files use. */
    private static final AtomicLong IDS = new AtomicLong(4000000000000000000L);

    private DB() {
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return queryDataSet(algoKey, route, sql.getSql(), sql.getParams());
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        synchronized (H2Database.class) {
            try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                List<String> names = new ArrayList<>(md.getColumnCount());
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    names.add(md.getColumnLabel(i));
                }
                List<Object[]> rows = new ArrayList<>();
                while (rs.next()) {
                    Object[] row = new Object[names.size()];
                    for (int i = 0; i < row.length; i++) {
                        row[i] = rs.getObject(i + 1);
                    }
                    rows.add(row);
                }
                return new DataSet(names, rows);
            } catch (SQLException e) {
                throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
            }
        }
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        synchronized (H2Database.class) {
            try (PreparedStatement ps = prepare(sql, params)) {
                return ps.executeUpdate();
            } catch (SQLException e) {
                throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
            }
        }
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        synchronized (H2Database.class) {
            try (PreparedStatement ps = prepare(sql, null)) {
                for (Object[] row : params) {
                    bind(ps, row);
                    ps.addBatch();
                }
                return ps.executeBatch();
            } catch (SQLException e) {
                throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
            }
        }
    }

    public static long genGlobalLongId() {
        return IDS.incrementAndGet();
    }

    private static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        Connection connection = H2Database.getConnection();
        PreparedStatement ps = connection.prepareStatement(sql);
        bind(ps, params);
        return ps;
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            Object value = params[i];
            if (value instanceof java.util.Date && !(value instanceof java.sql.Date) && !(value instanceof Timestamp)) {
                value = new Timestamp(((java.util.Date) value).getTime());
            }
            ps.setObject(i + 1, value);
        }
    }
}
