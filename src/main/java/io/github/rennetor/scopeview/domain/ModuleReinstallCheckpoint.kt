/*
 * Turns a module reinstall request and its current phase into a JSON string and rebuilds it from
 * one, refusing anything malformed. encode and decode both run the request through validate and
 * allow only the phases in persistedPhases. decode also caps the body size, requires schema 1 and
 * ties the record to the expected user id. Each rejection is thrown as an exception, either from
 * require or from a JSONObject getter.
 */
package io.github.rennetor.scopeview.domain

import org.json.JSONObject

/** Persisted recovery record for a module reinstall, stored as JSON. */
data class ModuleReinstallCheckpoint(
    val request: ModuleReinstallRequest,
    val phase: ModuleReinstallPhase,
) {
    fun encode(): String {
        validate(request)
        // CHECKING, COMPLETE and CANCELLED are refused, so only an in-progress reinstall is ever
        // written.
        require(phase in persistedPhases)
        return JSONObject()
            .put("schema", 1)
            .put("phase", phase.name)
            .put("id", request.id)
            .put("package", request.packageName)
            .put("label", request.label)
            .put("originalCode", request.original.versionCode)
            .put("originalName", request.original.versionName ?: JSONObject.NULL)
            .put("targetCode", request.target.versionCode)
            .put("targetName", request.target.versionName ?: JSONObject.NULL)
            .put("userId", request.userId)
            .put("file", request.fileName)
            .put("sha256", request.sha256)
            .toString()
    }

    companion object {
        private val persistedPhases = setOf(
            ModuleReinstallPhase.WAITING_UNINSTALL,
            ModuleReinstallPhase.READY_INSTALL,
            ModuleReinstallPhase.ROOT_UNINSTALLING,
            ModuleReinstallPhase.ROOT_INSTALLING,
            ModuleReinstallPhase.SYSTEM_INSTALLING,
        )

        fun decode(body: String, expectedUserId: Int): ModuleReinstallCheckpoint {
            // The size check runs before parsing, so an oversized body fails before any JSONObject
            // is built.
            require(body.length <= 16384)
            val json = JSONObject(body)
            require(json.getInt("schema") == 1)
            val request = ModuleReinstallRequest(
                id = json.getString("id"),
                packageName = json.getString("package"),
                label = json.getString("label"),
                original = VersionIdentity(
                    json.getLong("originalCode"),
                    decodeName(json, "originalName")
                ),
                target = VersionIdentity(
                    json.getLong("targetCode"),
                    decodeName(json, "targetName")
                ),
                userId = json.getInt("userId"),
                fileName = json.getString("file"),
                sha256 = json.getString("sha256"),
            )
            validate(request)
            // A record written for a different user id is rejected even if it is otherwise well
            // formed.
            require(request.userId == expectedUserId)
            val phase = ModuleReinstallPhase.valueOf(json.getString("phase"))
            require(phase in persistedPhases)
            return ModuleReinstallCheckpoint(request, phase)
        }

        /**
         * A missing key, JSON null or a non-string value such as a number all decode to a null
         * version name instead of failing.
         */
        private fun decodeName(json: JSONObject, key: String): String? = when (val value = json.opt(key)) {
            JSONObject.NULL -> null
            is String -> value
            else -> null
        }

        private fun validate(request: ModuleReinstallRequest) {
            require(request.id.matches(Regex("[a-f0-9]{32}")))
            // The package name needs at least two dot-separated segments of letters, digits or
            // underscores, so a bare name like app fails.
            require(request.packageName.matches(Regex("[A-Za-z0-9_]+(?:\\.[A-Za-z0-9_]+)+")))
            require(request.userId >= 0)
            require(request.original.versionCode >= 0)
            require(request.target.versionCode >= 0)
            require(ReleaseVersionPolicy.isNewer(request.original, request.target))
            // For example, package com.example.mod with target code 42 must use the file name
            // com.example.mod_42.apk.
            require(request.fileName == "${request.packageName}_${request.target.versionCode}.apk")
            require(request.sha256.matches(Regex("[a-f0-9]{64}")))
        }
    }
}
