// Stand-in for Android's Intent in the root JVM: only what the notification's launch intent records.
package android.content;

import java.util.ArrayList;
import java.util.List;

public class Intent {
    public final String action;
    public final List<String> categories = new ArrayList<>();
    public String component;
    public int flags;

    public Intent(String action) { this.action = action; }
    public Intent addCategory(String category) { categories.add(category); return this; }
    public Intent setClassName(String packageName, String className) { component = packageName + "/" + className; return this; }
    public Intent addFlags(int flags) { this.flags |= flags; return this; }
}
