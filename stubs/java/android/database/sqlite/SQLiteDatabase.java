// Stand-in for Android's SQLiteDatabase in the root JVM: hands the SQL to sqlite-jdbc; /data/ paths open in the device folder.
package android.database.sqlite;

import android.database.Cursor;
import io.github.rennetor.scopeview.stubs.Device;
import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

public final class SQLiteDatabase {
    public static final int OPEN_READONLY = 0x00000001;
    public static final int NO_LOCALIZED_COLLATORS = 0x00000010;

    public interface CursorFactory {}

    private final Connection connection;

    private SQLiteDatabase(Connection connection) { this.connection = connection; }

    public static SQLiteDatabase openDatabase(String path, CursorFactory factory, int flags) {
        File file = Device.file(path);
        // sqlite-jdbc would create a missing file even read-only; Android reports it as unopenable.
        if (!file.isFile()) throw new SQLiteCantOpenDatabaseException("unable to open database file: " + path, null);
        if (!file.canRead()) throw new SQLiteAccessPermException("access permission denied: " + path, null);
        Properties properties = new Properties();
        // This stub honours only OPEN_READONLY and ignores the factory and NO_LOCALIZED_COLLATORS.
        // Android builds cursors with a given factory and skips localized collators under that
        // flag.
        if ((flags & OPEN_READONLY) != 0) properties.setProperty("open_mode", "1");
        try {
            return new SQLiteDatabase(DriverManager.getConnection("jdbc:sqlite:" + file.getAbsolutePath(), properties));
        } catch (SQLException e) {
            throw translate(e);
        }
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        try {
            PreparedStatement statement = connection.prepareStatement(sql);
            if (selectionArgs != null) for (int i = 0; i < selectionArgs.length; i++) statement.setString(i + 1, selectionArgs[i]);
            return new JdbcCursor(statement, statement.executeQuery());
        } catch (SQLException e) {
            throw translate(e);
        }
    }

    public void close() {
        try {
            connection.close();
        } catch (SQLException e) {
            throw translate(e);
        }
    }

    // SQLite result codes: 14 CANTOPEN, 3 PERM, 23 AUTH.
    static SQLiteException translate(SQLException e) {
        int code = e.getErrorCode() & 0xff;
        if (code == 14) return new SQLiteCantOpenDatabaseException(e.getMessage(), e);
        if (code == 3 || code == 23) return new SQLiteAccessPermException(e.getMessage(), e);
        return new SQLiteException(e.getMessage(), e);
    }

    private static final class JdbcCursor implements Cursor {
        private final PreparedStatement statement;
        private final ResultSet rows;

        JdbcCursor(PreparedStatement statement, ResultSet rows) {
            this.statement = statement;
            this.rows = rows;
        }

        @Override public boolean moveToNext() {
            try { return rows.next(); } catch (SQLException e) { throw translate(e); }
        }

        @Override public int getColumnIndexOrThrow(String columnName) {
            try { return rows.findColumn(columnName) - 1; } catch (SQLException e) { throw new IllegalArgumentException(columnName, e); }
        }

        @Override public String getString(int column) {
            try { return rows.getString(column + 1); } catch (SQLException e) { throw translate(e); }
        }

        @Override public int getInt(int column) {
            try { return rows.getInt(column + 1); } catch (SQLException e) { throw translate(e); }
        }

        @Override public void close() {
            try { rows.close(); statement.close(); } catch (SQLException e) { throw translate(e); }
        }
    }
}
