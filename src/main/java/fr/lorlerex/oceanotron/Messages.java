/*
 * Looks up keyed texts of the "messages" bundle, held in one static field, and fills their
 * {0}-style placeholders from the arguments.
 */
package fr.lorlerex.oceanotron;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {
    
    private static final java.lang.String BUNDLE_NAME = "messages";

    private static ResourceBundle resourceBundle = ResourceBundle.getBundle(BUNDLE_NAME);

    private Messages() {
    }

    public static java.lang.String getString(java.lang.String key, Object... args) {
        // Refetched when the default locale no longer matches the bundle's own.
        if (!resourceBundle.getLocale().equals(Locale.getDefault())) {
            resourceBundle = ResourceBundle.getBundle(BUNDLE_NAME);
        }
        try {
            return MessageFormat.format(resourceBundle.getString(key), args);
        } catch (MissingResourceException e) {
            // A missing key gives the key between exclamation marks, e.g. "!title!".
            return '!' + key + '!';
        }
    }
}
