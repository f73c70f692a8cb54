package com.ibm.security.krb5;

import com.ibm.security.jgss.mech.krb5.Krb5Util;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.Krb5;
import com.ibm.security.krb5.internal.PAData;
import com.ibm.security.krb5.internal.ccache.Credentials2;
import com.ibm.security.krb5.internal.crypto.EncryptionType;

import java.io.IOException;
import java.util.Arrays;

import javax.security.auth.kerberos.KeyTab;

/**
 * This class is used to build and send the Kerberos 5 KRB_AS-REQ and to
 * process the reply.
 * 
 * The client and either a password or a keytab must be supplied when the
 * KrbAsReqBuilder is created. The optional fields are those set using the
 * setter methods defined in this class; they can only be set before action()
 * is called.
 * 
 * An IllegalStateException is thrown any time a getter method is called
 * before action() or after a destroy() call.
 *
 * <p>
 * Encryption keys can be obtained after action() as follows:
 * 
 * <pre>
 * keys = krbAsReqBuilder.getKeys();
 * </pre>
 */

public class KrbAsReqBuilder {
	private KDCOptions options;
	private PrincipalName client;
	private PrincipalName target;
	private KerberosTime startTime;
	private KerberosTime endTime;
	private KerberosTime renewTill;
	private HostAddresses addresses;
	private final char[] password; // only one of these two is used.
	private final KeyTab keyTab; // should use keyTab if not null
	private PAData[] preAuthData;
	int etypes[];

	// Intermediate objects
	private KrbAsReq request;
	private KrbAsRep reply;

	private static Krb5Debug debug;

	private BuilderState state;

	private static final String[] strings;

	static {
		String[] encoded = new String[] { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
		for (int i = 0; i < encoded.length; i++) {
			encoded[i] = decode(encoded[i]);
		}
		strings = encoded;
		debug = new Krb5Debug(strings[15] + Thread.currentThread().getName() + strings[16]);
	}

	// The class's string constants are stored XOR-masked with a five-value key
	private static String decode(String s) {
		int[] mask = { 105, 86, 69, 35, 126 };
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			chars[i] = (char) (chars[i] ^ mask[i % 5]);
		}
		return new String(chars).intern();
	}

	private void setClient(PrincipalName c) throws KrbException {
		// Make sure client realm is not null
		if (c.getRealm() == null) {
			c.setRealm(Config.getInstance().getDefaultRealm());
		}
		client = c;
		state = BuilderState.INIT;
	}

	public KrbAsReqBuilder(PrincipalName client, KeyTab keyTab) throws KrbException {
		setClient(client);
		this.keyTab = keyTab;
		this.password = null;
	}

	public KrbAsReqBuilder(PrincipalName client, char[] password) throws KrbException {
		setClient(client);
		this.password = password.clone(); // save the password
		this.keyTab = null;
	}

	public EncryptionKey[] getKeys() throws KrbException {
		checkState(BuilderState.REQ_OK, strings[13]);
		if (password == null) {
			throw new IllegalStateException(strings[11]);
		}
		int[] eTypes = EncryptionType.getDefaults(strings[12]);
		EncryptionKey[] encKeyList = new EncryptionKey[eTypes.length];
		String salt = null;

		// Calculate the keys that match the eTypes we are interested in
		for (int i = 0; i < eTypes.length; i++) {
			PAData.SaltAndParams snk; // Salt and params
			snk = PAData.getSaltAndParams(eTypes[i], preAuthData);
			if (snk.salt != null) {
				salt = snk.salt;
			}
			if (snk.salt != null) {
				encKeyList[i] = EncryptionKey.acquireSecretKey(password, snk.salt, eTypes[i], snk.params);
			}
		}

		// In case none of the preAuthData items have a salt we have to come up
		// with one of our own
		if (salt == null) {
			salt = client.getSalt();
		}

		// Fill in the rest of the eTypes with default salt
		for (int i = 0; i < eTypes.length; i++) {
			if (encKeyList[i] != null) {
				continue; // It has been completed previously
			}
			PAData.SaltAndParams snk; // Salt and params
			snk = PAData.getSaltAndParams(eTypes[i], preAuthData);
			encKeyList[i] = EncryptionKey.acquireSecretKey(password, salt, eTypes[i], snk.params);
		}
		return encKeyList;
	}

	public void setOptions(KDCOptions options) {
		checkState(BuilderState.INIT, strings[8]);
		this.options = options;
	}

	public void setTarget(PrincipalName target) {
		checkState(BuilderState.INIT, strings[3]);
		this.target = target;
	}

