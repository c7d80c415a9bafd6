package fr.lorlerex.oceanotron.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Conversions between separated strings and lists.
 */
public class CollectionUtil {

    private CollectionUtil() {
    }

    /**
     * Splits the string on the separator, a regular expression ("\\s*,\\s*"), into a list that
     * may be changed. A null or empty string gives an empty list.
     */
    public static List<String> stringToList(String string, String separator) {
        return string == null || string.isEmpty() ? new ArrayList<String>()
                : new ArrayList<String>(Arrays.asList(string.split(separator)));
    }

    /** Joins the strings with the separator: [TEMP, PSAL] and "," give "TEMP,PSAL". */
    public static String listToString(Collection<String> list, String separator) {
        return String.join(separator, list);
    }
}
