package com.ibm.security.jgss.mech.krb5;

import java.security.PrivilegedExceptionAction;

final class NamedMethodAction implements PrivilegedExceptionAction {

    final Class targetClass;

    /**
     * The constructor that takes the class whose public method is looked up
     *
     * @param c The Class to search.
     */
    NamedMethodAction(Class c) {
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
                key = 9;
                break;
            case 1:
                key = 76;
                break;
            case 2:
                key = 100;
                break;
            case 3:
                key = 13;
                break;
            default:
                key = 74;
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
