/*
 * Models the SPNEGO accept-side token with four optional fields, where a null field means
 * "absent". An instance is built either from caller-supplied values or by parsing a DER stream.
 * `encode` writes each present field under an explicit context tag, [0] to [3], inside one
 * SEQUENCE. When `GSSUtil.useMSInterop()` is true, parsing drops the [3] field, and encoding
 * without a MIC repeats the response token under [3]. `toString` and debug output render byte
 * fields through a shared hex dumper, with text taken from `stringTable`.
 */
package com.ibm.security.jgss.mech.spnego;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.GSSUtil;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * Implements the GSS-API Initial Security Context Token:<p><code>
 *
 *     NegTokenTarg ::= SEQUENCE {
 *         negState [0] ENUMERATED       OPTIONAL,
 *         supportedMech [1] MechType    OPTIONAL,
 *         responseToken [2] OCTET STRING OPTIONAL,
 *         mechListMIC   [3] OCTET STRING OPTIONAL
 *     }
 * </code>
 */
class TargNegToken {
    /**
     * Boxed so that null can mark the optional field as absent; `encode` then leaves out element
     * [0].
     */
    private Integer            negState;
    public static final int    ACCEPT_COMPLETED = 0;
    public static final int    ACCEPT_INCOMPLETE = 1;
    public static final int    REJECT = 2;
    private Oid                supportedMech;
    private byte[]             responseToken;
    private byte[]             mechListMIC;
    private static Debug       debug = new Debug();
    /**
     * Read once per instance, so turning on context debugging later does not affect tokens already
     * built.
     */
    private boolean            debugEnabled = debug.on(Debug.OPTS_CAT_CONTEXT);
    private static HexDumpEncoder hexDumper = new HexDumpEncoder();

    /**
     * Both byte arrays are cloned so that later changes made by the caller do not alter what
     * `encode` writes. The OID is kept by reference, and null arguments leave their fields absent.
     */
    public TargNegToken(Integer negState, Oid supportedMech,
                        byte[] responseToken, byte[] mechListMIC) {
        this.negState = negState;
        this.supportedMech = supportedMech;
        if (responseToken != null) this.responseToken  = responseToken.clone();
        if (mechListMIC != null) this.mechListMIC  = mechListMIC.clone();
    }

    public TargNegToken(DerInputStream encodedToken)
        throws IOException, GSSException {
        parse(encodedToken);
    }

    /**
     * Obtains the fields from a well formed stream. Assuming that the input
     * <code>Oid</code> values in the stream are DER encoded.
     *
     * @param encodedToken DerInputStream TargNegToken token wrapped within
     *			the InitialToken which is wrapped within the MechToken.
     * @exception GSSException May be thrown if the token length is not correct.
     */
    private void parse(DerInputStream encodedToken)
        throws IOException, GSSException {

	// An empty SEQUENCE yields no elements and leaves every field null.
	DerValue v[] = encodedToken.getSequence(3);
	if (v.length > 0) {
            // Elements are handled in stream order, so a repeated tag overwrites the value read
            // earlier for that field.
            for (int i = 0; i < v.length; i++) {
                // Masking with 0x1F strips the class and constructed bits and keeps the tag
                // number. For example, 0xA1 & 0x1F = 1 selects supportedMech. Any number outside 0
                // to 3 throws `IOException`.
                switch (v[i].getTag() & 0x1F) {
                case 0:
                    // `getData` opens the explicit context wrapper so that the inner ENUMERATED
                    // can be read.
                    negState = new Integer(v[i].getData().getEnumerated().intValue());
                    break;
                case 1:
                    supportedMech = new Oid(v[i].getData().getOID().toString());
                    break;
                case 2:
                    responseToken = v[i].getData().getOctetString();
                    break;
                case 3:
                    if (!GSSUtil.useMSInterop()) {
                        // In MS interop mode the mechListMIC is ignored.
                        mechListMIC = v[i].getData().getOctetString();
                        // The hex dump is built only when context debugging is on.
                        if (debugEnabled) debug.out(Debug.OPTS_CAT_CONTEXT, stringTable[0] + hexDump(mechListMIC));
                    }
                    break;
                default:
                    throw new IOException(stringTable[1]);
		  }
	    }
	}
	return;
    }

