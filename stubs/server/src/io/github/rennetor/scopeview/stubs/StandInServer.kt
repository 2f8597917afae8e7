// Stand-in for the module repository (three base URLs), GitHub's API, downloads, avatars and README images: one HTTPS server serving stubs/server/www.
package io.github.rennetor.scopeview.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.BindException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/**
 * Answers GET https://<host>/<path> with the file www/<host>/<path> (www/<host>/<path>.json when the
 * bare name is missing, as for GitHub's `releases/latest`); anything else is a 404. The mirrors
 * backup.modules.lsposed.org and modules-edgeone.lsposed.org are links to www/modules.lsposed.org.
 * A file `<name>.status` next to a path sets the status line and headers (first line the code,
 * then `Header: value` lines). A requested `<name>.apk` with no such file is built from
 * `<name>.apk.manifest.xml` by `aapt package` against the framework resources (the build's own
 * tool): an unsigned, resource-less APK whose package, versionCode and versionName the manifest
 * gives, which is what VerifiedApkDownloader reads through getPackageArchiveInfo.
 *
 * Host names reach it through `-Djdk.net.hosts.file=stubs/server/hosts`, which maps them to the
 * loopback address it binds, port 443 (the JVM runs as root). Only that JVM trusts it, through
 * `-Djavax.net.ssl.trustStore=stubs/server/truststore.p12` (password `stand-in`). Both key stores
 * were made once with keytool (JDK 17):
 *   keytool -genkeypair -alias stand-in -keyalg EC -groupname secp256r1 -sigalg SHA256withECDSA -validity 36500
 *     -dname "CN=ScopeView stand-in" -ext "SAN=dns:modules.lsposed.org,dns:backup.modules.lsposed.org,
 *     dns:modules-edgeone.lsposed.org,dns:api.github.com,dns:github.com,dns:raw.githubusercontent.com"
 *     -keystore server.p12 -storetype PKCS12 -storepass stand-in
 *   keytool -exportcert -alias stand-in -keystore server.p12 -storepass stand-in -file stand-in.cer
 *   keytool -importcert -noprompt -alias stand-in -file stand-in.cer -keystore truststore.p12 -storetype PKCS12 -storepass stand-in
 *
 * Tests and the start launcher call StandInServer.start(); it runs once per JVM (a system
 * property marks it, since Robolectric loads this class again in each sandbox) and stops with it.
 * The folder is stubs/server under the working directory, or the `scopeview.stubs.server` property.
 */
object StandInServer {
    private const val STARTED = "scopeview.stubs.server.started"
    private val PASSWORD = "stand-in".toCharArray()

    @JvmStatic
    fun start() {
        synchronized(System.getProperties()) {
            if (System.getProperty(STARTED) != null) return
            val root = File(System.getProperty("scopeview.stubs.server", "stubs/server")).absoluteFile
            val keyStore = KeyStore.getInstance("PKCS12")
            File(root, "server.p12").inputStream().use { keyStore.load(it, PASSWORD) }
            val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
                .apply { init(keyStore, PASSWORD) }.keyManagers
            val ssl = SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) }
            // The address the host mapping gives the repository is the one to listen on.
            val address = InetSocketAddress(InetAddress.getByName("modules.lsposed.org"), 443)
            val server = bind(address)
            if (server == null) {
                System.err.println("stand-in server: $address stays busy, using the server already there")
            } else {
                server.httpsConfigurator = HttpsConfigurator(ssl)
                server.executor = Executors.newCachedThreadPool { Thread(it, "stand-in-server").apply { isDaemon = true } }
                val www = File(root, "www")
                val apks = Files.createTempDirectory("stand-in-apks").toFile().apply { deleteOnExit() }
                server.createContext("/") { exchange ->
                    try {
                        serve(exchange, www, apks)
                    } finally {
                        exchange.close()
                    }
                }
                server.start()
                Runtime.getRuntime().addShutdownHook(Thread { server.stop(0) })
            }
            System.setProperty(STARTED, "true")
        }
    }

    /**
     * Another test JVM on this machine may hold the port for a while; after a minute its server
     * (same data) is used instead.
     */
    private fun bind(address: InetSocketAddress): HttpsServer? {
        repeat(240) {
            try {
                return HttpsServer.create(address, 32)
            } catch (_: BindException) {
                Thread.sleep(250)
            }
        }
        return null
    }

    private fun serve(exchange: HttpExchange, www: File, apks: File) {
        val host = exchange.requestHeaders.getFirst("Host").orEmpty().substringBefore(':').lowercase()
        val path = exchange.requestURI.path
        val base = File(www, host)
        val named = File(base, path).canonicalFile
        val inside = host.isNotEmpty() && !path.contains("..") && named.path.startsWith(www.canonicalPath + File.separator)
        val file = when {
            !inside -> null
            named.isFile -> named
            File(named.path + ".json").isFile -> File(named.path + ".json")
            path.endsWith(".apk") && File(named.path + ".manifest.xml").isFile -> buildApk(File(named.path + ".manifest.xml"), apks)
            else -> null
        }
        val statusFile = if (inside) File(named.path + ".status") else null
        var status = if (file != null) 200 else 404
        if (statusFile != null && statusFile.isFile) {
            val lines = statusFile.readLines().filter { it.isNotBlank() }
            status = lines.first().trim().toInt()
            lines.drop(1).forEach { exchange.responseHeaders.add(it.substringBefore(':').trim(), it.substringAfter(':').trim()) }
        }
        val body = if (status in 200..299 && file != null) file.readBytes() else "{\"message\":\"Not Found\"}".toByteArray()
        exchange.responseHeaders.set("Content-Type", contentType(file?.name.orEmpty()))
        exchange.sendResponseHeaders(status, body.size.toLong())
        exchange.responseBody.write(body)
    }

    @Synchronized
    private fun buildApk(manifest: File, apks: File): File {
        val apk = File(apks, manifest.parentFile.name + "-" + manifest.name.removeSuffix(".manifest.xml"))
        if (apk.isFile) return apk
        val work = Files.createTempDirectory(apks.toPath(), "build").toFile()
        manifest.copyTo(File(work, "AndroidManifest.xml"))
        val process = ProcessBuilder(
            "aapt", "package", "-f", "-M", File(work, "AndroidManifest.xml").path,
            "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.path,
        ).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText()
        check(process.waitFor() == 0) { "aapt failed for $manifest: $output" }
        work.deleteRecursively()
        apk.deleteOnExit()
        return apk
    }

    private fun contentType(name: String) = when {
        name.endsWith(".apk") -> "application/vnd.android.package-archive"
        name.endsWith(".png") -> "image/png"
        name.endsWith(".json") -> "application/json; charset=utf-8"
        else -> "application/octet-stream"
    }
}
