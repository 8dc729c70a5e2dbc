/*
 * Formats numbers that start with + for display by grouping digits with spaces; all other numbers
 * are returned unchanged.
 */
package be.obravia.kpng.visualvoicemail.Utils;

public class PhoneUtils {
    public static String formatNumber(String callerNumber) {
        if (callerNumber.startsWith("+")) {
            return formatPhoneNumber(callerNumber);
        }

        return callerNumber;
    }

    /**
     * Splits up to three two-digit groups off the end, then inserts a space after the third
     * character, so +32412345678 becomes +32 412 34 56 78. Input shorter than three characters
     * makes substring throw.
     */
    private static String formatPhoneNumber(String phoneNumber) {
        String formatted = "";
        String numberString = phoneNumber;
        for (int counter = 0; counter < 3; counter++) {
            if (numberString.length() > 2) {
                String blockString = numberString.substring(numberString.length() - 2);
                formatted = " " + blockString + formatted;
                numberString = numberString.substring(0, numberString.length() - 2);
            }
        }
        formatted = numberString + formatted;
        formatted = formatted.substring(0, 3) + " " + formatted.substring(3);

        return formatted.trim();
    }
}
