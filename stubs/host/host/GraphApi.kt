/*
 * Stand-in for the Facebook Graph API: an HTTPS server on this machine, which the Facebook SDK's
 * own request path is pointed at. It answers the me request for the users it has been told about,
 * with the fields asked for, and answers an unknown token with the Graph API's OAuth error.
 */
package host

import com.facebook.FacebookSdk
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLConnection
import java.net.URLDecoder
import java.net.URLStreamHandler
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

object GraphApi {
    private const val PASSWORD = "graph-stand-in"
    private val users = ConcurrentHashMap<String, JSONObject>()
    private var server: HttpsServer? = null
    private lateinit var tls: SSLContext

    /** Tells the Graph API about a user, known by the access token the login screen gave. */
    fun addUser(token: String, id: String, firstName: String, lastName: String, email: String) {
        users[token] = JSONObject().put("id", id).put("first_name", firstName).put("last_name", lastName)
            .put("name", "$firstName $lastName").put("email", email)
    }

    fun start() {
        if (server == null) {
            tls = selfSignedTls()
            server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
                httpsConfigurator = HttpsConfigurator(tls)
                createContext("/") { answer(it) }
                start()
            }
        }
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.socketFactory)
        try {
            val https = AndroidHttps(URL("https://localhost/"))
            URL.setURLStreamHandlerFactory { protocol -> if (protocol == "https") https else null }
        } catch (e: Error) {
            // set by an earlier start in this JVM
        }
        // The SDK asks https://graph.<domain>/...; the user-info part leaves localhost as the host.
        FacebookSdk.setFacebookDomain("stand-in@localhost:${server!!.address.port}")
    }

    /**
     * The JDK's https, except that a request to this machine may stream a GET as Android does (the
     * SDK sets chunked mode on every request); the JDK then sends it as a POST with an empty body.
     */
    private class AndroidHttps(private val jdkHttps: URL) : URLStreamHandler() {
        override fun openConnection(url: URL): URLConnection =
            URL(jdkHttps, url.toString()).openConnection().apply { if (url.host == "localhost") doOutput = true }
    }

    private fun answer(exchange: HttpExchange) {
        exchange.requestBody.use { it.readAllBytes() }
        val query = (exchange.requestURI.rawQuery ?: "").split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val user = users[query["access_token"]]
        val (code, body) = when {
            !exchange.requestURI.path.endsWith("/me") -> 404 to error("Unknown path", 803)
            user == null -> 400 to error("Invalid OAuth access token.", 190)
            else -> {
                val fields = query["fields"]?.split(",") ?: listOf("id", "first_name", "last_name")
                200 to JSONObject().apply { fields.filter { user.has(it) }.forEach { put(it, user.get(it)) } }
            }
        }
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun error(message: String, code: Int) =
        JSONObject().put("error", JSONObject().put("message", message).put("type", "OAuthException").put("code", code))

    /** A key pair for localhost made with the JDK's keytool, trusted by this JVM's HTTPS client. */
    private fun selfSignedTls(): SSLContext {
        val store = File.createTempFile("graph", ".p12").apply { delete(); deleteOnExit() }
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        ProcessBuilder(keytool, "-genkeypair", "-alias", "graph", "-keyalg", "RSA", "-dname", "CN=localhost",
            "-ext", "SAN=dns:localhost", "-validity", "2", "-storetype", "PKCS12", "-keystore", store.path,
            "-storepass", PASSWORD, "-keypass", PASSWORD).redirectErrorStream(true).start().waitFor()
        val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, PASSWORD.toCharArray()) } }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keys, PASSWORD.toCharArray()) }.keyManagers
        val trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            .apply { init(keys) }.trustManagers
        return SSLContext.getInstance("TLS").apply { init(keyManagers, trustManagers, null) }
    }
}
