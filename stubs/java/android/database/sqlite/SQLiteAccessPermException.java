// Stand-in for Android's SQLiteAccessPermException in the root JVM.
package android.database.sqlite;

public class SQLiteAccessPermException extends SQLiteException {
    public SQLiteAccessPermException(String message, Throwable cause) { super(message, cause); }
}
