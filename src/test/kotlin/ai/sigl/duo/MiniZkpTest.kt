/*
 * Checks the device identity proofs against RelayStub's libsodium verifier, the Xmd expander
 * against known-answer vectors, and the argument checks of the native calls. A proof is laid out
 * as message ‖ P ‖ R ‖ z, with 32 bytes each for P, R and z.
 */
package ai.sigl.duo

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.RelayStub

@RunWith(RobolectricTestRunner::class)
class MiniZkpTest {
    /**
     * Two six-byte sids; a proof made for one must fail for the other.
     */
    private val relay = "5668360BCFA6".hexBytes()
    private val other = "573C149BCF08".hexBytes()

    @Test
    fun proofsVerifyAsTheRelayChecksThemAndTamperingIsRefused() {
        val identity = MiniZkp(RuntimeEnvironment.getApplication())
        val control = identity.control(relay, 65)
        // 97 = 1 code byte + 96; the presentation below is 107 = an 11-byte gateway + 96.
        assertEquals(97, control.size)
        val (code, pseudonym) = RelayStub.verify(relay, control)!!
        assertArrayEquals(byteArrayOf(65), code)
        val gateway = "10717510df430102030405".hexBytes()
        val presentation = identity.presentation(gateway, relay)
        assertEquals(107, presentation.size)
        val (message, again) = RelayStub.verify(relay, presentation)!!
        assertArrayEquals(gateway, message)
        // The same relay gives the same pseudonym for any message and for a new MiniZkp, since the
        // secret is kept in preferences; another relay gives a different one.
        assertEquals(pseudonym, again)
        assertNotEquals(pseudonym, RelayStub.verify(other, identity.control(other, 65))!!.second)
        assertEquals(pseudonym, RelayStub.verify(relay, MiniZkp(RuntimeEnvironment.getApplication()).control(relay, 76))!!.second)

        assertNull(RelayStub.verify(other, control))
        // One byte changed in m, P, R or z.
        for (index in listOf(0, 1, 33, 65, 96)) {
            assertNull(RelayStub.verify(relay, control.copyOf().also { it[index] = (it[index] + 1).toByte() }))
        }
    }

    @Test
    fun xmdMatchesTheStandardVectors() {
        val domain = "QUUX-V01-CS02-with-expander-SHA256-128".toByteArray()
        // 0x20 and 0x80 ask for 32 and 128 bytes; 128 takes four SHA-256 blocks.
        assertEquals("68a985b87eb6b46952128911f2a4412bbc302a9d759667f87f7a21d803f07235", hex(Xmd.expand(ByteArray(0), domain, 0x20)))
        assertEquals("d8ccab23b5985ccea865c6c97b6e5b8350e794e603b4b97902f53a8a0d605615", hex(Xmd.expand("abc".toByteArray(), domain, 0x20)))
        assertEquals(
            "af84c27ccfd45d41914fdff5df25293e221afc53d8ad2ac06d5e3e29485dadbee0d121587713a3e0dd4d5e69e93eb7cd4f5df4cd103e188cf60cb02edc3edf18" +
                "eda8576c412b18ffb658e3dd6ec849469b979d444cf7b26911a08e63cf31f9dcc541708d3491184472c2c29bb749d4286b004ceb5ee6b9a7fa5b646c993f0ced",
            hex(Xmd.expand(ByteArray(0), domain, 0x80)),
        )
    }

    @Test
    fun nativeFunctionsRefuseBadInput() {
        val point = NativeZkp.hashToCurveChecked(ByteArray(64) { it.toByte() })
        val scalar = ByteArray(64) { 7 }
        // hashToCurveChecked wants 64 bytes; multiplyChecked refuses a non-point of 0xFF bytes and
        // an all-zero first or third argument; responseChecked refuses a 63-byte challenge.
        assertThrows(IllegalArgumentException::class.java) { NativeZkp.hashToCurveChecked(ByteArray(32)) }
        assertThrows(IllegalArgumentException::class.java) { NativeZkp.multiplyChecked(scalar, ByteArray(32) { -1 }, scalar) }
        assertThrows(IllegalArgumentException::class.java) { NativeZkp.multiplyChecked(ByteArray(64), point, scalar) }
        assertThrows(IllegalArgumentException::class.java) { NativeZkp.multiplyChecked(scalar, point, ByteArray(64)) }
        assertThrows(IllegalArgumentException::class.java) { NativeZkp.responseChecked(scalar, scalar, ByteArray(63)) }
    }
}
