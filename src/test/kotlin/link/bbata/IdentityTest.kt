/*
 * Checks identity handling without the UI. A 24-word recovery phrase must restore the same signing
 * and X25519 keys and persist them, and a malformed phrase must be refused with an explanation
 * that names the problem. Both sides of a pair must derive the same safety number, and the pair's
 * relay slot must not change with the default locale.
 */
package link.bbata

import java.util.Locale
import link.bbata.crypto.Rendezvous
import link.bbata.identity.Bip39
import link.bbata.identity.Identity
import link.bbata.identity.Recovery
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class IdentityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun recoveryPhraseRestoresTheSameIdentity() {
        // A fixed 32-byte seed, with each byte i*7 cut to a byte, so the phrase is the same on
        // every run.
        val original = Identity.fromSeed(ByteArray(32) { (it * 7).toByte() }, "가")
        val phrase = original.recoveryCode()
        assertEquals(24, phrase.split(" ").size)
        // restore returns null for a bad phrase, as the next test shows; a non-null result is also
        // written to storage, and loadOrCreate reads it back.
        val restored = Identity.restore(app, phrase, "나")!!
        assertArrayEquals(original.publicKey, restored.publicKey)
        assertArrayEquals(original.staticX25519Public, restored.staticX25519Public)
        // What restore wrote is what the next start loads.
        assertArrayEquals(original.publicKey, Identity.loadOrCreate(app).publicKey)
    }

    @Test
    fun aBadPhraseIsRefusedWithItsReason() {
        val words = Recovery.encode(ByteArray(32) { 1 }).split(" ").toMutableList()
        // Replaces the fourth word with a token that is not in the word list; explain must quote
        // that token.
        words[3] = "qqqqzz"
        val bad = words.joinToString(" ")
        assertNull(Identity.restore(app, bad, ""))
        assertTrue(Bip39.explain(bad)!!.contains("qqqqzz"))
        // Only the first 12 of the 24 words; explain's text must mention the count 12.
        assertTrue(Bip39.explain(words.take(12).joinToString(" "))!!.contains("12"))
    }

    @Test
    fun bothSidesOfAPairComputeTheSameSafetyNumber() {
        val a = Identity.fromSeed(ByteArray(32) { 1 })
        val b = Identity.fromSeed(ByteArray(32) { 2 })
        val c = Identity.fromSeed(ByteArray(32) { 3 })
        // The number is symmetric within a pair: a with b equals b with a, while a with a
        // different partner c gives another number.
        assertEquals(a.safetyNumber(b.publicKey).toString(), b.safetyNumber(a.publicKey).toString())
        assertNotEquals(a.safetyNumber(b.publicKey).toString(), a.safetyNumber(c.publicKey).toString())
        // The format is eight groups of five digits separated by single spaces, 40 digits in all.
        assertTrue(Regex("(\\d{5} ){7}\\d{5}").matches(a.safetyNumber(b.publicKey).toString()))
    }

    @Test
    fun twoFriendsInDifferentLocalesDeriveTheSameRelaySlot() {
        val a = Identity.fromSeed(ByteArray(32) { 1 })
        val b = Identity.fromSeed(ByteArray(32) { 2 })
        val saved = Locale.getDefault()
        val day = 1_797_379_200_000L // 2026-12-16 UTC
        try {
            // Persian formats numbers in its own digits.
            Locale.setDefault(Locale.forLanguageTag("fa"))
            // Each side combines its own X25519 private key with the other side's public key, so
            // the two slots match only if nothing in the derivation depends on locale formatting.
            val inPersian = Rendezvous.pairSlot(a.staticX25519Private, b.staticX25519Public, Rendezvous.utcDay(day))!!
            Locale.setDefault(Locale.KOREA)
            assertArrayEquals(inPersian, Rendezvous.pairSlot(b.staticX25519Private, a.staticX25519Public, Rendezvous.utcDay(day)))
        } finally { Locale.setDefault(saved) }
    }
}
