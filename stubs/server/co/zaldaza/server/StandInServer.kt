/*
 * Stand-in for the app's backend, which is not available here: a small working replacement that tests and the
 * start launcher run in-process. JDK HttpServer + Jackson, bound to 127.0.0.1 on a free port, state in memory,
 * seeded from seed.json (see Db.kt). This file holds the server, the routing and the request plumbing; the
 * routes themselves are in AccountRoutes.kt, BoardRoutes.kt and ServiceRoutes.kt.
 */
package co.zaldaza.server

import com.fasterxml.jackson.module.kotlin.readValue
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class StandInServer private constructor(private val http: HttpServer, private val pool: ExecutorService, private val db: Db) {
    /** "http://127.0.0.1:<port>"; the app appends /v1/... */
    val baseUrl: String = db.base

    fun stop() {
        http.stop(0)
        pool.shutdownNow()
    }

    /** The last code "sent by SMS" to that phone, for any purpose. */
    fun sentCode(phone: String): String? = synchronized(db) { db.codes[phone]?.code }

    /** The push token the user's device last sent. */
    fun deviceToken(userId: Int): String? = synchronized(db) { db.deviceTokens[userId] }

    /** The patrol log batches stored by POST /v1/patrol/logs, which the app never reads back. */
    fun patrolLogs(): List<Map<String, Any?>> = synchronized(db) { db.all("patrolLogs").map { HashMap(it) } }

    /** The reports stored by POST /v1/report/Auth and by post or comment reports, which the app never reads back. */
    fun reports(): List<Map<String, Any?>> = synchronized(db) { db.all("reports").map { HashMap(it) } }

    /** Adds [row] to [table], as the office does on its side: for lists longer than the seed's. */
    fun insert(table: String, row: Map<String, Any?>) = synchronized(db) { db.all(table) += LinkedHashMap(row) }

    companion object {
        /** A fresh server with fresh state from seed.json. */
        fun start(): StandInServer {
            val http = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)
            val db = Db("http://127.0.0.1:${http.address.port}")
            val api = Api(db).apply { accountRoutes(); boardRoutes(); serviceRoutes() }
            val pool = Executors.newCachedThreadPool { Thread(it, "stand-in-server").apply { isDaemon = true } }
            http.createContext("/") { api.serve(it) }
            http.executor = pool
            http.start()
            return StandInServer(http, pool, db)
        }
    }
}

/** An error answer: the status and a {"msg": …} body. */
class Fail(val status: Int, val body: Any?) : RuntimeException(null, null, false, false)

fun fail(status: Int, msg: String, vararg more: Pair<String, Any?>): Nothing = throw Fail(status, mapOf("msg" to msg, *more))

/** A handler's answer when it is not a plain 200: a status, a new x-auth-token, or file bytes with their type. */
class Reply(val body: Any?, val token: String? = null, val status: Int = 200, val type: String? = null)

fun obj(content: Any?) = mapOf("content" to content)

fun list(content: List<Any?>) = mapOf("content" to content)

/** APIPage: 0-based pages of [size]; only the page's own items are turned into views. */
fun <T> page(items: List<T>, page: Int, size: Int = 10, view: (T) -> Any?): Map<String, Any?> {
    val from = page.coerceAtLeast(0) * size
    return mapOf(
        "content" to items.drop(from).take(size).map(view),
        "pagination" to mapOf(
            "currentPage" to page, "last" to (from + size >= items.size), "totalElements" to items.size,
            "totalPages" to (items.size + size - 1) / size, "size" to size
        )
    )
}

class Part(val name: String?, val filename: String?, val data: ByteArray)

class Api(val db: Db) {
    private class Route(val method: String, val regex: Regex, val names: List<String>, val handler: Call.() -> Any?)

    private val routes = mutableListOf<Route>()

    /** Registers a handler for a path with {name} segments; it runs with the state locked. */
    fun on(method: String, path: String, handler: Call.() -> Any?) {
        val names = Regex("\\{(\\w+)}").findAll(path).map { it.groupValues[1] }.toList()
        routes += Route(method, Regex(path.replace(Regex("\\{\\w+}"), "([^/]+)")), names, handler)
    }

