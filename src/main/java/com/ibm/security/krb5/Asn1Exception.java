package com.ibm.security.krb5;

/**
 * Exception class for ASN.1 parsing errors and invalid format conditions.
 *
 */

public class Asn1Exception extends KrbException {
    private static final long serialVersionUID = -1976048972908891791L;

    /**
     * Constructs an Asn1Exception with a specific ASN.1 error code.
     *
     * @param errCode the ASN.1 error code representing the specific problem.
     */
    public Asn1Exception(int errCode) {
        super(decryptString(""), errCode);
    }

    // XOR-decodes an obfuscated string; the first character is always decoded
    private static String decryptString(String codedString) {
        char[] workChars = codedString.toCharArray();
        int limit = workChars.length;
        int i = 0;
        do {
            workChars[i] ^= i % 5 != 0 ? i % 5 != 1 ? i % 5 != 2 ? i % 5 != 3 ? '0' : '2' : '4' : 'Q' : 'X';
            i++;
        } while (i < limit);
        return new String(workChars);
    }
}
