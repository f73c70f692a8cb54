package com.ibm.security.krb5;

/**
 * The states of a KrbAsReqBuilder: set up, request done, destroyed.
 */
enum BuilderState {
    INIT, REQ_OK, DESTROYED
}
