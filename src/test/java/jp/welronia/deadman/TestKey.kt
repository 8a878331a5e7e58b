/*
 * Generates a throwaway RSA key pair with Bouncy Castle, exports its public half as an armored,
 * self-certified key ring, and decrypts armored public-key messages with the private half. All
 * three use the same pair, so a test must decrypt with the very instance whose public key it gave
 * the app.
 */
package jp.welronia.deadman

import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.security.SecureRandom
import java.util.Date
import org.bouncycastle.bcpg.ArmoredOutputStream
import org.bouncycastle.bcpg.HashAlgorithmTags
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters
import org.bouncycastle.openpgp.PGPEncryptedDataList
import org.bouncycastle.openpgp.PGPKeyRingGenerator
import org.bouncycastle.openpgp.PGPLiteralData
import org.bouncycastle.openpgp.PGPObjectFactory
import org.bouncycastle.openpgp.PGPPublicKey
import org.bouncycastle.openpgp.PGPPublicKeyEncryptedData
import org.bouncycastle.openpgp.PGPSignature
import org.bouncycastle.openpgp.PGPUtil
import org.bouncycastle.openpgp.operator.bc.BcKeyFingerprintCalculator
import org.bouncycastle.openpgp.operator.bc.BcPGPContentSignerBuilder
import org.bouncycastle.openpgp.operator.bc.BcPGPDigestCalculatorProvider
import org.bouncycastle.openpgp.operator.bc.BcPGPKeyPair
import org.bouncycastle.openpgp.operator.bc.BcPublicKeyDataDecryptorFactory

/** An OpenPGP RSA key made for one test: the armored public key, and decryption with its private key. */
class TestKey(userId: String) {
    private val pair = BcPGPKeyPair(
        PGPPublicKey.RSA_GENERAL,
        RSAKeyPairGenerator().apply {
            // Public exponent 65537, 1024-bit keys and a prime certainty of 12.
            init(RSAKeyGenerationParameters(BigInteger.valueOf(0x10001), SecureRandom(), 1024, 12))
        }.generateKeyPair(),
        Date(),
    )

    val armoredPublicKey: String = ByteArrayOutputStream().also { out ->
        val ring = PGPKeyRingGenerator(
            PGPSignature.POSITIVE_CERTIFICATION, pair, userId,
            BcPGPDigestCalculatorProvider().get(HashAlgorithmTags.SHA1), null, null,
            BcPGPContentSignerBuilder(PGPPublicKey.RSA_GENERAL, HashAlgorithmTags.SHA256), null,
        ).generatePublicKeyRing()
        // Closing the armor stream through use writes its trailer, so the string is read only
        // after this block.
        ArmoredOutputStream(out).use { ring.encode(it) }
    }.toString()

    /**
     * The fingerprint bytes as uppercase hex, two digits each, with no separator.
     */
    val fingerprint: String = pair.publicKey.fingerprint.joinToString("") { "%02X".format(it) }

    fun decrypt(armoredMessage: String): String {
        val factory = PGPObjectFactory(PGPUtil.getDecoderStream(armoredMessage.byteInputStream()), BcKeyFingerprintCalculator())
        // Takes only the first encrypted-data packet and its first key entry, so a message
        // encrypted to several keys must list this one first.
        val data = (factory.nextObject() as PGPEncryptedDataList).encryptedDataObjects.next() as PGPPublicKeyEncryptedData
        val clear = PGPObjectFactory(data.getDataStream(BcPublicKeyDataDecryptorFactory(pair.privateKey)), BcKeyFingerprintCalculator())
        // The decrypted stream must open with a literal data packet, and its bytes are read as
        // UTF-8.
        return (clear.nextObject() as PGPLiteralData).inputStream.readBytes().decodeToString()
    }
}
