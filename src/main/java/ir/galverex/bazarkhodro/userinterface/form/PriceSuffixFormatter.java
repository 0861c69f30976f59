/*
 * Stateless helper that TextField runs over the typed text after each edit.
 */
package ir.galverex.bazarkhodro.userinterface.form;

/** Groups the digits of a typed amount by thousands with commas, e.g. "1234567" → "1,234,567". */
public class PriceSuffixFormatter {

    /** Drops everything but digits (old commas included) and regroups them. */
    public String format(String text) {
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            if (Character.isDigit(text.charAt(i))) digits.append(text.charAt(i));
        }
        // Inserts from the right, every third digit counting from the end. The check i > 0 keeps a
        // comma off the front; e.g. "123456" gets one comma only, at position 3.
        for (int i = digits.length() - 3; i > 0; i -= 3) {
            digits.insert(i, ',');
        }
        return digits.toString();
    }
}
