/*
 * Tests SM3Digest against three fixed expected hashes. The inputs are "abc", the empty message and
 * the 64-byte string "abcd" repeated 16 times. The tests feed data through the class's own
 * update/doFinal methods and through the Digest interface with offsets. They check that each
 * doFinal and reset starts a fresh message. They also check the padding of a message longer than
 * 2^28 bytes and the printed output of main.
 */
package org.bouncycastle.crypto.digests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.util.Arrays;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.MainOutput;
import org.junit.Test;

public class SM3DigestTest
{
    /**
     * Expected hashes, as 64 lowercase hex digits, of "abc", of the empty message and of abcd16().
     */
    static final String ABC = "66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0";
    static final String EMPTY = "1ab21d8355cfa17f8e61194831e81a8f22bec8c728fefb747ed035eb5082aa2b";
    static final String ABCD16 = "debe9ff92275b8a138604889c18e5a4d6fdb70e5387e5765293dcba39c0c5732";

    static String hex(byte[] bytes)
    {
        // Signum 1 reads the bytes as unsigned. "%064x" restores the leading zeros that BigInteger
        // drops, so the result always matches the 64-digit constants.
        return String.format("%064x", new BigInteger(1, bytes));
    }

    static byte[] abcd16()
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 16; i++)
        {
            sb.append("abcd");
        }
        // Gives 64 ASCII bytes, exactly one 64-byte block before padding.
        return sb.toString().getBytes();
    }

    @Test
    public void hashesWithUpdateAndDoFinal()
    {
        SM3Digest sm3 = new SM3Digest();
        sm3.update("abc".getBytes());
        assertEquals(ABC, hex(sm3.doFinal()));
        // the next message is hashed on its own, two blocks once padded
        sm3.update(abcd16());
        assertEquals(ABCD16, hex(sm3.doFinal()));
    }

    @Test
    public void hashesThroughTheDigestInterface()
    {
        Digest digest = new SM3Digest();
        // The array holds 66 bytes, "x" then abcd16 then "y". The single byte at index 1 plus the
        // 63 bytes from index 2 are exactly the 64 bytes of abcd16, leaving out both markers.
        byte[] in = ("x" + new String(abcd16()) + "y").getBytes();
        digest.update(in[1]);
        digest.update(in, 2, 63);
        // Writing at offset 2 of a 34-byte array checks that doFinal honours the offset and
        // reports 32 bytes written.
        byte[] out = new byte[34];
        assertEquals(32, digest.doFinal(out, 2));
        byte[] hash = new byte[32];
        System.arraycopy(out, 2, hash, 0, 32);
        assertEquals(ABCD16, hex(hash));

        // reset() drops what was buffered, and the earlier doFinal(byte[], int) left no state behind
        digest.update("ab".getBytes(), 0, 2);
        digest.reset();
        digest.update("abc".getBytes(), 0, 3);
        digest.doFinal(out, 0);
        System.arraycopy(out, 0, hash, 0, 32);
        assertEquals(ABC, hex(hash));
    }

    @Test
    public void hashesTheEmptyMessage()
    {
        SM3Digest sm3 = new SM3Digest();
        // empty updates, as stream code makes, add nothing
        sm3.update(new byte[0]);
        sm3.update("abc".getBytes(), 1, 0);
        assertEquals(EMPTY, hex(sm3.doFinal()));
        sm3.update("abc".getBytes());
        assertEquals(ABC, hex(sm3.doFinal()));
        // A second doFinal with no update in between must give the empty-message hash, which shows
        // that doFinal resets the state.
        assertEquals(EMPTY, hex(sm3.doFinal()));
        sm3.reset();
        byte[] out = new byte[32];
        assertEquals(32, sm3.doFinal(out, 0));
        assertEquals(EMPTY, hex(out));
    }

    @Test
    public void padsMessagesOf256MiBAndMore()
    {
        // The length is 2^28 + 1 bytes. Padding adds 0x80 and 8 length bytes, which fit in the 63
        // bytes left before 2^28 + 64, so the padded length is len + 63.
        int len = (1 << 28) + 1;
        byte[] padded = new SM3Digest().fillData(new byte[len]);
        assertEquals(len + 63, padded.length);
        assertEquals((byte) 0x80, padded[len]);
        byte[] bitLength = Arrays.copyOfRange(padded, padded.length - 8, padded.length);
        // The bit count is computed as len * 8L. 8 * (2^28 + 1) exceeds the int range, and the
        // last 8 bytes must hold the value without overflow.
        assertEquals(BigInteger.valueOf(len * 8L), new BigInteger(1, bitLength));
    }

    @Test
    public void mainPrintsTwoTrueResults() throws Exception
    {
        String out = MainOutput.of(() -> SM3Digest.main(new String[0]));
        // Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one is the
        // exact number of matches.
        assertEquals(2, out.split("result: true", -1).length - 1);
        assertTrue(out.contains(ABC));
        assertTrue(out.contains(ABCD16));
    }
}
