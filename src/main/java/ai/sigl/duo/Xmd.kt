package ai.sigl.duo

import java.security.MessageDigest

/** Expansion de message de type xmd sur SHA-256. */
object Xmd {
    /** Étend un message avec son domaine. */
    fun expand(message: ByteArray, domain: ByteArray, outputLength: Int): ByteArray {
        // Ceiling division, so outputLength 48 gives 2 blocks of 32 bytes.
        val blockCount = (outputLength + 31) / 32
        // The domain is followed by its length as one byte. Domains longer than 255 bytes wrap.
        val dst = domain + domain.size.toByte()
        // Le préfixe zéro de 64 octets correspond au bloc d’entrée SHA-256 ; les deux octets suivants
        // encodent big-endian la taille cible attendue par xmd.
        val b0 = sha256(ByteArray(64) + message + byteArrayOf(
            (outputLength ushr 8).toByte(),
            outputLength.toByte(),
            0,
        ) + dst)
        var value = sha256(b0 + byteArrayOf(1) + dst)
        val output = mutableListOf<Byte>()
        output += value.toList()
        for (index in 2..blockCount) {
            // Each later block hashes b0 XOR the previous block, then the block index as one byte
            // and dst.
            val mixed = ByteArray(32) { offset -> (b0[offset].toInt() xor value[offset].toInt()).toByte() }
            value = sha256(mixed + index.toByte() + dst)
            output += value.toList()
        }
        // The last block is truncated to exactly outputLength bytes.
        return output.take(outputLength).toByteArray()
    }

    /** Préfixe chaque composant par sa longueur big-endian sur quatre octets. */
    fun framed(parts: List<ByteArray>): ByteArray {
        val output = mutableListOf<Byte>()
        // Each length is 4 bytes big-endian, so a 300-byte part gets the prefix 00 00 01 2C.
        parts.forEach { part ->
            output += ((part.size ushr 24) and 0xFF).toByte()
            output += ((part.size ushr 16) and 0xFF).toByte()
            output += ((part.size ushr 8) and 0xFF).toByte()
            output += (part.size and 0xFF).toByte()
            output += part.toList()
        }
        return output.toByteArray()
    }

    private fun sha256(value: ByteArray) = MessageDigest.getInstance("SHA-256").digest(value)
}
