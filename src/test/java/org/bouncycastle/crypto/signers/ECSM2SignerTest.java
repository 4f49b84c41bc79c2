/*
 * Tests ECSM2Signer on a fixed 256-bit prime curve with a known private key D, nonce K and
 * expected signature (R, S). Signing with K forced through a custom SecureRandom must reproduce
 * (R, S) and the hash E exactly. Verification must accept that signature and reject a changed
 * message or out-of-range values. ECSM2Signer.ID is a mutable static that some tests overwrite, so
 * it is restored after each test. Other tests cover a random-nonce round trip, calls a verify-only
 * signer must refuse, and parsing main's printed signature.
 */
package org.bouncycastle.crypto.signers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.MainOutput;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECFieldElement;
import org.bouncycastle.math.ec.ECPoint;
import org.junit.After;
import org.junit.Test;

public class ECSM2SignerTest
{
    // the example curve of the SM2 standard, as in ECSM2Signer.main
    static final BigInteger P = hex("8542D69E4C044F18E8B92435BF6FF7DE457283915C45517D722EDB8B08F1DFC3");
    /**
     * Order of the base point, used as the bound for r and s.
     */
    static final BigInteger N = hex("8542D69E4C044F18E8B92435BF6FF7DD297720630485628D5AE74EE7C32E79B7");
    static final ECCurve.Fp CURVE = new ECCurve.Fp(P,
        hex("787968B4FA32C3FD2417842E73BBFEFF2F3C848B6831D7E0EC65228B3937E498"),
        hex("63E4C6D3B23B0C849CF84241484BFE48F61D59A5B16BA06E6E12D1DA27C5249A"));
    /**
     * Domain with the base point given by its affine coordinates, order N and cofactor 1.
     */
    static final ECDomainParameters DOMAIN = new ECDomainParameters(CURVE,
        new ECPoint.Fp(CURVE,
            new ECFieldElement.Fp(P, hex("421DEBD61B62EAB6746434EBC3CC315E32220B3BADD50BDC4C4E6C147FEDD43D")),
            new ECFieldElement.Fp(P, hex("0680512BCBB42C07D47349D2153B70C4E5D7FDFCBFA36EA1A85841B9E46E09A2"))),
        N, BigInteger.ONE);
    static final BigInteger D = hex("128B2FA8BD433C6C068C8D803DFF79792A519A55171B1B650C23661D15897263");
    static final BigInteger K = hex("6CB28D99385C175C94F94E934817663FC176D925DD72B727260DBAAE1FB2F96F");
    static final BigInteger R = hex("40F1EC59F793D9F49E09DCEF49130D4194F79FB1EED2CAA55BACDB49C4E755D1");
    static final BigInteger S = hex("6FC6DAC32C5D5CF10C77DFB20F7C2EB667A457872FB09EC56327A67EC7DEEBE7");
    static final byte[] MESSAGE = "message digest".getBytes();
    // SM3(Z || MESSAGE) of the example; ECSM2Signer.main signs these bytes
    static final BigInteger E = hex("B524F552CD82B8B028476E005C377FB19A87E6FC682D48BB5D42E3D9B9EFFE76");

    /**
     * The default ID is read when each test instance is created, before any test changes the
     * static, so restoreId can put it back.
     */
    final String defaultId = ECSM2Signer.ID;

    static BigInteger hex(String value)
    {
        return new BigInteger(value, 16);
    }

    static ECPublicKeyParameters publicKey(BigInteger d)
    {
        return new ECPublicKeyParameters(DOMAIN.getG().multiply(d), DOMAIN);
    }

    static ECSM2Signer signer(boolean forSigning, CipherParameters key)
    {
        ECSM2Signer signer = new ECSM2Signer();
        signer.init(forSigning, key);
        return signer;
    }

    @After
    public void restoreId()
    {
        ECSM2Signer.ID = defaultId;
    }

    @Test
    public void signsTheStandardsExample()
    {
        ECSM2Signer.ID = "ALICE123@YAHOO.COM";
        // Whatever byte count the signer asks for, this source fills it with the low-order bytes
        // of K. Copying from the tail drops any leading sign byte from toByteArray, so the signer
        // draws exactly K.
        SecureRandom fixedK = new SecureRandom()
        {
            public void nextBytes(byte[] bytes)
            {
                byte[] k = K.toByteArray();
                System.arraycopy(k, k.length - bytes.length, bytes, 0, bytes.length);
            }
        };
        ECSM2Signer signer = signer(true, new ParametersWithRandom(new ECPrivateKeyParameters(D, DOMAIN), fixedK));
        // The ID must be set before this call, because the expected hash E depends on it.
        assertEquals(E,
            new BigInteger(1, signer.sm3WithID(MESSAGE, ECSM2Signer.ID.getBytes())));
        assertArrayEquals(new BigInteger[]{R, S}, signer.generateSignature(MESSAGE));

        ECSM2Signer verifier = signer(false, publicKey(D));
        assertTrue(verifier.verifySignature(MESSAGE, R, S));
        // The last character changes case, which changes E, so the signature must fail.
        assertFalse(verifier.verifySignature("message digesT".getBytes(), R, S));
        // r = 0 and s = N both fall outside 1..N-1, so each of these must be rejected even though
        // the other half of the signature is correct.
        assertFalse(verifier.verifySignature(MESSAGE, BigInteger.ZERO, S));
        assertFalse(verifier.verifySignature(MESSAGE, R, N));
    }

    @Test
    public void verifiesASignatureWithARandomKUnderTheDefaultId()
    {
        // The key is passed without ParametersWithRandom, so K is not fixed; only the
        // sign-then-verify round trip can be checked, not exact values.
        BigInteger[] rs = signer(true, new ECPrivateKeyParameters(D, DOMAIN)).generateSignature(MESSAGE);
        assertTrue(signer(false, publicKey(D)).verifySignature(MESSAGE, rs[0], rs[1]));
    }

    @Test
    public void errorPaths()
    {
        ECSM2Signer verifier = signer(false, publicKey(D));
        // Both calls on a signer set up for verification with a public key must throw.
        assertThrows(RuntimeException.class, () -> verifier.generateSignature(MESSAGE));
        assertThrows(RuntimeException.class, () -> verifier.sm3WithID(MESSAGE, new byte[0]));
    }

    @Test
    public void mainPrintsASignatureThatVerifies() throws Exception
    {
        String out = MainOutput.of(() -> ECSM2Signer.main(new String[0])).trim();
        // The printed form is "[r, s]" in decimal; dropping the brackets and splitting on ", "
        // gives the two numbers.
        String[] rs = out.substring(1, out.length() - 1).split(", ");
        ECSM2Signer verifier = signer(false,
            publicKey(hex("12845FCA465881A97C882BD70E1E7BB2D75452F038EDD436D82559D3F48F3F84")));
        byte[] message = E.toByteArray();
        assertTrue(verifier.verifySignature(message, new BigInteger(rs[0]), new BigInteger(rs[1])));
    }
}
