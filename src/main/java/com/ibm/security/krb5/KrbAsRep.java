/*
 * Parses the KDC's reply to an AS request and, given the client's password or keytab, decrypts its
 * encrypted part into Credentials. The constructor only checks and splits the outer message, and
 * it throws a KRB-ERROR as an exception before anything else is read. One of the two decrypt
 * methods must run next: until decrypt has filled creds, getCreds returns null and getCCreds wraps
 * null. The nonce in the decrypted part is matched against the request's nonce, which ties the
 * reply to that request.
 */
package com.ibm.security.krb5;

import com.ibm.security.jgss.mech.krb5.Krb5Util;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.Krb5;
import com.ibm.security.krb5.internal.KrbApErrException;
import com.ibm.security.krb5.internal.PAData;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.TicketFlags;
import com.ibm.security.krb5.internal.ccache.Credentials2;
import com.ibm.security.util.DerValue;

import java.io.IOException;

import javax.security.auth.kerberos.KeyTab;

/**
 * The KDC's answer to an AS-REQ: AS-REP ::= [APPLICATION 11] KDC-REP
 * { pvno [0], msg-type [1], padata [2] OPTIONAL, crealm [3], cname [4],
 * ticket [5], enc-part [6] } (RFC 4120 5.4.2), or a KRB-ERROR, which is
 * thrown as a KrbException that carries it.
 */
class KrbAsRep {
    private static final int KRB_AS_REP = 11;
    private static final int KEY_USAGE_AS_REP_ENCPART = 3;

    private PAData[] pa;
    private final PrincipalName cname;
    private final Ticket ticket;
    private final EncryptedData encPart;
    private Credentials creds;

    KrbAsRep(byte[] reply) throws KrbException, IOException {
        DerValue value = new DerValue(reply);
        if (value.isApplication((byte) KRBError.KRB_ERROR)) {
            KRBError error = new KRBError(value);
            throw new KrbException(error.getErrorCode(), error);
        }
        if (!value.isApplication((byte) KRB_AS_REP)) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
        // Fields come back indexed by their context tag; pvno and msg-type are not read.
        DerValue[] f = value.getData().getDerValue().getExplicitFields(7);
        if (f[3] == null || f[4] == null || f[5] == null || f[6] == null) {
            throw new Asn1Exception(Krb5.ASN1_MISSING_FIELD);
        }
        // Kept because the pre-authentication data may carry the salt and parameters for deriving
        // the password key.
        pa = f[2] == null ? null : PAData.parseSequence(f[2]);
        cname = new PrincipalName(f[4], new Realm(f[3]));
        ticket = new Ticket(f[5]);
        encPart = new EncryptedData(f[6]);
    }

    void decryptUsingPassword(char[] password, KrbAsReq req, PrincipalName client) throws KrbException, IOException {
        int etype = encPart.getEType();
        // A salt from the reply's PA-DATA for this etype wins; otherwise the client's default
        // salt, the realm followed by the name components, is used.
        PAData.SaltAndParams snp = PAData.getSaltAndParams(etype, pa);
        String salt = snp.salt == null ? client.getSalt() : snp.salt;
        EncryptionKey key = EncryptionKey.acquireSecretKey(password, salt, etype, snp.params);
        try {
            decrypt(key, req);
        } finally {
            // The derived key is destroyed even when decryption fails.
            key.destroy();
        }
    }

    void decryptUsingKeyTab(KeyTab keyTab, KrbAsReq req, PrincipalName client) throws KrbException, IOException {
        EncryptionKey[] keys = Krb5Util.keysFromJavaxKeyTab(keyTab, client);
        // Only a keytab key of the same etype as the encrypted part can be used to decrypt it.
        EncryptionKey key = EncryptionKey.findKey(encPart.getEType(), keys);
        if (key == null) {
            throw new KrbException(Krb5.KDC_ERR_ETYPE_NOSUPP);
        }
        decrypt(key, req);
        for (EncryptionKey k : keys) {
            k.destroy();
        }
    }

    // EncASRepPart ::= [APPLICATION 25] EncKDCRepPart; [APPLICATION 26] is accepted too
    private void decrypt(EncryptionKey key, KrbAsReq req) throws KrbException, IOException {
        // Key usage 3 is RFC 4120's number for the AS-REP encrypted part, the usage the KDC
        // encrypts it under.
        DerValue value = new DerValue(encPart.decrypt(key, KEY_USAGE_AS_REP_ENCPART));
        if (!value.isApplication((byte) 25) && !value.isApplication((byte) 26)) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
        DerValue[] f = value.getData().getDerValue().getExplicitFields(13);
        // Required here: key, nonce, flags, authtime, endtime, srealm and sname; starttime,
        // renew-till and caddr may be absent.
        if (f[0] == null || f[2] == null || f[4] == null || f[5] == null || f[7] == null
                || f[9] == null || f[10] == null) {
            throw new Asn1Exception(Krb5.ASN1_MISSING_FIELD);
        }
        // A nonce other than the one sent means the reply does not answer this request, so it is
        // reported as a modified message.
        if (f[2].getInteger() != req.getAsReq().getBody().getNonce()) {
            throw new KrbApErrException(Krb5.KRB_AP_ERR_MODIFIED);
        }
        KerberosTime authTime = new KerberosTime(f[5]);
        // A missing starttime falls back to authtime; the server name takes srealm as its realm,
        // while the client name keeps the crealm parsed in the constructor.
        creds = new Credentials(ticket, cname, new PrincipalName(f[10], new Realm(f[9])), new EncryptionKey(f[0]),
                new TicketFlags(f[4]), authTime, f[6] == null ? authTime : new KerberosTime(f[6]),
                new KerberosTime(f[7]), f[8] == null ? null : new KerberosTime(f[8]),
                f[11] == null ? null : new HostAddresses(f[11]));
    }

    PAData[] getPA() {
        return pa;
    }

    Credentials getCreds() {
        return creds;
    }

    Credentials2 getCCreds() {
        return new Credentials2(creds);
    }
}
