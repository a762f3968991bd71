package com.obbelia.frittenfax.license

import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64

/** A key pair made for the tests only; the app's own key is never used to sign. */
internal class TestSigner {
    private val pair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()

    /** The raw 32-byte public key (the end of its X.509 encoding), as hex. */
    val publicKeyHex: String = pair.public.encoded.takeLast(32).joinToString("") { "%02x".format(it) }

    /** `<prefix>.<payload>.<signature>` with the signature over [context] + payload. */
    fun token(prefix: String, context: String, json: String): String {
        val payload = json.toByteArray(Charsets.UTF_8)
        val sig = Signature.getInstance("Ed25519").run {
            initSign(pair.private)
            update(context.toByteArray(Charsets.UTF_8) + payload)
            sign()
        }
        val b64 = Base64.getUrlEncoder().withoutPadding()
        return "$prefix.${b64.encodeToString(payload)}.${b64.encodeToString(sig)}"
    }
}
