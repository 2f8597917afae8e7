-- Stand-in device data: a manager database of an older layout (no user_id in scope), for the unsupported-schema case.
CREATE TABLE modules (mid INTEGER PRIMARY KEY AUTOINCREMENT, module_pkg_name TEXT NOT NULL UNIQUE, apk_path TEXT NOT NULL, enabled BOOLEAN DEFAULT 0);
CREATE TABLE scope (mid INTEGER, app_pkg_name TEXT NOT NULL);
INSERT INTO modules (mid, module_pkg_name, apk_path, enabled) VALUES (1, 'com.example.alpha', '/data/app/com.example.alpha/base.apk', 1);
INSERT INTO scope (mid, app_pkg_name) VALUES (1, 'com.example.notes');
