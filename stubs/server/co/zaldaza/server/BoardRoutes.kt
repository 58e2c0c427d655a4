/*
 * Stand-in for the app's backend: boards, posts, comments, uploaded files, reports and blocks of writers.
 * What a viewer may do (canPost, canEdit, canDelete, …) follows the board and category levels against the
 * selected authority, as UserAuthorities.check of the app reads them.
 */
package co.zaldaza.server

fun Db.board(id: Int?): J = get("boards", id)

fun Db.manages(a: J?, b: J) = a?.i("aptId") == b.i("aptId") && check(a, b.i("mgmtBoardResidentLvl"), b.i("mgmtBoardManagerLvl"))

fun Db.boardView(b: J, a: J?, posts: List<J> = emptyList()): J {
    val categories = b.list("categories").sortedBy { it.i("order") }
        .map { it + mapOf("boardId" to b["id"], "canWrite" to check(a, it.i("writeResidentLvl"), it.i("writeManagerLvl"))) }
    return (b + mapOf(
        "categories" to categories, "posts" to posts, "canPost" to categories.any { it["canWrite"] == true },
        "canPush" to check(a, b.i("pushResidentLvl"), b.i("pushManagerLvl")), "canTop" to check(a, b.i("topResidentLvl"), b.i("topManagerLvl")),
        "canBlock" to manages(a, b), "canDelete" to manages(a, b)
    )).toMutableMap()
}

/** Secret posts are for their writer and the apartment's managers. */
fun Db.canRead(p: J, me: J, a: J?): Boolean = !p.b("secret") || mine(me, p.i("userAuthId")) ||
    (a?.s("type") in setOf("Manager", "Admin") && a?.i("aptId") == board(p.i("boardId")).i("aptId"))

fun Db.postView(p: J, me: J, a: J?, withBoard: Boolean = false): J {
    val b = board(p.i("boardId"))
    val own = mine(me, p.i("userAuthId"))
    val active = p.s("status") == "Active"
    val parts = if (canRead(p, me, a)) p["content"] as? List<*> else null
    return p.pick("id", "boardId", "userAuthId", "createdDate", "status", "requestStatus", "hopeSettleDate", "subject", "viewCount").apply {
        this["updatedDate"] = p["updatedDate"] ?: p["createdDate"]
        this["secret"] = p.b("secret")
        this["top"] = p.b("top")
        b.list("categories").find { it.i("id") == p.i("categoryId") }?.let { this["category"] = it + ("boardId" to b["id"]) }
        this["content"] = parts
        this["thumbnailURL"] = parts?.map { it as J }?.find { it.s("type") == "Img" }?.s("fileUrl")
        this["commentCount"] = all("comments").count { it.i("postId") == p.i("id") && it.s("status") == "Active" }
        if (withBoard) this["board"] = boardView(b, a)
        this["writer"] = publicView(ownerOf(p.i("userAuthId")))
        this["canUserReport"] = !own
        this["canEdit"] = own && active
        this["canDelete"] = own || manages(a, b)
        this["canComment"] = active && check(a, 1, 1)
        this["canBlock"] = !own
        this["authBlockStatus"] = blockStatus(me, p.i("userAuthId"))
    }
}

fun Db.blockStatus(me: J, authId: Int?) = when {
    mine(me, authId) -> "Disabled"
    authId in me.ints("blockedAuthIds") -> "Releasable"
    else -> "Reportable"
}

/** The posts of a board that lists show: newest first, pinned ones on top, deleted and blocked ones left out. */
fun Db.listedPosts(b: J): List<J> = all("posts")
    .filter { it.i("boardId") == b.i("id") && it.s("status") !in setOf("Deleted", "Blocked") }
    .sortedWith(compareByDescending<J> { it.b("top") }.thenByDescending { it.l("createdDate") })

/** A report of a post, comment or writer; a second report by the same user is refused. */
fun Db.report(type: String, objectId: Int?, me: J, reason: String?) {
    val reports = all("reports")
    if (reports.any { it.s("type") == type && it.i("objectId") == objectId && it.i("reporterId") == me.i("id") }) {
        fail(409, if (type == "Auth") "이미 신고한 사용자입니다" else "이미 신고했어요")
    }
    reports += linkedMapOf("id" to nextId("reports"), "type" to type, "objectId" to objectId, "reporterId" to me.i("id"),
        "reason" to reason, "createdDate" to now())
}

