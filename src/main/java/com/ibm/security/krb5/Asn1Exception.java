/*
 * Defines a Kerberos exception for ASN.1 failures that carries a caller-supplied error code. Every
 * instance shares one message string, which the static initializer builds once by XOR-ing each
 * character with a key chosen by its position.
 */
package com.ibm.security.krb5;

public class Asn1Exception extends KrbException {

   private static final long serialVersionUID = -1976048972908891791L;
   private static final String message;

   static {
      // The message text is stored XOR-encoded with a repeating five-value key.
      char[] chars = "".toCharArray();

      for(int i = 0; i < chars.length; i++) {
         int key;
         // The key repeats every five characters, so positions 0, 5, 10 and so on all use the
         // first key value.
         switch(i % 5) {
         case 0:
            key = 124;
            break;
         case 1:
            key = 16;
            break;
         case 2:
            key = 13;
            break;
         case 3:
            key = 59;
            break;
         default:
            key = 80;
            break;
         }

         chars[i] = (char)(chars[i] ^ key);
      }

      // The interned result lets every instance pass the same canonical string to the superclass.
      message = (new String(chars)).intern();
   }

   public Asn1Exception(int errorCode) {
      super(message, errorCode);
   }
}
