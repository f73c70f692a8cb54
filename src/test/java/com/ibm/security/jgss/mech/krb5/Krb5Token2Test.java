/*
 * Needs a running KDC: the @BeforeClass AS exchange gets a ticket for the host service, and apReq
 * builds type 1 Krb5Token2 initial tokens from it with chosen flags, sequence number, delegated
 * credential and subkey. accept hands such a token to a JDK acceptor logged in from a keytab, so
 * the JDK checks what this code builds, and its replies and per-message tokens are read back here;
 * versionTwo parses bytes in the type 2 role.
 */
package com.ibm.security.jgss.mech.krb5;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbAsReqBuilder;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.APOptions;
import com.ibm.security.krb5.internal.KRBCred;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.util.DerValue;

import java.io.File;
import java.security.PrivilegedExceptionAction;
import java.util.Arrays;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KeyTab;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The initial context token against the JDK's own acceptor (needs scripts/kdc.sh),
 * RFC 4121 MIC and wrap tokens to and from that acceptor, version-2 token decoding
 * and the authenticator checksum data.
 */
public class Krb5Token2Test {
    static final String HOST = "host/localhost@EXAMPLE.COM";
    /**
     * Bit values of the GSS context flags, combined with | for the flags argument of apReq and
     * compared with getContextFlags.
     */
    static final int MUTUAL = 2, INTEG = 32, CONF = 16, DELEG = 1;
    static Credentials creds;
    static EncryptionKey subKey;

    @BeforeClass
    public static void aliceForHost() throws Exception {
        KrbAsReqBuilder builder = new KrbAsReqBuilder(new PrincipalName("alice"), "alicepw".toCharArray());
        builder.setTarget(new PrincipalName(HOST));
        creds = builder.action().getCreds();
        // The subkey takes the session key's etype, so tokens made under it use the same
        // encryption type as the ticket.
        subKey = new EncryptionKey(new byte[32], creds.getSessionKey().getEType(), null);
    }

    static Krb5Token2 apReq(int flags, int seq, KRBCred cred, EncryptionKey subKey) throws GSSException {
        APOptions options = new APOptions();
        options.set(APOptions.MUTUAL_REQUIRED, (flags & MUTUAL) != 0);
        return new Krb5Token2(1, options, creds, seq, null, flags, cred, subKey);
    }

    static GSSContext jdkAcceptor() throws Exception {
        KerberosPrincipal host = new KerberosPrincipal(HOST);
        Subject subject = new Subject();
        subject.getPrincipals().add(host);
        // The keytab is host.keytab beside the file named by the java.security.krb5.conf property,
        // which must be set, since new File(null) throws NullPointerException.
        String dir = new File(System.getProperty("java.security.krb5.conf")).getParent();
        subject.getPrivateCredentials().add(KeyTab.getInstance(host, new File(dir, "host.keytab")));
        // Under the Subject, createCredential finds the host principal and keytab placed in it;
        // the credential may only accept.
        return Subject.doAs(subject, (PrivilegedExceptionAction<GSSContext>) () -> {
            GSSManager m = GSSManager.getInstance();
            Oid krb5 = new Oid("1.2.840.113554.1.2.2");
            return m.createContext(m.createCredential(m.createName(HOST, new Oid("1.2.840.113554.1.2.2.1")),
                    GSSCredential.INDEFINITE_LIFETIME, krb5, GSSCredential.ACCEPT_ONLY));
        });
    }

    static byte[] accept(GSSContext ctx, Krb5Token2 token) throws Exception {
        // wrapHeader adds the GSS token framing that acceptSecContext expects around the bare
        // token; one call must establish the context.
        byte[] in = token.wrapHeader(token.getToken());
        byte[] out = ctx.acceptSecContext(in, 0, in.length);
        assertTrue(ctx.isEstablished());
        assertEquals("alice@EXAMPLE.COM", ctx.getSrcName().toString());
        return out;
    }

    static Krb5Token2 versionTwo(byte[] token) throws GSSException {
        return (Krb5Token2) new Krb5Token2(2, token, 0, token.length).duplicate();
    }

    @Test
    public void jdkAcceptsTheInitialToken() throws Exception {
        // Without the MUTUAL flag the JDK sends no reply token, so accept returns null.
        assertNull(accept(jdkAcceptor(), apReq(0, 0, null, null)));

        GSSContext ctx = jdkAcceptor();
        // 0x89abcdef is negative as a Java int, checking a sequence number with its top bit set.
        byte[] out = accept(ctx, apReq(MUTUAL | INTEG, 0x89abcdef, null, subKey));
        assertTrue(ctx.getMutualAuthState() && ctx.getIntegState());
        // the JDK's AP-REP decodes and encodes back to the same token
        byte[] apRep = Krb5Token.extractMechToken(out, 0, out.length);
        // Reading the JDK's reply in the type 2 role must classify it as an AP-REP.
        Krb5Token2 rep = versionTwo(apRep);
        assertEquals(Krb5Token2.stateApRep, rep.getMessageType());
        assertArrayEquals(apRep, new Krb5Token2(1, rep.getApRep()).getToken());
    }