fun Api.boardRoutes() {
    fun Call.post(): J = db.get("posts", id("postId")).also {
        val a = auth()
        if (!db.canRead(it, me(), a) || (a?.i("aptId") != db.board(it.i("boardId")).i("aptId") && !db.mine(me(), it.i("userAuthId")))) {
            fail(403, "권한이 없습니다")
        }
    }

    on("GET", "/v1/boards") {
        val a = auth()
        list(db.all("boards").filter { it.i("aptId") == a?.i("aptId") }.sortedBy { it.i("order") }.map { db.boardView(it, a) })
    }
    on("GET", "/v1/boards/{id}") { obj(db.boardView(db.board(id()), auth())) }
    on("GET", "/v1/boards/{id}/posts") {
        val me = me()
        val query = param("query")
        val posts = db.listedPosts(db.board(id())).filter { p ->
            (int("categoryId")?.let { it == p.i("categoryId") } ?: true) &&
                (param("requestStatus")?.let { it == p.s("requestStatus") } ?: true) &&
                (query == null || p.s("subject")!!.contains(query) || p.list("content").any { it.s("data")?.contains(query) == true })
        }
        page(posts, int("page") ?: 0) { db.postView(it, me, auth()) }
    }
    // the most read and commented posts of the apartment in a period, or of one day (yyyyMMdd)
    fun Call.hot(from: Long, to: Long): List<J> = db.all("boards").filter { it.i("aptId") == auth()?.i("aptId") && it.s("type") != "Duty" }
        .flatMap { db.listedPosts(it) }.filter { !it.b("secret") && it.l("createdDate")!! in from until to }
        .sortedByDescending { it.i("viewCount")!! + 5 * db.all("comments").count { c -> c.i("postId") == it.i("id") } }
    on("GET", "/v1/boards/hot/posts") {
        val days = mapOf("Daily" to 1, "Weekly" to 7, "Monthly" to 30, "Yearly" to 365)[param("period")] ?: 100_000
        list(hot(now() - days * 86_400_000L, Long.MAX_VALUE).take(int("size") ?: 5).map { db.postView(it, me(), auth()) })
    }
    on("GET", "/v1/boards/hot/posts/all") {
        var day = param("requestDate")?.let { parse("yyyyMMdd", it) } ?: parse(DAY, format(DAY, now()))
        val first = hot(0, Long.MAX_VALUE).minOfOrNull { it.l("createdDate")!! } ?: return@on list(emptyList())
        while (day + 86_400_000L > first && hot(day, day + 86_400_000L).isEmpty()) day -= 86_400_000L
        list(hot(day, day + 86_400_000L).map { db.postView(it, me(), auth()) })
    }
    on("GET", "/v1/posts/{postId}") {
        val p = post()
        p["viewCount"] = (p.i("viewCount") ?: 0) + 1
        obj(db.postView(p, me(), auth(), param("includeBoard") == "true"))
    }

    // writing: the category's write level decides, pinning and push follow the board's levels
    fun Call.write(b: J, p: J) {
        val a = auth()
        val categories = b.list("categories")
        val category = categories.find { it.i("id") == int("categoryId") }
        if (category == null && categories.isNotEmpty()) fail(400, "카테고리를 선택해주세요")
        if (a?.i("aptId") != b.i("aptId") || !db.check(a, category?.i("writeResidentLvl") ?: 1, category?.i("writeManagerLvl") ?: 1)) fail(403, "권한이 없습니다")
        val content: List<J> = try { mapper.readValue(need("contentJson"), mapper.typeFactory.constructCollectionType(List::class.java, Map::class.java)) }
            catch (e: Exception) { fail(400, "잘못된 본문입니다") }
        if (content.any { it.s("type") !in setOf("Text", "Img", "File") }) fail(400, "잘못된 본문입니다")
        p.putAll(mapOf("categoryId" to category?.i("id"), "subject" to need("subject"), "content" to content, "secret" to flag("secret"),
            "top" to (flag("top") && db.check(a, b.i("topResidentLvl"), b.i("topManagerLvl"))), "updatedDate" to now(),
            "hopeSettleDate" to param("hopeSettleDate")?.let { format(SETTLE, parse("yyyy-MM-dd HH:mm", it)) }))
    }
    on("POST", "/v1/boards/{boardId}/posts") {
        val b = db.board(id("boardId"))
        val a = auth()
        val p: J = linkedMapOf("id" to db.nextId("posts"), "boardId" to b["id"], "userAuthId" to a?.get("id"), "createdDate" to now(),
            "status" to "Active", "requestStatus" to if (b.s("type") == "Request") "Requested" else null, "viewCount" to 0)
        write(b, p)
        db.all("posts") += p
        if (flag("push") && db.check(a, b.i("pushResidentLvl"), b.i("pushManagerLvl"))) {
            db.all("users").filter { u -> u !== me() && u.list("authorities").any { it.i("aptId") == b.i("aptId") } }.forEach { u ->
                db.notify(u.i("id"), b.s("name")!!, p.s("subject")!!, "Post", p.i("id"), if (b.s("type") == "Notice") "NoticeIsPosted" else null)
            }
        }
        "{}"
    }
    on("PUT", "/v1/posts/{postId}") {
        val p = post()
        if (!db.mine(me(), p.i("userAuthId"))) fail(403, "권한이 없습니다")
        write(db.board(p.i("boardId")), p)
        "{}"
    }
    on("PUT", "/v1/posts/{postId}/status") {
        val p = post()
        changeStatus(p, "Post", db.mine(me(), p.i("userAuthId")), db.manages(auth(), db.board(p.i("boardId"))))
        obj(db.postView(p, me(), auth()))
    }
    on("PUT", "/v1/posts/{postId}/requestStatus") {
        val p = post()
        val status = need("status")
        if (auth()?.s("type") != "Manager") fail(403, "관리사무소만 바꿀 수 있습니다")
        if (db.board(p.i("boardId")).s("type") != "Request" || status !in setOf("Requested", "Processing", "Resolved")) fail(400, "잘못된 요청입니다")
        p["requestStatus"] = status
        db.notify(db.ownerOf(p.i("userAuthId"))?.i("id"), "민원 처리 상태", p.s("subject")!!, "Post", p.i("id"), "Inquiry$status")
        "{}"
    }
    on("POST", "/v1/boards/{boardId}/files") {
        me()
        val f = file ?: fail(400, "파일이 없습니다")
        val path = db.store(f.filename!!, f.data)
        obj(mapOf("path" to path, "fullPath" to db.base + path, "fileName" to f.filename))
    }

    commentRoutes()

    on("POST", "/v1/report/{type}") {
        val me = me()
        if (path["type"] != "Auth") fail(404, "없는 신고 유형입니다")
        val authId = (json["objectId"] as? Number)?.toInt()
        db.ownerOf(authId) ?: fail(404, "없는 사용자입니다")
        if (db.mine(me, authId)) fail(400, "자신을 신고할 수 없습니다")
        db.report("Auth", authId, me, json["reason"] as? String)
        "{}"
    }
    for (method in listOf("POST", "DELETE")) on(method, "/v1/auth-block/{authId}") {
        val blocked = me().ints("blockedAuthIds")
        val authId = id("authId")
        val owner = db.ownerOf(authId) ?: fail(404, "없는 사용자입니다")
        if (db.mine(me(), authId)) fail(400, "자신을 차단할 수 없습니다")
        if (method == "POST") { if (authId in blocked) fail(409, "이미 차단한 사용자입니다") else blocked += authId }
        else if (!blocked.remove(authId)) fail(409, "차단하지 않은 사용자입니다")
        obj(mapOf("nickName" to owner["nickName"], "authId" to authId))
    }
}

