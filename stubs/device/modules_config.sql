-- Stand-in device data: the manager's module database (modules_config.db), built by stubs/device-init through sqlite-jdbc.
CREATE TABLE modules (mid INTEGER PRIMARY KEY AUTOINCREMENT, module_pkg_name TEXT NOT NULL UNIQUE, apk_path TEXT NOT NULL, enabled BOOLEAN DEFAULT 0 CHECK (enabled IN (0, 1)));
CREATE TABLE scope (mid INTEGER, app_pkg_name TEXT NOT NULL, user_id INTEGER NOT NULL, PRIMARY KEY (mid, app_pkg_name, user_id), FOREIGN KEY (mid) REFERENCES modules (mid) ON DELETE CASCADE);
INSERT INTO modules (mid, module_pkg_name, apk_path, enabled) VALUES (1, 'com.example.alpha', '/data/app/com.example.alpha/base.apk', 1);
INSERT INTO modules (mid, module_pkg_name, apk_path, enabled) VALUES (2, 'com.example.beta', '/data/app/com.example.beta/base.apk', 0);
INSERT INTO modules (mid, module_pkg_name, apk_path, enabled) VALUES (3, 'com.example.gamma', '/data/app/com.example.gamma/base.apk', 1);
INSERT INTO scope (mid, app_pkg_name, user_id) VALUES (1, 'com.example.notes', 0);
INSERT INTO scope (mid, app_pkg_name, user_id) VALUES (1, 'com.android.chrome', 0);
INSERT INTO scope (mid, app_pkg_name, user_id) VALUES (2, 'com.example.notes', 0);
INSERT INTO scope (mid, app_pkg_name, user_id) VALUES (2, 'system', 0);
INSERT INTO scope (mid, app_pkg_name, user_id) VALUES (1, 'com.example.notes', 10);
