/*
 * Captures what a block of code prints to standard output. It swaps System.out for an in-memory
 * buffer, runs the block, and puts the old stream back in a finally clause, so the old stream
 * returns even when the block throws.
 */
package org.bouncycastle.crypto;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * Test helper: runs a main method and returns what it printed.
 */
public class MainOutput
{
    public interface Main
    {
        void run() throws Exception;
    }

    public static String of(Main main) throws Exception
    {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try
        {
            main.run();
        }
        finally
        {
            System.setOut(out);
        }
        // The bytes are decoded with the platform default charset, the same charset the capturing
        // PrintStream used to encode them.
        return printed.toString();
    }
}
