/*
 * Stand-in for the update sources https://mirror.example and https://updates.example; not part of
 * the app. HTTPS on this machine's port 443 (stubs/hosts points both names here) with the
 * self-signed certificate for both names that android.sh makes with keytool into
 * target/stub-tls.p12, the trust store of the test JVM. It serves, for each host name, the
 * version.json it is given, and 404 where it has none.
 */
package stubs

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class UpdateServer(private val versionJson: Map<String, String>) : Closeable {
    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0)

    init {
        val pass = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val keys = KeyStore.getInstance("PKCS12")
        File(System.getProperty("javax.net.ssl.trustStore")).inputStream().use { keys.load(it, pass) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(keys, pass)
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) })
        server.createContext("/version.json") { ex ->
            val body = versionJson[ex.requestHeaders.getFirst("Host").substringBefore(':')]?.toByteArray()
            if (body == null) {
                ex.sendResponseHeaders(404, -1)
            } else {
                ex.sendResponseHeaders(200, body.size.toLong())
                ex.responseBody.write(body)
            }
            ex.close()
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
