/*
 * Copies an array into a new, growable ArrayList.
 */
package androidx.base;

import java.util.ArrayList;
import java.util.Arrays;

public final class ListUtils {
    public static ArrayList<String> asList(String[] items) {
        return new ArrayList<>(Arrays.asList(items));
    }
}
