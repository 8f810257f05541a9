package ai.sigl.duo

import android.content.Context
import java.security.SecureRandom

/**
 * Identité de l’appareil : un secret x, et sur chaque relais un pseudonyme P = x·H(sid) non
 * corrélable, prouvé par une preuve de Schnorr m ‖ P ‖ R ‖ z sur ristretto255.
 */
internal class MiniZkp(context: Context) {
    private val preferences = context.getSharedPreferences("duo-mini-zkp", Context.MODE_PRIVATE)
    private val random = SecureRandom()

    /** Made on first use and kept, so the pseudonym on each relay stays the same. */
    private val secret: ByteArray by lazy {
        preferences.getString("secret", null)?.hexBytes() ?: entropy().also {
            check(preferences.edit().putString("secret", hex(it)).commit())
        }
    }

    fun control(sid: ByteArray, code: Int): ByteArray = proof(sid, byteArrayOf(code.toByte()))

    fun presentation(gateway: ByteArray, sid: ByteArray): ByteArray = proof(sid, gateway)

    private fun proof(sid: ByteArray, message: ByteArray): ByteArray {
        val base = NativeZkp.hashToCurveChecked(Xmd.expand(sid, "SIGL-MINI-ZKP-H2C".toByteArray(), 64))
        val pseudonym = NativeZkp.multiplyChecked(secret, base, entropy())
        val witness = entropy()
        val commitment = NativeZkp.multiplyChecked(witness, base, entropy())
        val challenge = Xmd.expand(
            Xmd.framed(listOf(sid, pseudonym, commitment, message)),
            "SIGL-MINI-ZKP-CHALLENGE".toByteArray(),
            64,
        )
        return message + pseudonym + commitment + NativeZkp.responseChecked(secret, witness, challenge)
    }

    private fun entropy() = ByteArray(64).also(random::nextBytes)
}
