// Stand-in for Android's SQLiteException in the root JVM.
package android.database.sqlite;

public class SQLiteException extends RuntimeException {
    public SQLiteException(String message, Throwable cause) { super(message, cause); }
}
