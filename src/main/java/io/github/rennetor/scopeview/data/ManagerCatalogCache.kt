/*
 * Builds one shell script that finds a module manager's cached repository catalog for an Android
 * user, and parses that script's output back into a Payload. A Vector block runs first and, when
 * it applies, reports only settings and exits. Otherwise the LSPosed block chooses the newest
 * repo.json among the candidate sources, works out the release channel and repository from the
 * matching preferences file, and then prints the JSON. Both blocks print the same header lines on
 * stdout, which decode checks in order. The source ids in the script come from sources and
 * vectorSources, which decode also uses to match them.
 */
package io.github.rennetor.scopeview.data

import io.github.rennetor.scopeview.domain.ReleaseChannel

object ManagerCatalogCache {
    /**
     * Starts the diagnostic lines the script writes to stderr, one per candidate source, so they
     * stay out of the stdout that decode parses.
     */
    const val PROBE_PREFIX = "SCOPEVIEW_CACHE_PROBE:"

    data class Source(val id: String, val repoPath: String?, val preferencesPath: String)
    data class Payload(
        val source: Source,
        val json: String?,
        val modifiedAtMillis: Long,
        val channel: ReleaseChannel,
        val repositoryBaseUrl: String = RepositorySources.BACKUP,
    )

    /**
     * Both owners are placed under /data/user/<userId>/, pointing at a catalog file and a
     * preferences XML. The list order is the order in which the script considers the sources. A
     * negative userId throws IllegalArgumentException.
     */
    fun sources(userId: Int): List<Source> {
        require(userId >= 0)
        return listOf("standalone" to "org.lsposed.manager", "parasitic" to "com.android.shell")
            .map { (id, owner) ->
                val base = "/data/user/$userId/$owner"
                Source(id, "$base/files/repo.json", "$base/shared_prefs/${owner}_preferences.xml")
            }
    }

    /**
     * Vector sources have no catalog file, so repoPath is null, and decode uses this null to
     * accept a settings-only payload.
     */
    fun vectorSources(userId: Int): List<Source> {
        require(userId >= 0)
        return listOf(
            "vector_standalone" to "org.matrix.vector.manager",
            "vector_parasitic" to "com.android.shell",
        ).map { (id, owner) ->
            Source(
                id = id,
                repoPath = null,
                preferencesPath = "/data/user/$userId/$owner/shared_prefs/vector_settings.xml",
            )
        }
    }

    /**
     * This block runs only while a vectord process exists, and it ends the script with exit 0 so
     * that the LSPosed block never runs. It keeps the preferences file with the newest mtime. A
     * missing file counts as defaults, not as a failure. Exit 45 happens only when no file was
     * found and at least one read failed. If every file is missing, it still succeeds, reporting
     * vector_parasitic, mtime 0 and VECTOR_STABLE.
     */
    private fun vectorReadCommand(userId: Int): String {
        val considerCalls = vectorSources(userId).joinToString("\n") { source ->
            "consider_vector '${source.id}' '${source.preferencesPath}'"
        }
        return """
            if pidof vectord >/dev/null 2>&1; then
                source='vector_parasitic'; prefs=''; mtime=0; found=0; read_failed=0
                consider_vector() {
                    candidate_source="${'$'}1"; candidate_prefs="${'$'}2"
                    if [ ! -f "${'$'}candidate_prefs" ]; then
                        printf '${PROBE_PREFIX}%s status=default_preferences\n' "${'$'}candidate_source" >&2
                        return
                    fi
                    if [ ! -r "${'$'}candidate_prefs" ]; then read_failed=1; return; fi
                    candidate_mtime=$(stat -c %Y "${'$'}candidate_prefs") || { read_failed=1; return; }
                    case "${'$'}candidate_mtime" in ''|*[!0-9]*) read_failed=1; return ;; esac
                    printf '${PROBE_PREFIX}%s status=preferences_available mtime_seconds=%s\n' "${'$'}candidate_source" "${'$'}candidate_mtime" >&2
                    if [ "${'$'}found" -eq 0 ] || [ "${'$'}candidate_mtime" -gt "${'$'}mtime" ]; then
                        source="${'$'}candidate_source"; prefs="${'$'}candidate_prefs"; mtime="${'$'}candidate_mtime"; found=1
                    fi
                }
                $considerCalls
                if [ "${'$'}found" -eq 0 ] && [ "${'$'}read_failed" -ne 0 ]; then exit 45; fi
                channel='VECTOR_STABLE'
                if [ -n "${'$'}prefs" ]; then
                    raw_channel=$(sed -n 's/.*<string name="update_channel">\([^<]*\)<\/string>.*/\1/p' "${'$'}prefs") || exit 45
                    raw_channel=$(printf '%s\n' "${'$'}raw_channel" | head -n 1)
                    case "${'$'}raw_channel" in beta) channel='VECTOR_PRERELEASE' ;; esac
                fi
                printf 'SCOPEVIEW_CATALOG_SOURCE:%s\n' "${'$'}source"
                printf 'SCOPEVIEW_CATALOG_MTIME:%s\n' "${'$'}mtime"
                printf 'SCOPEVIEW_CATALOG_CHANNEL:%s\n' "${'$'}channel"
                printf 'SCOPEVIEW_CATALOG_REPOSITORY:https://backup.modules.lsposed.org/\n'
                printf 'SCOPEVIEW_CATALOG_SETTINGS_ONLY\n'
                exit 0
            fi
        """.trimIndent()
    }

