// Stand-in device tool: builds the manager's database in the device folder by running a SQL script through sqlite-jdbc.
package io.github.rennetor.scopeview.stubs;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

public final class RunSql {
    /** Usage: RunSql DATABASE SCRIPT.sql */
    public static void main(String[] args) throws Exception {
        Files.deleteIfExists(Paths.get(args[0]));
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + args[0]);
             Statement statement = connection.createStatement()) {
            for (String sql : new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8).split(";\\s*\n")) {
                if (!sql.isBlank()) statement.executeUpdate(sql);
            }
        }
    }
}
