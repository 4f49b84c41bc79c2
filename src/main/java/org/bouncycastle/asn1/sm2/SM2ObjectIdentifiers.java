/*
 * Holds three ASN.1 object identifiers: one base arc, and two identifiers made by appending the
 * arcs 301 and 501 to it.
 */
package org.bouncycastle.asn1.sm2;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

public interface SM2ObjectIdentifiers
{
    static final ASN1ObjectIdentifier sm2Algorithm = new ASN1ObjectIdentifier("1.2.156.10197.1");

    static final ASN1ObjectIdentifier sm2256 = sm2Algorithm.branch("301");
    
    static final ASN1ObjectIdentifier sm2SignWithSm3 = sm2Algorithm.branch("501");
    
}