    /** RFC 4121 per-message tokens under the authenticator's subkey, both ways. */
    @Test
    public void jdkReadsAndMakesPerMessageTokens() throws Exception {
        GSSContext ctx = jdkAcceptor();
        accept(ctx, apReq(INTEG | CONF, 0, null, subKey));
        byte[] msg = "a message of 29 bytes or more".getBytes();

        byte[] mic = Krb5Token3.createWrapToken(1, msg, 0, msg.length, new MessageProp(true), 0, true, subKey, null).getToken();
        // verifyMIC throws GSSException if the JDK rejects the MIC, so reaching the next line is
        // the check.
        ctx.verifyMIC(mic, 0, mic.length, msg, 0, msg.length, new MessageProp(true));
        mic = ctx.getMIC(msg, 0, msg.length, new MessageProp(true));
        Krb5Token3 received = (Krb5Token3) Krb5Token3.createWrapToken(2, mic, 0, mic.length, new MessageProp(true), 0, true, subKey, null).duplicate();
        // feed throws BAD_MIC on a mismatch, as Krb5Token3Test shows, so returning normally means
        // the JDK's MIC verified.
        received.feed(msg, 0, msg.length);

        byte[] wrapped = new Krb5WrapToken4(1, msg, 0, msg.length, new MessageProp(0, true), 0, true, subKey, null).wrap();
        MessageProp prop = new MessageProp(true);
        // The JDK must recover the plaintext and report through prop that it was encrypted.
        assertArrayEquals(msg, ctx.unwrap(wrapped, 0, wrapped.length, prop));
        assertTrue(prop.getPrivacy());
        wrapped = ctx.wrap(msg, 0, msg.length, new MessageProp(0, true));
        // The reverse direction: a token wrapped by the JDK with privacy, unwrapped here under the
        // same subkey.
        Krb5Token4 unwrapped = (Krb5Token4) new Krb5WrapToken4(2, wrapped, 0, wrapped.length, new MessageProp(true), 0, true, subKey, null).unwrap();
        assertArrayEquals(msg, unwrapped.getPayload());
        assertTrue(unwrapped.msgProp.getPrivacy());
    }

    @Test
    public void versionTwoTokensDecode() throws Exception {
        byte[] req = apReq(0, 1, null, null).getToken();
        Krb5Token2 t = versionTwo(req);
        assertEquals(Krb5Token2.stateApReq, t.getMessageType());
        // The first two bytes are the token id; the rest must equal the AP-REQ's own encoding.
        assertArrayEquals(Arrays.copyOfRange(req, 2, req.length), t.getApReq().asn1Encode());

        KRBError error = new KRBError(null, null, new KerberosTime(true), 0, 41, null, creds.getServer(), null, null);
        t = versionTwo(new Krb5Token2(1, error).getToken());
        assertEquals(Krb5Token2.stateKrbError, t.getMessageType());
        assertEquals(41, t.getKrbError().getErrorCode());

        // Changing the first token id byte gives an id that no message type has, which must fail
        // as DEFECTIVE_TOKEN.
        req[0] = 4;
        try {
            versionTwo(req);
            fail("token id 04 00");
        } catch (GSSException e) {
            assertEquals(GSSException.DEFECTIVE_TOKEN, e.getMajor());
        }
    }

    @Test
    public void checksumDataParses() throws Exception {
        KRBCred cred = new KRBCred(new Ticket[] {creds.getTicket()},
                new EncryptedData(creds.getSessionKey(), new byte[] {1, 2, 3}, 14));
        Krb5Token2 built = apReq(MUTUAL | DELEG, 5, cred, null);
        byte[] req = built.getToken();
        // cksum [3] of the authenticator [4] that the AP-REQ carries, under the session key (usage 11)
        DerValue authenticator = new DerValue(new EncryptedData(new DerValue(Arrays.copyOfRange(req, 2, req.length))
                .getData().getDerValue().getExplicitFields(5)[4]).decrypt(creds.getSessionKey(), 11));
        // Field [3] of the authenticator is its checksum, whose fields [0] and [1] are the type
        // and the checksum data.
        DerValue[] cksum = authenticator.getData().getDerValue().getExplicitFields(9)[3].getExplicitFields(2);
        assertEquals(Krb5Token2.checksumType, cksum[0].getInteger());
        byte[] data = cksum[1].getOctetString();

        Krb5Token2 t = versionTwo(req);
        // The first 24 bytes are the RFC 4121 length, 16-byte binding hash and four flag bytes, so
        // parse yields the flags and no delegated credential.
        t.parse(Arrays.copyOf(data, 24));
        assertEquals(MUTUAL | DELEG, t.getContextFlags());
        assertNull(t.getCred());
        t.parse(data);
        assertArrayEquals(cred.asn1Encode(), t.getCred().asn1Encode());
        // 20 bytes end before the flags, and one byte short cuts the delegation data; both must
        // give DEFECTIVE_TOKEN.
        for (byte[] bad : new byte[][] {Arrays.copyOf(data, 20), Arrays.copyOf(data, data.length - 1)}) {
            try {
                t.parse(bad);
                fail("defective checksum data");
            } catch (GSSException e) {
                assertEquals(GSSException.DEFECTIVE_TOKEN, e.getMajor());
            }
        }
    }
}
