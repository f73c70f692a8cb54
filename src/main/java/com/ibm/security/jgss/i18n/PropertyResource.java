/*
 * Serves texts from two properties bundles, a general one and an exception one. Each is loaded
 * once when the class is initialised and shared through its getter.
 */
package com.ibm.security.jgss.i18n;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Texts from a properties bundle shipped with the classes. A key the bundle
 * lacks gives the key itself, formatted with the arguments.
 */
public class PropertyResource implements I18NResource {
    private static final PropertyResource general = new PropertyResource("com.ibm.security.jgss.i18n.General");
    private static final PropertyResource exception = new PropertyResource("com.ibm.security.jgss.i18n.Exception");

    private final ResourceBundle bundle;

    private PropertyResource(String bundleName) {
        bundle = ResourceBundle.getBundle(bundleName);
    }

    public static PropertyResource getGeneralInstance() {
        return general;
    }

    public static PropertyResource getExceptionInstance() {
        return exception;
    }

    @Override
    public String getString(String key) {
        try {
            return bundle.getString(key);
        } catch (MissingResourceException | NullPointerException e) {
            return key;
        }
    }

    @Override
    public String getFormattedString(String key, Object[] args) {
        String pattern = getString(key);
        // For example, a pattern "bad {0}" with args {"x"} gives "bad x".
        return pattern == null ? null : MessageFormat.format(pattern, args);
    }
}
