// Stand-in for the app's own backend server, which can't be had: the /api/web/... and
// /api/app/update-check endpoints that ValvotraApi, MoneyApi, ChunkedUploader and ChatFeatures call,
// /api/web/ping, /api/web/payment/by-key/<key> (net/road/MoneyDial), /api/web/sub-bodies
// (SubBodiesSync), /sub/<uuid>, the crash and ANR report posts and the update's APK. A JDK
// HttpServer on 127.0.0.1 with an ephemeral port; the system property `valvotra.backend` points
// the app's clients at it. Everything it answers comes from the state it holds and from the
// requests: device sign-in issues and checks tokens; profiles, seats, codes, the support chat and
// uploads live in memory. Billing is a plain stand-in: every payment stays unpaid; only a test's
// own call to [StandInBackend.markPaid] (no HTTP request) marks one paid. It knows no promo code
// and no newer version until a test's own call adds one ([addPromoCode], [offerUpdate]).
package ru.valvotra.vpn.stub.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

class StandInBackend private constructor(private val server: HttpServer) {

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    private class Reply(
        val code: Int, val body: JsonElement, val headers: Map<String, String> = emptyMap(), val bytes: ByteArray? = null,
    )

    private class Seat(
        val id: Int, val kind: String, val deviceId: String?, val model: String?,
        val programId: Int? = null, val appName: String? = null, val giftId: Int? = null,
        val giftDays: Int? = null, var unlinkedAt: String? = null, val since: Instant = Instant.now(),
    )

    private class Payment(
        val id: String, val accountId: Long, val plan: String, val devices: Int, val amount: Int,
        val kind: String?, var paid: Boolean = false, var paidWith: Method? = null,
        val createdAt: String = Instant.now().toString(),
    )

    private class Method(val id: Int, val last4: String, var primary: Boolean, var active: Boolean = true)

    private class Update(val versionCode: Int, val notes: String, val apk: ByteArray) {
        val fileName = apkName(versionCode)
    }

    private class Upload(
        val id: String, val accountId: Long, val clientMsgUuid: String, val size: Long,
        val sha256: String, val mime: String, val bytes: ByteArrayOutputStream = ByteArrayOutputStream(),
    )

    private class Account(val id: Long, val deviceId: String) {
        var status = "inactive"
        var plan: String? = null
        var expiresAt: Instant? = null
        var startedAt: Instant? = null
        var devicesLimit = 5
        var autoRenew = false
        var trialUsed = false
        var ownerId: Long? = null
        var metrikaId: String? = null
        var unread = 0
        /** The server the device last asked for by its code; null while it asks for "auto". */
        var serverChoice: String? = null
        val shareCode = "S" + UUID.randomUUID().toString().replace("-", "").take(7).uppercase()
        val subUuid = UUID.randomUUID().toString()
        val seats = mutableListOf<Seat>()
        val messages = mutableListOf<JsonObject>()
        val effects = mutableListOf<JsonObject>()
        val methods = mutableListOf<Method>()

        /** Active for [days] more: from the end of a running subscription, else from now (a new span starts). */
        fun extend(days: Int) {
            val now = Instant.now()
            val from = expiresAt?.takeIf { it.isAfter(now) } ?: now.also { startedAt = it }
            expiresAt = from.plus(days.toLong(), ChronoUnit.DAYS)
            status = "active"
        }
    }

    private val lock = Any()
    private val accounts = mutableMapOf<String, Account>()
    private val tokens = mutableMapOf<String, Account>()
    private val payments = mutableMapOf<String, Payment>()
    private val byKey = mutableMapOf<String, Reply>()
    private val uploads = mutableMapOf<String, Upload>()
    private val media = mutableMapOf<String, ByteArray>()
    private val promoCodes = mutableMapOf<String, Int>()
    private val reports = mutableListOf<String>()
    private var update: Update? = null
    private val usedCodes = mutableSetOf<Pair<Long, String>>()
    private val failures = mutableMapOf<String, ArrayDeque<Int>>()
    private val drops = mutableSetOf<String>()
    private var dropped = 0
    private var seq = 0

    private val plans = listOf(
        Triple("month", 30, 299), Triple("quarter", 90, 799), Triple("halfyear", 180, 1490), Triple("year", 365, 2490),
    )
    private val servers = listOf(
        listOf("NL-10", "Нидерланды", "🇳🇱", "Амстердам", "true"),
        listOf("DE-11", "Германия", "🇩🇪", "Франкфурт", "false"),
        listOf("LV-2", "Латвия", "🇱🇻", "Рига", "false"),
    )
    /** The quick questions by id: their words, then the bot's answer. */
    private val quickAnswers = mapOf(
        "pay" to ("Вопрос по оплате" to "Оплатить можно через СБП или картой в разделе «Подписка»."),
        "slow" to ("Низкая скорость" to "Попробуйте выбрать другой сервер в списке серверов."),
        "no_connect" to ("Не подключается" to "Проверьте, что подписка активна, и переподключитесь."),
        "other" to ("Другой вопрос" to "Опишите вопрос, оператор ответит в этом чате."),
    )
    private val features = listOf("chunk1", "crash1", "idem2", "bodies1", "kdb:standin")

