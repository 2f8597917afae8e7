// Stand-in for Android's SQLiteCantOpenDatabaseException in the root JVM.
package android.database.sqlite;

public class SQLiteCantOpenDatabaseException extends SQLiteException {
    public SQLiteCantOpenDatabaseException(String message, Throwable cause) { super(message, cause); }
}
