/*
 * Stand-in for a Mastodon host, for the tests and the example: a small HTTP server on 127.0.0.1,
 * on a free port that `host` reads back, keeping registered apps, tokens, authorization codes and
 * accounts in memory. It answers the paths that the BigBone stand-in calls, checks client secrets,
 * bearer tokens, redirect URIs, scopes and the PKCE verifier, and refuses with 4xx otherwise. Its
 * authorization page signs in `account`, which the caller sets, and redirects to the app.
 */
package stubs.mastodon

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

class MastodonHost(var account: String) : AutoCloseable {
    private class App(val name: String, val website: String?, val clientId: String, val clientSecret: String, val redirectUri: String, val scopes: Set<String>)
    private class Code(val app: App, val redirectUri: String, val codeChallenge: String?, val scopes: Set<String>, val account: String)
    private class Grant(val app: App, val account: String?, val scopes: Set<String>)
    private class Refused(val status: Int, message: String) : Exception(message)

    private val apps = ConcurrentHashMap<String, App>()
    private val codes = ConcurrentHashMap<String, Code>()
    private val tokens = ConcurrentHashMap<String, Grant>()
    private val random = SecureRandom()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** Host and port, as an app names the host. */
    val host: String get() = "127.0.0.1:${server.address.port}"

    /** How many apps have registered. */
    val registeredApps: Int get() = apps.size

    init {
        server.createContext("/", ::handle)
        server.start()
    }

    override fun close() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val parameters = form(exchange.requestURI.rawQuery) + form(exchange.requestBody.reader().readText())
        var status = 200
        val answer = try {
            when ("${exchange.requestMethod} ${exchange.requestURI.path}") {
                "POST /api/v1/apps" -> createApp(parameters)
                "GET /oauth/authorize" -> {
                    // The host answers at once with a 302 and never shows the sign-in or consent
                    // page that a Mastodon server presents.
                    exchange.responseHeaders.add("Location", authorize(parameters))
                    status = 302
                    JSONObject()
                }
                "POST /oauth/token" -> token(parameters)
                "GET /api/v1/apps/verify_credentials" -> bearer(exchange).app.let {
                    JSONObject().put("name", it.name).put("website", it.website ?: JSONObject.NULL)
                }
                "GET /api/v1/accounts/verify_credentials" -> {
                    val account = bearer(exchange).account ?: throw Refused(403, "This method requires an authenticated user")
                    // Only id, username and acct are returned, where a Mastodon server returns the
                    // whole account; the id here is a hash of the name, not the account's own id.
                    JSONObject().put("id", account.hashCode().toString()).put("username", account).put("acct", account)
                }
                else -> throw Refused(404, "Not found")
            }
        } catch (refused: Refused) {
            status = refused.status
            JSONObject().put("error", refused.message)
        }
        val body = answer.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    private fun createApp(parameters: Map<String, String>): JSONObject {
        val app = App(
            required(parameters, "client_name").trim(),
            parameters["website"]?.takeIf { it.isNotBlank() },
            secret(),
            secret(),
            required(parameters, "redirect_uris"),
            scopes(parameters["scopes"] ?: "read")
        )
        apps[app.clientId] = app
        return JSONObject()
            .put("id", apps.size.toString())
            .put("name", app.name)
            .put("website", app.website ?: JSONObject.NULL)
            .put("redirect_uri", app.redirectUri)
            .put("client_id", app.clientId)
            .put("client_secret", app.clientSecret)
    }

    private fun authorize(parameters: Map<String, String>): String {
        if (parameters["response_type"] != "code") throw Refused(400, "unsupported_response_type")
        val app = apps[required(parameters, "client_id")] ?: throw Refused(401, "invalid_client")
        val redirectUri = redirectUri(app, parameters)
        val codeChallenge = parameters["code_challenge"]
        if (codeChallenge != null && parameters["code_challenge_method"] != "S256") throw Refused(400, "invalid_request")
        val code = secret()
        // Codes kept here never expire, unlike a Mastodon server's authorization codes, which are
        // valid only for a short time.
        codes[code] = Code(app, redirectUri, codeChallenge, allowed(app, parameters), account)
        val state = parameters["state"]?.let { "&state=" + URLEncoder.encode(it, "UTF-8") } ?: ""
        return "$redirectUri?code=$code$state"
    }

    private fun token(parameters: Map<String, String>): JSONObject {
        val app = apps[required(parameters, "client_id")]
            ?.takeIf { it.clientSecret == parameters["client_secret"] } ?: throw Refused(401, "invalid_client")
        val grant = when (parameters["grant_type"]) {
            "client_credentials" -> Grant(app, null, allowed(app, parameters))
            "authorization_code" -> {
                val code = codes.remove(required(parameters, "code"))?.takeIf { it.app == app } ?: throw Refused(400, "invalid_grant")
                if (code.redirectUri != redirectUri(app, parameters)) throw Refused(400, "invalid_grant")
                if (code.codeChallenge != null && code.codeChallenge != challenge(required(parameters, "code_verifier"))) {
                    throw Refused(400, "invalid_grant")
                }
                Grant(app, code.account, code.scopes)
            }
            else -> throw Refused(400, "unsupported_grant_type")
        }
        val token = secret()
        tokens[token] = grant
        return JSONObject()
            .put("access_token", token)
            .put("token_type", "Bearer")
            .put("scope", grant.scopes.joinToString(" "))
            .put("created_at", System.currentTimeMillis() / 1000)
    }

    private fun bearer(exchange: HttpExchange): Grant {
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        return tokens[token] ?: throw Refused(401, "The access token is invalid")
    }

    /**
     * The redirect_uri must equal the registered string as a whole, unlike Mastodon, which accepts
     * several redirect URIs registered one per line and matches any of them.
     */
    private fun redirectUri(app: App, parameters: Map<String, String>) =
        required(parameters, "redirect_uri").takeIf { it == app.redirectUri } ?: throw Refused(400, "invalid_redirect_uri")

    /** The scopes asked for, which must all have been registered; the app's own when none are asked. */
    private fun allowed(app: App, parameters: Map<String, String>): Set<String> {
        val asked = parameters["scope"]?.let(::scopes) ?: return app.scopes
        return asked.takeIf { app.scopes.containsAll(it) } ?: throw Refused(400, "invalid_scope")
    }

    private fun scopes(scopes: String) = scopes.split(' ').filter { it.isNotEmpty() }.toSet()

    private fun required(parameters: Map<String, String>, name: String) =
        parameters[name]?.takeIf { it.isNotEmpty() } ?: throw Refused(422, "$name is missing")

    private fun secret(): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(random::nextBytes))

    private fun challenge(verifier: String): String = Base64.getUrlEncoder().withoutPadding()
        .encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))

    private fun form(text: String?): Map<String, String> = text.orEmpty().split('&')
        .filter { it.contains('=') }
        .associate { it.substringBefore('=').let(::decode) to it.substringAfter('=').let(::decode) }

    private fun decode(text: String): String = URLDecoder.decode(text, "UTF-8")
}
