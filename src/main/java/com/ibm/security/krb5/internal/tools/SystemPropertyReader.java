/*
 * Reads a single system property as a privileged action, using a name unmasked once in the static
 * block.
 */
package com.ibm.security.krb5.internal.tools;

import java.security.PrivilegedAction;

class SystemPropertyReader
  implements PrivilegedAction
{
  private static final String propertyName;
  final Krb5ToolOptions owner;

  static
  {
    // the property name is stored XOR-masked
    char[] chars = "".toCharArray();
    int i = 0;
    while (i < chars.length) {
      // The key cycles every five characters, with index i taking key character i mod 5.
      chars[i] = (char)(chars[i] ^ "F^\022_\023".charAt(i % 5));
      i++;
    }
    propertyName = new String(chars).intern();
  }

  SystemPropertyReader(Krb5ToolOptions owner)
  {
    this.owner = owner;
  }

  public Object run()
  {
    // The result is null if the property is not set.
    return System.getProperty(propertyName);
  }
}
