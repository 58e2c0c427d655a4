/*
 * Stand-in for the app's backend: the home screen (index), notifications and messages, apartment services
 * (vendors, surveys and votes, bills, commerce, weather, markets), patrol for guards, and the stored files.
 */
package co.zaldaza.server

import java.util.Calendar
import java.util.TimeZone
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

fun Db.notify(userId: Int?, subject: String, text: String, contentType: String, contentId: Int?, logType: String?) {
    all("notifications") += linkedMapOf("id" to nextId("notifications"), "userId" to userId, "subject" to subject, "text" to text,
        "contentType" to contentType, "contentId" to contentId, "logType" to logType, "createdDate" to now(), "read" to false)
}

fun Db.isOpen(s: J) = now() in s.l("startDate")!!..s.l("endDate")!!

fun Db.answered(s: J, me: J): J? = all("answers").find { it.i("surveyId") == s.i("id") && it.i("userId") == me.i("id") }

fun Db.surveyView(s: J, me: J): J {
    val answers = all("answers").filter { it.i("surveyId") == s.i("id") }
    val mine = answered(s, me)
    fun chosen(answer: J?, item: J): List<Int> = ((answer?.obj("answers")?.get(item.i("id").toString()) as? J)?.get("optionId") as? List<*>)
        .orEmpty().map { (it as Number).toInt() }
    return s.pick("id", "name", "description", "type", "startDate", "endDate").apply {
        this["writer"] = publicView(find("users", s.i("writerId")))
        this["totalAnswerCount"] = answers.size
        this["participated"] = mine != null
        this["items"] = s.list("items").map { item ->
            item.pick("id", "text", "order", "answerType", "maximumSelectCount") + ("options" to item.list("options").map { o ->
                val count = answers.count { o.i("id") in chosen(it, item) }
                o.pick("id", "text", "order") + mapOf("selected" to (o.i("id") in chosen(mine, item)), "answerCount" to count,
                    "answerPercent" to if (answers.isEmpty()) 0f else count * 100f / answers.size)
            })
        }
    }
}

/** The Nth Sundays of this month (+0) or the next (+1), at midnight in Seoul. */
fun closedDays(m: J, monthOffset: Int): List<Long> = m.ints("closedSundays").map { n ->
    Calendar.getInstance(TimeZone.getTimeZone("Asia/Seoul")).apply {
        timeInMillis = now()
        set(Calendar.DAY_OF_MONTH, 1)
        add(Calendar.MONTH, monthOffset)
        set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
        set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY)
        set(Calendar.DAY_OF_WEEK_IN_MONTH, n)
    }.timeInMillis
}

