package org.bouncycastle.crypto.digests;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;

import org.bouncycastle.crypto.Digest;

/**
 * SM3 digest
 */
public class SM3Digest
    implements Digest
{
    
    /**
     * Initial chaining value, shared by every instance. Sharing works because Word operations
     * build new Words instead of changing these.
     */
    static Word [] InitIV=new Word[]
            {
            new Word(0x7380166FL),
            new Word(0x4914B2B9L),
            new Word(0x172442D7L),
            new Word(0xDA8A0600L),
            new Word(0xA96F30BCL),
            new Word(0x163138AAL),
            new Word(0xE38DEE4DL),
            new Word(0xB0FB0E4EL)
        };
    /**
     * Chaining value, set by a reset or a hash.
     */
    private Word [] RV=null;
    /**
     * Input is kept here until doFinal, so the whole message is held in memory.
     */
    private final ByteArrayOutputStream buffer=new ByteArrayOutputStream();
    public SM3Digest() {
    }

    public String getAlgorithmName()
    {
        return "SM3";
    }

    public int getDigestSize()
    {
        return 32;
    }

    /*
    Round constant Tj; zero outside [0-63].
     */
    Word T(int j) {
        if(j>=0&&j<=15) {
            return new Word(0x79CC4519L);
        }
        else if(j>=16&&j<=63) {
            return new Word(0x7A879D8AL);
        }
        return new Word(0L);
    }

    /*
    FFj(X; Y; Z) = X ^ Y ^ Z
     */
    Word FG(Word x, Word y, Word z) {
        return x.xor(y).xor(z);
    }

    /*
    (X & Y) | (X & Z) | (Y & Z)
     */
    Word F1(Word x, Word y, Word z) {
        return x.and(y).or(x.and(z)).or(y.and(z));
    }
     /*
     (X & Y) | (~X & Z)
     */
    Word G1(Word x, Word y, Word z) {
        return x.and(y).or(x.not().and(z));
    }

    /*
    Boolean functions:
       FFj(X; Y; Z) = X ^ Y ^ Z  (0 <= j <= 15)
                    = (X & Y) | (X & Z) | (Y & Z)  (16 <= j <= 63)
     */
    Word FF(int j, Word x, Word y, Word z) {
        if(j>=0&&j<=15) {
            return FG(x, y, z);
        }else if(j>=16&&j<=63) {
            return this.F1(x, y, z);
        }
        return new Word(0);
    }

    /*
    Boolean functions:
       GGj(X; Y; Z) = X ^ Y ^ Z  (0 <= j <= 15)
                    = (X & Y) | (~X & Z)  (16 <= j <= 63)
     */
    Word GG(int j, Word x, Word y, Word z) {
        if(j>=0&&j<=15) {
            return FG(x, y, z);
        }else if(j>=16&&j<=63) {
            return this.G1(x, y, z);
        }
        return new Word(0);
    }

    /*
    Permutation functions:
     */
    Word P0(Word x) {
        // P0(X) = X ^ (X <<< 9) ^ (X <<< 17), applied to TT2 in every round.
        return x.xor(x.cycleLeftShift(9)).xor(x.cycleLeftShift(17));
    }

    /*
   P1(X) = X ^ (X <<< 15) ^ (X <<< 23)
     */
    Word P1(Word x) {
        return x.xor(x.cycleLeftShift(15)).xor(x.cycleLeftShift(23));
    }

    /*
    Appends the input; all input given since the last digest is hashed
    from the initial value when the digest is finished.
     */
    public void update(byte [] in) {
        // Null input throws; empty input, such as an offset update with a len of 0, adds nothing.
        if(in==null) {
            throw new RuntimeException("update input must not be null");
        }
        buffer.write(in, 0, in.length);
    }

    private void hashBuffered() {
        // With nothing buffered, the empty message is hashed.
        //1.fill the data
        byte []filledData=fillData(buffer.toByteArray());
        buffer.reset();

        // Hashing restarts from the initial value, so only input buffered since the last finish is
        // hashed.
        RV=SM3Digest.InitIV;
        // The padded length is always a multiple of 64 bytes, so every block is whole.
        for(int i=0;i<filledData.length/64;i++) {
            Word [] W=computExtMsg(filledData,i*64);
            Word [] WY=computExtMsg(W);
            RV=hashData(RV,W,WY);
        }
    }

    public byte [] doFinal() {
       hashBuffered();
       // Eight words of 4 big-endian bytes each give the 32-byte digest.
       byte [] bytes=new byte[RV.length*4];
       for(int i=0;i<RV.length;i++) {
           byte [] src=RV[i].getBytes();
           System.arraycopy(src, 0, bytes,i*4, 4);
       }
       return bytes;
    }

    /*
    1.filledData
        k = -(L+65) % 512
        K = L + k + 1 + 64
     */
    protected byte [] fillData(byte []in) {
        if(in==null) {
            throw new RuntimeException("data must not be null");
        }
        // Example: 3 bytes is 24 bits, so k = 423 and fill_len = 3 + 53 + 8 = 64. For 56 bytes,
        // 448 bits leave mod 448 > 447, so k = 511 and fill_len = 56 + 64 + 8 = 128.
        long data_bit_len=in.length*8L;

        int k=0;
        int mod_len=(int)(data_bit_len%512);
        int fill_len=0;
        if(mod_len<=447&&mod_len>=0) {//在448之内
            k=447-mod_len;
        }else if(mod_len>447) { //在448之外
            k=512-mod_len+447;//补齐512
        }
        // k + 1 is 448 - mod_len, or that plus 512; it is always a multiple of 8 because mod_len
        // is.
        fill_len=in.length+(k+1)/8+8;
        byte[] xBuf = new byte[fill_len];
        int i=0;

        //fill data
        for(i=0;i<in.length;i++) {
            xBuf[i]=in[i];
        }
        //add first word:1000000000000......
        xBuf[in.length]=(byte)0x80;

        //add 000000000000000000.....
        for(i=in.length+1;i<fill_len-8;i++){
            xBuf[i]=0x00 ;
        }
        //add last 64 bit=the length of the data
        byte [] bytesLen=new byte[8];
        // toByteArray is big-endian and minimal, so it is right-aligned into the 8 bytes and the
        // bytes in front stay zero.
        byte [] tmp=BigInteger.valueOf(data_bit_len).toByteArray();
        for(i=0;i<bytesLen.length;i++) {
            bytesLen[i]=0;
        }
        System.arraycopy(tmp, 0, bytesLen, bytesLen.length-tmp.length, tmp.length);

        for(i=fill_len-8;i<fill_len;i++){
            xBuf[i]=bytesLen[i+8-fill_len];
        }
        return xBuf;
    }

    /**
     * The calc is
     * W0....W15 from the msg
     * W16....W67 is xored value
     * @param filledData
     * @param position
     * @return
     */
    protected Word [] computExtMsg(byte [] filledData,int position) {
        byte [] msg=new byte[64];
        System.arraycopy(filledData, position, msg, 0, 64);

        // 68 words are needed because W'j for j up to 63 reads W[j+4], up to W67.
        Word [] W=new Word[68];
        Word [] Wtemp=Word.split(msg);
        for(int j=0;j<Wtemp.length;j++) {
            W[j]=Wtemp[j];
        }


        for(int j=16; j<W.length; j++) {
            // Wj = P1(Wj-16 ^ Wj-9 ^ (Wj-3 <<< 15)) ^ (Wj-13 <<< 7) ^ Wj-6. Each entry reads only
            // earlier ones, so the loop must run upward.
            W[j] = P1(W[j-16].xor(W[j-9]).xor(W[j-3].cycleLeftShift(15))).xor(W[j-13].cycleLeftShift(7)).xor(W[j-6]);
        }

        return W;
    }
    /*
    Return W'j = Wj ^ Wj+4
     */
    protected Word [] computExtMsg(Word [] W) {

        Word [] WY=new Word[64];

        for(int j = 0; j < WY.length; ++j) {
            WY[j] = W[j].xor(W[j+4]);
        }

        return WY;
    }

    /**
     * @param V
     * @param W
     * @param WY
     * @return
     */
    protected Word [] hashData(Word []V,Word [] W,Word [] WY) {



        Word SS1=new Word(0L);
        Word SS2=new Word(0L);
        Word TT1=new Word(0L);
        Word TT2=new Word(0L);

		Word wA = V[0].clone();
		Word wB = V[1].clone();
		Word wC = V[2].clone();
		Word wD = V[3].clone();
		Word wE = V[4].clone();
		Word wF = V[5].clone();
		Word wG = V[6].clone();
		Word wH = V[7].clone();

		
        for(int j = 0; j <= 63; j++) {
            //SS1 = ((ROTL(wA,12)+wE+ROTL(T(j),j%32)) % (2^32))<<<7
            SS1 = (wA.cycleLeftShift(12).plus(wE).plus(T(j).cycleLeftShift(j))).cycleLeftShift(7);
            //SS2 = SS1 ^ (wA<<<12)
            SS2 = SS1.xor(wA.cycleLeftShift(12));
            TT1 = FF(j,wA,wB,wC).plus(wD).plus(SS2).plus(WY[j]);
            TT2 = GG(j,wE,wF,wG).plus(wH).plus(SS1).plus(W[j]);
			
			// Each register takes the old value of its neighbour, so the order must stay D, C, B,
			// A and H, G, F, E.
			wD = wC;
			wC = wB.cycleLeftShift(9);//<<<9
			wB = wA;
			wA = TT1;
			wH = wG;
			wG = wF.cycleLeftShift(19);
			wF = wE;
			wE = P0(TT2);
		}
        Word [] V1=new Word[8];
        // The next chaining value is the final registers XORed with the incoming value.
        V1[0]=wA.xor(V[0]);
        V1[1]=wB.xor(V[1]);
        V1[2]=wC.xor(V[2]);
        V1[3]=wD.xor(V[3]);
        V1[4]=wE.xor(V[4]);
        V1[5]=wF.xor(V[5]);
        V1[6]=wG.xor(V[6]);
        V1[7]=wH.xor(V[7]);
        return V1;
    }

    public int doFinal(byte[] out, int outOff) {
        hashBuffered();
        for(int i=0;i<RV.length;i++) {
            byte [] src=RV[i].getBytes();
            System.arraycopy(src, 0, out, i*4+outOff, 4);
        }
        // Unlike doFinal(), this form resets after writing, restoring the initial value.
        reset();
        return RV.length*4;
    }


    public void reset() {
        buffer.reset();
        RV=SM3Digest.InitIV;        
    }

    public void update(byte in) {
        byte [] tmp=new byte[1];
        tmp[0]=in;
        this.update(tmp);        
    }

    public void update(byte[] in, int inOff, int len) {
        // The slice is copied before buffering.
        byte [] tmp=new byte[len];
        System.arraycopy(in, inOff, tmp, 0, len);
        this.update(tmp);
    }



    public static void main(String [] args) {
        StringBuffer sb=new StringBuffer("abc");
        SM3Digest sm3=new SM3Digest();
        sm3.update(sb.toString().getBytes());
        byte[] bs=sm3.doFinal();
        BigInteger bi =new BigInteger(1,bs);
        System.out.println("result: "+bi.toString(16).equalsIgnoreCase("66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0"));
        System.out.println(bi.toString(16));
        sb=new StringBuffer();
        // The second check hashes 64 bytes: one full block plus a padding block. The buffer was
        // emptied by the first doFinal, so "abc" is not included.
        for(int i=0;i<16;i++) {
            sb.append("abcd");
        }
        sm3.update(sb.toString().getBytes());
        bs=sm3.doFinal();
        bi =new BigInteger(1,bs);
        System.out.println("result: "+bi.toString(16).equalsIgnoreCase("debe9ff92275b8a138604889c18e5a4d6fdb70e5387e5765293dcba39c0c5732"));
        System.out.println(bi.toString(16));

    }
}
