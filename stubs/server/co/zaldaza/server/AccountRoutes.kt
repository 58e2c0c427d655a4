/*
 * Stand-in for the app's backend: session, account, sign-up, authority (home) and agreement routes.
 * Tokens are issued by login, sign-up confirmation and index; codes "sent by SMS" stay in server state.
 */
package co.zaldaza.server

import java.util.UUID

fun Api.accountRoutes() {
    on("GET", "/health") { "OK" }

    on("POST", "/v1/users/login") {
        val u = db.userByPhone(need("phone"))
        if (u == null || u.s("passwd") != need("passwd")) fail(401, "휴대폰번호 또는 비밀번호가 일치하지 않습니다")
        Reply(obj(db.userView(u)), db.issue(Session(u.i("id"))))
    }
    on("GET", "/v1/users/logout") { me(); db.tokens.remove(token); "{}" }
    on("GET", "/v1/users/me") { obj(db.userView(me())) }
    // the one-time password the web pages are opened with; it stands for the caller's session
    on("GET", "/v1/otp") { me(); UUID.randomUUID().toString().also { db.tokens[it] = session!! } }

    on("POST", "/v1/auth/phone") {
        val phone = need("phone")
        val type = need("type")
        when (type) {
            "Password" -> db.userByPhone(phone) ?: fail(404, "등록되지 않은 번호입니다")
            "ChangePhone" -> me() // a number in use is refused when it is changed to (409 with msg, as MoreFragment reads it)
            else -> fail(400, "알 수 없는 인증 유형입니다: $type")
        }
        db.sendCode(phone, type)
        "{}"
    }
    on("GET", "/v1/auth/phone") {
        val c = db.codes[need("phone")]
        if (c == null || c.type != need("type") || c.code != need("code")) fail(404, "잘못된 인증번호입니다")
        c.verified = true
        "{}"
    }
    on("POST", "/v1/users/password") {
        val c = db.codes[need("phone")]
        if (c == null || c.type != "Password" || !c.verified || c.code != need("code")) fail(401, "인증번호와 일치되지 않는 휴대폰번호입니다")
        (db.userByPhone(c.phone) ?: fail(404, "등록되지 않은 번호입니다"))["passwd"] = db.password(need("passwd"))
        db.codes.remove(c.phone)
        "{}"
    }
    on("PUT", "/v1/users/me/password") { me()["passwd"] = db.password(need("newPasswd")); "{}" }
    on("DELETE", "/v1/users/me") {
        val u = me()
        if (u.s("passwd") != need("passwd")) fail(403, "비밀번호가 일치하지 않습니다")
        if (u.list("authorities").any { it.s("type") != "Resident" }) fail(400, "관리 권한이 있는 계정은 탈퇴를 할 수 없습니다")
        db.all("users").remove(u)
        db.tokens.values.removeIf { it.userId == u.i("id") }
        "{}"
    }
    // one path for two jobs: a new nickname, or a new phone with the code sent to it
    on("PUT", "/v1/users/me") {
        val u = me()
        val nickName = param("nickName")
        if (nickName != null) {
            if (db.all("users").any { it !== u && it.s("nickName") == nickName }) fail(409, "이미 사용중인 닉네임입니다")
            u["nickName"] = nickName
            return@on obj(db.userView(u))
        }
        val phone = need("phone")
        val c = db.codes[phone]?.takeIf { it.type == "ChangePhone" } ?: fail(404, "인증요청을 먼저 진행해주세요")
        if (c.code != need("code")) fail(401, "인증번호가 일치하지 않습니다")
        if (db.userByPhone(phone) != null) fail(409, "이미 사용 중인 휴대폰번호입니다")
        u["phone"] = phone
        db.codes.remove(phone)
        "{}"
    }

    on("PUT", "/v1/users/me/auth") {
        val u = me()
        val id = int("authId")
        if (!db.mine(u, id)) fail(400, "선택할 수 없는 단지입니다")
        u["selectedAuthId"] = id
        obj(db.userView(u))
    }
    on("DELETE", "/v1/users/me/auth/{authId}") {
        val u = me()
        if (u.s("passwd") != need("passwd")) fail(403, "비밀번호가 틀렸습니다")
        val auths = u.list("authorities")
        if (!auths.removeIf { it.i("id") == id("authId") }) fail(404, "없는 단지입니다")
        if (!db.mine(u, u.i("selectedAuthId"))) u["selectedAuthId"] = auths.firstOrNull()?.i("id")
        obj(db.userView(u))
    }
    for ((path, key) in listOf("/v1/users/me/push" to "pushNotification", "/v1/users/me/marketing" to "marketingAgreement")) {
        on("PUT", path) { me()[key] = true; "{}" }
        on("DELETE", path) { me()[key] = false; "{}" }
    }
    on("PUT", "/v1/users/me/marketing/requested") {
        me().apply { this["marketingRequested"] = true; this["marketingAgreement"] = flag("agreement") }
        "{}"
    }

    on("GET", "/v1/agreement/me") {
        val agreed = me().ints("agreementIds")
        list(db.all("agreements").map { it + ("agreed" to (it.i("agreementId") in agreed)) })
    }
    for (method in listOf("POST", "DELETE")) on(method, "/v1/agreement/{id}") {
        val agreed = me().ints("agreementIds")
        val a = db.all("agreements").find { it.i("agreementId") == id() } ?: fail(404, "없는 약관입니다")
        if (method == "POST") { if (id() !in agreed) agreed += id() }
        else if (!a.b("optional")) fail(400, "필수 약관은 철회할 수 없습니다")
        else agreed.remove(id())
        "{}"
    }

    // the members of the selected home: those the office registered, and those who joined with it
    on("GET", "/v1/residents") {
        val houseId = auth()?.i("houseId") ?: fail(403, "세대 정보가 없습니다")
        val joined = db.all("users").filter { u -> u.list("authorities").any { it.i("houseId") == houseId } }
        val registered = db.all("registrations").filter { it.i("houseId") == houseId }
        list(registered.map { r ->
            val u = joined.find { it.s("phone") == r.s("phone") }
            mapOf("realName" to (u ?: r).s("realName"), "phone" to r.s("phone"), "profileImageURL" to u?.get("profileImageURL"), "registration" to (u != null))
        } + joined.filter { u -> registered.none { it.s("phone") == u.s("phone") } }.map { u ->
            mapOf("realName" to u.s("realName"), "phone" to u.s("phone"), "profileImageURL" to u["profileImageURL"], "registration" to true)
        })
    }

    signUpRoutes()
}

