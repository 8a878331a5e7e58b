// Stand-in for the app's server (what DeadmanApi talks to): every endpoint the app calls, in
// memory, on loopback. JSON uses the app's own data classes. Not part of the app.
package jp.welronia.deadman.stubs

import com.google.gson.Gson
import java.time.Duration
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import jp.welronia.deadman.api.AuthResponse
import jp.welronia.deadman.api.ChangePasswordRequest
import jp.welronia.deadman.api.KeepaliveResponse
import jp.welronia.deadman.api.LoginRequest
import jp.welronia.deadman.api.Message
import jp.welronia.deadman.api.MessageRequest
import jp.welronia.deadman.api.MessageResponse
import jp.welronia.deadman.api.OkResponse
import jp.welronia.deadman.api.Recipient
import jp.welronia.deadman.api.RecipientRequest
import jp.welronia.deadman.api.RegisterRequest
import jp.welronia.deadman.api.SettingsRequest
import jp.welronia.deadman.api.SettingsResponse
import jp.welronia.deadman.api.StatusResponse

/**
 * Rules: a token is required ("Authorization: Bearer <token>", else 401); a taken email is 409, a
 * wrong password 401, an address without "@" 400. The warning and the delivery are marked once
 * their minutes since the last keepalive have passed; keepalive and reset-trigger clear
 * them. One message per recipient, upserted; deleting a recipient deletes its message.
 */
class DeadmanServerStub(port: Int = 0) : LoopbackHttpServer(port) {
    class User(val id: String, val email: String, var password: String) {
        var warningMinutes = 10080
        var triggerMinutes = 20160
        var timezone = "UTC"
        @Volatile var lastKeepalive: Instant = Instant.now()
        var keepaliveCount = 0
        var warningSentAt: Instant? = null
        var triggeredAt: Instant? = null
        val recipients = LinkedHashMap<String, Recipient>()
        /** By recipient id. */
        val messages = LinkedHashMap<String, Message>()
    }

    /** By email. */
    val users: MutableMap<String, User> = ConcurrentHashMap()
    private val tokens = HashMap<String, User>()
    private val gson = Gson()

    override fun handle(request: StubRequest): StubResponse {
        val route = "${request.method} ${request.path}"
        when (route) {
            "POST /auth/register" -> {
                val r = gson.fromJson(request.body, RegisterRequest::class.java)
                if (r.email in users) return error(409, "Email already registered")
                val user = User(UUID.randomUUID().toString(), r.email, r.password)
                r.warningMinutes?.let { user.warningMinutes = it }
                r.triggerMinutes?.let { user.triggerMinutes = it }
                r.timezone?.let { user.timezone = it }
                users[r.email] = user
                return ok(AuthResponse(issueToken(user), user.id))
            }
            "POST /auth/login" -> {
                val r = gson.fromJson(request.body, LoginRequest::class.java)
                val user = users[r.email]
                if (user == null || user.password != r.password) return error(401, "Invalid email or password")
                return ok(AuthResponse(issueToken(user), user.id))
            }
        }
        val token = request.authorization?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")
        val user = tokens[token] ?: return error(401, "Unauthorized")
        markElapsed(user)
        val now = Instant.now()
        return when {
            route == "POST /auth/change-password" -> {
                val r = gson.fromJson(request.body, ChangePasswordRequest::class.java)
                if (r.currentPassword != user.password) return error(401, "Current password is wrong")
                user.password = r.newPassword
                ok(OkResponse(true))
            }
            route == "GET /status" -> ok(
                StatusResponse(
                    user.lastKeepalive.toString(),
                    Duration.between(user.lastKeepalive, now).toMinutes().toInt(),
                    user.warningSentAt?.toString(),
                    user.triggeredAt?.toString(),
                    user.warningMinutes,
                    user.triggerMinutes,
                    user.recipients.size,
                    user.messages.size,
                )
            )
            route == "POST /keepalive" -> {
                user.keepaliveCount++
                restartClock(user, now)
                ok(KeepaliveResponse(true, now.toString()))
            }
            route == "POST /reset-trigger" -> {
                restartClock(user, now)
                ok(OkResponse(true))
            }
            route == "GET /settings" ->
                ok(SettingsResponse(user.email, user.warningMinutes, user.triggerMinutes, user.timezone))
            route == "PUT /settings" -> {
                val r = gson.fromJson(request.body, SettingsRequest::class.java)
                r.warningMinutes?.let { user.warningMinutes = it }
                r.triggerMinutes?.let { user.triggerMinutes = it }
                r.timezone?.let { user.timezone = it }
                ok(OkResponse(true))
            }
            route == "GET /recipients" -> ok(user.recipients.values.toList())
            route == "POST /recipients" -> {
                val r = gson.fromJson(request.body, RecipientRequest::class.java)
                if ('@' !in r.email) return error(400, "Invalid email address")
                val recipient = Recipient(UUID.randomUUID().toString(), r.email, r.name, now.toString())
                user.recipients[recipient.id] = recipient
                ok(recipient)
            }
            request.method == "DELETE" && request.path.startsWith("/recipients/") -> {
                val id = request.path.removePrefix("/recipients/")
                user.recipients.remove(id) ?: return error(404, "No such recipient")
                user.messages.remove(id)
                ok(OkResponse(true))
            }
            route == "GET /messages" -> ok(user.messages.values.toList())
            route == "POST /messages" -> {
                val r = gson.fromJson(request.body, MessageRequest::class.java)
                val recipient = user.recipients[r.recipientId] ?: return error(404, "No such recipient")
                val existing = user.messages[r.recipientId]
                val id = existing?.id ?: UUID.randomUUID().toString()
                user.messages[r.recipientId] =
                    Message(id, r.recipientId, r.subject, r.encryptedBody, now.toString(), recipient.email, recipient.name)
                ok(if (existing == null) MessageResponse(id, created = true) else MessageResponse(id, updated = true))
            }
            else -> error(404, "Not found")
        }
    }

    private fun issueToken(user: User): String = UUID.randomUUID().toString().also { tokens[it] = user }

    private fun markElapsed(user: User) {
        val now = Instant.now()
        val minutes = Duration.between(user.lastKeepalive, now).toMinutes()
        if (minutes >= user.warningMinutes && user.warningSentAt == null) user.warningSentAt = now
        if (minutes >= user.triggerMinutes && user.triggeredAt == null) user.triggeredAt = now
    }

    private fun restartClock(user: User, now: Instant) {
        user.lastKeepalive = now
        user.warningSentAt = null
        user.triggeredAt = null
    }

    private fun ok(body: Any) = StubResponse(200, gson.toJson(body))

    private fun error(code: Int, message: String) = StubResponse(code, gson.toJson(mapOf("error" to message)))
}
