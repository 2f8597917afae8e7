// Stand-in for Android's Bundle in the root JVM: application meta-data read from the device's package list.
package android.os;

import java.util.HashMap;
import java.util.Map;

public final class Bundle {
    private final Map<String, Object> values = new HashMap<>();
    public Object get(String key) { return values.get(key); }
    public boolean containsKey(String key) { return values.containsKey(key); }
    public void putString(String key, String value) { values.put(key, value); }
}