    /**
     * When vectord is absent, the script picks the newest readable repo.json. The test uses a
     * strict -gt, so on an equal mtime the source considered first (standalone) is kept. Exit
     * codes: 44 means no file exists, 45 means a file exists but could not be read or stat'ed, and
     * 46 means the final cat failed. On success, stdout holds four header lines followed by the
     * raw JSON.
     */
    fun readCommand(userId: Int): String {
        val considerCalls = sources(userId).joinToString("\n") { source ->
            "consider '${source.id}' '${source.repoPath}' '${source.preferencesPath}'"
        }
        // The repository comes from repo_cdn when it is backup or edgeone. Otherwise it uses
        // last_successful_repo_url, but only if that exactly matches one of the three known URLs.
        // Failing both, it stays on the backup URL, and only CHANNEL_NIGHTLY and CHANNEL_BETA
        // change the channel away from STABLE.
        return vectorReadCommand(userId) + "\n" + """
            path=''; prefs=''; source=''; mtime=0; read_failed=0
            consider() {
                candidate_source="${'$'}1"; candidate_path="${'$'}2"; candidate_prefs="${'$'}3"
                if [ ! -f "${'$'}candidate_path" ]; then
                    printf '${PROBE_PREFIX}%s status=missing\n' "${'$'}candidate_source" >&2
                    return
                fi
                if [ ! -r "${'$'}candidate_path" ]; then
                    printf '${PROBE_PREFIX}%s status=unreadable\n' "${'$'}candidate_source" >&2
                    read_failed=1; return
                fi
                candidate_mtime=$(stat -c %Y "${'$'}candidate_path") || {
                    printf '${PROBE_PREFIX}%s status=stat_failed\n' "${'$'}candidate_source" >&2
                    read_failed=1; return
                }
                case "${'$'}candidate_mtime" in ''|*[!0-9]*)
                    printf '${PROBE_PREFIX}%s status=invalid_mtime\n' "${'$'}candidate_source" >&2
                    read_failed=1; return ;;
                esac
                printf '${PROBE_PREFIX}%s status=available mtime_seconds=%s\n' "${'$'}candidate_source" "${'$'}candidate_mtime" >&2
                if [ -z "${'$'}path" ] || [ "${'$'}candidate_mtime" -gt "${'$'}mtime" ]; then
                    path="${'$'}candidate_path"; prefs="${'$'}candidate_prefs"; source="${'$'}candidate_source"; mtime="${'$'}candidate_mtime"
                fi
            }
            $considerCalls
            if [ -z "${'$'}path" ]; then
                if [ "${'$'}read_failed" -ne 0 ]; then exit 45; else exit 44; fi
            fi
            channel='STABLE'
            repository='https://backup.modules.lsposed.org/'
            if [ -f "${'$'}prefs" ]; then
                raw_channel=$(sed -n 's/.*<string name="update_channel">\(CHANNEL_[A-Z_]*\)<\/string>.*/\1/p' "${'$'}prefs") || exit 45
                raw_channel=$(printf '%s\n' "${'$'}raw_channel" | head -n 1)
                case "${'$'}raw_channel" in CHANNEL_NIGHTLY) channel='NIGHTLY' ;; CHANNEL_BETA) channel='BETA' ;; esac
                cdn=$(sed -n 's/.*<string name="repo_cdn">\([^<]*\)<\/string>.*/\1/p' "${'$'}prefs" | head -n 1)
                last_repo=$(sed -n 's/.*<string name="last_successful_repo_url">\([^<]*\)<\/string>.*/\1/p' "${'$'}prefs" | head -n 1)
                case "${'$'}cdn" in
                    backup) repository='https://backup.modules.lsposed.org/' ;;
                    edgeone) repository='https://modules-edgeone.lsposed.org/' ;;
                    *) case "${'$'}last_repo" in 'https://backup.modules.lsposed.org/'|'https://modules-edgeone.lsposed.org/'|'https://modules.lsposed.org/') repository="${'$'}last_repo" ;; esac ;;
                esac
            fi
            printf 'SCOPEVIEW_CATALOG_SOURCE:%s\n' "${'$'}source"
            printf 'SCOPEVIEW_CATALOG_MTIME:%s\n' "${'$'}mtime"
            printf 'SCOPEVIEW_CATALOG_CHANNEL:%s\n' "${'$'}channel"
            printf 'SCOPEVIEW_CATALOG_REPOSITORY:%s\n' "${'$'}repository"
            cat "${'$'}path" || exit 46
        """.trimIndent()
    }

