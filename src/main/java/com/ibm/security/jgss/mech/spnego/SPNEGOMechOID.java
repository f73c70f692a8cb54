package com.ibm.security.jgss.mech.spnego;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * <p>Provides the OID for SPNEGO.</p>
 */
public final class SPNEGOMechOID  {

    public final static Oid MechOID;

    private final static String oidString;

    // Decodes the OID string by XOR-ing each character with a rotating key
    static {
        char[] chars = "".toCharArray();
        for (int j = 0; j < chars.length; ++j) {
            int xorKey;
            switch (j % 5) {
            case 0:
                xorKey = 121; 
                break; 
            case 1:
                xorKey = 11; 
                break; 
            case 2:
                xorKey = 82; 
                break; 
            case 3:
                xorKey = 108; 
                break; 
            default:
                xorKey = 102; 
            }
            chars[j] = (char) (chars[j] ^ xorKey);
        }
        oidString = new String(chars).intern();
    }
    
    static {
        Oid temp = null;
        try {
            temp = new Oid(oidString);
        } catch (GSSException ge) {
            // MechOID stays null if the OID string is invalid
        }
        MechOID = temp;
    }

}
