/*
 * Stores statistic events in a local SQLite database at DiagnosticsLogs.databasePath. Class
 * loading opens the connection, creates the statistic table if absent and prepares the statements;
 * a failure there is only logged, and the statements stay unset. Inserts and clearing share one
 * lock, so they never interleave on the single connection.
 */
package velox.bookmap;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.attribute.FileTime;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import velox.api.layer1.common.Log;

public class StatisticsDatabase {

    private static Connection connection;
    private static final List<PreparedStatement> schemaStatements = new ArrayList<>();
    private static PreparedStatement deleteStatement;
    private static PreparedStatement vacuumStatement;
    /**
     * Largest number of rows written by one INSERT; longer lists are split into chunks of this
     * size.
     */
    private static final int BATCH_SIZE = 100;
    /**
     * Maps a row count n from 1 to BATCH_SIZE to an INSERT with n value tuples, so any batch of up
     * to 100 rows goes out as one statement.
     */
    private static Map<Integer, PreparedStatement> insertStatements = new HashMap<>();
    private static final Object lock = new Object();

    static {
        try {
            openConnection();
            prepareSchema();
            executeSchema();
            prepareStatements();
        } catch (ClassNotFoundException | SQLException e) {
            Log.error("sqlite init failed", e);
        }
    }

    private static void openConnection() throws ClassNotFoundException, SQLException {
        Class.forName("org.sqlite.JDBC");
        connection = DriverManager.getConnection("jdbc:sqlite:"+ DiagnosticsLogs.databasePath);
    }

    public static void clearAndCompact() throws ClassNotFoundException, SQLException, IOException {
        synchronized (lock) {
            deleteStatement.executeUpdate();
            vacuumStatement.execute();
            // After all rows are deleted and VACUUM shrinks the file, the file's creation time is
            // reset to the current time.
            Files.setAttribute(new File(DiagnosticsLogs.databasePath).toPath(), "basic:creationTime", FileTime.fromMillis(System.currentTimeMillis()), LinkOption.NOFOLLOW_LINKS);
        }
    }

    private static void prepareStatements() throws SQLException {
        deleteStatement = connection.prepareStatement("DELETE FROM  statistic");
        vacuumStatement = connection.prepareStatement("VACUUM");

        insertStatements.clear();
        // Statement x has x tuples of 9 placeholders, so x = 3 gives 27 parameters.
        for (int x = 1; x <= BATCH_SIZE; x++) {
            StringBuilder stmt = new StringBuilder("INSERT INTO statistic (type, event, event_source, extra_data, user, " +
                    "build, version, session_start, time) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)");
            for (int y = 1; y < x; y++) {
                stmt.append(",(?, ?, ?, ?, ?, ?, ?, ?, ?)");
            }
            PreparedStatement insertStatement = connection.prepareStatement(stmt.toString());
            insertStatements.put(x, insertStatement);
        }
    }

    private static void prepareSchema() throws SQLException {
        // The ip column is not in the INSERT column list, so inserted rows leave it NULL.
        schemaStatements.add(connection.prepareStatement("CREATE TABLE IF NOT EXISTS statistic (type BLOB, event BLOB, " +
                "event_source BLOB, extra_data BLOB, " +
                "user TEXT, ip BLOB, build BLOB, " +
                "version TEXT, session_start TEXT, time INTEGER)"));

    }

    private static void executeSchema() throws SQLException {
        for (PreparedStatement stmt : schemaStatements) {
            stmt.executeUpdate();
        }
    }

    public static void insertBatch(List<StatisticEvent> events) throws SQLException {
        synchronized (lock) {
            int batchSize = events.size();
            if (batchSize == 0) {
                return;
            }
            // Lists over 100 are cut into sublists of at most 100 and inserted recursively, so 250
            // events become 100, 100 and 50. The lock is reentrant, so the nested calls do not
            // block.
            if (batchSize > BATCH_SIZE) {
                for (int x = 0; x < batchSize; x += BATCH_SIZE) {
                    StatisticsDatabase.insertBatch(events.subList(x, Math.min(x + BATCH_SIZE, events.size())));
                }
                return;
            }
            PreparedStatement stmt = insertStatements.get(batchSize);
            // No statement for this count means it was never prepared, as when class
            // initialization failed.
            if (stmt == null) {
                throw new NullPointerException("Attempting to insert null, count " + batchSize);
            }
            // Row x uses parameters 9x+1 to 9x+9 in column order, so row 2 starts at 19.
            int eventParamCount = 9;
            for (int x = 0; x < batchSize; x++) {
                StatisticEvent event = events.get(x);
                stmt.setBytes(eventParamCount * x + 1, event.getTypeBytes());
                stmt.setBytes(eventParamCount * x + 2, event.getEventBytes());
                stmt.setBytes(eventParamCount * x + 3, event.getEventSourceBytes());
                stmt.setBytes(eventParamCount * x + 4, event.getExtraDataBytes());
                // Values follow the INSERT column list: the payload text fills user, getVersion
                // fills version, getTime fills session_start and getTimestamp fills time.
                stmt.setString(eventParamCount * x + 5, event.getPayloadText());
                stmt.setBytes(eventParamCount * x + 6, event.getBuildBytes());
                stmt.setInt(eventParamCount * x + 7, event.getVersion());
                stmt.setLong(eventParamCount * x + 8, event.getTime());
                stmt.setLong(eventParamCount * x + 9, event.getTimestamp());
            }
            stmt.executeUpdate();
        }
    }
}