    /**
     * Writes the entire NegTokenTarg in DER encoding from the class data.
     *
     * @return byte[] The complete encoding for the GSS-API Initial
     *		SPNEGO Security Context accept token.
     */
    public byte[] encode() throws IOException{
	// Fields are appended in tag order 0 to 3, so the SEQUENCE lists them in the order the ASN.1
	// definition declares.
	ArrayList fieldList = new ArrayList();
        // Set the optional fields
        if (negState!=null) {
            DerOutputStream temp = new DerOutputStream();
            // The value goes through its decimal string to become a `BigInteger`; for example, 1
            // becomes "1" and then `BigInteger` 1.
            temp.putEnumerated(new BigInteger(negState.toString()));
	    // The constructed context tag wraps the inner encoding explicitly; tag number 0 gives the
	    // identifier byte 0xA0.
	    fieldList.add(new DerValue(
                               DerValue.createTag(DerValue.TAG_CONTEXT, true,
                                                  (byte)0x00),temp.toByteArray()));
	}
        if (supportedMech!=null) {
            DerOutputStream temp = new DerOutputStream();
            temp.putOID(new ObjectIdentifier(supportedMech.toString()));
	    fieldList.add(new DerValue(
                               DerValue.createTag(DerValue.TAG_CONTEXT, true,
                                                  (byte)0x01),temp.toByteArray()));
	}
        if (responseToken!=null) {
            DerOutputStream temp = new DerOutputStream();
            temp.putOctetString(responseToken);
	    fieldList.add(new DerValue(
                               DerValue.createTag(DerValue.TAG_CONTEXT, true,
                                                  (byte)0x02),temp.toByteArray()));
	}
	if (mechListMIC!=null) {
            DerOutputStream temp = new DerOutputStream();
            temp.putOctetString(mechListMIC);
	    fieldList.add(new DerValue(
                               DerValue.createTag(DerValue.TAG_CONTEXT, true,
                                                  (byte)0x03),temp.toByteArray()));
	}
        else { // we don't have a mechListMIC
            // In interop mode, a token with a response but no MIC carries the same octets under
            // both [2] and [3]. A peer that parses outside interop mode would then read those
            // octets as mechListMIC.
            if (GSSUtil.useMSInterop() && responseToken != null) {
		// In MS interop mode the response token is also sent in the mechListMIC field.
		if (debugEnabled) debug.out(Debug.OPTS_CAT_CONTEXT, stringTable[2]);
            	DerOutputStream temp = new DerOutputStream();
                temp.putOctetString(responseToken);
    	        fieldList.add(new DerValue(
                                   DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)0x03),temp.toByteArray()));
        	}
	}
	// The list is copied to a typed array for `putSequence`, which adds the SEQUENCE header. With
	// every field null, the result is an empty SEQUENCE.
	DerValue fields[] = new DerValue[fieldList.size()];
	fieldList.toArray(fields);
	DerOutputStream initToken = new DerOutputStream();
	initToken.putSequence(fields);

	return initToken.toByteArray();
    }

    public Integer getNegState() {
	return this.negState;
    }

    public Oid getSupportedMech() {
	return this.supportedMech;
    }

    public byte[] getResponseToken() {
	return this.responseToken;
    }

    public byte[] getMechListMIC() {
	return this.mechListMIC;
    }

    /**
     * Labels from `stringTable` precede each field that is present. Absent fields are skipped, and
     * a header and a trailer enclose the text.
     */
    @Override
    public String toString() {

        StringBuffer buffer = new StringBuffer();
        buffer.append(stringTable[6]);
        if (this.negState != null)
            buffer.append(stringTable[8] + this.negState.toString());

        if (this.supportedMech != null)
            buffer.append(stringTable[5] + this.supportedMech.toString());

        if (this.responseToken != null)
            buffer.append(stringTable[4] + hexDump(this.responseToken));

        if (this.mechListMIC != null)
            buffer.append(stringTable[7] + hexDump(this.mechListMIC));

        buffer.append(stringTable[3]);

        return buffer.toString();
    }

    /**
     * Uses a single static encoder that all instances share.
     */
    private String hexDump(byte[] token) {
        return hexDumper.encode(token).toString();
    }

    private static final String[] stringTable;

    // Decodes the string table by XOR-ing each character with a rotating key
    static {
        // Holds the encoded text entries that the block below turns into `stringTable`.
        String rawStrings[] = {
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        }; 
        // Nine slots, matching indices 0 to 8 as used in `parse`, `encode` and `toString`.
        stringTable = new String[9]; 
        for (int i = 0; i < rawStrings.length; i++) { 
            char[] chars = rawStrings[i].toCharArray();
            for (int j = 0; j < chars.length; ++j) {
                int xorKey;
                // The key depends only on the character's position modulo 5 and cycles through
                // five values. For example, index 7 gives 7 % 5 = 2, so key 46. The same position
                // always gets the same key in every entry.
                switch (j % 5) {
                case 0:
                    xorKey = 44; 
                    break; 
                case 1:
                    xorKey = 24; 
                    break; 
                case 2:
                    xorKey = 46; 
                    break; 
                case 3:
                    xorKey = 29; 
                    break; 
                default:
                    xorKey = 72; 
                }
                chars[j] = (char) (chars[j] ^ xorKey);
            }
            // Each string is interned after decoding; entry i of `rawStrings` lands in slot i of
            // `stringTable`.
            stringTable[i] = new String(chars).intern();
        }
    }
}