private fun Api.signUpRoutes() {
    on("GET", "/v1/apt") {
        val query = param("query").orEmpty()
        page(db.all("apts").filter { it.s("name")!!.contains(query) }, int("page") ?: 0, int("size") ?: 10) { db.aptView(it) }
    }
    on("GET", "/v1/apt/{id}/blocks") { list(db.apt(id()).list("blocks").map { it.pick("id", "name") }) }
    on("GET", "/v1/blocks/{id}/houses") {
        val block = db.homes.values.find { it.block.i("id") == id() }?.block ?: fail(404, "없는 동입니다")
        list(block.list("houses").map { it.pick("id", "name") })
    }

    // validation → confirm (token for the confirmed phone) → POST /v1/users with a registered or a searched house
    on("POST", "/v1/users/sign-up/validation") {
        val phone = need("phone")
        if (!phone.matches(Regex("01\\d{8,9}"))) fail(400, "잘못된 번호입니다")
        db.signUps[device] = db.sendCode(phone, "SignUp")
        "{}"
    }
    on("POST", "/v1/users/sign-up/validation/resend") {
        val c = db.signUps[device] ?: fail(405, "인증요청을 먼저 진행해주세요")
        db.signUps[device] = db.sendCode(c.phone, "SignUp")
        "{}"
    }
    on("POST", "/v1/users/sign-up/validation/confirm") {
        val c = db.signUps[device] ?: fail(405, "인증요청을 먼저 진행해주세요")
        val code = need("authCode")
        if (code != c.code) {
            if (db.signUps.values.any { it.code == code }) fail(401, "인증번호와 일치되지 않는 휴대폰번호입니다")
            fail(404, "인증번호가 일치하지 않습니다")
        }
        if (db.userByPhone(c.phone) != null) fail(409, "이미 등록된 계정입니다")
        db.signUps.remove(device)
        Reply(list(db.registeredHouses(c.phone)), db.issue(Session(phone = c.phone)))
    }
    on("POST", "/v1/users") {
        val s = session ?: fail(401, "인증되지 않았습니다")
        val phone = s.phone ?: fail(if (s.userId != null) 405 else 401, "처음부터 다시 진행해주세요")
        val houseId = int("houseId")
        db.home(houseId)
        if (flag("authorized") && db.registeredHouses(phone).none { it["id"] == houseId }) fail(404, "관리사무소에 등록되지 않은 전화번호입니다")
        if (db.userByPhone(phone) != null) fail(409, "이미 등록된 계정입니다", "hint" to "phone")
        val nickName = need("nickName")
        if (db.all("users").any { it.s("nickName") == nickName }) fail(409, "이미 사용중인 별명입니다", "hint" to "nickName")
        val u: J = linkedMapOf(
            "id" to db.nextId("users"), "phone" to phone, "passwd" to db.password(need("passwd")), "nickName" to nickName,
            "realName" to need("realName"), "profileImageURL" to null, "pushNotification" to true, "marketingRequested" to true,
            "marketingAgreement" to flag("marketingAgreement"),
            "agreementIds" to db.all("agreements").filter { !it.b("optional") }.mapNotNull { it.i("agreementId") }.toMutableList()
        )
        db.all("users") += u
        addAuthority(u)
        db.tokens[token!!] = Session(u.i("id"))
        Reply(obj(db.userView(u)), token)
    }
    on("GET", "/v1/users/sign-up/houses") { list(db.registeredHouses(session?.phone ?: me().s("phone"))) }
    on("POST", "/v1/users/sign-up/houses") {
        val u = me()
        if (u.list("authorities").any { it.i("houseId") == int("houseId") }) fail(409, "이미 추가되어있는 단지입니다")
        if (flag("authorized") && db.registeredHouses(u.s("phone")).none { it["id"] == int("houseId") }) fail(404, "관리사무소에 등록되지 않은 세대입니다")
        addAuthority(u)
        obj(db.userView(u))
    }
}

/** A resident authority for the request's house, certified when "authorized"; it becomes the selected one. */
private fun Call.addAuthority(u: J) {
    val home = db.home(int("houseId"))
    val id = (db.all("users").flatMap { it.list("authorities") }.maxOfOrNull { it.i("id") ?: 0 } ?: 0) + 1
    u.list("authorities") += linkedMapOf(
        "id" to id, "type" to "Resident", "aptId" to home.apt["id"], "houseId" to home.house["id"],
        "level" to if (flag("authorized")) 1 else -2, "owner" to flag("owner"), "houseHolder" to flag("houseHolder")
    )
    u["selectedAuthId"] = id
}
