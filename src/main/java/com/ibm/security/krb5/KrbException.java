package com.ibm.security.krb5;

import com.ibm.security.jgss.i18n.I18NResource;
import com.ibm.security.jgss.i18n.PropertyResource;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.Krb5;

/**
 * This class encapsulates an error code and an error message returned by
 * Kerberos operations.
 */
public class KrbException extends Exception {
	private static final long serialVersionUID = 2128533996461728859L;
	private int returnCode; // Kerberos error code
	private String message; // Specified error message (if any)
	private String className; // The Class's name of the class where this
								// KrbException was issued.
	private KRBError krbError = null;

	private static final String[] strings;

	static {
		String[] encoded = new String[] { "", "", "", "", "", "", "", "" };
		for (int i = 0; i < encoded.length; i++) {
			encoded[i] = decode(encoded[i]);
		}
		strings = encoded;
	}

	// The class's string constants are stored XOR-masked with a five-value key
	private static String decode(String s) {
		int[] mask = { 76, 46, 80, 19, 102 };
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			chars[i] = (char) (chars[i] ^ mask[i % 5]);
		}
		return new String(chars).intern();
	}

	protected KrbException(String cName, int rCode) {
		this(rCode);
		if (cName != null) {
			className = cName;
		}
	}

	protected KrbException(String cName, String s, Object[] args) {
		this(s, args);
		if (cName != null) {
			className = cName;
		}
	}

	protected KrbException(String cName, int rCode, String s, Object[] args) {
		this(rCode, s, args);
		if (cName != null) {
			className = cName;
		}
	}

	protected KrbException(String cName, String literal, boolean isLiteral) {
		this(literal, isLiteral);
		if (cName != null) {
			className = cName;
		}
	}

	/**
	 * Instantiates a KrbException which simply has a informative message but
	 * does not specify an additional error code.
	 * 
	 * @param s
	 *            the name of a key in the Kerberos error properties file
	 * @param args
	 *            arguments to the argument required by the base string
	 */
	public KrbException(String s, Object[] args) {
		className = strings[1];
		if (s != null) {
			PropertyResource pr = PropertyResource.getExceptionInstance();
			if (args != null) {
				message = pr.getFormattedString(s, args);
			} else {
				message = pr.getString(s);
			}
		}
	}

	/**
	 * Instantiates an KrbException associated with an errorCode. A error
	 * message is acquired from the exception properties.
	 * 
	 * @param errorCode
	 *            a KRB5 error code
	 */
	public KrbException(int errorCode) {
		className = strings[0];
		returnCode = errorCode;
		message = errorMessage(errorCode);
	}

	/**
	 * Instantiates an KrbException with an error code and a KRBError object.
	 * 
	 * @param errorCode
	 *            a KRB5 error code
	 */
	public KrbException(int errorCode, KRBError error) {
		className = strings[4];
		returnCode = errorCode;
		message = errorMessage(returnCode);
		krbError = error;
	}

	/**
	 * Instantiates an KrbException using a specified error code and an
	 * additional error message.
	 * 
	 * @param errorCode
	 *            a KRB5 error code
	 * @param s
	 *            the name of a key in the Kerberos error properties file
	 * 
	 * @param args
	 *            arguments to the message format specified referenced indicated
	 *            by 's'.
	 */
	public KrbException(int errorCode, String s, Object[] args) {
		this(s, args);
		returnCode = errorCode;
	}

	/**
	 * Instantiates an KrbException using a specified error code and an
	 * additional error message.
	 * 
	 * @param errorCode
	 *            a KRB5 error code
	 * @param msg
	 *            the literal message or the name of a key in the Kerberos
	 *            error properties file
	 * @param keyed
	 *            if true, msg is used as a literal message, otherwise it is
	 *            treated as a key
	 */
	public KrbException(int errorCode, String msg, boolean keyed) {
		className = strings[7];
		if (keyed) {
			message = msg;
		} else {
			PropertyResource pr = PropertyResource.getExceptionInstance();
			message = pr.getString(msg);
		}
		returnCode = errorCode;
	}

	/**
	 * Instantiates an KrbException using a specified error message but does not
	 * specify an error code.
	 * 
	 * @param msg
	 *            the text of the message (if keyed true) or the key in a
	 *            properties table (if keyed false).
	 * @param keyed
	 *            if true msg is a literal message otherwise msg is a key.
	 */
	public KrbException(String msg, boolean keyed) {
		className = strings[2];
		if (keyed) {
			message = msg;
		} else {
			PropertyResource pr = PropertyResource.getExceptionInstance();
			message = pr.getString(msg);
		}
	}

	/**
	 * Instantiates an KrbException using a specified error message but does not
	 * specify an error code.
	 * 
	 * @param s
	 *            the name of a key in the given resource
	 * 
	 * @param args
	 *            arguments to the message format specified referenced indicated
	 *            by 's'.
	 * @param bdl
	 *            the resource the message is looked up in
	 */
	public KrbException(String s, Object[] args, I18NResource bdl) {
		className = strings[3];
		if (s == null || bdl == null) {
			return; // no message
		}
		if (args != null) {
			message = bdl.getFormattedString(s, args);
		} else {
			message = bdl.getString(s);
		}
	}

	/**
	 * Instantiates an KrbException using a specified error code and an
	 * additional error message.
	 * 
	 * @param errorCode
	 *            a KRB5 error code
	 * @param s
	 *            the name of a key in the given resource
	 * 
	 * @param args
	 *            arguments to the message format specified referenced indicated
	 *            by 's'.
	 * @param bdl
	 *            the resource the message is looked up in
	 */
	public KrbException(int errorCode, String s, Object[] args, I18NResource bdl) {
		this(s, args, bdl);
		returnCode = errorCode;
	}

	/**
	 * Instantiates an KrbException using a specified error code and an
	 * additional error message.
	 * 
	 * @param cName
	 *            the classname
	 * @param errorCode
	 *            a KRB5 error code
	 * @param extMsg
	 *            an extended error message
	 */
	protected KrbException(String cName, int errorCode, String extMsg) {
		this(errorCode);
		if (cName != null) {
			className = cName;
		}
		StringBuffer p = new StringBuffer();
		p.append(message);
		p.append(" ");
		p.append(extMsg);
		message = p.toString();
		returnCode = errorCode;
	}

	/**
	 * Returns the Kerberos v5 return code for the error.
	 * 
	 * @return an integer value, which may be used with property files
	 */
	public int returnCode() {
		return returnCode;
	}

	/**
	 * Returns a human readable description of the error
	 * 
	 * @return String that describes the error.
	 */
	public String returnCodeMessage() {
		return errorMessage(returnCode);
	}

	public static String errorMessage(int rCode) {
		PropertyResource pr = PropertyResource.getExceptionInstance();
		String key = Krb5.getErrorMessageKey(rCode);
		return (key != null) ? pr.getString(key) : null;
	}

	/**
	 * Returns a String that represent the KrbException instance.
	 * 
	 * @return String that describes the state of the KrbException object.
	 */
	public String toString() {
		PropertyResource pr = PropertyResource.getGeneralInstance();
		if (message != null) {
			return pr.getFormattedString(strings[5], new Object[] { className,
				new Integer(returnCode),
				message });
		} else {
			return pr.getFormattedString(strings[6], new Object[] { className,
				new Integer(returnCode) });
		}
	}

	/**
	 * Returns a detail error message if the message instance has been created
	 * using an error message; otherwise null is returned.
	 * 
	 * @return an error message or null
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * Get the error message (KRB_ERROR data type)
	 * 
	 * @return a KRBError object, may be null
	 */
	public KRBError getError() {
		return krbError;
	}

	public int hashCode() {
		int hashCodeVal = 17;
		hashCodeVal = 37 * hashCodeVal + returnCode;
		if (krbError != null) {
			hashCodeVal = 37 * hashCodeVal + krbError.hashCode();
		}
		return hashCodeVal;
	}

	public boolean equals(Object kExObj) {
		if (this == kExObj) {
			return true;
		}
		if (!(kExObj instanceof KrbException)) {
			return false;
		}
		KrbException kEx = (KrbException) kExObj;
		if (returnCode != kEx.returnCode) {
			return false;
		}
		return (krbError == null) ? kEx.krbError == null : krbError.equals(kEx.krbError);
	}
}
