package net.fenmeno.den;

import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;

/** The bundled Ed25519 check (BouncyCastle), for devices whose platform has none. */
final class Ed25519 {
    private Ed25519() {}

    /** True when sig is pub's RFC 8032 signature of msg; a malformed key or signature is false. */
    static boolean verify(byte[] pub, byte[] msg, byte[] sig) {
        try {
            Ed25519Signer s = new Ed25519Signer();
            s.init(false, new Ed25519PublicKeyParameters(pub, 0));
            s.update(msg, 0, msg.length);
            return s.verifySignature(sig);
        } catch (RuntimeException e) {
            return false;
        }
    }
}