fun Api.serviceRoutes() {
    on("GET", "/v1/index") {
        val me = me()
        val a = auth()
        val aptId = a?.i("aptId")
        val index = db.root.obj("index")
        fun board(type: String) = db.all("boards").find { it.i("aptId") == aptId && it.s("type") == type }
            ?.let { b -> db.boardView(b, a, db.listedPosts(b).filter { db.canRead(it, me, a) }.take(5).map { db.postView(it, me, a) }) }
        val today = parse(DAY, format(DAY, now()))
        fun markets(type: String) = db.all("markets").filter { it.i("aptId") == aptId && it.s("marketType") == type }.map { m ->
            val next = (closedDays(m, 0) + closedDays(m, 1)).firstOrNull { it >= today }
            m.filterKeys { it != "closedSundays" } + mapOf("holiday" to next?.let { format(DAY, it) },
                "expected" to (next != null && next !in closedDays(m, 0)))
        }
        val body = index + mapOf(
            "notificationCount" to db.all("notifications").count { it.i("userId") == me.i("id") && !it.b("read") },
            "apt" to aptId?.let { db.aptView(db.apt(it)) },
            "homeMenu" to index.list("homeMenu").filter { it.i("aptId") == aptId },
            "maintenanceFee" to db.all("maintenanceFees").find { it.i("houseId") == a?.i("houseId") && a?.i("houseId") != null },
            "noticeBoard" to board("Notice"), "dutyBoard" to board("Duty"),
            "votes" to db.all("surveys").filter { it.i("aptId") == aptId && it.s("type") == "Poll" }.map { s ->
                val status = when { db.answered(s, me) != null -> "AlreadyJoin"; db.isOpen(s) -> "Checked"; else -> "NotFound" }
                val voteStatus = when { now() < s.l("startDate")!! -> "Ready"; db.isOpen(s) -> "Opened"; else -> "ResultPosted" }
                mapOf("name" to s["name"], "participationStatus" to status, "startDate" to s["startDate"], "endDate" to s["endDate"],
                    "voteStatus" to voteStatus, "numberOfParticipants" to db.all("answers").count { it.i("surveyId") == s.i("id") })
            },
            "moveReservation" to db.all("moveReservations").find { it.i("userId") == me.i("id") && it.i("houseId") == a?.i("houseId") },
            "markets" to mapOf("Wal" to markets("Wal"), "Medium" to markets("Medium"))
        )
        Reply(obj(body), db.issue(session!!))
    }

    on("GET", "/v1/notifications") {
        val mine = db.all("notifications").filter { it.i("userId") == me().i("id") }.sortedByDescending { it.l("createdDate") }
        page(mine, int("page") ?: 0) { it.filterKeys { k -> k != "userId" } }
    }
    on("PUT", "/v1/notifications") {
        db.all("notifications").filter { it.i("userId") == me().i("id") }.forEach { it["read"] = true }
        "{}"
    }
    for (kind in listOf("notifications", "messages")) on("PUT", "/v1/$kind/{id}") {
        val item = db.get(kind, id())
        if ((if (kind == "messages") item.i("toUserId") else item.i("userId")) != me().i("id")) fail(404, "없는 항목입니다")
        item["read"] = true
        "{}"
    }
    on("GET", "/v1/messages") {
        val mine = db.all("messages").filter { it.i("toUserId") == me().i("id") }.sortedByDescending { it.l("createdDate") }
        page(mine, int("page") ?: 0) { m ->
            val from = db.find("users", m.i("fromUserId"))
            m.pick("id", "text", "createdDate", "read") + mapOf("from" to db.publicView(from), "deleted" to false, "canReply" to (from != null))
        }
    }
    on("POST", "/v1/messages") {
        val to = db.find("users", int("toUserId")) ?: fail(404, "없는 사용자입니다")
        db.all("messages") += linkedMapOf("id" to db.nextId("messages"), "fromUserId" to me().i("id"), "toUserId" to to.i("id"),
            "text" to need("text"), "createdDate" to now(), "read" to false)
        "{}"
    }

    on("GET", "/v1/apt/vendors") {
        me()
        val vendors = db.all("vendors").filter { it.i("aptId") == int("aptId") && (param("classification") ?: it.s("classification")) == it.s("classification") }
        page(vendors, int("page") ?: 0) { it.filterKeys { k -> k != "aptId" } }
    }
    on("GET", "/v1/apt/surveys") {
        val me = me()
        val surveys = db.all("surveys").filter { it.i("aptId") == auth()?.i("aptId") && db.isOpen(it) == (param("isActive") != "false") }
        page(surveys.sortedByDescending { it.l("startDate") }, int("page") ?: 0) { db.surveyView(it, me) }
    }
    fun Call.survey(): J = db.get("surveys", id()).also { if (it.i("aptId") != auth()?.i("aptId")) fail(403, "권한이 없습니다") }
    on("GET", "/v1/surveys/{id}") { obj(db.surveyView(survey(), me())) }
    // answerJson: {"<itemId>": {"optionId": [..]} or {"text": ".."}} for every item
    on("POST", "/v1/surveys/{id}/answers") {
        val s = survey()
        if (!db.isOpen(s)) fail(400, "참여 기간이 아닙니다")
        if (db.answered(s, me()) != null) fail(409, "이미 참여했습니다")
        val given: J = try { mapper.readValue(need("answerJson"), mapper.typeFactory.constructMapType(Map::class.java, String::class.java, Any::class.java)) }
            catch (e: Exception) { fail(400, "잘못된 답변입니다") }
        for (item in s.list("items")) {
            val answer = given[item.i("id").toString()] as? J ?: fail(400, "${item.i("order")}번 문항에 답해주세요")
            val ids = (answer["optionId"] as? List<*>)?.map { (it as? Number)?.toInt() }
            val valid = when (item.s("answerType")) {
                "Text" -> !answer.s("text").isNullOrBlank()
                else -> !ids.isNullOrEmpty() && ids.all { id -> item.list("options").any { it.i("id") == id } } &&
                    ids.size <= if (item.s("answerType") == "Single") 1 else (item.i("maximumSelectCount")?.takeIf { it > 0 } ?: ids.size)
            }
            if (!valid) fail(400, "${item.i("order")}번 문항의 답이 올바르지 않습니다")
        }
        db.all("answers") += linkedMapOf("surveyId" to s.i("id"), "userId" to me().i("id"), "answers" to given)
        "{}"
    }

    on("GET", "/v1/houses/{id}/charges") {
        if (me().list("authorities").none { it.i("houseId") == id() }) fail(403, "권한이 없습니다")
        list(db.all("bills").filter { it.i("houseId") == id() }.map { it.filterKeys { k -> k != "houseId" } })
    }
    on("GET", "/v1/commerce") { me(); list(db.all("commerce")) }
    on("GET", "/v1/data/weather") { me(); obj(db.root["weather"]) }
    on("GET", "/v1/market/{id}") {
        me()
        val m = db.get("markets", id())
        obj(m.pick("id", "brandName", "branchName", "address", "contact", "lat", "lng") + mapOf(
            "thisMonth" to closedDays(m, 0).map { mapOf("date" to it, "expected" to false) },
            "nextMonth" to closedDays(m, 1).map { mapOf("date" to it, "expected" to true) }))
    }

    patrolRoutes()

    on("GET", "/files/{name}") {
        val name = path["name"]!!
        val data = db.files[name] ?: fail(404, "없는 파일입니다")
        val type = mapOf("png" to "image/png", "jpg" to "image/jpeg", "jpeg" to "image/jpeg", "pdf" to "application/pdf")
        Reply(data, type = type[name.substringAfterLast('.').lowercase()] ?: "application/octet-stream")
    }
}