    // ── hooks for tests (not reachable over HTTP) ──

    /** Marks the payment paid, as the bank's notice would; a [card] pays and is saved as a method. */
    fun markPaid(paymentId: String, card: String? = null) = synchronized(lock) {
        val p = payments.getValue(paymentId)
        if (p.paid) return@synchronized
        val acc = accounts.values.first { it.id == p.accountId }
        p.paid = true
        p.paidWith = card?.let { last4 ->
            acc.methods.firstOrNull { it.last4 == last4 }
                ?: Method(++seq, last4, acc.methods.isEmpty()).also { acc.methods += it }
        }
        val days = plans.firstOrNull { it.first == p.plan }?.second ?: 0
        if (p.kind != "slots") {
            acc.extend(days)
            acc.plan = p.plan
        }
        acc.devicesLimit = maxOf(acc.devicesLimit, p.devices)
    }

    /** A support agent answers the device's chat; an [effect] (its kind) goes out with the messages. */
    fun supportReply(deviceId: String, text: String, effect: String? = null) = synchronized(lock) {
        val acc = accounts.getValue(deviceId)
        acc.messages += message(acc, "support", text, null, null)
        acc.unread++
        effect?.let { kind ->
            acc.effects += buildJsonObject { put("id", ++seq); put("kind", kind); put("created_at", Instant.now().toString()) }
        }
    }

    /** A promo code that gives [days] of subscription, once per account. */
    fun addPromoCode(code: String, days: Int) = synchronized(lock) { promoCodes[code.uppercase()] = days }

    /** The update check offers [versionCode] with [notes]; the [apk] is served at the offer's apk_url. */
    fun offerUpdate(versionCode: Int, notes: String, apk: ByteArray) = synchronized(lock) { update = Update(versionCode, notes, apk) }

    /** The crash and ANR reports posted so far, as their texts. */
    fun reports(): List<String> = synchronized(lock) { reports.toList() }

    fun addProgram(deviceId: String, appName: String): Int = synchronized(lock) {
        val acc = accounts.getValue(deviceId)
        val id = ++seq
        acc.seats += Seat(id, "program", null, null, programId = id, appName = appName)
        id
    }

    fun addGift(deviceId: String, days: Int): Int = synchronized(lock) {
        val acc = accounts.getValue(deviceId)
        val id = ++seq
        acc.seats += Seat(id, "stack", null, null, giftId = id, giftDays = days)
        id
    }

    /** Ids of the payments created so far. */
    fun paymentIds(): List<String> = synchronized(lock) { payments.keys.toList() }

    /** Tokens issued so far stop being accepted (as after a key rotation on the server). */
    fun expireTokens() = synchronized(lock) { tokens.clear() }

    /** The next [times] requests to [path] are answered with [code] and nothing is done. */
    fun failNext(path: String, code: Int = 503, times: Int = 1) = synchronized(lock) {
        failures.getOrPut(path) { ArrayDeque() }.apply { repeat(times) { add(code) } }
    }

    /** The next request to [path] is carried out, then its connection is dropped unanswered. */
    fun dropNextAnswer(path: String) = synchronized(lock) { drops += path }

    /** How many answers [dropNextAnswer] has dropped. */
    fun answersDropped(): Int = synchronized(lock) { dropped }

    /** Stops serving; the `valvotra.backend` setting is cleared if it still points here. */
    fun stop() {
        server.stop(0)
        if (System.getProperty("valvotra.backend") == baseUrl) System.clearProperty("valvotra.backend")
    }

