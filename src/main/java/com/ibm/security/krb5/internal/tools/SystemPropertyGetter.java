/*
 * Looks up one system property inside a privileged action; the property name is unmasked once,
 * when the class loads.
 */
package com.ibm.security.krb5.internal.tools;

import java.security.PrivilegedAction;

class SystemPropertyGetter implements PrivilegedAction
{
  private static final String propertyName;
  final Krb5ToolOptions owner;

  static
  {
    // the property name is stored XOR-masked
    char[] chars = "".toCharArray();
    int i = 0;
    while (i < chars.length) {
      // The five-character key repeats, with index i using key character i mod 5.
      chars[i] = (char)(chars[i] ^ "CR\r\002\f".charAt(i % 5));
      i++;
    }
    propertyName = new String(chars).intern();
  }

  SystemPropertyGetter(Krb5ToolOptions owner)
  {
    this.owner = owner;
  }

  public Object run() {
    // Yields null when the property is unset.
    return System.getProperty(propertyName);
  }
}
