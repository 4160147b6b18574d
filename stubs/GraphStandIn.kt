// Stand-in of Facebook Graph (https://graph.facebook.com, port 443 of this machine, certificate in
// stubs/graph.p12): not Facebook, only the three reads SousdeyApi makes, fed by stubs/seed.json.
// Each checks access_token against the page's token and answers Graph's error JSON otherwise.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

object GraphStandIn {
    private lateinit var seed: JSONObject

    fun start(seed: JSONObject, port: Int = 443) {
        this.seed = seed
        val keys = KeyStore.getInstance("PKCS12").apply { File("stubs/graph.p12").inputStream().use { load(it, "stubstub".toCharArray()) } }
        val ssl = SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, "stubstub".toCharArray()) }.keyManagers, null, null)
        }
        HttpsServer.create(InetSocketAddress("127.0.0.1", port), 16).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            createContext("/v19.0/") { synchronized(this@GraphStandIn) { handle(it) } }
            start()
        }
    }

    private fun handle(x: HttpExchange) {
        val query = form(x.requestURI.rawQuery.orEmpty())
        val (node, edge) = x.requestURI.path.removePrefix("/v19.0/").split('/').let { it[0] to it.getOrElse(1) { "" } }
        val comments = seed.getJSONObject("graph_comments").optJSONObject(node)
        // The page's token as Facebook knows it: the site may hold an older one.
        val page = seed.getJSONObject("graph").optJSONObject(if (edge == "comments") comments?.optString("page").orEmpty() else node)
        val data: JSONArray? = when (edge) {
            "live_videos", "videos" -> page?.optJSONArray(edge)
            "comments" -> comments?.getJSONArray("data")
            else -> null
        }
        // Replies hold only data, with no paging object and any fields parameter ignored; real
        // Graph adds paging and returns only the fields asked for.
        val (code, reply) = when {
            // Unknown objects get HTTP 404 here, where Graph sends this error with 400.
            page == null || data == null -> 404 to error("Unsupported get request. Object with ID '$node' does not exist.", "GraphMethodException", 100)
            query["access_token"] != page.getString("access_token") -> 400 to error("Error validating access token: The session has been invalidated.", "OAuthException", 190)
            else -> 200 to JSONObject().put("data", JSONArray((0 until data.length()).map { data.get(it) }.take(query["limit"]?.toIntOrNull() ?: 25)))
        }
        send(x, code, reply)
    }

    private fun error(message: String, type: String, code: Int) =
        JSONObject().put("error", JSONObject().put("message", message).put("type", type).put("code", code))
}
