/* JNI functions of ai.sigl.duo.NativeZkp over libsodium's ristretto255. Each returns null on bad input. */
#include <jni.h>
#include <sodium.h>

/* Copies an array of exactly size bytes into out; 0 when it is null or of another length. */
static int take(JNIEnv *env, jbyteArray array, unsigned char *out, jsize size) {
    if (sodium_init() < 0 || array == NULL || (*env)->GetArrayLength(env, array) != size) return 0;
    (*env)->GetByteArrayRegion(env, array, 0, size, (jbyte *) out);
    return 1;
}

static jbyteArray give(JNIEnv *env, const unsigned char *bytes) {
    jbyteArray array = (*env)->NewByteArray(env, 32);
    if (array != NULL) (*env)->SetByteArrayRegion(env, array, 0, 32, (const jbyte *) bytes);
    return array;
}

/* A 64-byte scalar reduced mod l. */
static int scalar(JNIEnv *env, jbyteArray array, unsigned char out[32]) {
    unsigned char wide[64];
    if (!take(env, array, wide, 64)) return 0;
    crypto_core_ristretto255_scalar_reduce(out, wide);
    return 1;
}

JNIEXPORT jbyteArray JNICALL Java_ai_sigl_duo_NativeZkp_hashToCurve(JNIEnv *env, jobject self, jbyteArray uniform) {
    unsigned char hash[64], point[32];
    if (!take(env, uniform, hash, 64)) return NULL;
    crypto_core_ristretto255_from_hash(point, hash);
    return give(env, point);
}

/* scalar·point, computed blinded by r = reduce(entropy) as (scalar·r⁻¹)·(r·point). */
JNIEXPORT jbyteArray JNICALL Java_ai_sigl_duo_NativeZkp_multiply(JNIEnv *env, jobject self, jbyteArray scalarBytes,
                                                                 jbyteArray pointBytes, jbyteArray entropy) {
    unsigned char s[32], point[32], r[32], inverse[32], unblind[32], blinded[32], result[32];
    if (!scalar(env, scalarBytes, s) || !take(env, pointBytes, point, 32) || !scalar(env, entropy, r)) return NULL;
    if (sodium_is_zero(s, 32) || crypto_core_ristretto255_scalar_invert(inverse, r) != 0 ||
        !crypto_core_ristretto255_is_valid_point(point)) return NULL;
    crypto_core_ristretto255_scalar_mul(unblind, s, inverse);
    if (crypto_scalarmult_ristretto255(blinded, r, point) != 0 ||
        crypto_scalarmult_ristretto255(result, unblind, blinded) != 0) return NULL;
    return give(env, result);
}

/* z = witness + challenge·secret mod l. */
JNIEXPORT jbyteArray JNICALL Java_ai_sigl_duo_NativeZkp_response(JNIEnv *env, jobject self, jbyteArray secret,
                                                                 jbyteArray witness, jbyteArray challenge) {
    unsigned char x[32], w[32], c[32], product[32], z[32];
    if (!scalar(env, secret, x) || !scalar(env, witness, w) || !scalar(env, challenge, c)) return NULL;
    crypto_core_ristretto255_scalar_mul(product, c, x);
    crypto_core_ristretto255_scalar_add(z, w, product);
    return give(env, z);
}
