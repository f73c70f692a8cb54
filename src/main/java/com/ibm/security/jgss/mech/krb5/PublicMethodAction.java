package com.ibm.security.jgss.mech.krb5;

import java.security.PrivilegedExceptionAction;

final class PublicMethodAction implements PrivilegedExceptionAction {

    final Class targetClass;

    /**
     * The constructor that takes the class whose public method is looked up
     *
     * @param c The Class to search.
     */
    PublicMethodAction(Class c) {
        targetClass = c;
    }

    /**
     * Perform the reflection work.
     *
     * @return Object The result of reflection.
     * @exception NoSuchMethodException If the class has no such public method.
     */
    public Object run() throws NoSuchMethodException {
        return targetClass.getMethod(methodName);
    }

    /**
     * Decodes a string stored XOR-masked in the class file.
     */
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
            case 0:
                key = 116;
                break;
            case 1:
                key = 68;
                break;
            case 2:
                key = 12;
                break;
            case 3:
                key = 68;
                break;
            default:
                key = 53;
                break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Name of the method that is looked up.
     */
    private static final String methodName = decode("");
}
