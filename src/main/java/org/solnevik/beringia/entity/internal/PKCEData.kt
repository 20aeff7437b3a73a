/*
 * Generates and holds PKCE values: a random verifier, a challenge derived from it on each read,
 * and a state whose last character carries a boolean flag that flagSet reads back.
 */
package org.solnevik.beringia.entity.internal

import java.security.MessageDigest
import java.util.UUID
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi

/**
 * Represents the PKCE data for an OAuth connection.
 *
 * Holds the code verifier, from which the code challenge is derived, together with the
 * PKCE state.
 */
data class PKCEData(val codeVerifier: String, val state: String) {
    // SHA-256 of the verifier, URL-safe Base64 encoded without padding
    @OptIn(ExperimentalEncodingApi::class)
    val codeChallenge: String
        get() {
            val bytes = this.codeVerifier.toByteArray(Charsets.UTF_8)
            val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
            // The 32-byte digest encodes to 44 characters with one '=', which is trimmed to leave
            // 43.
            return Base64.UrlSafe.encode(digest).trimEnd('=')
        }

    companion object {
        fun random(flag: Boolean = false): PKCEData {
            var state = UUID.randomUUID().toString()

            // ensures the state has the desired flag
            while (flagSet(state) != flag) {
                // A UUID ends in a hex digit, so only a-f reads as true; a new UUID is drawn until
                // it matches.
                state = UUID.randomUUID().toString()
            }

            val verifierData = UUID.randomUUID().toString().toByteArray(Charsets.UTF_8)
            // Two hex digits per byte of the 36-character UUID text give a 72-character verifier.
            val codeVerifier = verifierData.fold("") { str, it -> str + "%02x".format(it) }

            return PKCEData(codeVerifier, state)
        }

        // uses the last character of the PKCE state as a flag
        fun flagSet(pkceState: String): Boolean {
            return pkceState.last().isLetter()
        }
    }
}
