/*
 * Runs a biometric second factor backed by an EC key held in the Android Keystore. create makes a
 * fresh P-256 key that can sign only after strong biometric authentication, and returns its PEM
 * public key and its alias. The caller must store that alias with usePending before sign can find
 * the key. sign shows the system biometric prompt, signs the server nonce with the unlocked key,
 * and reports the Base64 signature or an error message through callbacks.
 */
package com.garvevan.services.feature.auth

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.Build
import android.os.CancellationSignal
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64

import androidx.core.content.ContextCompat

import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.UUID

object CustomerBiometric {
    private fun alias(email: String) = "s7sh-second-factor-" + MessageDigest.getInstance("SHA-256").digest(email.trim().lowercase().toByteArray()).joinToString("") { "%02x".format(it) }

    fun create(context: Context, email: String): Pair<String, String> {
        // Runs only on API 30 and up. It throws IllegalStateException when strong biometrics are
        // missing or not enrolled.
        if (Build.VERSION.SDK_INT >= 30 && context.getSystemService(BiometricManager::class.java)?.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) != BiometricManager.BIOMETRIC_SUCCESS) {
            error("فعّل بصمة الإصبع أو التحقق الحيوي القوي في إعدادات الهاتف أولًا، أو اختر رمز البريد.")
        }
        // On API 28 and 29 the enrollment check above is skipped, so a missing enrollment surfaces
        // later, when the key is generated or used.
        if (Build.VERSION.SDK_INT < 28) error("البصمة تتطلب Android 9 أو أحدث؛ استخدم التحقق بالبريد.")
        // The random UUID suffix gives every create call a new key, so an older key is never
        // overwritten.
        val keyAlias = alias(email) + "-" + UUID.randomUUID()
        val generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore")
        val spec = KeyGenParameterSpec.Builder(
            keyAlias,
            KeyProperties.PURPOSE_SIGN
        ).setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
            .setDigests(KeyProperties.DIGEST_SHA256)
            .setUserAuthenticationRequired(true)
            .setInvalidatedByBiometricEnrollment(true)
        // A timeout of 0 with AUTH_BIOMETRIC_STRONG (API 30 and up), or a validity of -1 on older
        // versions, means each signing operation needs its own biometric authentication through a
        // CryptoObject.
        if (Build.VERSION.SDK_INT >= 30) {
            spec.setUserAuthenticationParameters(
                0,
                KeyProperties.AUTH_BIOMETRIC_STRONG
            )
        } else {
            @Suppress("DEPRECATION")
            spec.setUserAuthenticationValidityDurationSeconds(-1)
        }
        generator.initialize(spec.build())
        val key = generator.generateKeyPair()
        // Wraps the X.509 SubjectPublicKeyInfo encoding in PEM headers.
        val publicKey = "-----BEGIN PUBLIC KEY-----\n" + Base64.encodeToString(key.public.encoded, Base64.NO_WRAP) + "\n-----END PUBLIC KEY-----"
        return publicKey to keyAlias
    }

    fun usePending(context: Context, email: String, pending: String) {
        // Keys the preference by the hashed email. A later call for the same email replaces the
        // stored alias, and apply writes it asynchronously.
        context.getSharedPreferences("s7sh-security", Context.MODE_PRIVATE).edit().putString(alias(email), pending).apply()
    }

    /**
     * Walks down the ContextWrapper chain until it finds an Activity, and returns null if none is
     * found.
     */
    fun activity(context: Context): Activity? =
        when (context) {
            is Activity -> context
            is ContextWrapper -> activity(context.baseContext)
            else -> null
        }

    /**
     * Returns a CancellationSignal while the prompt is showing, or null when it fails early. In
     * the early-failure case, fail has already been called.
     */
    fun sign(
        context: Context,
        email: String,
        nonce: String,
        ok: (String) -> Unit,
        fail: (String) -> Unit
    ): CancellationSignal? {
        if (Build.VERSION.SDK_INT < 28) {
            fail("استخدم التحقق بالبريد على هذا الجهاز.")
            return null
        }
        val host = activity(context) ?: run {
            fail("تعذر فتح البصمة.")
            return null
        }
        try {
            val keyAlias = context.getSharedPreferences("s7sh-security", Context.MODE_PRIVATE)
                .getString(alias(email), null)
                ?: error("لا يوجد مفتاح مسجل على هذا الهاتف. استخدم البريد.")
            val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            // Null when no keystore entry exists under the stored alias.
            val entry = keyStore.getKey(keyAlias, null) as? PrivateKey
                ?: error("مفتاح الجهاز غير متاح. استخدم البريد.")
            val signature = Signature.getInstance("SHA256withECDSA")
            // The signature is initialized before the prompt so that the CryptoObject can unlock
            // it. A key invalidated by new biometric enrollment throws here, and the catch below
            // reports it.
            signature.initSign(entry)
            val cancellation = CancellationSignal()
            // Callbacks run on the main thread.
            val executor = ContextCompat.getMainExecutor(host)
            val builder = BiometricPrompt.Builder(host)
                .setTitle("تأكيد الدخول بالبصمة")
                .setSubtitle("شحنك شات · تحقق ببصمتك المسجلة على الهاتف")
                .setNegativeButton("استخدام البريد", executor) { _, _ ->
                    fail("يمكنك طلب رمز بريد بدل البصمة.")
                }
            if (Build.VERSION.SDK_INT >= 30) {
                builder.setAllowedAuthenticators(
                    BiometricManager.Authenticators.BIOMETRIC_STRONG
                )
            }
            val prompt = builder.build()
            prompt.authenticate(
                BiometricPrompt.CryptoObject(signature),
                cancellation,
                executor,
                object : BiometricPrompt.AuthenticationCallback() {
                    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                        try {
                            val active = result.cryptoObject?.signature
                                ?: error("تعذر التحقق من البصمة.")
                            // The nonce is converted to bytes with the platform default charset,
                            // which is UTF-8 on Android.
                            active.update(nonce.toByteArray())
                            ok(Base64.encodeToString(active.sign(), Base64.NO_WRAP))
                        } catch (e: Exception) {
                            fail(e.message ?: "تعذر التحقق.")
                        }
                    }

                    // Cancellation by the user or the system also arrives here.
                    // onAuthenticationFailed is not overridden, so a single non-matching finger
                    // leaves the prompt open.
                    override fun onAuthenticationError(
                        errorCode: Int,
                        errString: CharSequence
                    ) {
                        fail(errString.toString())
                    }
                }
            )
            return cancellation
        } catch (e: Exception) {
            fail(e.message ?: "تعذر استخدام البصمة؛ استخدم البريد.")
            return null
        }
    }
}
