// Stand-in for Android's notification service in the root JVM: posted notifications are files in the device folder's notifications/.
package android.app;

import android.content.Context;
import io.github.rennetor.scopeview.stubs.Device;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class NotificationManager {
    private final Context context;

    public NotificationManager(Context context) { this.context = context; }

    private File folder() { return new File(Device.root(), "notifications/" + context.getUserId() + "/" + context.getPackageName()); }

    /** Blocked when the package is listed in notifications/blocked. */
    public boolean areNotificationsEnabled() {
        try {
            File blocked = new File(Device.root(), "notifications/blocked");
            return !blocked.isFile() || !Files.readAllLines(blocked.toPath()).contains(context.getPackageName());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public void createNotificationChannel(NotificationChannel channel) {
        write("channel_" + channel.id, "name=" + channel.name + "\nimportance=" + channel.importance + "\n");
    }

    /**
     * A null tag, which Android accepts, gives the file name null_<id> in this stub.
     */
    public void notify(String tag, int id, Notification n) {
        write(tag + "_" + id, "channel=" + n.channelId + "\ntitle=" + n.title + "\ntext=" + n.text + "\nongoing=" + n.ongoing
                + "\nintent=" + (n.contentIntent == null ? "" : n.contentIntent.intent.component) + "\n");
    }

    public void cancel(String tag, int id) {
        new File(folder(), tag + "_" + id).delete();
    }

    private void write(String name, String text) {
        try {
            folder().mkdirs();
            Files.write(new File(folder(), name).toPath(), text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