    /**
     * With limit 4, the fourth part keeps every remaining newline, so it holds the repository line
     * together with the multi-line JSON. Any malformed or unknown header makes the function return
     * null rather than throw.
     */
    fun decode(stdout: String, userId: Int): Payload? {
        val parts = stdout.split('\n', limit = 4)
        if (parts.size != 4 || parts[3].isBlank()) return null
        val sourceLine = parts[0].trimEnd()
        val mtimeLine = parts[1].trimEnd()
        val channelLine = parts[2].trimEnd()
        if (!sourceLine.startsWith("SCOPEVIEW_CATALOG_SOURCE:")) return null
        if (!mtimeLine.startsWith("SCOPEVIEW_CATALOG_MTIME:")) return null
        if (!channelLine.startsWith("SCOPEVIEW_CATALOG_CHANNEL:")) return null
        // The id must match a known source for this same userId, so output from a different user's
        // paths cannot be matched by accident.
        val source = (sources(userId) + vectorSources(userId)).find {
            it.id == sourceLine.removePrefix("SCOPEVIEW_CATALOG_SOURCE:")
        } ?: return null
        // Upper bound keeps the conversion to milliseconds from overflowing.
        val seconds = mtimeLine.removePrefix("SCOPEVIEW_CATALOG_MTIME:").toLongOrNull()
            ?.takeIf { it in 0..9_223_372_036_854_775 } ?: return null
        // Example: a mtime of 1700000000 seconds becomes 1700000000000 milliseconds in the
        // Payload.
        val channel = when (channelLine.removePrefix("SCOPEVIEW_CATALOG_CHANNEL:")) {
            "VECTOR_STABLE" -> ReleaseChannel.VECTOR_STABLE
            "STABLE" -> ReleaseChannel.STABLE
            "NIGHTLY" -> ReleaseChannel.NIGHTLY
            "BETA" -> ReleaseChannel.BETA
            "VECTOR_PRERELEASE" -> ReleaseChannel.VECTOR_PRERELEASE
            else -> return null
        }
        val fourth = parts[3]
        val firstFourthLine = fourth.lineSequence().firstOrNull().orEmpty()
        // If the fourth part does not start with the repository line, the whole part is treated as
        // JSON and the repository defaults to BACKUP. If a repository line is present but
        // normalize rejects it, the whole payload is rejected.
        val hasRepository = firstFourthLine.startsWith("SCOPEVIEW_CATALOG_REPOSITORY:")
        val repository = if (hasRepository) {
            RepositorySources.normalize(firstFourthLine.removePrefix("SCOPEVIEW_CATALOG_REPOSITORY:").trimEnd())
                ?: return null
        } else RepositorySources.BACKUP
        // A repository line with no newline after it produces empty JSON, which the blank check
        // below then rejects.
        val payloadJson = if (hasRepository) fourth.substringAfter('\n', "") else fourth
        // Vector sources carry only settings, no catalog JSON.
        if (source.repoPath == null) {
            // A Vector payload is accepted only with a Vector channel, a repository line and the
            // exact settings-only marker as the rest of the output; its json is null.
            if (
                channel.isVector && hasRepository &&
                payloadJson.trimEnd() == "SCOPEVIEW_CATALOG_SETTINGS_ONLY"
            ) {
                return Payload(source, null, seconds * 1_000L, channel, repository)
            }
            return null
        }
        // An LSPosed source must carry a non-Vector channel and non-blank JSON.
        if (channel.isVector || payloadJson.isBlank()) return null
        return Payload(source, payloadJson, seconds * 1_000L, channel, repository)
    }
}
