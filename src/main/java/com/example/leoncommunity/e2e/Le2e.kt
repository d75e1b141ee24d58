package com.example.leoncommunity.e2e

import java.io.ByteArrayOutputStream
import java.io.File
import java.math.BigInteger
import java.security.MessageDigest
import java.security.SecureRandom
import kotlin.math.max
import kotlin.math.min
import org.bouncycastle.crypto.agreement.X25519Agreement
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.engines.AESEngine
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.macs.HMac
import org.bouncycastle.crypto.modes.GCMBlockCipher
import org.bouncycastle.crypto.params.AEADParameters
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.params.HKDFParameters
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.bouncycastle.pqc.crypto.mlkem.MLKEMExtractor
import org.bouncycastle.pqc.crypto.mlkem.MLKEMGenerator
import org.bouncycastle.pqc.crypto.mlkem.MLKEMKeyGenerationParameters
import org.bouncycastle.pqc.crypto.mlkem.MLKEMKeyPairGenerator
import org.bouncycastle.pqc.crypto.mlkem.MLKEMParameters
import org.bouncycastle.pqc.crypto.mlkem.MLKEMPrivateKeyParameters
import org.bouncycastle.pqc.crypto.mlkem.MLKEMPublicKeyParameters
import org.bouncycastle.util.encoders.Base64
import org.bouncycastle.util.encoders.Hex
import org.json.JSONArray
import org.json.JSONObject

/** End-to-end encryption (authenticated).
 *
 *  Authentication layers: every published prekey is signed by a long-term identity-signing key (iks);
 *  X3DH only runs over keys that carry a valid signature; safety numbers fingerprint the full identity
 *  (iks+ikd) and can be verified out of band — a swapped bundle changes the fingerprint.
 *  X25519 and Ed25519 from BouncyCastle, ML-KEM-1024, AES-256-GCM, HKDF-SHA256. */
object Le2e {

    const val VERSION = 1

    private val random = SecureRandom()

    private val L_IK = "LE2E-IK".toByteArray(); private val L_SPK = "LE2E-SPK".toByteArray()
    private val L_PQ = "LE2E-PQ".toByteArray()
    // X3DH+: PQ secret folded into the classical DH shared secrets.
    private val INFO_X3DH = "LE2E_PQXDH_X25519_SHA256_MLKEM1024".toByteArray()
    private val INFO_RK = "LE2E_Ratchet".toByteArray(); private val INFO_MK = "LE2E_MsgKeys".toByteArray()

    private val ZERO32 = ByteArray(32)

    private const val MAX_SKIP = 1000; private const val MAX_SKIPPED_TOTAL = 2000

    fun b64(b: ByteArray): String = Base64.toBase64String(b)
    fun unb64(s: String): ByteArray = Base64.decode(s)

    private fun cat(vararg parts: ByteArray): ByteArray {
        var len = 0; for (p in parts) len += p.size
        val out = ByteArray(len); var off = 0
        for (p in parts) { System.arraycopy(p, 0, out, off, p.size); off += p.size }
        return out
    }

    private fun rnd(n: Int): ByteArray = ByteArray(n).also { random.nextBytes(it) }

    /** Random 128-bit hex id. */
    fun randomId(): String = Hex.toHexString(rnd(16))

    // ── X25519 ──
    private class XKey(val pub: ByteArray, val priv: ByteArray)
    private fun xKeyPair(): XKey {
        val priv = X25519PrivateKeyParameters(random)
        return XKey(priv.generatePublicKey().encoded, priv.encoded)
    }
    private fun dh(priv: ByteArray, pub: ByteArray): ByteArray {
        val agreement = X25519Agreement()
        agreement.init(X25519PrivateKeyParameters(priv, 0))
        val out = ByteArray(agreement.agreementSize)
        agreement.calculateAgreement(X25519PublicKeyParameters(pub, 0), out, 0)
        return out
    }

    // ── Ed25519 signing (identity-signing key + signed prekeys) ──
    private fun sign(priv: ByteArray, label: ByteArray, data: ByteArray): ByteArray {
        val s = Ed25519Signer(); s.init(true, Ed25519PrivateKeyParameters(priv, 0))
        // Each key type is signed under its own label, so a signature made for one purpose does
        // not verify for another.
        val m = cat(label, data); s.update(m, 0, m.size); return s.generateSignature()
    }
    /**
     * Any exception, e.g. a key or signature of the wrong length, counts as a failed verification.
     */
    private fun verify(pub: ByteArray, label: ByteArray, data: ByteArray, sig: ByteArray): Boolean = try {
        val s = Ed25519Signer(); s.init(false, Ed25519PublicKeyParameters(pub, 0))
        val m = cat(label, data); s.update(m, 0, m.size); s.verifySignature(sig)
    } catch (e: Exception) { false }

