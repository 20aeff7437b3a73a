/*
 * Stand-in for BigBone's MastodonClient (social.bigbone:bigbone, not served by any registry here):
 * only the members this library calls, each a request whose execute() makes a real HTTP call to
 * the host on Mastodon's paths. It speaks plain HTTP, so the host may carry a port
 * ("127.0.0.1:8080"), and reads the JSON answers with org.json.
 */
package social.bigbone

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject
import social.bigbone.api.Scope
import social.bigbone.api.entity.Account
import social.bigbone.api.entity.Application
import social.bigbone.api.entity.Token
import social.bigbone.api.exception.BigBoneRequestException

class MastodonClient private constructor(private val host: String, private val accessToken: String?) {
    class Builder(private val host: String) {
        private var accessToken: String? = null

        fun accessToken(accessToken: String) = apply { this.accessToken = accessToken }

        fun build() = MastodonClient(host, accessToken)
    }

    fun apps() = Apps()

    fun oauth() = OAuth()

    fun accounts() = Accounts()

    inner class Apps {
        fun createApp(clientName: String, redirectUris: String, website: String?, scope: Scope) =
            post("/api/v1/apps", mapOf(
                "client_name" to clientName,
                "redirect_uris" to redirectUris,
                "website" to website,
                "scopes" to scope.toString()
            )) { Application(it.getString("name"), it.nullable("website"), it.nullable("client_id"), it.nullable("client_secret")) }

        fun verifyCredentials() = get("/api/v1/apps/verify_credentials") {
            Application(it.getString("name"), it.nullable("website"))
        }
    }

    inner class OAuth {
        fun getOAuthUrl(
            clientId: String,
            redirectUri: String,
            scope: Scope,
            state: String,
            codeChallenge: String,
            codeChallengeMethod: String,
            forceLogin: Boolean,
            languageCode: String
        ) = url("/oauth/authorize") + "?" + form(mapOf(
            "response_type" to "code",
            "client_id" to clientId,
            "redirect_uri" to redirectUri,
            "scope" to scope.toString(),
            "state" to state,
            "code_challenge" to codeChallenge,
            "code_challenge_method" to codeChallengeMethod,
            "force_login" to forceLogin.toString(),
            "lang" to languageCode
        ))

        fun getAccessTokenWithClientCredentialsGrant(clientId: String, clientSecret: String, redirectUri: String, scope: Scope) =
            post("/oauth/token", mapOf(
                "grant_type" to "client_credentials",
                "client_id" to clientId,
                "client_secret" to clientSecret,
                "redirect_uri" to redirectUri,
                "scope" to scope.toString()
            ), ::token)

        fun getUserAccessTokenWithAuthorizationCodeGrant(
            clientId: String,
            clientSecret: String,
            redirectUri: String,
            code: String,
            codeVerifier: String,
            scope: Scope
        ) = post("/oauth/token", mapOf(
            "grant_type" to "authorization_code",
            "client_id" to clientId,
            "client_secret" to clientSecret,
            "redirect_uri" to redirectUri,
            "code" to code,
            "code_verifier" to codeVerifier,
            "scope" to scope.toString()
        ), ::token)

        private fun token(json: JSONObject) =
            Token(json.getString("access_token"), json.getString("scope"), json.getLong("created_at"))
    }

    inner class Accounts {
        fun verifyCredentials() = get("/api/v1/accounts/verify_credentials") { Account(it.getString("acct")) }
    }

    private fun url(path: String) = "http://$host$path"

    private fun form(parameters: Map<String, String?>) = parameters.entries
        .filter { it.value != null }
        .joinToString("&") { "${it.key}=${URLEncoder.encode(it.value, "UTF-8")}" }

    private fun <T> get(path: String, parse: (JSONObject) -> T) = MastodonRequest { parse(send(path, null)) }

    private fun <T> post(path: String, parameters: Map<String, String?>, parse: (JSONObject) -> T) =
        MastodonRequest { parse(send(path, form(parameters))) }

    /**
     * Sends a GET, or a form-encoded POST when [body] is given, with the access token if any, and
     * returns the JSON answer; any status but 2xx, or no answer at all, throws.
     */
    private fun send(path: String, body: String?): JSONObject {
        try {
            val connection = URL(url(path)).openConnection() as HttpURLConnection
            try {
                accessToken?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
                if (body != null) {
                    connection.requestMethod = "POST"
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                    connection.outputStream.use { it.write(body.toByteArray()) }
                }
                val status = connection.responseCode
                if (status !in 200..299) {
                    val error = connection.errorStream?.use { it.reader().readText() }
                    throw BigBoneRequestException("HTTP $status from $path: $error")
                }
                return JSONObject(connection.inputStream.use { it.reader().readText() })
            } finally {
                connection.disconnect()
            }
        } catch (exception: IOException) {
            throw BigBoneRequestException("Request to $path failed", exception)
        }
    }

    private fun JSONObject.nullable(name: String) = if (isNull(name)) null else getString(name)
}

class MastodonRequest<T>(private val call: () -> T) {
    fun execute(): T = call()
}
