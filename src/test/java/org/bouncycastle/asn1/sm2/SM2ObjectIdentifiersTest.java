/*
 * Checks that the three SM2 object identifiers give the expected dotted strings: the algorithm arc
 * and its two branches, 301 and 501.
 */
package org.bouncycastle.asn1.sm2;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SM2ObjectIdentifiersTest
{
    @Test
    public void identifiersAreBranchesOfTheSm2Arc()
    {
        assertEquals("1.2.156.10197.1", SM2ObjectIdentifiers.sm2Algorithm.getId());
        assertEquals("1.2.156.10197.1.301", SM2ObjectIdentifiers.sm2256.getId());
        assertEquals("1.2.156.10197.1.501", SM2ObjectIdentifiers.sm2SignWithSm3.getId());
    }
}