	public void setAddresses(HostAddresses addresses) {
		checkState(BuilderState.INIT, strings[14]);
		this.addresses = addresses;
	}

	private KrbAsReq buildRequest(EncryptionKey key) throws KrbException, IOException {
		int[] etypes;
		if (password != null) {
			etypes = EncryptionType.getDefaults(strings[4]);
		} else {
			EncryptionKey[] encryptionKeys = Krb5Util.keysFromJavaxKeyTab(keyTab, client);
			etypes = EncryptionType.getDefaults(strings[5], encryptionKeys);
			for (EncryptionKey keyTabKey : encryptionKeys) {
				keyTabKey.destroy();
			}
		}
		return new KrbAsReq(key, options, client, target, startTime, endTime, renewTill, etypes, addresses);
	}

	private KrbAsReqBuilder handleReply() throws KrbException, Asn1Exception, IOException {
		if (keyTab != null) {
			reply.decryptUsingKeyTab(keyTab, request, client);
		} else {
			reply.decryptUsingPassword(password, request, client);
		}
		if (reply.getPA() == null) {
			return this;
		}
		if (preAuthData == null || preAuthData.length == 0) {
			preAuthData = reply.getPA();
		} else {
			int num = reply.getPA().length;
			if (num > 0) {
				int len = preAuthData.length;
				preAuthData = Arrays.copyOf(preAuthData, preAuthData.length + num);
				System.arraycopy(reply.getPA(), 0, preAuthData, len, num);
			}
		}
		return this;
	}

	private KrbAsReqBuilder sendRequest() throws KrbException, IOException {
		boolean retry = false;
		EncryptionKey key = null;
		KdcComm comm = new KdcComm(client.getRealmAsString());
		while (true) {
			try {
				request = buildRequest(key);
				reply = new KrbAsRep(comm.send(request.asn1Encode()));
				return this;
			} catch (KrbException ke) {
				// Retry once with pre-authentication on return codes 24 and 25
				if (!retry && (ke.returnCode() == Krb5.KDC_ERR_PREAUTH_FAILED || ke.returnCode() == Krb5.KDC_ERR_PREAUTH_REQUIRED)) {
					debug.out(Krb5Debug.AS, strings[6]);
					retry = true;
					KRBError error = ke.getError();
					if (password == null) {
						EncryptionKey[] encryptionKeys = Krb5Util.keysFromJavaxKeyTab(keyTab, client);
						key = EncryptionKey.findKey(error.getEType(), encryptionKeys);
						if (key != null) {
							key = (EncryptionKey) key.clone();
						}
						for (EncryptionKey keyTabKey : encryptionKeys) {
							keyTabKey.destroy();
						}
					} else {
						PAData.SaltAndParams snp = PAData.getSaltAndParams(error.getEType(), error.getPA());
						String salt = (snp.salt == null) ? client.getSalt() : snp.salt;
						if (error.getEType() == 0) {
							// No etype given by the KDC, use the first default one
							key = EncryptionKey.acquireSecretKey(password, salt,
									EncryptionType.getDefaults(strings[7])[0], null);
						} else {
							key = EncryptionKey.acquireSecretKey(password, salt, error.getEType(), snp.params);
						}
					}
					preAuthData = error.getPA();
					continue;
				}
				throw ke;
			}
		}
	}

	public KrbAsReqBuilder action() throws KrbException, Asn1Exception, IOException {
		checkState(BuilderState.INIT, strings[0]);
		state = BuilderState.REQ_OK;
		return sendRequest().handleReply();
	}

	/**
	 * Return a set of Kerberos v5 credentials that can be used for the
	 * application.
	 * 
	 * @return a {@link Credentials} instance
	 */
	public Credentials getCreds() throws Exception {
		checkState(BuilderState.REQ_OK, strings[10]);
		return reply.getCreds();
	}

	/**
	 * Return a set of Kerberos v5 credentials that can be used for the
	 * application.
	 * 
	 * @return a {@link Credentials2} instance
	 */
	public Credentials2 getCCreds() {
		checkState(BuilderState.REQ_OK, strings[9]);
		return reply.getCCreds();
	}

	/**
	 * Destroy internal state of this KrbAsReqBuilder instance.
	 */
	public void destroy() {
		state = BuilderState.DESTROYED;
	}

	private void checkState(BuilderState expected, String errMsg) {
		if (state != expected) {
			throw new IllegalStateException(errMsg + strings[2] + expected + strings[1]);
		}
	}

}