    // ── dispatch ──

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.rawPath
        val query = ex.requestURI.rawQuery.orEmpty().split("&").filter { it.contains("=") }
            .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val body = ex.requestBody.readBytes()
        val failed = synchronized(lock) { failures[path]?.removeFirstOrNull() }
        val reply = failed?.let { Reply(it, err("unavailable", "Сервер недоступен")) }
            ?: synchronized(lock) { route(ex, ex.requestMethod, path, query, body) }
        // Closing the exchange before any answer drops the connection.
        if (synchronized(lock) { drops.remove(path).also { if (it) dropped++ } }) return
        val raw = (reply.body as? JsonPrimitive)?.takeIf { it.isString }?.content
        val bytes = reply.bytes ?: (raw ?: reply.body.toString()).toByteArray()
        ex.responseHeaders.add("Content-Type", when {
            reply.bytes != null -> "application/vnd.android.package-archive"
            raw != null -> "text/plain; charset=utf-8"
            else -> "application/json"
        })
        reply.headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
        ex.sendResponseHeaders(reply.code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(ex: HttpExchange, method: String, path: String, q: Map<String, String>, body: ByteArray): Reply {
        val seg = path.trim('/').split("/")
        when {
            path == "/api/web/ping" -> return ok(buildJsonObject {
                put("svc", "valvotra"); put("f", JsonArray(features.map(::JsonPrimitive)))
            })
            path == "/api/web/auth/device" && method == "POST" -> return deviceAuth(json(body))
            path == "/api/app/update-check" -> return ok(updateCheck())
            seg.size == 2 && seg[0] == "apk" -> return apk(seg[1], ex.requestHeaders.getFirst("Range"))
            seg.size == 2 && seg[0] == "sub" -> return subscription(seg[1], q["server"])
            // Crash and ANR reports come without a token (their hosts are not the API's).
            method == "POST" && (path == "/api/crash-report" || path == "/api/web/crash-report") -> {
                reports += body.toString(Charsets.UTF_8)
                return ok(buildJsonObject { put("ok", true) })
            }
        }
        val acc = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let { tokens[it] }
            ?: return Reply(401, err("unauthorized", "Нужен вход"))
        val key = ex.requestHeaders.getFirst("Idempotency-Key")?.takeIf { it.isNotBlank() }
        if (key != null && method == "POST" && path in MONEY_POSTS) {
            byKey[key]?.let { return Reply(it.code, it.body, mapOf("Idempotent-Replayed" to "true")) }
            return money(acc, path, json(body)).also { byKey[key] = it }
        }
        if (seg.size == 5 && path.startsWith("/api/web/payment/by-key/")) {
            val kept = byKey[seg[4]] ?: return ok(buildJsonObject { put("state", "unknown") })
            return ok(buildJsonObject { put("state", "done"); put("status", kept.code); put("body", kept.body) })
        }
        val verbAndBase = "$method ${seg.take(3).joinToString("/")}"
        return when {
            path == "/api/web/me" -> ok(me(acc))
            path == "/api/web/connection" -> ok(buildJsonObject {
                put("uuid", acc.subUuid); put("vless_link", vless(acc.subUuid, servers[0][0])); put("auto_renew", acc.autoRenew)
            })
            path == "/api/web/servers" -> ok(buildJsonObject {
                put("servers", JsonArray(servers.mapIndexed { i, s ->
                    buildJsonObject {
                        put("code", s[0]); put("country", s[1]); put("country_flag", s[2]); put("city", s[3])
                        put("load_percent", load(i)); put("is_recommended", s[4].toBoolean())
                    }
                }))
                put("current_server", acc.serverChoice ?: recommended()); put("pinned_server", acc.serverChoice)
                put("mode", if (acc.serverChoice != null) "pinned" else "auto")
            })
            path == "/api/web/sub-bodies" -> subBodies(acc)
            path == "/api/web/plans" -> ok(buildJsonObject {
                put("plans", JsonArray(plans.map { (id, _, price) ->
                    buildJsonObject { put("id", id); put("plan", id); put("price_rub", price); put("price", price) }
                }))
                put("devices_max", 10)
            })
            path == "/api/web/banners" -> ok(BANNERS)
            path == "/api/web/news" -> ok(NEWS)
            path == "/api/web/agreement" -> ok(buildJsonObject { put("html", "<h1>Пользовательское соглашение</h1>") })
            path == "/api/web/referral" -> ok(buildJsonObject {
                put("referral_link", "$baseUrl/r/${acc.shareCode}")
                put("stats", buildJsonObject { put("referral_count", accounts.values.count { it.ownerId == acc.id }) })
                put("history", JsonArray(emptyList()))
            })
            path == "/api/web/metrika-client-id" -> {
                acc.metrikaId = json(body).str("client_id"); ok(buildJsonObject { put("ok", true) })
            }
            path == "/api/web/subscribe/trial" -> trial(acc)
            path == "/api/web/activate-code" -> activateCode(acc, json(body))
            path == "/api/web/share-code" -> ok(shareCode(acc))
            path == "/api/web/auto-renew/toggle" -> {
                acc.autoRenew = json(body)["enabled"].bool(); ok(buildJsonObject { put("auto_renew", acc.autoRenew) })
            }
            path == "/api/web/payments/history" -> ok(buildJsonObject {
                put("payments", JsonArray(payments.values.filter { it.accountId == acc.id && it.paid }.map { p ->
                    buildJsonObject {
                        put("id", p.id.filter(Char::isDigit).toInt()); put("plan", p.plan); put("amount_rub", p.amount)
                        put("status", "succeeded"); put("created_at", p.createdAt)
                    }
                }))
            })
            path == "/api/web/payment-methods" -> ok(buildJsonObject { put("methods", JsonArray(acc.methods.map(::methodJson))) })
            verbAndBase == "DELETE api/web/payment-methods" -> acc.methods.firstOrNull { it.id == seg[3].toIntOrNull() }
                ?.let { m -> acc.methods.remove(m); ok(buildJsonObject { put("ok", true) }) } ?: notFound()
            verbAndBase == "POST api/web/payment-methods" -> acc.methods.firstOrNull { it.id == seg[3].toIntOrNull() }
                ?.let { m -> acc.methods.forEach { it.primary = it === m }; ok(buildJsonObject { put("ok", true) }) } ?: notFound()
            path == "/api/web/payment/status" -> q["payment_id"]?.let { payments[it] }?.takeIf { it.accountId == acc.id }
                ?.let { ok(status(acc, it)) } ?: notFound()
            path in MONEY_POSTS -> money(acc, path, json(body))
            path == "/api/web/slots/quote" -> ok(quote(acc, q["to"]?.toIntOrNull() ?: acc.devicesLimit))
            verbAndBase == "DELETE api/web/devices" -> unlink(acc) { it.kind == "link" && it.id == seg[3].toIntOrNull() }
            verbAndBase == "POST api/web/programs" && seg.getOrNull(4) in setOf("hide", "restore") -> program(acc, seg[3], seg[4])
            verbAndBase == "DELETE api/web/programs" -> program(acc, seg[3], "unlink")
            verbAndBase == "DELETE api/web/gifts" -> revokeGift(acc, seg[3].toIntOrNull())
            path == "/api/web/support/messages" && method == "GET" -> supportMessages(acc, q)
            path == "/api/web/support/messages" -> json(body).let { sendSupport(acc, it.str("text").orEmpty(), it.str("client_msg_uuid"), null, null) }
            path == "/api/web/support/quick-reply" -> quickReply(acc, json(body))
            path == "/api/web/support/unread" -> ok(buildJsonObject { put("unread", acc.unread) })
            path == "/api/web/support/read" -> { acc.unread = 0; ok(buildJsonObject { put("ok", true) }) }
            path == "/api/web/support/upload/init" -> uploadInit(acc, json(body))
            path == "/api/web/support/upload" -> multipart(acc, ex.requestHeaders.getFirst("Content-Type").orEmpty(), body)
            seg.size == 5 && path.startsWith("/api/web/support/upload/") && method == "PUT" ->
                uploadPart(acc, seg[4], q["offset"]?.toLongOrNull(), body)
            seg.size == 6 && seg[5] == "complete" -> uploadComplete(acc, seg[4], json(body).str("text"))
            else -> notFound()
        }
    }

    // ── accounts ──

    private fun deviceAuth(req: JsonObject): Reply {
        val deviceId = req.str("device_id")?.takeIf { it.isNotBlank() }
            ?: return Reply(422, err("device_id_required", "Не указано устройство"))
        val acc = accounts.getOrPut(deviceId) { Account((++seq).toLong(), deviceId) }
        val token = "jwt-" + UUID.randomUUID()
        tokens[token] = acc
        return ok(buildJsonObject { put("token", token) })
    }

    private fun owner(acc: Account): Account = acc.ownerId?.let { id -> accounts.values.first { it.id == id } } ?: acc

    /** The owner's own device, then a seat each for linked devices, gifts and programs not unlinked. */
    private fun devicesCount(acc: Account) = 1 + acc.seats.count { it.unlinkedAt == null }

    private fun subscriptionJson(acc: Account): JsonObject {
        val o = owner(acc)
        val active = o.expiresAt?.isAfter(Instant.now()) == true
        return buildJsonObject {
            put("status", if (active) o.status else "inactive"); put("plan", o.plan)
            put("started_at", o.startedAt?.toString())
            put("expires_at", o.expiresAt?.toString()); put("devices_count", devicesCount(o))
            put("devices_limit", o.devicesLimit); put("devices_max", 10); put("auto_renew", o.autoRenew)
            put("share_code", o.shareCode); put("is_shared", o !== acc)
            put("server_code", servers[0][0]); put("server_name", servers[0][1]); put("server_city", servers[0][3])
        }
    }

    private fun me(acc: Account) = buildJsonObject {
        put("user", buildJsonObject { put("id", acc.id); put("first_name", JsonNull) })
        put("subscription", subscriptionJson(acc))
        put("auto_renew", owner(acc).autoRenew)
        put("unread_support", acc.unread)
        put("features", JsonArray(listOf(JsonPrimitive("server_selector"))))
        acc.methods.firstOrNull { it.primary }?.let { put("payment_method", methodJson(it)) }
    }

    private fun trial(acc: Account): Reply {
        if (acc.trialUsed || acc.expiresAt != null) return Reply(409, err("trial_used", "Пробный период уже использован"))
        acc.trialUsed = true
        acc.extend(3); acc.plan = "trial"
        return ok(buildJsonObject { put("ok", true); put("subscription", subscriptionJson(acc)) })
    }

    private fun activateCode(acc: Account, req: JsonObject): Reply {
        val code = req.str("code")?.trim()?.uppercase().orEmpty()
        promoCodes[code]?.let { days ->
            if (!usedCodes.add(acc.id to code)) return Reply(409, err("code_used", "Этот код уже активирован"))
            acc.extend(days)
            acc.plan = acc.plan ?: "promo"
            return ok(buildJsonObject {
                put("ok", true); put("subscription", subscriptionJson(acc))
                put("promo", buildJsonObject { put("days", days); put("message", "+$days дней подписки") })
            })
        }
        val host = accounts.values.firstOrNull { it.shareCode == code && it !== acc }
            ?: return Reply(404, err("code_not_found", "Код не найден"))
        if (devicesCount(host) >= host.devicesLimit) return Reply(409, err("devices_limit", "Достигнут лимит устройств"))
        acc.ownerId = host.id
        host.seats += Seat(++seq, "link", acc.deviceId, "Android")
        return ok(buildJsonObject { put("ok", true); put("subscription", subscriptionJson(acc)) })
    }

    private fun seatJson(s: Seat) = buildJsonObject {
        put("id", s.id); put("kind", s.kind); put("device_id", s.deviceId); put("model", s.model)
        put("program_id", s.programId); put("app_name", s.appName); put("gift_id", s.giftId)
        put("gifted_days", s.giftDays); put("gift_state", s.giftId?.let { "running" })
        put("gift_left_seconds", s.giftDays?.let { (it * 86_400L - ChronoUnit.SECONDS.between(s.since, Instant.now())).coerceAtLeast(0) })
        put("can_hide", s.unlinkedAt != null); put("can_restore", s.unlinkedAt != null)
        put("unlinked_at", s.unlinkedAt)
    }

    private fun shareCode(acc: Account): JsonObject {
        val o = owner(acc)
        return buildJsonObject {
            put("share_code", o.shareCode); put("devices_used", devicesCount(o)); put("devices_limit", o.devicesLimit)
            put("shared_devices", JsonArray(o.seats.filter { it.unlinkedAt == null }.map(::seatJson)))
            put("unlinked_programs", JsonArray(o.seats.filter { it.unlinkedAt != null }.map(::seatJson)))
        }
    }

    private fun countsOf(acc: Account) = buildJsonObject {
        put("ok", true); put("devices_count", devicesCount(acc)); put("devices_limit", acc.devicesLimit)
    }

    private fun unlink(acc: Account, which: (Seat) -> Boolean): Reply {
        val seat = acc.seats.firstOrNull(which) ?: return notFound()
        acc.seats.remove(seat)
        seat.deviceId?.let { accounts[it] }?.takeIf { it.ownerId == acc.id }?.ownerId = null
        return ok(countsOf(acc))
    }

    /** Unlink keeps the program as an unlinked row; restore brings such a row back, hide drops it for good. */
    private fun program(acc: Account, id: String, action: String): Reply {
        val seat = acc.seats.firstOrNull { it.programId != null && it.programId == id.toIntOrNull() }
            ?.takeIf { (it.unlinkedAt == null) == (action == "unlink") } ?: return notFound()
        when (action) {
            "unlink" -> seat.unlinkedAt = Instant.now().toString()
            "hide" -> acc.seats.remove(seat)
            else -> {
                if (devicesCount(acc) >= acc.devicesLimit) return Reply(409, err("devices_limit", "Достигнут лимит устройств"))
                seat.unlinkedAt = null
            }
        }
        return ok(countsOf(acc))
    }

    private fun revokeGift(acc: Account, id: Int?): Reply {
        val seat = acc.seats.firstOrNull { it.giftId != null && it.giftId == id }
            ?: return if (id != null && id <= seq) ok(buildJsonObject { put("ok", true); put("already", true) }) else notFound()
        acc.seats.remove(seat)
        return ok(buildJsonObject {
            put("ok", true); put("already", false); put("devices_count", devicesCount(acc)); put("devices_limit", acc.devicesLimit)
        })
    }

    // ── money ──

    private fun money(acc: Account, path: String, req: JsonObject): Reply {
        val payer = owner(acc)
        return when (path) {
            "/api/web/payment/create" -> {
                val devices = req["devices"].int() ?: 1
                // Seats are billed at the quote's amount and listed as seat payments.
                val p = if (req.str("kind") == "slots") {
                    newPayment(payer, "slots", devices, quote(payer, devices)["amount_rub"].int() ?: 0, "slots")
                } else {
                    val plan = plans.firstOrNull { it.first == req.str("plan") } ?: return Reply(422, err("bad_plan", "Нет такого тарифа"))
                    newPayment(payer, plan.first, devices, plan.third * devices, req.str("kind"))
                }
                ok(buildJsonObject { put("payment_id", p.id); put("confirmation_url", "$baseUrl/pay/confirm/${p.id}") })
            }
            "/api/web/quick-pay" -> {
                val plan = plans.firstOrNull { it.first == req.str("plan") } ?: return Reply(422, err("bad_plan", "Нет такого тарифа"))
                val m = payer.methods.firstOrNull { it.id == req["payment_method_id"].int() && it.active }
                    ?: return Reply(404, err("payment_method_not_found", "Карта не найдена"))
                val devices = req["devices"].int() ?: 1
                val p = newPayment(payer, plan.first, devices, plan.third * devices, null).also { it.paidWith = m }
                ok(buildJsonObject { put("paid", false); put("payment_id", p.id); put("message", "Платёж обрабатывается") })
            }
            else -> {
                val m = payer.methods.firstOrNull { it.id == req["payment_method_id"].int() && it.active }
                    ?: return Reply(404, err("payment_method_not_found", "Карта не найдена"))
                val to = req["devices"].int() ?: return Reply(422, err("bad_devices", "Неверное число устройств"))
                val amount = quote(payer, to)["amount_rub"].int()
                if (amount != req["expected_amount_rub"].int()) return Reply(409, err("quote_changed", "Сумма изменилась"))
                val p = newPayment(payer, "slots", to, amount ?: 0, "slots").also { it.paidWith = m }
                ok(buildJsonObject { put("paid", false); put("payment_id", p.id); put("message", "Платёж обрабатывается") })
            }
        }
    }

    private fun newPayment(acc: Account, plan: String, devices: Int, amount: Int, kind: String?): Payment =
        Payment("pay-${++seq}", acc.id, plan, devices, amount, kind).also { payments[it.id] = it }

    private fun status(acc: Account, p: Payment) = buildJsonObject {
        put("status", if (p.paid) "succeeded" else "pending"); put("paid", p.paid)
        if (p.paid) put("subscription", buildJsonObject { put("expires_at", owner(acc).expiresAt?.toString()) })
        p.paidWith?.takeIf { p.paid }?.let { put("paid_with", methodJson(it)) }
    }

    private fun quote(acc: Account, to: Int) = buildJsonObject {
        val daysLeft = acc.expiresAt?.let { ChronoUnit.DAYS.between(Instant.now(), it).toInt() }?.coerceAtLeast(0) ?: 0
        val perDay = 299.0 / 30
        put("devices_now", acc.devicesLimit); put("devices_to", to); put("days_left", daysLeft); put("billed_days", daysLeft)
        put("plan_days", 30); put("price_now", 299 * acc.devicesLimit); put("price_to", 299 * to)
        put("amount_rub", Math.ceil((to - acc.devicesLimit).coerceAtLeast(0) * perDay * daysLeft).toInt())
        put("quick_pay", acc.methods.any { it.active })
    }

    private fun methodJson(m: Method) = buildJsonObject {
        put("id", m.id); put("method_type", "bank_card"); put("last4", m.last4); put("title", "Карта *${m.last4}")
        put("is_active", m.active); put("is_primary", m.primary)
    }

    // ── support ──

    private fun message(acc: Account, sender: String, text: String, uuid: String?, mediaId: String?, mime: String? = null) =
        buildJsonObject {
            put("id", ++seq); put("ticket_id", acc.id); put("sender_type", sender); put("text", text)
            put("status", "delivered"); put("created_at", Instant.now().toString()); put("client_msg_uuid", uuid)
            if (mediaId != null) { put("media_url", "$baseUrl/media/$mediaId"); put("media_type", mime?.substringBefore("/")) }
        }

    private fun ticket(acc: Account) = buildJsonObject { put("id", acc.id); put("status", "open") }

    private fun sendSupport(acc: Account, text: String, uuid: String?, mediaId: String?, mime: String?): Reply {
        if (text.isBlank() && mediaId == null) return Reply(422, err("empty", "Пустое сообщение"))
        val msg = acc.messages.firstOrNull { uuid != null && it.str("client_msg_uuid") == uuid }
            ?: message(acc, "client", text, uuid, mediaId, mime).also { acc.messages += it }
        return ok(buildJsonObject { put("message", msg); put("ticket", ticket(acc)) })
    }

    private fun supportMessages(acc: Account, q: Map<String, String>): Reply {
        val limit = q["limit"]?.toIntOrNull()?.coerceIn(1, 200) ?: 50
        val after = q["after_id"]?.toLongOrNull()
        val before = q["before_id"]?.toLongOrNull()
        val all = acc.messages.sortedBy { it["id"].long() }
        val page = when {
            after != null -> all.filter { it["id"].long()!! > after }.take(limit)
            before != null -> all.filter { it["id"].long()!! < before }.takeLast(limit)
            else -> all.takeLast(limit)
        }
        val hasMore = page.firstOrNull()?.let { first -> all.any { it["id"].long()!! < first["id"].long()!! } } ?: false
        return ok(buildJsonObject { put("messages", JsonArray(page)); put("has_more", hasMore); put("effects", JsonArray(acc.effects)) })
    }

    private fun quickReply(acc: Account, req: JsonObject): Reply {
        val qid = req.str("question_id")
        val (question, answer) = quickAnswers[qid] ?: return Reply(404, err("unknown_question", "Вопрос не найден"))
        val uuid = req.str("client_msg_uuid")
        val asked = acc.messages.firstOrNull { uuid != null && it.str("client_msg_uuid") == uuid }
        val client = asked ?: message(acc, "client", question, uuid, null).also { acc.messages += it }
        val response = if (asked != null) acc.messages.first { it["id"].long()!! > asked["id"].long()!! }
        else message(acc, "bot", answer, null, null).also { acc.messages += it }
        return ok(buildJsonObject { put("status", "ok"); put("client_message", client); put("response_message", response) })
    }

    private fun uploadInit(acc: Account, req: JsonObject): Reply {
        val uuid = req.str("client_msg_uuid") ?: return Reply(422, err("bad_init", "Нет идентификатора"))
        val size = req["size"].long()?.takeIf { it in 0..MAX_UPLOAD } ?: return Reply(413, err("too_large", "Файл слишком большой"))
        val up = uploads.values.firstOrNull { it.accountId == acc.id && it.clientMsgUuid == uuid }
            ?: Upload("u${++seq}", acc.id, uuid, size, req.str("sha256").orEmpty(), req.str("mime").orEmpty())
                .also { uploads[it.id] = it }
        return ok(buildJsonObject { put("upload_id", up.id); put("offset", up.bytes.size()) })
    }

    private fun uploadPart(acc: Account, id: String, offset: Long?, bytes: ByteArray): Reply {
        val up = uploads[id]?.takeIf { it.accountId == acc.id } ?: return notFound()
        if (offset == null) return Reply(400, err("no_offset", "Нет смещения"))
        if (offset != up.bytes.size().toLong()) return Reply(409, buildJsonObject { put("offset", up.bytes.size()) })
        if (offset + bytes.size > up.size) return Reply(422, err("too_long", "Часть за концом файла"))
        up.bytes.write(bytes)
        return ok(buildJsonObject { put("offset", up.bytes.size()) })
    }

    private fun uploadComplete(acc: Account, id: String, text: String?): Reply {
        val up = uploads[id]?.takeIf { it.accountId == acc.id } ?: return notFound()
        val data = up.bytes.toByteArray()
        if (data.size.toLong() != up.size || sha256(data) != up.sha256) return Reply(422, err("checksum", "Файл пришёл повреждённым"))
        uploads.remove(id)
        media[id] = data
        return sendSupport(acc, text.orEmpty(), up.clientMsgUuid, id, up.mime)
    }

    private fun multipart(acc: Account, contentType: String, body: ByteArray): Reply {
        val boundary = contentType.substringAfter("boundary=", "").trim('"').takeIf { it.isNotEmpty() }
            ?: return Reply(400, err("bad_form", "Неверная форма"))
        val parts = mutableMapOf<String, Pair<String?, ByteArray>>()
        val text = String(body, Charsets.ISO_8859_1)
        for (chunk in text.split("--$boundary").drop(1)) {
            if (chunk.startsWith("--")) break
            val head = chunk.substringBefore("\r\n\r\n")
            val name = Regex("name=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: continue
            val type = Regex("(?i)content-type: *([^\r\n]+)").find(head)?.groupValues?.get(1)
            parts[name] = type to chunk.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        }
        val file = parts["file"] ?: return Reply(400, err("no_file", "Нет файла"))
        val id = "m${++seq}"
        media[id] = file.second
        return sendSupport(acc, parts["text"]?.second?.toString(Charsets.UTF_8).orEmpty(),
            parts["client_msg_uuid"]?.second?.toString(Charsets.UTF_8), id, file.first)
    }

    // ── subscription bodies ──

    private fun vless(uuid: String, code: String) =
        "vless://$uuid@127.0.0.1:443?encryption=none&security=none&type=tcp#$code"

    private fun recommended() = servers.first { it[4].toBoolean() }[0]
    private fun load(i: Int) = 20 + 15 * i
    private fun inactive(acc: Account) = owner(acc).expiresAt?.isAfter(Instant.now()) != true

    /** The body of [server] ("auto" or none: the recommended one); a code asked for becomes the device's choice. */
    private fun subscription(uuid: String, server: String?): Reply {
        val acc = accounts.values.firstOrNull { it.subUuid == uuid } ?: return notFound()
        if (inactive(acc)) return Reply(403, err("inactive", "Подписка не активна"))
        val auto = server.isNullOrBlank() || server == "auto"
        if (!auto && servers.none { it[0] == server }) return notFound()
        acc.serverChoice = server.takeUnless { auto }
        val code = server.takeUnless { auto } ?: recommended()
        return Reply(200, JsonPrimitive(vless(uuid, code)), mapOf("X-Valvotra-Served" to code))
    }

    /** Every server's body at once, with the device's choice, as SubBodiesSync reads them. */
    private fun subBodies(acc: Account): Reply {
        if (inactive(acc)) return Reply(403, err("inactive", "Подписка не активна"))
        return ok(buildJsonObject {
            put("v", 1); put("t", System.currentTimeMillis()); put("key_fp", sha256(acc.subUuid.toByteArray()).take(12))
            put("mode", if (acc.serverChoice != null) "pinned" else "auto")
            put("current", acc.serverChoice ?: recommended()); put("pinned", acc.serverChoice)
            put("servers", JsonArray(servers.mapIndexed { i, s ->
                buildJsonObject {
                    put("code", s[0]); put("load", load(i)); put("recommended", s[4].toBoolean()); put("config", vless(acc.subUuid, s[0]))
                }
            }))
        })
    }

    // ── self-update ──

    /** The offered version when a test has offered one, else the installed one (57), which offers nothing. */
    private fun updateCheck() = buildJsonObject {
        val u = update
        val code = u?.versionCode ?: 57
        put("version", "1.0.$code"); put("version_code", code); put("apk_filename", apkName(code))
        put("apk_url", "$baseUrl/apk/${apkName(code)}"); put("release_notes", u?.notes.orEmpty()); put("required", false)
        if (u != null) { put("apk_sha256", sha256(u.apk)); put("apk_size", u.apk.size) }
    }

    /** The offered APK; a `Range: bytes=N-` gets the rest from N. */
    private fun apk(name: String, range: String?): Reply {
        val u = update?.takeIf { it.fileName == name } ?: return notFound()
        val from = range?.removePrefix("bytes=")?.substringBefore("-")?.toIntOrNull()?.takeIf { it in u.apk.indices }
            ?: return Reply(200, JsonNull, bytes = u.apk)
        return Reply(206, JsonNull, mapOf("Content-Range" to "bytes $from-${u.apk.size - 1}/${u.apk.size}"), u.apk.copyOfRange(from, u.apk.size))
    }

    // ── helpers ──

    private fun ok(body: JsonElement) = Reply(200, body)
    private fun notFound() = Reply(404, err("not_found", "Не найдено"))
    private fun err(code: String, message: String) = buildJsonObject { put("ok", false); put("error", code); put("message", message) }
    private fun json(body: ByteArray): JsonObject =
        runCatching { Json.parseToJsonElement(body.toString(Charsets.UTF_8)).jsonObject }.getOrDefault(JsonObject(emptyMap()))
    private fun JsonObject.str(k: String) = (this[k] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.contentOrNull
    private fun JsonElement?.int() = (this as? JsonPrimitive)?.intOrNull
    private fun JsonElement?.long() = (this as? JsonPrimitive)?.longOrNull
    private fun JsonElement?.bool() = (this as? JsonPrimitive)?.content == "true"
    private fun sha256(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

    companion object {
        private const val MAX_UPLOAD = 50L * 1024 * 1024

        private fun apkName(versionCode: Int) = "valvotra-1.0.$versionCode.apk"
        private val MONEY_POSTS = setOf("/api/web/payment/create", "/api/web/quick-pay", "/api/web/slots/quick-pay")

        private val BANNERS = Json.parseToJsonElement(
            """{"banners":[
              {"id":1,"type":"important","enabled":true,"title":"Обновите приложение","subtitle":"Вышла новая версия",
               "button_text":"","window_mode":"always","campaign_id":"upd1","priority":1},
              {"id":2,"type":"promo","enabled":true,"title":"Канал проекта","subtitle":"Новости и розыгрыши",
               "button_text":"Открыть","url":"https://t.me/valvotra_news","window_mode":"monthly",
               "days_before":3,"days_after":2,"campaign_id":"tg1","priority":0}]}""",
        )
        private val NEWS = Json.parseToJsonElement(
            """{"news":[
              {"id":1,"title":"Новые серверы","content":"Добавлены серверы в Латвии.","priority":"normal","created_at":"2026-11-01T10:00:00Z"},
              {"id":2,"title":"Плановые работы","content":"В ночь на субботу возможны перерывы.","priority":"important","created_at":"2026-12-01T10:00:00Z"}]}""",
        )

        /** Starts on 127.0.0.1 with an ephemeral port. */
        fun start(): StandInBackend {
            val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
            val backend = StandInBackend(server)
            server.createContext("/") { ex -> try { backend.handle(ex) } finally { ex.close() } }
            server.executor = Executors.newCachedThreadPool { r -> Thread(r, "stand-in-backend").apply { isDaemon = true } }
            server.start()
            return backend
        }

        /** Starts one and points the app's clients at it (the `valvotra.backend` setting). */
        fun startForApp(): StandInBackend = start().also { System.setProperty("valvotra.backend", it.baseUrl) }
    }
}
