package io.github.rennetor.scopeview

import android.database.Cursor
import android.database.sqlite.SQLiteAccessPermException
import android.database.sqlite.SQLiteCantOpenDatabaseException
import android.database.sqlite.SQLiteDatabase
import org.json.JSONArray
import org.json.JSONObject

/**
 * Root entry point started by RootScopeRepository through app_process. It reads the manager's
 * module database and prints one `SCOPEVIEW_JSON:` line that ScopeReadPayload decodes. A payload
 * is printed on every path, because a clean exit without one is read as INVALID_RESPONSE.
 */
internal object ScopeReaderMain {
    private const val DATABASE_PATH = "/data/adb/lspd/config/modules_config.db"
    private const val PREFIX = "SCOPEVIEW_JSON:"

    @JvmStatic
    fun main(args: Array<String>) {
        val payload = try {
            read()
        } catch (error: SQLiteCantOpenDatabaseException) {
            failure("DATABASE_UNAVAILABLE", error)
        } catch (error: SQLiteAccessPermException) {
            failure("DATABASE_PERMISSION_DENIED", error)
        } catch (error: Throwable) {
            // Any other code decodes as READ_FAILED.
            failure("READ_FAILED", error)
        }
        println(PREFIX + payload)
        System.out.flush()
    }

    private fun read(): String {
        // Opened read-only so the reader can never change the manager's configuration.
        val database = SQLiteDatabase.openDatabase(
            DATABASE_PATH,
            null,
            SQLiteDatabase.OPEN_READONLY or SQLiteDatabase.NO_LOCALIZED_COLLATORS,
        )
        try {
            // Both tables must carry the columns read below; anything else is another schema.
            if (
                !database.hasColumns("modules", "mid", "module_pkg_name", "enabled") ||
                !database.hasColumns("scope", "mid", "app_pkg_name", "user_id")
            ) {
                return JSONObject().put("ok", false).put("error", "UNSUPPORTED_SCHEMA").toString()
            }
            val assignments = JSONArray()
            database.rawQuery(
                "SELECT m.module_pkg_name, s.app_pkg_name, s.user_id, m.enabled " +
                    "FROM scope s JOIN modules m ON m.mid = s.mid " +
                    "ORDER BY m.module_pkg_name, s.app_pkg_name, s.user_id",
                null,
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    assignments.put(
                        JSONObject()
                            .put("modulePackageName", cursor.getString(0))
                            .put("appPackageName", cursor.getString(1))
                            .put("userId", cursor.getInt(2))
                            .put("moduleEnabled", cursor.getInt(3) != 0),
                    )
                }
            }
            // Every module is listed, also those with no scope. The manager keeps one enabled
            // flag per module for all users, so userId is null.
            val moduleStates = JSONArray()
            database.rawQuery(
                "SELECT module_pkg_name, enabled FROM modules ORDER BY module_pkg_name",
                null,
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    moduleStates.put(
                        JSONObject()
                            .put("modulePackageName", cursor.getString(0))
                            .put("userId", JSONObject.NULL)
                            .put("enabled", cursor.getInt(1) != 0),
                    )
                }
            }
            return JSONObject()
                .put("ok", true)
                .put("assignments", assignments)
                .put("moduleStates", moduleStates)
                .toString()
        } finally {
            database.close()
        }
    }

    private fun SQLiteDatabase.hasColumns(table: String, vararg columns: String): Boolean {
        val present = mutableSetOf<String>()
        rawQuery("PRAGMA table_info($table)", null).use { cursor: Cursor ->
            val name = cursor.getColumnIndexOrThrow("name")
            while (cursor.moveToNext()) present += cursor.getString(name)
        }
        return present.containsAll(columns.toList())
    }

    // The reason goes to stderr, which the caller logs on failure; stdout keeps only the payload.
    private fun failure(code: String, error: Throwable): String {
        System.err.println("scope_reader_failure code=$code error=${error.javaClass.simpleName}: ${error.message}")
        return JSONObject().put("ok", false).put("error", code).toString()
    }
}