    // ── KDFs ──
    private fun hkdf(ikm: ByteArray, salt: ByteArray, info: ByteArray, len: Int): ByteArray {
        val g = HKDFBytesGenerator(SHA256Digest()); g.init(HKDFParameters(ikm, salt, info))
        val out = ByteArray(len); g.generateBytes(out, 0, len); return out
    }
    private fun hmac(key: ByteArray, data: ByteArray): ByteArray {
        val m = HMac(SHA256Digest()); m.init(KeyParameter(key)); m.update(data, 0, data.size)
        val o = ByteArray(32); m.doFinal(o, 0); return o
    }
    private fun sha256(b: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(b)

    /**
     * Big-endian, low 32 bits of n; e.g. u32(258) = 00 00 01 02.
     */
    private fun u32(n: Int): ByteArray = byteArrayOf(
        (n ushr 24).toByte(), (n ushr 16).toByte(), (n ushr 8).toByte(), n.toByte())

    // ── AES-256-GCM ──
    private fun gcm(encrypt: Boolean, key: ByteArray, nonce: ByteArray, aad: ByteArray, data: ByteArray): ByteArray {
        val c = GCMBlockCipher.newInstance(AESEngine.newInstance())
        // 128-bit tag. On decryption doFinal throws if the tag does not match, so altered data
        // yields no plaintext.
        c.init(encrypt, AEADParameters(KeyParameter(key), 128, nonce, aad))
        val out = ByteArray(c.getOutputSize(data.size))
        val n = c.processBytes(data, 0, data.size, out, 0); c.doFinal(out, n)
        return out
    }

    /**
     * 40 bytes: the 32-byte ratchet public key, then pn and n as big-endian u32. It is appended to
     * the session ad to form the GCM AAD, so altering any header field fails decryption.
     */
    private fun header(dhPub: ByteArray, pn: Int, n: Int) = cat(dhPub, u32(pn), u32(n))

    // ── chain ratchet ──
    private fun kdfRk(rk: ByteArray, dhOut: ByteArray): Pair<ByteArray, ByteArray> {
        // HKDF with the old root key as salt and the DH output as input. The 64 bytes split into a
        // new root key (0..31) and a new chain key (32..63).
        val okm = hkdf(dhOut, rk, INFO_RK, 64); return okm.copyOfRange(0, 32) to okm.copyOfRange(32, 64)
    }
    /**
     * Returns (next chain key, message key). Input 0x02 advances the chain and 0x01 derives the
     * message key, so swapping the bytes breaks existing sessions.
     */
    private fun kdfCk(ck: ByteArray): Pair<ByteArray, ByteArray> =
        hmac(ck, byteArrayOf(0x02)) to hmac(ck, byteArrayOf(0x01))
    /** Message key → (AES key, GCM nonce). */
    private fun msgKeys(mk: ByteArray): Pair<ByteArray, ByteArray> {
        // 44 bytes are a 32-byte AES-256 key plus a 12-byte GCM nonce. The nonce is fixed per
        // message key, so each message key may encrypt only once.
        val okm = hkdf(mk, ZERO32, INFO_MK, 44)
        return okm.copyOfRange(0, 32) to okm.copyOfRange(32, 44)
    }

    // ── device keys ──

    /** One-time keys and signed prekeys share one counter, so every id is unique. */
    private fun takeId(dev: JSONObject): Int {
        // One counter serves spk, pq and one-time keys. A fresh device gets spk id 1 and pq id 2
        // and is left with nextId 3. Each one-time entry takes two ids, X25519 first, then ML-KEM.
        val id = dev.getInt("nextId"); dev.put("nextId", id + 1); return id
    }

    /** Per-device identity: a signing key (iks) + a DH key (ikd), a signed prekey and a
     *  post-quantum prekey. Publish via [publicDevice]. */
    fun newDevice(): JSONObject {
        val iks = Ed25519PrivateKeyParameters(random)
        val iksPub = iks.generatePublicKey().encoded
        val ikd = xKeyPair()
        val dev = JSONObject()
            .put("iks", JSONObject().put("pub", b64(iksPub)).put("priv", b64(iks.encoded)))
            .put("ikd", JSONObject().put("pub", b64(ikd.pub)).put("priv", b64(ikd.priv)))
            .put("idsig", b64(sign(iks.encoded, L_IK, ikd.pub)))
            .put("nextId", 1)
        rotateSignedPrekey(dev)
        dev.put("pq", newPqKey(dev, takeId(dev)))
        return dev
    }

    /** A new signed post-quantum prekey (ML-KEM-1024). */
    private fun newPqKey(dev: JSONObject, id: Int): JSONObject {
        val pair = MLKEMKeyPairGenerator().also {
            it.init(MLKEMKeyGenerationParameters(random, KEM))
        }.generateKeyPair()
        val pub = (pair.public as MLKEMPublicKeyParameters).encoded
        val priv = (pair.private as MLKEMPrivateKeyParameters).encoded
        val iksPriv = unb64(dev.getJSONObject("iks").getString("priv"))
        return JSONObject().put("id", id).put("pub", b64(pub)).put("priv", b64(priv))
            .put("sig", b64(sign(iksPriv, L_PQ, pub)))
    }

    /** Rotate the medium-term signed prekey. The previous one rides along so session accepts
     *  already in flight still match. */
    fun rotateSignedPrekey(dev: JSONObject): JSONObject {
        val k = xKeyPair()
        // Only one previous spk is kept. A second rotation drops it, and pre blocks naming it then
        // fail in accept.
        dev.optJSONObject("spk")?.let { dev.put("oldSpk", it) }
        val spk = JSONObject().put("id", takeId(dev)).put("pub", b64(k.pub))
            .put("priv", b64(k.priv))
        val iksPriv = unb64(dev.getJSONObject("iks").getString("priv"))
        spk.put("sig", b64(sign(iksPriv, L_SPK, k.pub)))
        dev.put("spk", spk); return spk
    }

    /** Replenish the one-time prekey bank: every one-time prekey comes with its own signed
     *  post-quantum sibling. Private keys stay local; [public] holds what is uploaded. */
    fun newOneTimeKeys(dev: JSONObject, count: Int): JSONObject {
        val opk = JSONArray(); val pq = JSONArray()
        val pOpk = JSONArray(); val pPq = JSONArray()
        repeat(count) {
            val k = xKeyPair()
            val entry = JSONObject().put("id", takeId(dev)).put("pub", b64(k.pub)).put("priv", b64(k.priv))
            opk.put(entry); pOpk.put(JSONObject().put("id", entry.getInt("id")).put("pub", entry.getString("pub")))
            val pqEntry = newPqKey(dev, takeId(dev))
            pq.put(pqEntry)
            pPq.put(JSONObject().put("id", pqEntry.getInt("id")).put("pub", pqEntry.getString("pub"))
                .put("sig", pqEntry.getString("sig")))
        }
        return JSONObject().put("opk", opk).put("pq", pq)
            .put("public", JSONObject().put("opk", pOpk).put("pq", pPq))
    }

    /** Public bundle to upload to the server (private keys stripped). */
    fun publicDevice(dev: JSONObject): JSONObject {
        val spk = dev.getJSONObject("spk"); val pq = dev.getJSONObject("pq")
        return JSONObject()
            .put("iks", dev.getJSONObject("iks").getString("pub"))
            .put("ikd", dev.getJSONObject("ikd").getString("pub"))
            .put("idsig", dev.getString("idsig"))
            .put("spk", JSONObject().put("id", spk.getInt("id")).put("pub", spk.getString("pub")).put("sig", spk.getString("sig")))
            .put("pq", JSONObject().put("id", pq.getInt("id")).put("pub", pq.getString("pub")).put("sig", pq.getString("sig")))
    }

    /** The ML-KEM-1024 parameter set used for the post-quantum component. */
    private val KEM = MLKEMParameters.ml_kem_1024

    /** Safety numbers: 60-digit fingerprint of both identity keys. Verifying it out of band
     *  detects bundle/key substitution. */
    fun fingerprint(iks: String, ikd: String): String {
        val h = sha256(cat(unb64(iks), unb64(ikd)))
        val f = sha256(h)
        val out = ArrayList<String>()
        // Two hashes, six 5-byte groups each from the first 30 bytes. Each group is reduced mod
        // 100000 and zero-padded, giving 12 groups and 60 digits. E.g. bytes 00 00 00 30 39 give
        // "12345", and a value of 7 gives "00007".
        for (d in listOf(h, f)) for (i in 0 until 30 step 5)
            out.add(BigInteger(1, d.copyOfRange(i, i + 5)).mod(BigInteger.valueOf(100000L))
                .toString().padStart(5, '0'))
        return out.joinToString(" ")
    }

    /** Compact fingerprint of a user's identity — hex SHA-256 of `iks‖ikd`. */
    fun identityHash(iks: String, ikd: String): String =
        Hex.toHexString(sha256(cat(unb64(iks), unb64(ikd))))

    // ── Account Key (cross-device trust root) ──

    private val L_DEV = "LE2E-DEV".toByteArray()
    private val L_SC = "LE2E-SC".toByteArray()
    private val L_MSG = "LE2E-MSGSIG-1".toByteArray()

    /** A user's long-term Account Key (Ed25519). Signs the device certs below; its public half
     *  can be pinned or compared via [safetyCode]. */
    fun newAccountKey(): JSONObject {
        val ak = Ed25519PrivateKeyParameters(random)
        return JSONObject().put("pub", b64(ak.generatePublicKey().encoded)).put("priv", b64(ak.encoded))
    }

    /** What a device cert binds: the owning user, the signing key (iks) and the DH key (ikd). One
     *  signature then covers the WHOLE identity — swapping either key breaks verification. */
    private fun certBody(userId: Long, iks: String, ikd: String): ByteArray =
        cat(u32(userId.toInt()), unb64(iks), unb64(ikd))

    /** Account Key signs a device's identity, producing that device's cert (base64). */
    fun certifyDevice(ak: JSONObject, userId: Long, iks: String, ikd: String): String =
        b64(sign(unb64(ak.getString("priv")), L_DEV, certBody(userId, iks, ikd)))

    /** A bundle's device cert verifies under the given (pinned) Account Key public half. A bundle
     *  without a cert, or whose keys don't match the signed body, fails. */
    fun verifyDeviceCert(akPub: String, userId: Long, d: JSONObject): Boolean {
        if (d.isNull("cert")) return false
        return try {
            verify(unb64(akPub), L_DEV, certBody(userId, d.getString("iks"), d.getString("ikd")),
                unb64(d.getString("cert")))
        } catch (e: Exception) { false }
    }

    /** Ed25519 signature of message bytes by the AK private half (so a contact can verify offline). */
    fun signMessage(ak: JSONObject, data: ByteArray): String =
        b64(sign(unb64(ak.getString("priv")), L_MSG, data))

    /** Verify a message signature against a pinned Account Key public half. Fails closed on any error. */
    fun verifyMessage(akPub: String, data: ByteArray, sig: String): Boolean = try {
        verify(unb64(akPub), L_MSG, data, unb64(sig))
    } catch (e: Exception) { false }

    /** "Confirm safety code": order-independent (each identity ordered by ascending user id),
     *  built from both users' base64 Account Key public halves. */
    fun safetyCode(uidA: Long, akA: String, uidB: Long, akB: String): String {
        val out = ArrayList<String>()
        // Sorting by user id makes both users compute the same string, whichever side calls it.
        for ((uid, ak) in listOf(uidA to akA, uidB to akB).sortedBy { it.first }) {
            val d = sha256(cat(L_SC, u32(uid.toInt()), unb64(ak)))
            for (i in 0 until 30 step 5)
                out.add(BigInteger(1, d.copyOfRange(i, i + 5)).mod(BigInteger.valueOf(100000L))
                    .toString().padStart(5, '0'))
        }
        return out.joinToString(" ")
    }

    // ── key agreement (initiator) ──

    private fun verifyBundle(b: JSONObject) {
        val iks = unb64(b.getString("iks"))
        if (!verify(iks, L_IK, unb64(b.getString("ikd")), unb64(b.getString("idsig"))))
            throw IllegalArgumentException("bad identity signature")
        val spk = b.getJSONObject("spk"); val pq = b.getJSONObject("pq")
        if (!verify(iks, L_SPK, unb64(spk.getString("pub")), unb64(spk.getString("sig"))))
            throw IllegalArgumentException("bad signed prekey signature")
        if (!verify(iks, L_PQ, unb64(pq.getString("pub")), unb64(pq.getString("sig"))))
            throw IllegalArgumentException("bad post-quantum prekey signature")
    }

    /** X3DH+/PQXDH as the initiator ("Alice"): take the recipient's signed public bundle and start
     *  a session. The output carries (as `pre`) the initiator's long-term keys, the PQ ciphertext
     *  and the prekey ids used so Bob can complete. When [trustAk] is given, the bundle's device
     *  cert must verify against it before any X3DH runs. */
    fun initiate(
        dev: JSONObject, bundle: JSONObject, trustAk: String? = null, trustUid: Long = 0L
    ): JSONObject {
        // Checked before verifyBundle and before any key material is derived. With trustAk null,
        // only the bundle's own iks signatures are checked.
        if (trustAk != null && !verifyDeviceCert(trustAk, trustUid, bundle))
            throw IllegalArgumentException("device is not certified by the account key")
        verifyBundle(bundle) // sender authentication
        val ek = xKeyPair()
        val spk = bundle.getJSONObject("spk"); val pq = bundle.getJSONObject("pq")
        val spkPub = unb64(spk.getString("pub"))
        // Both sides must join the same inputs in the same order: 32 bytes of 0xFF, DH1, DH2, DH3,
        // the optional DH4, then the ML-KEM secret. accept builds the mirror image with its own
        // private halves, so reordering here without matching it there gives a different sk.
        val parts = arrayListOf(
            ByteArray(32) { 0xFF.toByte() },
            dh(unb64(dev.getJSONObject("ikd").getString("priv")), spkPub), // DH1
            dh(ek.priv, unb64(bundle.getString("ikd"))), // DH2
            dh(ek.priv, spkPub) // DH3
        )
        bundle.optJSONObject("opk")?.let { parts.add(dh(ek.priv, unb64(it.getString("pub")))) } // DH4
        // ML-KEM-1024: encapsulate to the recipient's post-quantum prekey.
        val encapsulated = MLKEMGenerator(random).generateEncapsulated(
            MLKEMPublicKeyParameters(KEM, unb64(pq.getString("pub"))))
        parts.add(encapsulated.secret) // PQ shared secret
        val sk = hkdf(cat(*parts.toTypedArray()), ZERO32, INFO_X3DH, 32)
        // The initiator's keys come first and the responder's second; accept builds the same
        // order, so both sides share the AAD.
        val ad = cat(
            unb64(dev.getJSONObject("iks").getString("pub")), unb64(dev.getJSONObject("ikd").getString("pub")),
            unb64(bundle.getString("iks")), unb64(bundle.getString("ikd"))
        )
        // The initiator ratchets once straight away with a fresh key against the responder's spk,
        // so it has a sending chain before any reply. The responder starts with dhs = that spk and
        // rk = sk, so its first receive performs the matching step.
        val dhs = xKeyPair()
        val step = kdfRk(sk, dh(dhs.priv, spkPub))
        val pre = JSONObject().put("iks", dev.getJSONObject("iks").getString("pub"))
            .put("ikd", dev.getJSONObject("ikd").getString("pub"))
            .put("idsig", dev.getString("idsig"))
            .put("ek", b64(ek.pub))
            .put("ct", b64(encapsulated.encapsulation))
            .put("spk", spk.getInt("id"))
            .put("pq", pq.getInt("id"))
            .put("pq1", pq.optBoolean("oneTime", false))
            .put("opk", if (bundle.optJSONObject("opk") != null) bundle.getJSONObject("opk").getInt("id") else JSONObject.NULL)
        return JSONObject()
            .put("v", VERSION).put("ad", b64(ad))
            .put("base", b64(ek.pub))
            .put("remote", JSONObject().put("iks", bundle.getString("iks")).put("ikd", bundle.getString("ikd")))
            .put("rk", b64(step.first))
            .put("dhs", JSONObject().put("pub", b64(dhs.pub)).put("priv", b64(dhs.priv)))
            .put("dhr", spk.getString("pub")).put("cks", b64(step.second)).put("ckr", JSONObject.NULL)
            .put("ns", 0).put("nr", 0).put("pn", 0).put("skipped", JSONArray())
            .put("pre", pre)
    }

    /** Responder ("Bob"): consume the initiator's first message pre-block together with our DEVICE
     *  (which holds our own keys). Requires the sender's identity-signing key to verify. */
    private fun accept(dev: JSONObject, pre: JSONObject, keys: KeyLookup): JSONObject {
        val senderIks = unb64(pre.getString("iks")); val senderIkd = unb64(pre.getString("ikd"))
        val rEk = unb64(pre.getString("ek"))
        if (!verify(senderIks, L_IK, senderIkd, unb64(pre.getString("idsig"))))
            throw IllegalArgumentException("bad sender identity signature")
        // Use the signed prekey the initiator addressed (current or previous).
        val spkId = pre.getInt("spk")
        // The initiator may have fetched the bundle before a rotation, so the previous spk is also
        // accepted.
        val spkLookup = listOfNotNull(dev.optJSONObject("spk"), dev.optJSONObject("oldSpk"))
            .firstOrNull { it.getInt("id") == spkId }
            ?: throw IllegalArgumentException("unknown signed prekey $spkId")
        val spkPriv = unb64(spkLookup.getString("priv"))
        // Mirrors initiate: DH1 is spk × sender ikd, DH2 is our ikd × sender ek, and DH3 is spk ×
        // ek. The 0xFF prefix and this order must stay identical to initiate's list.
        val parts = arrayListOf(
            ByteArray(32) { 0xFF.toByte() },
            dh(spkPriv, senderIkd), // DH1
            dh(unb64(dev.getJSONObject("ikd").getString("priv")), rEk), // DH2
            dh(spkPriv, rEk) // DH3
        )
        if (!pre.isNull("opk")) {
            // A null result means the key was already used or is unknown, and the whole pre-key
            // message is rejected.
            val opk = keys.opk(pre.getInt("opk"))
                ?: throw IllegalArgumentException("one-time prekey already used or unknown")
            parts.add(dh(unb64(opk), rEk)) // DH4
        }
        // Recover the PQ shared secret from the initiator's ciphertext.
        val pqId = pre.getInt("pq")
        // The device's standing pq key is used directly. Any other id goes to the lookup, with pq1
        // saying whether it is one-time.
        val pqPriv = if (pqId == dev.getJSONObject("pq").getInt("id"))
            dev.getJSONObject("pq").getString("priv")
        else keys.pq(pqId, pre.optBoolean("pq1", false))
            ?: throw IllegalArgumentException("unknown post-quantum prekey")
        val kemPriv = MLKEMPrivateKeyParameters(KEM, unb64(pqPriv))
        parts.add(MLKEMExtractor(kemPriv).extractSecret(unb64(pre.getString("ct"))))
        val sk = hkdf(cat(*parts.toTypedArray()), ZERO32, INFO_X3DH, 32)
        val ad = cat(senderIks, senderIkd,
            unb64(dev.getJSONObject("iks").getString("pub")), unb64(dev.getJSONObject("ikd").getString("pub")))
        return JSONObject()
            .put("v", VERSION).put("ad", b64(ad)).put("base", pre.getString("ek"))
            .put("remote", JSONObject().put("iks", pre.getString("iks")).put("ikd", pre.getString("ikd")))
            .put("rk", b64(sk))
            .put("dhs", JSONObject().put("pub", spkLookup.getString("pub")).put("priv", spkLookup.getString("priv")))
            .put("dhr", JSONObject.NULL).put("cks", JSONObject.NULL).put("ckr", JSONObject.NULL)
            .put("ns", 0).put("nr", 0).put("pn", 0).put("skipped", JSONArray())
            .put("pre", JSONObject.NULL)
    }

    // ── ratchet state (always a fresh JSONObject — trees never share) ──

    private fun copy(o: JSONObject): JSONObject = JSONObject(o.toString())

    // ── encrypt / decrypt ──

    /** Whether this session can send yet (initiator before a reply; responder once it receives). */
    fun canSend(s: JSONObject?): Boolean = s != null && !s.isNull("cks")

    /** Encrypt a byte plaintext → (new session, message-envelope JSONObject). */
    fun encrypt(session: JSONObject, plaintext: ByteArray): Pair<JSONObject, JSONObject> {
        // Works on a copy so the caller's session is unchanged if anything below throws. The
        // caller must store the returned session, or the next call derives the same message key
        // again.
        val s = copy(session)
        if (s.isNull("cks")) throw IllegalStateException("session cannot send yet")
        val step = kdfCk(unb64(s.getString("cks")))
        val ck = step.first; val mk = step.second
        s.put("cks", b64(ck))
        val hdr = JSONObject().put("dh", s.getJSONObject("dhs").getString("pub"))
            .put("pn", s.getInt("pn")).put("n", s.getInt("ns"))
        s.put("ns", s.getInt("ns") + 1)
        val mkKeys = msgKeys(mk)
        val ct = gcm(true, mkKeys.first, mkKeys.second,
            cat(unb64(s.getString("ad")), header(unb64(hdr.getString("dh")), hdr.getInt("pn"), hdr.getInt("n"))), plaintext)
        val pre = s.optJSONObject("pre")
        val envelope = JSONObject().put("v", VERSION).put("t", if (pre != null) "pre" else "msg").put("h", hdr).put("c", b64(ct))
        if (pre != null) envelope.put("pre", pre)
        return s to envelope
    }

    private fun skipKeys(s: JSONObject, until: Int) {
        if (s.isNull("ckr")) return
        // Per-call bound: with nr = 5 and until = 1010 the gap is 1005, so the message is rejected
        // before any key is derived.
        if (until - s.getInt("nr") > MAX_SKIP) throw IllegalArgumentException("too many skipped messages")
        val skipped = s.getJSONArray("skipped")
        var ckr = unb64(s.getString("ckr"))
        while (s.getInt("nr") < until) {
            val step = kdfCk(ckr); ckr = step.first
            skipped.put(JSONObject().put("dh", s.getString("dhr")).put("n", s.getInt("nr")).put("mk", b64(step.second)))
            s.put("nr", s.getInt("nr") + 1)
        }
        s.put("ckr", b64(ckr))
        // Once the cache exceeds 2000 entries the oldest are dropped, and messages that needed
        // them can no longer be decrypted.
        while (skipped.length() > MAX_SKIPPED_TOTAL) skipped.remove(0) // keep recent
    }

    private fun ratchetDecrypt(session: JSONObject, env: JSONObject): Pair<JSONObject, ByteArray> {
        // Every change happens on the copy, and a failed GCM check throws before the caller sees
        // any new state.
        val s = copy(session)
        val h = env.getJSONObject("h")
        val aad = cat(unb64(s.getString("ad")), header(unb64(h.getString("dh")), h.getInt("pn"), h.getInt("n")))
        val ct = unb64(env.getString("c"))
        // 1. out-of-order cache
        val skipped = s.getJSONArray("skipped")
        // Checked before the DH step because a delayed message may belong to an older chain. The
        // entry is removed only after gcm succeeds, so a forged ciphertext leaves the cached key
        // in place and a second copy of the message finds no cached key.
        for (i in 0 until skipped.length()) {
            val k = skipped.getJSONObject(i)
            if (k.getString("dh") == h.getString("dh") && k.getInt("n") == h.getInt("n")) {
                val mkKeys = msgKeys(unb64(k.getString("mk")))
                val pt = gcm(false, mkKeys.first, mkKeys.second, aad, ct)
                skipped.remove(i)
                return s to pt
            }
        }
        // 2. DH ratchet step if the sender switched key
        if (s.isNull("dhr") || h.getString("dh") != s.getString("dhr")) {
            // Before switching chains, store keys for the remaining messages of the current
            // receiving chain up to the sender's pn. On the first message ckr is null and nothing
            // is stored.
            skipKeys(s, h.getInt("pn"))
            s.put("pn", s.getInt("ns")).put("ns", 0).put("nr", 0).put("dhr", h.getString("dh"))
            val dhrPub = unb64(h.getString("dh"))
            val st1 = kdfRk(unb64(s.getString("rk")), dh(unb64(s.getJSONObject("dhs").getString("priv")), dhrPub))
            val rk1 = st1.first; val ckr = st1.second
            val nk = xKeyPair()
            s.put("dhs", JSONObject().put("pub", b64(nk.pub)).put("priv", b64(nk.priv)))
            val st2 = kdfRk(rk1, dh(nk.priv, dhrPub))
            s.put("rk", b64(st2.first)).put("ckr", b64(ckr)).put("cks", b64(st2.second))
        }
        // 3. skip + decrypt
        skipKeys(s, h.getInt("n"))
        val step = kdfCk(unb64(s.getString("ckr")))
        val pt = gcm(false, msgKeys(step.second).first, msgKeys(step.second).second, aad, ct)
        // Clearing pre stops the initiator from attaching the pre block once a message from the
        // peer has decrypted.
        s.put("ckr", b64(step.first)).put("nr", s.getInt("nr") + 1).put("pre", JSONObject.NULL)
        return s to pt
    }

    /** Resolves one-time and post-quantum prekey private keys by id. */
    interface KeyLookup {
        /** Consume the one-time prekey private key for this id (null if already used/unknown). */
        fun opk(id: Int): String?
        fun pq(id: Int, oneTime: Boolean): String?
    }

    data class Decrypted(
        val records: JSONArray, val plaintext: ByteArray,
        val usedOpk: Int?, val usedPq: Int?
    )

    /** Decrypt an inbound envelope. [dev] is our own device; [keys] resolves prekeys by id.
     *  Never mutates the inputs, and returns the session JSONArray with the decrypting session
     *  first, so a failed decrypt leaves the stored state untouched. */
    fun decrypt(dev: JSONObject, records: JSONArray?, env: JSONObject, keys: KeyLookup): Decrypted {
        if (env.getInt("v") != VERSION) throw IllegalArgumentException("unsupported envelope version")
        /**
         * A null records array gives an empty range, so the !! is never reached.
         */
        val recs = (0 until (records?.length() ?: 0)).map { records!!.getJSONObject(it) }
        if (env.getString("t") == "pre") {
            val pre = env.getJSONObject("pre")
            // A repeated pre-key envelope with the same ephemeral key reuses the session it
            // already created, instead of running accept again and looking up the prekeys a second
            // time.
            val i = recs.indexOfFirst { it.optString("base") == pre.getString("ek") }
            if (i >= 0) {
                val d = ratchetDecrypt(recs[i], env)
                return Decrypted(reorder(recs, d.first, i), d.second, null, null)
            }
            // Fresh pre-key message → establish a new responder session (Bob).
            val d = ratchetDecrypt(accept(dev, pre, keys), env)
            val pqId = pre.getInt("pq")
            // Only a one-time post-quantum prekey is reported for removal. The device's standing
            // pq key is never reported, even when pq1 is set.
            val usedPq = if (pre.optBoolean("pq1", false)
                && pqId != dev.getJSONObject("pq").getInt("id")) pqId else null
            return Decrypted(reorder(recs, d.first, -1), d.second,
                if (pre.isNull("opk")) null else pre.getInt("opk"), usedPq)
        } else {
            // Each stored session is tried in turn; if all fail, the last error is thrown.
            var err: Exception = IllegalStateException("no session for this device")
            for ((i, s) in recs.withIndex()) {
                try {
                    val d = ratchetDecrypt(s, env)
                    return Decrypted(reorder(recs, d.first, i), d.second, null, null)
                } catch (e: Exception) { err = e }
            }
            throw err
        }
    }

    /** Decrypted session first (an established session stays established), at most 3 kept. */
    private fun reorder(recs: List<JSONObject>, decrypted: JSONObject, exceptIndex: Int): JSONArray {
        // The decrypting session goes first and at most three are kept. For a new session
        // exceptIndex is -1, so up to two older ones follow it.
        val out = JSONArray().put(decrypted)
        for ((i, s) in recs.withIndex()) if (i != exceptIndex && out.length() < MAX_RECORDS) out.put(s)
        return out
    }
    private const val MAX_RECORDS = 3

    // ── attachment files: per-chunk encrypted ──

    private const val CHUNK = 65536

    /** An in-memory encrypted file: ciphertext, key, nonce prefix, plaintext size and ciphertext hash. */
    class EncryptedFile(val blob: ByteArray, val key: String, val np: String, val size: Int, val sha256: String)

    /** Encrypt [bytes] in memory with a fresh key and nonce prefix, chunk by chunk. */
    fun encryptFile(bytes: ByteArray): EncryptedFile {
        val key = rnd(32); val np = rnd(8)
        /**
         * At least one chunk, so empty input still produces a 16-byte tag-only blob that decrypts
         * to nothing.
         */
        val chunks = max(1, (bytes.size + CHUNK - 1) / CHUNK)
        val out = ByteArrayOutputStream(bytes.size + chunks * 16)
        for (i in 0 until chunks) {
            val pt = bytes.copyOfRange(i * CHUNK, min(bytes.size, (i + 1) * CHUNK))
            // The AAD byte is 1 only on the final chunk, so dropping trailing chunks fails
            // authentication. The nonce is prefix ‖ chunk index, so chunks cannot be reordered.
            // Example: 150000 bytes give 3 chunks (65536, 65536, 18928) and a 150048-byte blob.
            out.write(gcm(true, key, cat(np, u32(i)), byteArrayOf(if (i == chunks - 1) 1 else 0), pt))
        }
        val blob = out.toByteArray()
        return EncryptedFile(blob, b64(key), b64(np), bytes.size, b64(sha256(blob)))
    }

    /** Key, nonce prefix, plaintext size and ciphertext hash of a file encrypted to disk.
     *  Nonce = prefix(8) ‖ counter(4). */
    class FileKey(val key: String, val np: String, val size: Long, val sha256: String)

    /** Encrypt [input] → [output] chunk by chunk, hashing every ciphertext byte as it is written.
     *  [onProgress] receives a 0..1 fraction after each chunk. */
    fun encryptFileTo(
        input: File, output: File, onProgress: ((Float) -> Unit)? = null
    ): FileKey {
        val key = rnd(32); val np = rnd(8)
        val total = input.length()
        val chunks = max(1L, (total + CHUNK - 1) / CHUNK)
        val md = MessageDigest.getInstance("SHA-256")
        val buf = ByteArray(CHUNK)
        input.inputStream().buffered(CHUNK).use { src ->
            output.outputStream().buffered(CHUNK + 16).use { dst ->
                for (i in 0 until chunks) {
                    // The final chunk holds the remainder; e.g. total 150000 and i = 2 give 18928
                    // bytes.
                    val last = if (i == chunks - 1) (total - i * CHUNK).toInt() else CHUNK
                    var read = 0
                    while (read < last) {
                        val n = src.read(buf, read, last - read); if (n < 0) break; read += n
                    }
                    // A short read means the file changed under us (truncated/rewritten
                    // mid-send): fail instead of writing ciphertext of a partial chunk.
                    if (read != last) throw IllegalArgumentException("file changed while encrypting")
                    val ct = gcm(true, key, cat(np, u32(i.toInt())), byteArrayOf(if (i == chunks - 1) 1 else 0),
                        buf.copyOf(last))
                    md.update(ct); dst.write(ct)
                    onProgress?.invoke((i + 1).toFloat() / chunks)
                }
            }
        }
        return FileKey(b64(key), b64(np), total, b64(md.digest()))
    }

    /** Decrypt a downloaded encrypted file back to bytes on disk. */
    fun decryptFileTo(input: File, output: File, key64: String, np64: String, sha256b64: String?) {
        // Hash-first: the download is hashed without decrypting, so a tampered file fails here.
        if (sha256b64 != null) {
            // The whole file is hashed before any plaintext is written to output.
            val hmd = MessageDigest.getInstance("SHA-256")
            input.inputStream().buffered(CHUNK).use { s ->
                val b = ByteArray(CHUNK); var n: Int
                while (s.read(b).also { n = it } >= 0) hmd.update(b, 0, n)
            }
            if (!MessageDigest.isEqual(hmd.digest(), unb64(sha256b64)))
                throw IllegalArgumentException("attachment was modified")
        }
        val key = unb64(key64); val np = unb64(np64)
        // Each ciphertext chunk is a plaintext chunk plus its 16-byte tag, 65552 bytes, so chunk
        // boundaries in the file follow this size rather than CHUNK.
        val ctChunk = CHUNK + 16
        val total = input.length()
        // Example: a 150048-byte file gives 3 chunks, the last holding 18944 bytes (18928
        // plaintext plus tag).
        val chunks = max(1L, (total + ctChunk - 1) / ctChunk)
        val buf = ByteArray(ctChunk)
        input.inputStream().buffered(ctChunk).use { src ->
            output.outputStream().buffered(CHUNK).use { dst ->
                for (i in 0 until chunks) {
                    val last = if (i == chunks - 1) (total - i * ctChunk).toInt() else ctChunk
                    var read = 0
                    while (read < last) {
                        val n = src.read(buf, read, last - read); if (n < 0) break; read += n
                    }
                    dst.write(gcm(false, key, cat(np, u32(i.toInt())),
                        byteArrayOf(if (i == chunks - 1) 1 else 0), buf.copyOf(read)))
                }
            }
        }
    }

    /** Decrypt a whole downloaded encrypted blob back to bytes in memory. */
    fun decryptFile(blob: ByteArray, key64: String, np64: String, sha256b64: String?): ByteArray {
        if (sha256b64 != null && !MessageDigest.isEqual(sha256(blob), unb64(sha256b64)))
            throw IllegalArgumentException("attachment was modified")
        val key = unb64(key64); val np = unb64(np64)
        val ctChunk = CHUNK + 16
        val chunks = max(1, (blob.size + ctChunk - 1) / ctChunk)
        val out = ByteArrayOutputStream(blob.size)
        for (i in 0 until chunks) {
            val ct = blob.copyOfRange(i * ctChunk, min(blob.size, (i + 1) * ctChunk))
            out.write(gcm(false, key, cat(np, u32(i)), byteArrayOf(if (i == chunks - 1) 1 else 0), ct))
        }
        return out.toByteArray()
    }
}
