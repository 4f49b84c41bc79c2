/*
 * Represents a 32-bit unsigned value, held both as four big-endian bytes and as a long, with the
 * bitwise, modular-add and rotate operations the hashing code builds on. Each operation reads its
 * operands through getLong and leaves them unchanged. It returns a new Word, except that a
 * rotation by 32 returns the same one. Because the long constructor keeps only the low 32 bits,
 * plus wraps modulo 2^32.
 */
package org.bouncycastle.crypto.digests;

import java.math.BigInteger;

public class Word {
    /**
     * Big-endian form: index 0 holds bits 24 to 31.
     */
    byte [] bytesValue =new byte[4];
    /**
     * Cached unsigned value in [0, 2^32); every constructor sets it.
     */
    Long longValue=null;
    
    /**
     * Only the low 32 bits of l are kept. For example, 0x100000005L gives bytes 00 00 00 05 and
     * value 5.
     */
    public Word(long l) { 
        for(int i=0;i<4;i++) {              
            bytesValue[i]=(byte)(l>>>(24-i*8));           
        }
        longValue=l&0xFFFFFFFFL;        
    }

    public Word(byte [] bytes) {
        this(bytes,0);     
    }
    
    /**
     * Reads four consecutive bytes starting at index; split uses this to walk a buffer.
     */
    private Word(byte [] bytes,int index) {
        bytesValue[0]=bytes[index];
        bytesValue[1]=bytes[index+1];
        bytesValue[2]=bytes[index+2];
        bytesValue[3]=bytes[index+3];
        longValue=getLong();
    }
    
    public long getLong() {
        if(longValue==null) {
            long firstByte=0;
            long secondByte=0;
            long thirdByte=0;
            long fourthByte=0;
            firstByte=(0x000000FF&bytesValue[0]);
            secondByte=(0x000000FF&bytesValue[1]);
            thirdByte=(0x000000FF&bytesValue[2]);
            fourthByte=(0x000000FF&bytesValue[3]);
            return (firstByte<<24 | secondByte<<16  | thirdByte<<8 | fourthByte)&0xFFFFFFFFL;
        }
        return longValue;
    }
    public byte [] getBytes() {
        return bytesValue;
    }
    /*
    XOR
     */
    public Word xor(Word b) {
        long t=this.getLong()^b.getLong();
        return new Word(t);        
    }
    /*
    AND 
    */
    public Word and(Word b) {
        long t=this.getLong()&b.getLong();
        return new Word(t);        
    }
    /**
     * Plus 
     * @param b
     * @return
     */
    public Word plus(Word b) {
        // The sum of two 32-bit values can need 33 bits, and the constructor drops the carry. For
        // example, 0xFFFFFFFF plus 1 gives 0.
        long t=this.getLong()+b.getLong();
        return new Word(t);        
    }
    public Word or(Word b) {
        long t=this.getLong()|b.getLong();
        return new Word(t);        
    }
    public Word not() {
        long t=this.getLong()^0xFFFFFFFFL;
        return new Word(t);        
    }    
    /**
     * Amounts above 32 are reduced once by 32, which covers amounts up to 63. For example,
     * 0x80000001 rotated by 1 gives t1 = 0x00000002 and t2 = 1, so the result is 0x00000003.
     */
    public Word cycleLeftShift(int k) {
        if(k==32) {
            return this;
        }
        int realShift=k>32?k-32:k;
        long t1=(this.getLong()<<realShift)&0xFFFFFFFFL;
        long t2=this.getLong()>>(32-realShift);
        long t=t1|t2;
        return new Word(t);        
    }
    /**
     * @param bytes
     * @return one word per 4 bytes
     */
    public static Word [] split(byte [] bytes) {
        // Makes one word per four bytes; trailing bytes beyond a multiple of 4 are ignored.
        Word[] words=new Word[bytes.length/4]; 
        for(int i=0;i<words.length;i++) {        
            words[i]=new Word(bytes,i*4);
        }
        return words;
    }
    
    public String toString() {        
        return BigInteger.valueOf(this.getLong()).toString(16);
    }
    public Word clone() {
        return new Word(this.getLong());
    }   
    /**
     * Prints 2010101, then its 7-bit rotation 808081, then the rotated bytes as signed values: 0
     * -128 -128 -127.
     */
    public static void main(String [] args) {
        Word w=new Word(new byte [] {2,1,1,1});
        System.out.println(w.toString());
        w=w.cycleLeftShift(7);
        System.out.println(w.toString());
        for(int i=0;i<4;i++) {
            System.out.print(w.getBytes()[i]+" ");
        }
    }
}
