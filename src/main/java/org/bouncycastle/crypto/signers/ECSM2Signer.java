/*
 * Produces and checks SM2 signatures, taking the curve, base point G and order n from the key.
 * init must run first and stores a private key for signing or a public key for verifying. Both
 * paths hash Z followed by the message with SM3 and reduce that hash to e. Z is itself an SM3 hash
 * of the user ID, the curve coefficients, G and the public point. Signing draws a random k until
 * both r and s are nonzero; verifying recomputes r from the x-coordinate of sG + tQ.
 */
package org.bouncycastle.crypto.signers;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.security.Security;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.DSA;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.math.ec.ECConstants;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECFieldElement;
import org.bouncycastle.math.ec.ECPoint;

/**
 * SM2 signer, hashing the message with SM3 together with a user ID.
 */
public class ECSM2Signer
    implements ECConstants, DSA
{
    /**
     * Set by init; every later call reads its domain parameters, so nothing works before init.
     */
    ECKeyParameters     key;

    /**
     * Source of the per-signature nonce k; init replaces it on the signing path.
     */
    SecureRandom        random = new SecureRandom();

    /**
     * The user ID folded into Z by both signing and verifying. Being public and static, a change
     * affects every instance, and signer and verifier need the same bytes for a signature to
     * check.
     */
    public static String ID="1234567812345678";

    public void init(
        boolean forSigning, 
        CipherParameters param)
    {
        if (forSigning)
        {
            // A ParametersWithRandom wrapper supplies the random source for k; a bare key gets a
            // fresh SecureRandom instead.
            if (param instanceof ParametersWithRandom)
            {
                ParametersWithRandom rParam = (ParametersWithRandom)param;

                this.random = rParam.getRandom();
                this.key = (ECPrivateKeyParameters)rParam.getParameters();
            }
            else
            {
                this.random = new SecureRandom();
                this.key = (ECPrivateKeyParameters)param;
            }
        }
        else
        {
            // Verifying takes a public key; any other parameter type fails the cast here.
            this.key = (ECPublicKeyParameters)param;
        }                
    }

    public BigInteger[] generateSignature(byte[] message)
    {
        try {
            // The ID is turned into bytes with the platform default charset.
            byte[] E=sm3WithID(message, ECSM2Signer.ID.getBytes());
            BigInteger n = key.getParameters().getN();
            BigInteger e = calculateE(n, E);
            BigInteger r = null;
            BigInteger s = null;
            
            // Repeats until s is nonzero; the rejection branch below sets s to zero only to force
            // a new k.
            do
           {
                BigInteger k = null;
                // random k in [1, n-1]
                do {
                    // new BigInteger(bitLength, random) lies in [0, 2^bitLength), so zero and
                    // values at or above n are redrawn, leaving k in [1, n-1].
                    k = new BigInteger(n.bitLength(), random);
                } while (k.signum() == 0 || k.compareTo(n) >= 0);
                ECPoint p = key.getParameters().getG().multiply(k);
              // r = (e + x1) mod n, where x1 is the x-coordinate of kG.
              r = e.add(p.getX().toBigInteger()).mod(n);
                
                // r = 0 and r + k = n are both rejected.
                if (r.equals(ZERO) || r.add(k).equals(n))
                {
                    s=ZERO;
                }else {

                    // s = ((1 + d)^-1 * (k - r*d)) mod n
                    BigInteger d=((ECPrivateKeyParameters)key).getD();
                    BigInteger tmp1=ONE.add(d).mod(n);
                    BigInteger tmp2=r.multiply(d).mod(n);
                            
                    // BigInteger.mod always returns a value in [0, n), so a negative difference
                    // wraps. For example, k = 1, r*d = 3, n = 7 gives 5.
                    tmp2 =k.subtract(tmp2).mod(n);
                    
             
                    // 1 + d must be invertible mod n. Otherwise modInverse throws, which is caught
                    // below and thrown on.
                    BigInteger xtmp=tmp1.modInverse(n);
                    // Worked case with n = 7, d = 2, k = 3, r = 4: tmp1 = 3, r*d mod 7 = 1, tmp2 =
                    // 2, the inverse of 3 is 5, so s = 10 mod 7 = 3.
                    s =xtmp.multiply(tmp2).mod(n);
                }                
            }
           while (s.equals(ZERO));     
           
           
           
           // The order is r then s, matching the arguments of verifySignature.
           BigInteger[] res=new BigInteger[2];            
            res[0]=r;
            res[1]=s;
            return res;
        }catch(Exception e) {
            // Any failure, such as a public key given where a private one is cast, is thrown to the
            // caller.
            throw new RuntimeException("signature generation failed", e);
        }
    }

    /**
     * Needs a public key from init, and rejects r or s outside [1, n-1] before doing any point
     * arithmetic.
     */
    public boolean verifySignature(byte[] message, BigInteger r, BigInteger s)
    {
        byte[] E=sm3WithID(message, ECSM2Signer.ID.getBytes());
        BigInteger n = key.getParameters().getN();
        BigInteger e = calculateE(n, E);
        if (r.compareTo(ONE) < 0 || r.compareTo(n) >= 0)
        {
            return false;
        }
        if (s.compareTo(ONE) < 0 || s.compareTo(n) >= 0)
        {
            return false;
        }
        
        // If t = (r + s) mod n is zero, the check cannot distinguish signatures, so it fails.
        BigInteger t = r.add(s).mod(n);
        if (t.compareTo(ZERO) == 0)
        {
            return false;
        }
        // The point sG + tQ has, for a valid signature, the same x-coordinate as kG had when
        // signing.
        ECPoint p1 = key.getParameters().getG().multiply(s);
        ECPoint p = ((ECPublicKeyParameters)key).getQ();
        ECPoint p2 = p.multiply(t);
        ECPoint p3 = p1.add(p2);
        // The signature holds when (e + x) mod n equals the given r.
        BigInteger R = e.add(p3.getX().toBigInteger()).mod(n);
        if(R.compareTo(r)==0) {
            return true;
        }
        return false;
    }
    
    
    /**
     * Hashes Z followed by M with a fresh SM3Digest, so no digest state carries over between
     * calls.
     */
    public byte [] sm3WithID(byte [] M,byte [] ID) {
        byte [] ZA=createZ(ID);
        byte [] M1=new byte[ZA.length+M.length];
               
        System.arraycopy(ZA, 0, M1, 0, ZA.length);
        System.arraycopy(M, 0, M1, ZA.length, M.length);
        
       SM3Digest sm3=new SM3Digest();
       sm3.update(M1);
       return sm3.doFinal();
    }
    
    
    private byte [] createZ(byte [] ID) {
        // A null or empty ID is rejected before any key data is read.
        if(ID==null||ID.length<1) {
            throw new RuntimeException("id is needed when computer z");
        }
        
        // Zs=Ha(ENTLA||IDA||a||b||xG||yG||xA||yA)
        ECDomainParameters params=key.getParameters();
        
        //a
        byte [] a=params.getCurve().getA().toBigInteger().toByteArray();
        //b
        byte [] b=params.getCurve().getB().toBigInteger().toByteArray();
        //xG
        byte [] gx=params.getG().getX().toBigInteger().toByteArray();
        //yG
        byte [] gy=params.getG().getY().toBigInteger().toByteArray();
        // public key point (xA,yA), from the key or as dA*G
        ECPoint Q=getECPointQ();

        // toByteArray gives minimal two's-complement bytes. These can be shorter than 32 bytes or
        // carry an extra leading zero sign byte, and fillData turns both into 32-byte fields.
        byte [] ax=Q.getX().toBigInteger().toByteArray();
        //ya
        byte [] ay=Q.getY().toBigInteger().toByteArray();
        
        // The layout is a 2-byte bit length, the ID, then six 32-byte fields: a, b, xG, yG, xA,
        // yA. The default 16-byte ID gives 2 + 16 + 192 = 210 bytes.
        byte [] ida=new byte[2+ID.length+ 32*6];

        // The ID bit length is written as a big-endian 16-bit value. For example, 16 bytes is 128
        // bits, written as 0x00, 0x80. Bit lengths above 0xFFFF keep only their low 16 bits.
        int tmp=(0xFF00&ID.length*8)>>8;
        ida[0]=(byte) tmp;// id bit length, high byte
        tmp=(0xFF&ID.length*8);

        ida[1]=(byte) tmp;        
        System.arraycopy(ID, 0, ida, 2, ID.length);

        // The index j, from 1 to 6, fixes each value's field position in the hash input.
        fillData(ida,a,ID.length,1);
        fillData(ida,b,ID.length,2);
        fillData(ida,gx,ID.length,3);
        fillData(ida,gy,ID.length,4);
        fillData(ida,ax,ID.length,5);
        fillData(ida,ay,ID.length,6);
        
        SM3Digest sm3=new SM3Digest();
        sm3.update(ida);
        return sm3.doFinal();
    }
    
    
    /**
     * Returns the stored point for a public key, or derives d*G for a private key, so Z is the
     * same either way. Any other key type yields null.
     */
    private ECPoint getECPointQ() {
        if(key instanceof ECPublicKeyParameters) {
            return ((ECPublicKeyParameters)key).getQ();
        }
        
        if(key instanceof ECPrivateKeyParameters) {
            BigInteger d=((ECPrivateKeyParameters)key).getD();
            
            return key.getParameters().getG().multiply(d);
            
        }
        return null;
        
    }
    
    /**
     * Writes the last (at most 32) bytes of src right-aligned into the
     * j-th 32-byte field that follows the 2-byte id length and the id.
     * @param ida
     * @param src
     * @param idLength 
     * @param j
     */
    private void fillData(byte [] ida,byte [] src,int idLength, int j) {
       
       // pos starts at the last byte of field j. For example, idLength 16 and j = 1 gives pos 49,
       // a field spanning bytes 18 to 49.
       int pos=2+idLength+32*j-1;
       int max=src.length;
       // Copies backward from src's last byte, at most 32 bytes. A 33-byte value thus loses its
       // leading sign byte, and a shorter one keeps the array's initial zero bytes in front.
       for(int i=0;i<src.length&&i<32;i++) {
           ida[pos]=src[max-i-1];
           pos--;
       }
       // For a 31-byte value, the single byte before the copied ones is set to zero.
       if(max==31) {
           ida[pos] = 0x0;
       }
     }
    

    /**
     * Keeps the leftmost n.bitLength() bits of the hash as an unsigned number.
     */
    private BigInteger calculateE(BigInteger n, byte[] message)
    {
        // A hash shorter than n in bits is used whole.
        if (n.bitLength() > message.length * 8)
        {
            return new BigInteger(1, message);
        }
        else
        {
            int messageBitLength = message.length * 8;
            BigInteger trunc = new BigInteger(1, message);
            // For example, a 256-bit hash with a 255-bit n is shifted right by 1; equal lengths
            // need no shift.
            if (messageBitLength - n.bitLength() > 0)
            {
                trunc = trunc.shiftRight(messageBitLength - n.bitLength());
            }

            return trunc;
        }
    }
    
    
    /**
     * Builds a prime-field curve, base point, order and private key from fixed hex constants,
     * signs one fixed message and prints [r, s]. Because k is random, the output changes on every
     * run.
     */
    public static void main(String args []) throws Exception {
        Security.addProvider(new BouncyCastleProvider());
        ECSM2Signer sign=new ECSM2Signer();
        
        ECCurve.Fp curve=new ECCurve.Fp(new BigInteger("8542D69E4C044F18E8B92435BF6FF7DE457283915C45517D722EDB8B08F1DFC3",16),
                    new BigInteger("787968B4FA32C3FD2417842E73BBFEFF2F3C848B6831D7E0EC65228B3937E498",16),
                    new BigInteger("63E4C6D3B23B0C849CF84241484BFE48F61D59A5B16BA06E6E12D1DA27C5249A",16));
        
        
        ECFieldElement.Fp x=new ECFieldElement.Fp(

                curve.getQ(),
                new BigInteger("421DEBD61B62EAB6746434EBC3CC315E32220B3BADD50BDC4C4E6C147FEDD43D",16));
        ECFieldElement.Fp y=new ECFieldElement.Fp(curve.getQ(),
                new BigInteger("0680512BCBB42C07D47349D2153B70C4E5D7FDFCBFA36EA1A85841B9E46E09A2",16));
        ECPoint.Fp G=new ECPoint.Fp(curve, x, y);
        
        // The cofactor is ONE.
        ECDomainParameters domain=new ECDomainParameters(curve,G,new BigInteger("8542D69E4C044F18E8B92435BF6FF7DD297720630485628D5AE74EE7C32E79B7",16),ONE);
        ECPrivateKeyParameters key=new ECPrivateKeyParameters(new BigInteger("128F2B03ACA4B2A80C106E6727CAE6DD7AFFF73F47272211F97DBCC2CA9CC2FF",16),domain);
        
        sign.init(true,key);
       // The leading byte B5 has its high bit set, so toByteArray prepends a zero byte and 33
       // bytes are signed.
       System.out.println(java.util.Arrays.toString(sign.generateSignature((new BigInteger("B524F552CD82B8B028476E005C377FB19A87E6FC682D48BB5D42E3D9B9EFFE76",16)).toByteArray())));
    }
}
