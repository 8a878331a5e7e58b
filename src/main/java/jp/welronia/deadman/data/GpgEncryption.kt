/*
 * Encrypts text for the holder of an armored OpenPGP public key and reports facts about that key.
 * Each public method parses the block through readPublicKey. encrypt wraps the UTF-8 bytes in a
 * literal data packet, encrypts it with AES-256 plus an integrity packet, and ASCII-armors the
 * result. The key's algorithm picks Bc or Jce operators, and the Jce ones use the "BC" provider
 * that init registers.
 */
package jp.welronia.deadman.data

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.security.SecureRandom
import java.security.Security
import java.util.Date
import org.bouncycastle.bcpg.ArmoredOutputStream
import org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.bouncycastle.openpgp.PGPEncryptedDataGenerator
import org.bouncycastle.openpgp.PGPLiteralData
import org.bouncycastle.openpgp.PGPLiteralDataGenerator
import org.bouncycastle.openpgp.PGPPublicKey
import org.bouncycastle.openpgp.PGPPublicKeyRing
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection
import org.bouncycastle.openpgp.PGPUtil
import org.bouncycastle.openpgp.operator.bc.BcKeyFingerprintCalculator
import org.bouncycastle.openpgp.operator.bc.BcPGPDataEncryptorBuilder
import org.bouncycastle.openpgp.operator.bc.BcPublicKeyKeyEncryptionMethodGenerator
import org.bouncycastle.openpgp.operator.jcajce.JcePGPDataEncryptorBuilder
import org.bouncycastle.openpgp.operator.jcajce.JcePublicKeyKeyEncryptionMethodGenerator

/**
 * Encrypts plaintext into a GPG/OpenPGP ASCII-armored Public-Key Encrypted Session Key +
 * Symmetrically Encrypted message (AES-256).
 */
object GpgEncryption {

    /**
     * Runs once, on first use of the object, before any Jce builder looks up "BC".
     */
    init {
        Security.removeProvider("BC")
        // Replace any platform-bundled "BC" provider with the full Bouncy Castle provider
        // and register it with the highest priority.
        Security.insertProviderAt(BouncyCastleProvider(), 1)
    }

    /**
     * @param plaintext   The message to encrypt.
     * @param armoredPublicKey  ASCII-armored PGP public key block.
     * @return GPG-armored encrypted message.
     */
    fun encrypt(plaintext: String, armoredPublicKey: String): String {
        val pubKey = readPublicKey(armoredPublicKey)
        val data = plaintext.toByteArray(Charsets.UTF_8)
        return encryptWithKey(data, pubKey)
    }

    /** Returns the fingerprint of the selected key as uppercase hex. */
    fun getFingerprint(armoredPublicKey: String): String {
        val pubKey = readPublicKey(armoredPublicKey)
        // Each byte becomes two uppercase hex digits, with negative bytes printed unsigned: -22
        // gives "EA", so 20 bytes give 40 characters.
        return pubKey.fingerprint.joinToString("") { "%02X".format(it) }
    }

    /**
     * True when the key that readPublicKey selects, an encryption subkey if there is one, has an
     * ECDH or EdDSA algorithm ID.
     */
    fun isCurve25519Key(armoredPublicKey: String): Boolean {
        val pubKey = readPublicKey(armoredPublicKey)
        return requiresPureBcOperators(pubKey)
    }

    /**
     * Matched by algorithm ID alone; the key's curve is never read.
     */
    private val CURVE25519_ALGORITHMS = setOf(
        PGPPublicKey.ECDH,
        PGPPublicKey.EDDSA,
    )

    // Parses a key ring collection, falling back to a single key ring; prefers an encryption key.
    private fun readPublicKey(armoredKey: String): PGPPublicKey {
        val rawIn = PGPUtil.getDecoderStream(
            ByteArrayInputStream(armoredKey.toByteArray(Charsets.UTF_8))
        )
        // A failed attempt may have consumed part of the stream, so the fallback decodes a fresh
        // one and reads it as a single key ring.
        val keyRingCollection = try {
            PGPPublicKeyRingCollection(rawIn, BcKeyFingerprintCalculator())
        } catch (e: Exception) {
            val rawIn2 = PGPUtil.getDecoderStream(
                ByteArrayInputStream(armoredKey.toByteArray(Charsets.UTF_8))
            )
            PGPPublicKeyRingCollection(listOf(PGPPublicKeyRing(rawIn2, BcKeyFingerprintCalculator())))
        }

        // The first key flagged for encryption wins, checked ring by ring; failing that, the first
        // ring's primary key is used.
        keyRingCollection.keyRings.forEach { ring ->
            ring.publicKeys.forEach { key ->
                if (key.isEncryptionKey) return key
            }
        }
        keyRingCollection.keyRings.forEach { ring ->
            ring.publicKey?.let { return it }
        }
        throw IllegalArgumentException("No suitable encryption key found in public key block")
    }

    private fun requiresPureBcOperators(publicKey: PGPPublicKey): Boolean {
        return publicKey.algorithm in CURVE25519_ALGORITHMS
    }

    private fun encryptWithKey(data: ByteArray, publicKey: PGPPublicKey): String {
        val out = ByteArrayOutputStream()
        val armorOut = ArmoredOutputStream(out)

        // ECDH and EdDSA keys use Bc lightweight operators, and all others use Jce ones bound to
        // "BC". Both use AES-256, an integrity packet and a fresh SecureRandom.
        val encryptedDataGenerator = if (requiresPureBcOperators(publicKey)) {
            PGPEncryptedDataGenerator(
                BcPGPDataEncryptorBuilder(SymmetricKeyAlgorithmTags.AES_256)
                    .setWithIntegrityPacket(true)
                    .setSecureRandom(SecureRandom())
            ).apply {
                addMethod(BcPublicKeyKeyEncryptionMethodGenerator(publicKey))
            }
        } else {
            PGPEncryptedDataGenerator(
                JcePGPDataEncryptorBuilder(SymmetricKeyAlgorithmTags.AES_256)
                    .setWithIntegrityPacket(true)
                    .setSecureRandom(SecureRandom())
                    .setProvider("BC"),
            ).apply {
                addMethod(JcePublicKeyKeyEncryptionMethodGenerator(publicKey).setProvider("BC"))
            }
        }

        // The literal packet is built whole first so open gets its exact length. use closes the
        // encrypted stream, which ends that packet before the armor closes.
        createLiteralData(data).also { literalData ->
            encryptedDataGenerator.open(armorOut, literalData.size.toLong()).use { encryptedOut ->
                encryptedOut.write(literalData)
            }
        }

        // Closing the armor writes its trailing checksum and footer; the string read from out is
        // incomplete without it.
        armorOut.close()

        return out.toString(Charsets.UTF_8.name())
    }

    private fun createLiteralData(data: ByteArray): ByteArray {
        val literalDataOutput = ByteArrayOutputStream()
        val literalDataGen = PGPLiteralDataGenerator()
        // The packet is marked binary, named "message" and stamped with the current time; the
        // declared length must match the bytes written.
        val literalDataOut = literalDataGen.open(
            literalDataOutput,
            PGPLiteralData.BINARY,
            "message",
            data.size.toLong(),
            Date(),
        )
        literalDataOut.write(data)
        // Closing finishes the literal packet before its bytes are taken.
        literalDataOut.close()
        return literalDataOutput.toByteArray()
    }
}
