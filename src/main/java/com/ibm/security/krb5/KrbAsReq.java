/*
 * Builds a Kerberos AS request from the client and service principals, ticket times, encryption
 * types and addresses. The constructor rejects certain KDC option bits and drops start or renew
 * times whose flags are unset. It can add pre-authentication data holding an encrypted timestamp,
 * fills in defaults for addresses, service name and end time, and then wraps the body in an ASReq.
 * Debug and error texts come from a table decoded once when the class loads. Code in the same
 * package can read the built request back or ASN.1-encode it.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.ASReq;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.KDCReqBody;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.Krb5;
import com.ibm.security.krb5.internal.PAData;
import com.ibm.security.krb5.internal.PAEncTSEnc;
import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.krb5.internal.crypto.Nonce;

import java.io.IOException;

public class KrbAsReq {

   private ASReq asReq;
   private static final String[] messages;

   static {
      // The message texts are stored XOR-encoded with a repeating five-value key.
      String[] encoded = new String[] {"", "", "", "", "", "", "", "", "", "", "", ""};
      // The texts are decoded into a separate array, and the final field is assigned only once the
      // whole table is ready.
      String[] decoded = new String[encoded.length];

      for(int index = 0; index < encoded.length; index++) {
         char[] chars = encoded[index].toCharArray();

         for(int i = 0; i < chars.length; i++) {
            int key;
            switch(i % 5) {
            case 0:
               key = 97;
               break;
            case 1:
               key = 121;
               break;
            case 2:
               key = 60;
               break;
            case 3:
               key = 127;
               break;
            default:
               key = 116;
               break;
            }

            chars[i] = (char)(chars[i] ^ key);
         }

         decoded[index] = (new String(chars)).intern();
      }

      messages = decoded;
   }

   public KrbAsReq(EncryptionKey key, KDCOptions options, PrincipalName cname, PrincipalName sname, KerberosTime from, KerberosTime till, KerberosTime rtime, int[] eTypes, HostAddresses addresses) throws KrbException, IOException {
      // The debug prefix includes the current thread's name, so output from concurrent requests
      // can be told apart.
      Krb5Debug krb5Debug = new Krb5Debug(messages[7] + Thread.currentThread().getName() + messages[0]);
      if(options == null) {
         options = new KDCOptions();
      }

      // If any of option bits 2, 4, 28, 30 or 31 is set, the request is refused. The debug line
      // names each bit that was set before the exception is thrown.
      if(options.get(2) || options.get(4) || options.get(28) || options.get(30) || options.get(31)) {
         StringBuilder builder = new StringBuilder().append(messages[3]);
         builder.append(options.get(2) ? messages[6] : "");
         builder.append(options.get(4) ? messages[8] : "");
         builder.append(options.get(28) ? messages[2] : "");
         builder.append(options.get(30) ? messages[10] : "");
         builder.append(options.get(31) ? messages[4] : "");
         krb5Debug.out(Krb5Debug.AS, builder.toString());
         throw new KrbException(Krb5.KRB_AP_ERR_REQ_OPTIONS);
      }

      // A start time is kept only when option bit 6 is set; otherwise it is silently discarded.
      if(!options.get(6) && from != null) {
         from = null;
      }

      // A renew-till time without the RENEWABLE flag is discarded in the same way.
      if(!options.get(KDCOptions.RENEWABLE) && rtime != null) {
         rtime = null;
      }

      PAData[] paData = null;
      // A null key means no pre-authentication data is sent. Otherwise the current timestamp
      // encoding is encrypted under the key and becomes the single PAData entry.
      if(key != null) {
         krb5Debug.out(Krb5Debug.AS, messages[9]);
         byte[] encodedTimestamp = (new PAEncTSEnc()).asn1Encode();
         EncryptedData encryptedData = new EncryptedData(key, encodedTimestamp, 1);
         paData = new PAData[1];
         paData[0] = new PAData(2, encryptedData.asn1Encode());
      }

      // The client realm is required because it also serves as the request realm in the body.
      if(cname.getRealm() == null) {
         throw new RealmException(Krb5.REALM_NULL, messages[1]);
      }

      krb5Debug.out(Krb5Debug.AS, messages[11]);
      // Local addresses are looked up only when the caller supplied none and the configuration
      // enables addresses; otherwise addresses may stay null.
      if(addresses == null && Config.getInstance().useAddresses()) {
         addresses = HostAddresses.getLocalAddresses();
      }

      if(sname == null) {
         // The default service principal is a fixed prefix joined to the client's realm, created
         // with name type 2.
         sname = new PrincipalName(messages[5] + cname.getRealmAsString(), 2);
      }

      if(till == null) {
         till = new KerberosTime(0L);
      }

      // Each request gets a fresh nonce from Nonce.value().
      KDCReqBody body = new KDCReqBody(options, cname, cname.getRealm(), sname, from, till, rtime, Nonce.value(), eTypes, addresses, null, null);
      this.asReq = new ASReq(paData, body);
   }

   ASReq getAsReq() {
      return this.asReq;
   }

   byte[] asn1Encode() throws IOException, Asn1Exception {
      return this.asReq.asn1Encode();
   }
}