    fun serve(ex: HttpExchange) {
        val (status, bytes, type, token) = try {
            val path = ex.requestURI.rawPath
            val matches = routes.mapNotNull { r -> r.regex.matchEntire(path)?.let { r to it } }
            // a fixed segment wins over a {name} one: /v1/boards/hot/posts is not /v1/boards/{id}/posts
            val (route, m) = matches.filter { it.first.method == ex.requestMethod }.minByOrNull { it.first.names.size }
                ?: if (matches.isEmpty()) fail(404, "없는 주소입니다") else fail(405, "지원하지 않는 요청입니다")
            val version = ex.requestHeaders.getFirst("v")
            if (path.startsWith("/v1/") && version != null && older(version, db.root.obj("appVersion").s("minVer"))) {
                throw Fail(426, db.root["appVersion"])
            }
            val call = Call(ex, db, route.names.zip(m.groupValues.drop(1).map { decode(it) }).toMap())
            // the signed-in user's push token, kept as a backend keeps it to push to that device
            val device = ex.requestHeaders.getFirst("x-device-token")
            synchronized(db) { call.session?.userId?.let { u -> device?.let { db.deviceTokens[u] = it } } }
            // written while locked: the answer may hold parts of the state
            synchronized(db) { render(route.handler(call).let { it as? Reply ?: Reply(it) }) }
        } catch (f: Fail) {
            render(Reply(f.body, status = f.status))
        } catch (e: Exception) {
            render(Reply(mapOf("msg" to e.toString()), status = 500))
        }
        ex.responseHeaders.add("Content-Type", type)
        token?.let { ex.responseHeaders.add("x-auth-token", it) }
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private data class Rendered(val status: Int, val bytes: ByteArray, val type: String, val token: String?)

    private fun render(reply: Reply): Rendered {
        val (bytes, type) = when (val body = reply.body) {
            is ByteArray -> body to (reply.type ?: "application/octet-stream")
            is String -> body.toByteArray() to "text/plain; charset=utf-8"
            null -> "{}".toByteArray() to "application/json; charset=utf-8"
            else -> mapper.writeValueAsBytes(body) to "application/json; charset=utf-8"
        }
        return Rendered(reply.status, bytes, type, reply.token)
    }

    /** True when [version] is below [min], comparing the numbers of dotted versions. */
    private fun older(version: String, min: String?): Boolean {
        val a = version.split('.').map { it.toIntOrNull() ?: return false }
        val b = (min ?: return false).split('.').map { it.toInt() }
        for (i in 0 until maxOf(a.size, b.size)) {
            val d = a.getOrElse(i) { 0 } - b.getOrElse(i) { 0 }
            if (d != 0) return d < 0
        }
        return false
    }
}

fun decode(s: String): String = URLDecoder.decode(s, "UTF-8")

/** One request: its path values, query, form or multipart fields, JSON body and session. */
class Call(ex: HttpExchange, val db: Db, val path: Map<String, String>) {
    private val raw = ex.requestBody.readBytes()
    private val type = ex.requestHeaders.getFirst("Content-Type") ?: ""
    private val query = fields(ex.requestURI.rawQuery)
    private val parts = if (type.startsWith("multipart/")) multipart(raw, type.substringAfter("boundary=")) else emptyList()
    private val form = if (type.startsWith("application/x-www-form-urlencoded")) fields(String(raw))
        else parts.filter { it.filename == null && it.name != null }.associate { it.name!! to String(it.data) }

    val token: String? = ex.requestHeaders.getFirst("x-auth-token")
    val device: String = ex.requestHeaders.getFirst("device-uuid") ?: ""
    val file: Part? get() = parts.find { it.name == "file" && it.filename != null }
    val json: J get() = try { mapper.readValue(raw) } catch (e: Exception) { fail(400, "잘못된 요청입니다") }

    fun param(name: String): String? = form[name] ?: query[name]
    fun need(name: String): String = param(name)?.takeIf { it.isNotEmpty() } ?: fail(400, "$name 값이 필요합니다")
    fun int(name: String): Int? = param(name)?.toIntOrNull()
    fun flag(name: String): Boolean = param(name) == "true"
    fun id(name: String = "id"): Int = path[name]?.toIntOrNull() ?: fail(404, "없는 항목입니다")

    val session: Session? get() = token?.let { db.tokens[it] }
    /** The signed-in user; 401 without a valid token. */
    fun me(): J = session?.userId?.let { db.find("users", it) } ?: fail(401, "다시 로그인이 필요합니다")
    /** The signed-in user's selected authority, if any. */
    fun auth(): J? = db.selectedAuth(me())

    private fun fields(s: String?): Map<String, String> = s.orEmpty().split('&').filter { it.isNotEmpty() }
        .associate { decode(it.substringBefore('=')) to decode(it.substringAfter('=', "")) }

    private fun multipart(body: ByteArray, boundary: String): List<Part> {
        val delim = "--${boundary.trim('"')}".toByteArray()
        val result = mutableListOf<Part>()
        var at = indexOf(body, delim, 0)
        while (at >= 0) {
            val start = at + delim.size + 2
            val next = indexOf(body, delim, start)
            if (next < 0) break
            val chunk = body.copyOfRange(start, next - 2)
            val split = indexOf(chunk, "\r\n\r\n".toByteArray(), 0)
            val head = String(chunk, 0, split)
            fun value(key: String) = Regex("""\b$key="([^"]*)"""").find(head)?.groupValues?.get(1)
            result += Part(value("name"), value("filename")?.let { decode(it) }, chunk.copyOfRange(split + 4, chunk.size))
            at = next
        }
        return result
    }

    private fun indexOf(data: ByteArray, what: ByteArray, from: Int): Int =
        (from..data.size - what.size).firstOrNull { i -> what.indices.all { data[i + it] == what[it] } } ?: -1
}
