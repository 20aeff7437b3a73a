/*
 * Plain JVM tests, with no Robolectric, of the values that ConnectionData.create and PKCEData
 * derive.
 */
package org.solnevik.beringia

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.solnevik.beringia.entity.ConnectionData
import org.solnevik.beringia.entity.internal.PKCEData
import social.bigbone.api.Scope

class ValuesTest {
    @Test
    fun connectionDataAddsReadAccountsOnlyWhenMissingAndHasAStableUuid() {
        val data = ConnectionData.create("host.example", Scope.fromString("read write"), "App", "https://app.example")

        // read:accounts is appended at the end only when it is absent; the next line shows a scope
        // that already has it stays as given.
        assertEquals("read write read:accounts", data.scope.toString())
        assertEquals("read:accounts write", ConnectionData.create("host.example", Scope.fromString("read:accounts write"), "App").scope.toString())
        // The uuid stays the same when only the scope differs ("read" against "read write") and
        // changes when the website is dropped, so it does not depend on the scope.
        assertEquals(data.uuid, ConnectionData.create("host.example", Scope.fromString("read"), "App", "https://app.example").uuid)
        assertNotEquals(data.uuid, ConnectionData.create("host.example", Scope.fromString("read write"), "App").uuid)
    }

    @Test
    fun pkceDataHonoursTheFlagAndDerivesAnUnpaddedS256Challenge() {
        // flagSet reads back the flag given to random, and two random verifiers differ.
        assertTrue(PKCEData.flagSet(PKCEData.random(true).state))
        assertFalse(PKCEData.flagSet(PKCEData.random(false).state))
        assertNotEquals(PKCEData.random().codeVerifier, PKCEData.random().codeVerifier)
        // The example of RFC 7636, appendix B.
        assertEquals("E9Melhoa2OwvFrEMTJguCHaoeK1t8URWbuGJSstw-cM", PKCEData("dBjftJeZ4CVP-mB92K27uhbUJU1p1r_wW1gFWFOEjXk", "").codeChallenge)
    }
}