private fun Api.patrolRoutes() {
    fun Call.guard(): J = auth()?.takeIf { a -> (a["permissions"] as? List<*>).orEmpty().any { it == "Guard" || it == "GuardTeamManager" } }
        ?: fail(403, "순찰 권한이 없습니다")
    fun spotView(s: J) = s.pick("id", "name", "lat", "lng", "range") + ("checked" to db.all("spotChecks").any { it.i("spotId") == s.i("id") })

    on("GET", "/v1/patrol/available") {
        val a = auth()
        val guard = (a?.get("permissions") as? List<*>).orEmpty().any { it == "Guard" || it == "GuardTeamManager" }
        obj(mapOf("available" to (guard && db.all("spots").any { it.i("aptId") == a?.i("aptId") })))
    }
    on("GET", "/v1/patrol/nfc/{id}") {
        me()
        val tag = db.get("nfcTags", id())
        obj(mapOf("spot" to db.find("spots", tag.i("spotId"))?.let(::spotView), "nfcTag" to tag.pick("id", "avaliable", "bePatrol", "beBeautify")))
    }
    // a check-in counts within the spot's range (metres) of its position
    on("POST", "/v1/patrol/spot/check/gps") {
        val a = guard()
        val spot = db.get("spots", int("spotId"))
        if (spot.i("aptId") != a.i("aptId")) fail(403, "다른 단지의 스팟입니다")
        val lat = param("lat")?.toDoubleOrNull() ?: fail(400, "lat 값이 필요합니다")
        val lng = param("lng")?.toDoubleOrNull() ?: fail(400, "lng 값이 필요합니다")
        val (spotLat, spotLng) = listOf("lat", "lng").map { (spot[it] as Number).toDouble() * Math.PI / 180 }
        val h = sin((lat * Math.PI / 180 - spotLat) / 2).pow(2) + cos(lat * Math.PI / 180) * cos(spotLat) * sin((lng * Math.PI / 180 - spotLng) / 2).pow(2)
        val distance = 6_371_000 * 2 * atan2(sqrt(h), sqrt(1 - h))
        if (distance > (spot.i("range") ?: 20)) fail(400, "스팟에서 ${distance.toInt()}m 떨어져 있습니다")
        db.all("spotChecks") += linkedMapOf("spotId" to spot.i("id"), "userId" to me().i("id"), "lat" to lat, "lng" to lng, "createdDate" to now())
        mapOf("spotId" to spot.i("id"), "checked" to true, "distance" to distance)
    }
    // {"logs": [{"requestId", "patrolId", "distance", "logs": [...]}]}: each batch with an id and its points is kept
    on("POST", "/v1/patrol/logs") {
        guard()
        val ids = mutableListOf<String>()
        val failed = mutableListOf<String>()
        (json["logs"] as? List<*>).orEmpty().map { it as J }.forEach { batch ->
            val id = (batch["requestId"] ?: batch["id"])?.toString() ?: return@forEach
            if ((batch["logs"] ?: batch["patrolLogs"]) is List<*>) {
                db.all("patrolLogs") += (batch + ("userId" to me().i("id"))).toMutableMap()
                ids += id
            } else failed += id
        }
        obj(mapOf("ids" to ids, "failRequestIds" to failed))
    }
}
