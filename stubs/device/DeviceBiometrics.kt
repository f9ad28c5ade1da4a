/*
 * Stand-in for the phone's fingerprint sensor and its Android keystore, for the tests under Robolectric, which has
 * neither a keystore nor a prompt that hands back its CryptoObject. The app's own CustomerBiometric code runs
 * against it: keys are software EC keys kept in memory under their alias, and a touch of the sensor ends the pending
 * prompt with that prompt's CryptoObject, as a device does once the finger matches.
 */
package device

import android.content.Context
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.CancellationSignal
import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** The phone's strong biometrics, enrolled, and its "AndroidKeyStore" provider. */
object DeviceBiometrics {
    private val keys = ConcurrentHashMap<String, KeyPair>()

    fun enroll(context: Context) {
        Shadow.extract<ShadowBiometricManager>(context.getSystemService(BiometricManager::class.java)).apply {
            setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG); setCanAuthenticate(true)
        }
        if (Security.getProvider("AndroidKeyStore") != null) return
        Security.addProvider(object : Provider("AndroidKeyStore", "1.0", "device keystore stand-in") {
            init {
                putService(object : Service(this, "KeyPairGenerator", "EC", Generator::class.java.name, null, null) {
                    override fun newInstance(parameter: Any?) = Generator()
                })
                putService(object : Service(this, "KeyStore", "AndroidKeyStore", Store::class.java.name, null, null) {
                    override fun newInstance(parameter: Any?) = Store()
                })
            }
        })
    }

    class Generator : KeyPairGeneratorSpi() {
        private lateinit var spec: KeyGenParameterSpec
        override fun initialize(keysize: Int, random: SecureRandom?) = error("a KeyGenParameterSpec is needed")
        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) { spec = params as KeyGenParameterSpec }
        /**
         * Only the alias and the curve parameters of the spec are used here, so a key made with
         * user authentication required can still sign without a prompt, unlike Android's keystore,
         * which refuses such use until the user authenticates.
         */
        override fun generateKeyPair(): KeyPair = KeyPairGenerator.getInstance("EC").apply { initialize(spec.algorithmParameterSpec) }
            .generateKeyPair().also { keys[spec.keystoreAlias] = it }
    }

    class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]?.private
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases() = Collections.enumeration(keys.keys)
        override fun engineSize() = keys.size
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        /**
         * Always null here, unlike Android's keystore, which returns a self-signed certificate
         * holding a generated pair's public key, so the public key can't be read back this way.
         */
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        /**
         * Importing a key throws in this stub, unlike Android's keystore, which accepts imported
         * keys.
         */
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) = error("keys are made by the generator")
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = error("keys are made by the generator")
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = error("no certificates here")
        override fun engineStore(stream: OutputStream, password: CharArray?) = error("the keystore stays in memory")
    }
}

/** The fingerprint sensor: the prompt waits until the test's finger touches it. */
@Implements(BiometricPrompt::class)
class DeviceFingerprint {
    private class Pending(val crypto: BiometricPrompt.CryptoObject, val executor: Executor, val callback: BiometricPrompt.AuthenticationCallback)

    @Implementation
    fun authenticate(crypto: BiometricPrompt.CryptoObject, cancel: CancellationSignal, executor: Executor, callback: BiometricPrompt.AuthenticationCallback) {
        pending = Pending(crypto, executor, callback)
        cancel.setOnCancelListener { pending = null }
    }

    companion object {
        @Volatile private var pending: Pending? = null

        val prompting get() = pending != null

        /** A matching finger: the pending prompt succeeds with its own CryptoObject, now unlocked. */
        fun touch() {
            val session = checkNotNull(pending) { "no fingerprint prompt is showing" }.also { pending = null }
            val result = ReflectionHelpers.callConstructor(BiometricPrompt.AuthenticationResult::class.java,
                ClassParameter.from(BiometricPrompt.CryptoObject::class.java, session.crypto),
                ClassParameter.from(Int::class.javaPrimitiveType, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC))
            session.executor.execute { session.callback.onAuthenticationSucceeded(result) }
        }
    }
}
