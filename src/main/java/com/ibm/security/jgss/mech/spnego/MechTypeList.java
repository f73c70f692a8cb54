package com.ibm.security.jgss.mech.spnego;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * Implements the GSS-API Initial SPNEGO mech type list token:
 * <p>
 * <code>
 *      MechTypeList ::=  SEQUENCE OF MechType
 *              MechType ::= OBJECT IDENTIFIER
 *              -- OID must be unambiguous --
 * </code>
 */
class MechTypeList {
    private Oid[] mechTypes;

    /**
     * Constructs the list from the given mech types.
     * 
     * @param oids The array of mech types for the token.
     */
    public MechTypeList(Oid[] oids) {
        if (oids == null || oids.length == 0) {
            throw new IllegalArgumentException(stringTable[1]);
        }

        mechTypes = oids.clone();
    }

    /**
     * Constructs the list from the string forms of the mech type OIDs.
     * 
     * @param mechOids
     *            the requested mech types
     */
    public MechTypeList(String[] mechOids) throws IllegalArgumentException {
        if (mechOids == null || mechOids.length == 0) {
            throw new IllegalArgumentException(stringTable[3]);
        }

        mechTypes = new Oid[mechOids.length];
        
        for (int i=0; i < mechOids.length; i++) {
            try {
                mechTypes[i] = new Oid(mechOids[i]);
            } catch (Exception e) {
                throw new IllegalArgumentException(stringTable[2]);
            }
        }
    }

    /**
     * Basic constructor, accepts the encoded stream
     */
    public MechTypeList(DerInputStream encodedToken)
                                                                                                        throws GSSException,
                                                                                                        IOException {
        parse(encodedToken);
    }

    /**
     * Obtains a list of mech types from a well formed stream.
     * 
     * @param encodedToken DerInputStream MechTypeList token wrapped within
     *            the MessageToken and the MechToken.
     * @exception GSSException May be thrown if the length is
     *            not correct.
     */
    private void parse(DerInputStream encodedToken) throws GSSException,
                                            IOException {

        DerValue v[] = encodedToken.getSequence(3);
        mechTypes = new Oid[v.length];
        ObjectIdentifier id;

        for (int i = 0; i < v.length; i++) {
            id = new ObjectIdentifier(new DerInputStream(v[i].toByteArray()));
            mechTypes[i] = new Oid(id.toString());
        }

        return;
    }

    /**
     * Writes the entire token in DER encoding.
     * 
     * @return byte[] The ASN.1 encoding of the initial token.
     */
    public byte[] encode() throws IOException {
        DerOutputStream mechList;
        ObjectIdentifier id;

        // Encode the mech types into the sequence
        ByteArrayOutputStream bAos = new ByteArrayOutputStream();
        
        for (int i = 0; i < mechTypes.length; i++) {
            id = new ObjectIdentifier(mechTypes[i].toString());
            mechList = new DerOutputStream();
            mechList.putOID(id);
            bAos.write(mechList.toByteArray());
        }
        
        DerValue tagged = new DerValue(DerValue.tag_Sequence, bAos.toByteArray());
        bAos.close();
        
        return tagged.toByteArray();
    }

    public Oid[] getMechTypes() {
        return mechTypes.clone();
    }

    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        
        buf.append(stringTable[0]);
        
        for (int i = 0; i < mechTypes.length; i++) {
            buf.append(mechTypes[i] + "\n");
        }
        
        buf.append("");
        
        return buf.toString();        
    }

    private static final String[] stringTable;
    
    // Decodes the string table by XOR-ing each character with a rotating key
    static {
        String rawStrings[] = {
        "",
        "",
        "",
        "",
        }; 
        stringTable = new String[4]; 
        for (int i = 0; i < rawStrings.length; i++) { 
            char[] chars = rawStrings[i].toCharArray();
            for (int j = 0; j < chars.length; ++j) {
                int xorKey;
                switch (j % 5) {
                case 0:
                    xorKey = 5; 
                    break; 
                case 1:
                    xorKey = 109; 
                    break; 
                case 2:
                    xorKey = 19; 
                    break; 
                case 3:
                    xorKey = 62; 
                    break; 
                default:
                    xorKey = 58; 
                }
                chars[j] = (char) (chars[j] ^ xorKey);
            }
            stringTable[i] = new String(chars).intern();
        }
    }
}