/**
 * Deleted by the writer or the board's managers; Blocked is a report: a manager's blocks at once, a resident's
 * leaves the item TempBlocked until three reports.
 */
private fun Call.changeStatus(item: J, type: String, own: Boolean, manages: Boolean) {
    val status = need("status")
    val deleted = item.s("status") == "Deleted"
    when {
        deleted -> fail(409, "이미 삭제되었어요")
        status == "Deleted" -> if (!own && !manages) fail(403, "권한이 없습니다")
        status == "Blocked" || status == "TempBlocked" -> {
            if (own) fail(400, "자신의 글은 신고할 수 없습니다")
            db.report(type, item.i("id"), me(), param("reason"))
        }
        status == "Active" -> if (!manages) fail(403, "권한이 없습니다")
        else -> fail(400, "잘못된 상태입니다")
    }
    val reports = db.all("reports").count { it.s("type") == type && it.i("objectId") == item.i("id") }
    item["status"] = if (status == "Blocked" && !manages && reports < 3) "TempBlocked" else status
    item["updatedDate"] = now()
}

fun Db.commentView(c: J, me: J, a: J?): J {
    val own = mine(me, c.i("authId"))
    val b = board(get("posts", c.i("postId")).i("boardId"))
    return c.pick("id", "postId", "parentId", "authId", "createdDate", "status", "text", "fileName", "fileURL").apply {
        this["updatedDate"] = c["updatedDate"] ?: c["createdDate"]
        this["imageFile"] = c.b("imageFile")
        this["depth"] = if (c["parentId"] == null) 0 else 1
        this["writer"] = publicView(ownerOf(c.i("authId")))
        if (c["parentId"] == null) {
            this["replies"] = all("comments").filter { it.i("parentId") == c.i("id") }.sortedBy { it.l("createdDate") }.map { commentView(it, me, a) }
        }
        this["authBlockStatus"] = blockStatus(me, c.i("authId"))
        this["canBlock"] = !own
        this["canUserReport"] = !own
        this["canEdit"] = own && c.s("status") == "Active"
        this["canDelete"] = own || manages(a, b)
    }
}

