package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * PA-DATA ::= SEQUENCE { padata-type [1] Int32, padata-value [2] OCTET STRING }
 * (RFC 4120 5.2.7), and the salt and string-to-key parameters that the KDC
 * gives in PA-ETYPE-INFO2 (RFC 4120 5.2.7.5) or PA-ETYPE-INFO (5.2.7.4).
 */
public class PAData {
    public static final int PA_ETYPE_INFO = 11;
    public static final int PA_ETYPE_INFO2 = 19;

    private final int type;
    private final byte[] value;

    /** A salt and its string-to-key parameters, each null when not given. */
    public static class SaltAndParams {
        public final String salt;
        public final byte[] params;

        public SaltAndParams(String salt, byte[] params) {
            this.salt = salt;
            this.params = params;
        }
    }

    public PAData(int type, byte[] value) {
        this.type = type;
        this.value = value;
    }

    public PAData(DerValue encoding) throws IOException, Asn1Exception {
        DerValue[] f = encoding.getExplicitFields(3);
        if (f[1] == null || f[2] == null) {
            throw new Asn1Exception(Krb5.ASN1_MISSING_FIELD);
        }
        type = f[1].getInteger();
        value = f[2].getOctetString();
    }

    /** Parses METHOD-DATA ::= SEQUENCE OF PA-DATA. */
    public static PAData[] parseSequence(DerValue encoding) throws IOException, Asn1Exception {
        DerValue[] values = encoding.getSequence();
        PAData[] pas = new PAData[values.length];
        for (int i = 0; i < values.length; i++) {
            pas[i] = new PAData(values[i]);
        }
        return pas;
    }

    public byte[] asn1Encode() {
        return new DerOutputStream().putExplicit(1, new DerOutputStream().putInteger(type))
                .putExplicit(2, new DerOutputStream().putOctetString(value)).toSequence();
    }

    /**
     * The first etype the KDC offers in PA-ETYPE-INFO2, else in
     * PA-ETYPE-INFO; 0 when it offers none.
     */
    public static int getPreferredEType(PAData[] pas) throws IOException {
        for (int infoType : new int[] {PA_ETYPE_INFO2, PA_ETYPE_INFO}) {
            for (DerValue entry : entries(pas, infoType)) {
                return entry.getExplicitFields(3)[0].getInteger();
            }
        }
        return 0;
    }

    /**
     * The salt and parameters the KDC gives for the etype, from
     * PA-ETYPE-INFO2, else PA-ETYPE-INFO; never null.
     */
    public static SaltAndParams getSaltAndParams(int etype, PAData[] pas) {
        try {
            for (int infoType : new int[] {PA_ETYPE_INFO2, PA_ETYPE_INFO}) {
                for (DerValue entry : entries(pas, infoType)) {
                    DerValue[] f = entry.getExplicitFields(3);
                    if (f[0] == null || f[0].getInteger() != etype) {
                        continue;
                    }
                    String salt = f[1] == null ? null : infoType == PA_ETYPE_INFO2 ? f[1].getGeneralString()
                            : new String(f[1].getOctetString(), StandardCharsets.UTF_8);
                    return new SaltAndParams(salt, f[2] == null ? null : f[2].getOctetString());
                }
            }
        } catch (IOException e) {
            // a malformed entry gives no salt
        }
        return new SaltAndParams(null, null);
    }

    private static DerValue[] entries(PAData[] pas, int infoType) throws IOException {
        if (pas != null) {
            for (PAData pa : pas) {
                if (pa.type == infoType && pa.value != null) {
                    return new DerInputStream(pa.value).getSequence(1);
                }
            }
        }
        return new DerValue[0];
    }
}
