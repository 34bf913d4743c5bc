/*
 * Treats null and the zero-length string alike as empty; whitespace counts as text.
 */
package mobi.melvevo.cloudvpn.resources;

public class Validator {

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
