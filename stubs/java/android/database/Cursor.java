// Stand-in for Android's Cursor in the root JVM: the calls the root programs make on a query result.
package android.database;

import java.io.Closeable;

public interface Cursor extends Closeable {
    boolean moveToNext();
    int getColumnIndexOrThrow(String columnName);
    String getString(int column);
    int getInt(int column);
    @Override void close();
}
