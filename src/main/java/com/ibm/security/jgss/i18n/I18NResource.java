package com.ibm.security.jgss.i18n;

/**
 * A source of translated texts, looked up by key.
 */
public interface I18NResource {

    String getString(String key);

    String getFormattedString(String key, Object[] args);
}
