/*
 * Runs Word.main and compares its whole printed output, with carriage returns removed so the check
 * holds under either line separator.
 */
package org.bouncycastle.crypto.digests;

import static org.junit.Assert.assertEquals;

import org.bouncycastle.crypto.MainOutput;
import org.junit.Test;

public class WordTest
{
    @Test
    public void mainPrintsWordAndItsRotation() throws Exception
    {
        String out = MainOutput.of(() -> Word.main(new String[0]));
        assertEquals("2010101\n808081\n0 -128 -128 -127 ", out.replace("\r", ""));
    }
}
