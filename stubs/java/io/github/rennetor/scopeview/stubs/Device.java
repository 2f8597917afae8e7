// Stand-in device support for the root JVM: the device folder (SCOPEVIEW_DEVICE) and its package list packages.txt.
package io.github.rennetor.scopeview.stubs;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Device {
    private Device() {}

    /** The device folder: SCOPEVIEW_DEVICE, which su sets for everything it starts. */
    public static File root() {
        String dir = System.getenv("SCOPEVIEW_DEVICE");
        if (dir == null || dir.isEmpty()) throw new IllegalStateException("SCOPEVIEW_DEVICE is not set");
        return new File(dir);
    }

    /** A device path (/data/...) as a file in the device folder. */
    public static File file(String devicePath) {
        return devicePath.startsWith("/data/") ? new File(root(), devicePath.substring(1)) : new File(devicePath);
    }

    /** One line of packages.txt: package|appId|versionCode|versionName|system|users|label|key=value;... (appId and system are read by dumpsys) */
    public static final class Package {
        public String name, versionName, label;
        public long versionCode;
        public List<Integer> users = new ArrayList<>();
        public Map<String, String> meta = new LinkedHashMap<>();

        public File apk() { return file("/data/app/" + name + "/base.apk"); }
    }

    public static List<Package> packages() {
        List<Package> result = new ArrayList<>();
        try {
            for (String line : Files.readAllLines(new File(root(), "packages.txt").toPath(), StandardCharsets.UTF_8)) {
                if (line.isBlank() || line.startsWith("#")) continue;
                String[] f = line.split("\\|", -1);
                Package p = new Package();
                p.name = f[0];
                p.versionCode = Long.parseLong(f[2]);
                p.versionName = f[3].isEmpty() ? null : f[3];
                for (String user : f[5].split(",")) if (!user.isEmpty()) p.users.add(Integer.parseInt(user));
                p.label = f[6];
                for (String pair : f[7].split(";")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) p.meta.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
                result.add(p);
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read packages.txt", e);
        }
        return result;
    }
}
