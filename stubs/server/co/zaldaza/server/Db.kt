/*
 * Stand-in for the app's backend: its in-memory state, loaded from seed.json at each start, and the views of
 * users, authorities, homes and writers that every route shares. In the seed, "{base}" stands for the server's
 * address and a string like "now-3d+2h" for a time relative to the start: epoch milliseconds, or the pattern
 * string for the fields whose app model declares a @JsonFormat pattern.
 */
package co.zaldaza.server

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.nio.ByteBuffer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import java.util.UUID
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import kotlin.random.Random

typealias J = MutableMap<String, Any?>

val mapper = jacksonObjectMapper()

fun J.i(key: String): Int? = (this[key] as? Number)?.toInt()
fun J.l(key: String): Long? = (this[key] as? Number)?.toLong()
fun J.s(key: String): String? = this[key] as? String
fun J.b(key: String): Boolean = this[key] == true
@Suppress("UNCHECKED_CAST")
fun J.obj(key: String): J = this[key] as J
@Suppress("UNCHECKED_CAST")
fun J.list(key: String): MutableList<J> = this[key] as? MutableList<J> ?: mutableListOf<J>().also { this[key] = it }
@Suppress("UNCHECKED_CAST")
fun J.ints(key: String): MutableList<Int> = this[key] as? MutableList<Int> ?: mutableListOf<Int>().also { this[key] = it }
fun J.pick(vararg keys: String): J = keys.associateWithTo(linkedMapOf()) { this[it] }

/** Day dates of Apt, MoveReservation and Market, and Post.hopeSettleDate, go out in their models' patterns. */
const val DAY = "yyyy-MM-dd"
const val SETTLE = "yyyy-MM-dd'T'HH:mm:ss"
private val DAY_KEYS = setOf("moveStartDate", "moveEndDate", "moveDate", "holiday")

fun format(pattern: String, time: Long): String =
    SimpleDateFormat(pattern).apply { timeZone = TimeZone.getTimeZone("Asia/Seoul") }.format(Date(time))

fun parse(pattern: String, text: String): Long =
    SimpleDateFormat(pattern).apply { timeZone = TimeZone.getTimeZone("Asia/Seoul") }.parse(text).time

fun now() = System.currentTimeMillis()

/** A session: a signed-in user, or a sign-up whose phone was confirmed. */
class Session(val userId: Int? = null, val phone: String? = null)

class Code(val phone: String, val type: String, val code: String, var verified: Boolean = false)

class Home(val apt: J, val block: J, val house: J)

class Db(val base: String) {
    /** The start that the seed's "now±…" times count from, one instant for all of them. */
    private val start = now()
    val root: J = mapper.readValue<J>(javaClass.getResource("/seed.json")!!.readText().replace("{base}", base))
        .also { resolve(it, null) }
    val tokens = mutableMapOf<String, Session>()
    /** The push token each user's device last sent (x-device-token), by user id. */
    val deviceTokens = mutableMapOf<Int, String>()
    /** The last code sent to each phone. */
    val codes = mutableMapOf<String, Code>()
    private val asked = mutableMapOf<String, Int>()
    /** Sign-up validations in progress, by device-uuid (the resend carries nothing else). */
    val signUps = mutableMapOf<String, Code>()
    val files = mutableMapOf<String, ByteArray>()
    val homes: Map<Int, Home> = all("apts").flatMap { a ->
        a.list("blocks").flatMap { b -> b.list("houses").map { h -> h.i("id")!! to Home(a, b, h) } }
    }.toMap()

    init {
        all("files").forEach { f ->
            val name = f.s("name")!!
            files[name] = if (name.endsWith(".pdf")) pdf(f.s("text") ?: name) else png(f.s("color")!!)
        }
    }

    fun all(name: String): MutableList<J> = root.list(name)
    fun find(name: String, id: Int?): J? = all(name).find { it.i("id") == id }
    fun get(name: String, id: Int?): J = find(name, id) ?: fail(404, "없는 항목입니다")
    fun nextId(name: String): Int = (all(name).maxOfOrNull { it.i("id") ?: 0 } ?: 0) + 1
    fun apt(id: Int?): J = all("apts").find { it.i("id") == id } ?: fail(404, "없는 단지입니다")
    fun home(houseId: Int?): Home = homes[houseId] ?: fail(404, "없는 세대입니다")

    fun issue(session: Session): String = UUID.randomUUID().toString().also { tokens[it] = session }
    fun userByPhone(phone: String?): J? = all("users").find { it.s("phone") == phone }
    fun selectedAuth(u: J): J? = u.list("authorities").find { it.i("id") == u.i("selectedAuthId") }
    fun ownerOf(authId: Int?): J? = all("users").find { u -> u.list("authorities").any { it.i("id") == authId } }
    fun authOf(authId: Int?): J? = ownerOf(authId)?.list("authorities")?.find { it.i("id") == authId }
    fun mine(u: J, authId: Int?): Boolean = u.list("authorities").any { it.i("id") == authId }

    /** "Sends" a new code by SMS; a phone may ask five times. */
    fun sendCode(phone: String, type: String): Code {
        val count = asked.merge(phone, 1, Int::plus)!!
        if (count > 5) fail(409, "요청제한 횟수를 초과했습니다")
        return Code(phone, type, "%06d".format(Random.nextInt(1_000_000))).also { codes[phone] = it }
    }

    fun password(text: String): String = text.takeIf { it.length in 6..20 } ?: fail(400, "암호는 6자 이상 20자 이하여야합니다")

    /** UserAuthorities.check of the app: Admin always, residents and managers by their level. */
    fun check(a: J?, residentLevel: Int?, managerLevel: Int?): Boolean = when (a?.s("type")) {
        "Admin" -> true
        "Resident" -> (residentLevel ?: 0) <= (a.i("level") ?: -1)
        "Manager" -> (managerLevel ?: 0) <= (a.i("level") ?: -1)
        else -> false
    }

