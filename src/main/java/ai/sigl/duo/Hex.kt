package ai.sigl.duo

/** Hexadécimal minuscule des octets. */
fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }

/** Octets d’un texte hexadécimal, en majuscules ou minuscules ; lève une exception sinon. */
fun String.hexBytes(): ByteArray {
    require(length % 2 == 0) { "Hexadécimal de longueur impaire" }
    return ByteArray(length / 2) {
        val high = Character.digit(this[2 * it], 16)
        val low = Character.digit(this[2 * it + 1], 16)
        require(high >= 0 && low >= 0) { "Hexadécimal invalide" }
        (high * 16 + low).toByte()
    }
}
