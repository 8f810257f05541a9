/*
 * Loads the native library when the object is first used and wraps three native calls. Each
 * checked wrapper turns a null result into an IllegalArgumentException carrying its message.
 */
package ai.sigl.duo

internal object NativeZkp {
    init {
        // If the library is missing, the error is thrown during object initialisation, so any
        // later access to NativeZkp also fails.
        System.loadLibrary("sigl_mini_zkp_jni")
    }

    private external fun hashToCurve(uniform: ByteArray): ByteArray?
    private external fun multiply(
        scalar: ByteArray,
        point: ByteArray,
        entropy: ByteArray,
    ): ByteArray?
    private external fun response(
        secret: ByteArray,
        witness: ByteArray,
        challenge: ByteArray,
    ): ByteArray?

    fun hashToCurveChecked(uniform: ByteArray): ByteArray =
        requireNotNull(hashToCurve(uniform)) { "ZKP : hash-to-curve invalide" }

    /**
     * The entropy argument is passed through to the native code unchanged.
     */
    fun multiplyChecked(
        scalar: ByteArray,
        point: ByteArray,
        entropy: ByteArray,
    ): ByteArray = requireNotNull(multiply(scalar, point, entropy)) {
        "ZKP : multiplication invalide"
    }

    fun responseChecked(
        secret: ByteArray,
        witness: ByteArray,
        challenge: ByteArray,
    ): ByteArray = requireNotNull(response(secret, witness, challenge)) {
        "ZKP : réponse invalide"
    }
}