    fun aptView(a: J): J = a.filterKeys { it != "blocks" }.toMutableMap()

    fun authView(a: J): J {
        val home = homes[a.i("houseId")]
        return linkedMapOf(
            "id" to a["id"], "type" to a["type"], "apt" to aptView(apt(a.i("aptId"))),
            "block" to home?.block?.pick("id", "name"), "house" to home?.house?.pick("id", "name"),
            "level" to a["level"], "title" to a["title"], "permissions" to (a["permissions"] ?: emptyList<String>()),
            "permissionBits" to a["permissionBits"]
        )
    }

    fun userView(u: J): J = u.pick("id", "nickName", "realName", "profileImageURL", "pushNotification", "marketingRequested",
        "marketingAgreement", "selectedAuthId").apply {
        this["notificationCount"] = all("notifications").count { it.i("userId") == u.i("id") && !it.b("read") }
        this["messageCount"] = all("messages").count { it.i("toUserId") == u.i("id") && !it.b("read") }
        this["selectedAptId"] = selectedAuth(u)?.i("aptId") ?: 0
        this["userAuthorities"] = u.list("authorities").map(::authView)
    }

    /** What others see of a user: a writer, a message sender. */
    fun publicView(u: J?): J = u?.pick("id", "nickName", "profileImageURL") ?: linkedMapOf("nickName" to "(탈퇴한 사용자)")

    fun houseDetail(houseId: Int?): J? = homes[houseId]?.let { h ->
        fun day(key: String) = h.apt.s(key)?.let { parse(DAY, it) }
        linkedMapOf(
            "id" to houseId, "name" to h.house["name"], "aptId" to h.apt["id"], "aptName" to h.apt["name"],
            "aptDoroAddress" to h.apt["addressDoro"], "aptJibunAddress" to h.apt["addressJibun"],
            "blockId" to h.block["id"], "blockName" to h.block["name"], "ladderable" to h.house.b("ladderable"),
            "moveStartDate" to day("moveStartDate"), "moveEndDate" to day("moveEndDate"),
            "mrStartDate" to h.apt["mrStartDate"], "mrEndDate" to h.apt["mrEndDate"], "mrStatus" to h.apt["mrStatus"]
        )
    }

    /** The houses the management office registered for a phone. */
    fun registeredHouses(phone: String?): List<J> =
        all("registrations").filter { it.s("phone") == phone }.mapNotNull { houseDetail(it.i("houseId")) }

    /** Stores uploaded bytes; the answer is the path they are served at. */
    fun store(name: String, data: ByteArray): String {
        val key = "${files.size + 1}-${name.replace(Regex("[^A-Za-z0-9._-]"), "_")}"
        files[key] = data
        return "/files/$key"
    }

    /** Replaces "now±Nd/h/m" strings by times, in the pattern of the day and settle-date fields. */
    @Suppress("UNCHECKED_CAST")
    private fun resolve(node: Any?, key: String?): Any? = when (node) {
        is MutableMap<*, *> -> (node as J).apply { replaceAll { k, v -> resolve(v, k) } }
        is MutableList<*> -> (node as MutableList<Any?>).apply { replaceAll { resolve(it, key) } }
        is String -> Regex("now((?:[+-]\\d+[dhm])*)").matchEntire(node)?.let { m ->
            val unit = mapOf("d" to 86_400_000L, "h" to 3_600_000L, "m" to 60_000L)
            val t = start + Regex("([+-]\\d+)([dhm])").findAll(m.groupValues[1])
                .sumOf { it.groupValues[1].toLong() * unit.getValue(it.groupValues[2]) }
            when (key) {
                in DAY_KEYS -> format(DAY, t)
                "hopeSettleDate" -> format(SETTLE, t)
                else -> t
            }
        } ?: node
        else -> node
    }

    /** A solid-colour 48×48 PNG. */
    private fun png(color: String, size: Int = 48): ByteArray {
        val rgb = color.removePrefix("#").chunked(2).map { it.toInt(16) }
        val pixels = ByteArrayOutputStream().apply { repeat(size) { write(0); repeat(size) { rgb.forEach(::write) } } }
        val idat = ByteArrayOutputStream().also { DeflaterOutputStream(it).use { z -> z.write(pixels.toByteArray()) } }
        val out = ByteArrayOutputStream()
        val data = DataOutputStream(out)
        fun chunk(type: String, body: ByteArray) {
            val typed = type.toByteArray() + body
            data.writeInt(body.size)
            data.write(typed)
            data.writeInt(CRC32().apply { update(typed) }.value.toInt())
        }
        data.write(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))
        chunk("IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put(8).put(2).put(0).put(0).put(0).array())
        chunk("IDAT", idat.toByteArray())
        chunk("IEND", ByteArray(0))
        return out.toByteArray()
    }

    /** A one-page PDF showing [text] (ASCII). */
    private fun pdf(text: String): ByteArray {
        val page = "BT /F1 18 Tf 30 100 Td ($text) Tj ET"
        val objects = listOf(
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 300 200] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
            "<< /Length ${page.length} >>\nstream\n$page\nendstream",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"
        )
        val pdf = StringBuilder("%PDF-1.4\n")
        val offsets = objects.mapIndexed { i, o -> pdf.length.also { pdf.append("${i + 1} 0 obj\n$o\nendobj\n") } }
        val xref = pdf.length
        pdf.append("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
        offsets.forEach { pdf.append("%010d 00000 n \n".format(it)) }
        pdf.append("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        return pdf.toString().toByteArray(Charsets.ISO_8859_1)
    }
}
