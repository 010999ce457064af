package oracle.dbtools.common.jdbc.ora.emulator;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The statistics of a session of the emulated database, which {@code V$MYSTAT} shows: the session
 * counts the statements it prepares ({@code parse count (total)}) and the ones it runs
 * ({@code execute count}, {@code user calls}). The database measures nothing else, so its other
 * statistics are 0.
 */
public final class SessionStatistics {

    /**
     * The statistics of the H2 session of the connection, from 0.
     */
    static SessionStatistics open(Connection h2) throws SQLException {
        try (Statement stmt = h2.createStatement(); ResultSet rs = stmt.executeQuery("SELECT SESSION_ID()")) {
            rs.next();
            SessionStatistics statistics = new SessionStatistics(rs.getInt(1));
            SESSIONS.put(statistics.sid, statistics);
            return statistics;
        }
    }

    /**
     * {@code EMULATOR$MYSTAT(sid, name)} (an H2 function alias): the value of the statistic of the
     * session, 0 for a statistic that is not measured or a session that is closed.
     */
    public static long value(int sid, String name) {
        SessionStatistics statistics = SESSIONS.get(sid);
        AtomicLong value = statistics == null || name == null ? null : statistics.values.get(name);
        return value == null ? 0 : value.get();
    }

    private SessionStatistics(int sid) {
        this.sid = sid;
    }

    void parsed() {
        count("parse count (total)");
    }

    void executed() {
        count("execute count");
        count("user calls");
    }

    void close() {
        SESSIONS.remove(sid);
    }

    private void count(String name) {
        values.computeIfAbsent(name, n -> new AtomicLong()).incrementAndGet();
    }

    private static final Map<Integer, SessionStatistics> SESSIONS = new ConcurrentHashMap<Integer, SessionStatistics>();
    private final int sid;
    private final Map<String, AtomicLong> values = new ConcurrentHashMap<String, AtomicLong>();
}