private fun Api.commentRoutes() {
    fun Call.post(): J = db.get("posts", id("postId")).also {
        if (!db.canRead(it, me(), auth())) fail(403, "권한이 없습니다")
    }
    fun Call.attach(c: J) {
        val f = file ?: return
        c["fileName"] = f.filename
        c["fileURL"] = db.base + db.store(f.filename!!, f.data)
        c["imageFile"] = f.filename.substringAfterLast('.').lowercase() in setOf("png", "jpg", "jpeg", "gif", "webp")
    }

    // top-level comments after the cursor, ten at a time, each with its replies; {boardId} may be "null"
    on("GET", "/v1/boards/{boardId}/posts/{postId}/comments") {
        val p = post()
        var top = db.all("comments").filter { it.i("postId") == p.i("id") && it["parentId"] == null }.sortedBy { it.l("createdDate") }
        if (param("orderBy") == "CreatedAtDESC") top = top.reversed()
        int("lastCommentId")?.let { last -> top = top.drop(top.indexOfFirst { it.i("id") == last } + 1) }
        mapOf("content" to top.take(10).map { db.commentView(it, me(), auth()) }, "pagination" to mapOf("size" to 10, "last" to (top.size <= 10)))
    }
    on("POST", "/v1/posts/{postId}/comments") {
        val p = post()
        if (p.s("status") != "Active" || !db.check(auth(), 1, 1)) fail(403, "댓글을 쓸 수 없습니다")
        // a reply to a reply hangs under the same top-level comment
        val parent = int("parentId")?.let { db.get("comments", it) }?.let { it.i("parentId")?.let { id -> db.get("comments", id) } ?: it }
        if (parent != null && parent.i("postId") != p.i("id")) fail(400, "다른 글의 댓글입니다")
        val c: J = linkedMapOf("id" to db.nextId("comments"), "postId" to p["id"], "parentId" to parent?.get("id"), "authId" to auth()?.get("id"),
            "createdDate" to now(), "status" to "Active", "text" to need("text"))
        attach(c)
        db.all("comments") += c
        obj(db.commentView(c, me(), auth()))
    }
    on("PUT", "/v1/posts/{postId}/comments/{commentId}") {
        val c = db.get("comments", id("commentId"))
        if (!db.mine(me(), c.i("authId")) || c.s("status") != "Active") fail(403, "권한이 없습니다")
        c["text"] = need("text")
        c["updatedDate"] = now()
        if (file != null) attach(c)
        else if (flag("isRemove")) c.putAll(mapOf("fileName" to null, "fileURL" to null, "imageFile" to false))
        obj(db.commentView(c, me(), auth()))
    }
    on("PUT", "/v1/comments/{id}/status") {
        val c = db.get("comments", id())
        val b = db.board(db.get("posts", c.i("postId")).i("boardId"))
        changeStatus(c, "Comment", db.mine(me(), c.i("authId")), db.manages(auth(), b))
        "{}"
    }
}
