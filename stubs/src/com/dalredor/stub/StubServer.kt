// Stand-in for the app's HTTP JSON API, for runs and tests on this machine only (127.0.0.1).
// It serves from stubs/data/catalog.json and keeps its state (sessions, watchlists, comments,
// history, play data) in memory while it runs; every answer is computed from that data and the
// request. Start: see README.md ("stand-in API server").
package com.dalredor.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class StubRequest(
  val method: String,
  val path: String,
  val query: Map<String, List<String>>,
  val headers: Map<String, String>,
  val body: String,
) {
  /** The JSON body, or the form body as an object, or an empty object. */
  val json: JSONObject by lazy {
    runCatching { JSONObject(body) }.getOrNull() ?: JSONObject().also { obj ->
      parseForm(body).forEach { (k, v) -> obj.put(k, v.last()) }
    }
  }

  fun param(vararg names: String): String? {
    for (n in names) {
      query[n]?.lastOrNull()?.let { return it }
      if (json.has(n) && !json.isNull(n)) return json.opt(n).toString()
    }
    return null
  }

  fun header(name: String): String? = headers[name.lowercase()]

  companion object {
    fun parseForm(raw: String): Map<String, List<String>> {
      val out = LinkedHashMap<String, MutableList<String>>()
      if (raw.isBlank() || raw.trimStart().startsWith("{")) return out
      for (part in raw.split('&')) {
        if (part.isEmpty()) continue
        val eq = part.indexOf('=')
        val k = URLDecoder.decode(if (eq < 0) part else part.substring(0, eq), "UTF-8")
        val v = if (eq < 0) "" else URLDecoder.decode(part.substring(eq + 1), "UTF-8")
        out.getOrPut(k) { ArrayList() }.add(v)
      }
      return out
    }
  }
}

class StubResponse(
  val status: Int,
  val contentType: String,
  val body: ByteArray,
  val headers: Map<String, String> = emptyMap(),
) {
  companion object {
    fun json(value: Any, status: Int = 200) =
      StubResponse(status, "application/json; charset=utf-8", value.toString().toByteArray())

    fun error(status: Int, message: String) =
      json(JSONObject().put("status", false).put("message", message), status)

    fun bytes(body: ByteArray, type: String) = StubResponse(200, type, body)
  }
}

class StubServer(val data: StubData) {
  private val routes = HashMap<String, (StubRequest) -> StubResponse>()
  private var server: HttpServer? = null

  val port: Int get() = server?.address?.port ?: 0
  val baseUrl: String get() = "http://127.0.0.1:$port"

  /** Registers a handler for a path, whatever the method. */
  fun route(path: String, handler: (StubRequest) -> StubResponse) {
    routes[path.lowercase()] = handler
  }

  init {
    installCoreRoutes()
    installHomeRoutes()
    installBrowseRoutes()
    installAccountRoutes()
    installListsRoutes()
    installTitleRoutes()
    installPlayerRoutes()
    installPurchaseRoutes()
    installMediaRoutes()
    installPlayLinksRoutes()
  }

  fun start(port: Int = 0): StubServer {
    val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    s.createContext("/") { handle(it) }
    s.executor = Executors.newFixedThreadPool(4)
    s.start()
    server = s
    return this
  }

  fun stop() {
    server?.stop(0)
    server = null
  }

  /** Handles one request without the network (tests may call it directly too). */
  fun dispatch(req: StubRequest): StubResponse {
    val handler = routes[req.path.trimEnd('/').lowercase()]
      ?: routes.entries.firstOrNull { it.key.endsWith("/*") && req.path.lowercase().startsWith(it.key.dropLast(1)) }?.value
      ?: return StubResponse.error(404, "no route ${req.path}")
    return try {
      handler(req)
    } catch (e: StubError) {
      StubResponse.error(e.status, e.message.orEmpty())
    }
  }

  private fun handle(ex: HttpExchange) {
    try {
      val uri = ex.requestURI
      val req = StubRequest(
        method = ex.requestMethod.uppercase(),
        path = uri.rawPath.let { URLDecoder.decode(it, "UTF-8") },
        query = StubRequest.parseForm(uri.rawQuery.orEmpty()),
        headers = ex.requestHeaders.entries.associate { it.key.lowercase() to it.value.joinToString(",") },
        body = ex.requestBody.readBytes().toString(Charsets.UTF_8),
      )
      val res = synchronized(data) { dispatch(req) }
      res.headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
      ex.responseHeaders.add("Content-Type", res.contentType)
      val head = req.method == "HEAD"
      ex.sendResponseHeaders(res.status, if (head || res.body.isEmpty()) -1 else res.body.size.toLong())
      if (!head && res.body.isNotEmpty()) ex.responseBody.use { it.write(res.body) }
    } catch (t: Throwable) {
      runCatching { ex.sendResponseHeaders(500, -1) }
    } finally {
      ex.close()
    }
  }

  companion object {
    /** Starts the stand-in on 127.0.0.1; the port is the first argument or dalredor.stub.port (8787). */
    @JvmStatic
    fun main(args: Array<String>) {
      val port = args.firstOrNull()?.toIntOrNull() ?: System.getProperty("dalredor.stub.port", "8787").toInt()
      val server = StubServer(StubData.load()).start(port)
      println("stand-in API server on ${server.baseUrl}")
    }
  }
}

/** Thrown by a handler to answer with an error status and a JSON message. */
class StubError(val status: Int, message: String) : RuntimeException(message)

fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }
fun JSONArray.strings(): List<String> = (0 until length()).map { getString(it) }
fun jsonArrayOf(items: Iterable<Any?>): JSONArray = JSONArray().also { arr -> items.forEach { arr.put(it) } }

/** Finds stubs/data whether the server runs from the project root or from elsewhere. */
fun stubDataDir(): File {
  System.getProperty("dalredor.stub.data")?.let { return File(it) }
  var dir: File? = File("").absoluteFile
  while (dir != null) {
    val candidate = File(dir, "stubs/data")
    if (candidate.isDirectory) return candidate
    dir = dir.parentFile
  }
  error("stubs/data not found")
}
