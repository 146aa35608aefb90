package com.miritix.ecommerce.utilities.common;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class Text {
    /**
     * Null, "" and text of only whitespace all count as empty.
     */
    public static boolean isEmptyString(String text) {
        return text == null || text.trim().equals("");
    }

    /**
     * Up to three fraction digits, only as many as the value needs, so 150000 gives "150.000" and
     * 0.1 gives "0,1".
     */
    public static String convertToStringDecimal(double value, String groupingSeparator, String decimalSeparator) {
        return convertToStringDecimal(value, groupingSeparator, decimalSeparator, 0, 3);
    }

    /**
     * Always exactly fractionDigits fraction digits, e.g. 2 gives "1.500,00".
     */
    public static String convertToStringDecimal(double value, String groupingSeparator, String decimalSeparator, int fractionDigits) {
        return convertToStringDecimal(value, groupingSeparator, decimalSeparator, fractionDigits, fractionDigits);
    }

    private static String convertToStringDecimal(double value, String groupingSeparator, String decimalSeparator, int minimumFractionDigits, int maximumFractionDigits) {
        try {
            DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.ENGLISH);
            symbols.setGroupingSeparator(groupingSeparator.charAt(0));
            symbols.setDecimalSeparator(decimalSeparator.charAt(0));
            DecimalFormat decimalFormat = new DecimalFormat("#,##0", symbols);
            decimalFormat.setMinimumFractionDigits(minimumFractionDigits);
            decimalFormat.setMaximumFractionDigits(maximumFractionDigits);
            decimalFormat.setRoundingMode(RoundingMode.HALF_UP);
            return decimalFormat.format(value);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Lines are separated by '\n', so the count is the number of line breaks plus one.
     */
    public static int countLines(String text) {
        int lines = 1;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\n') {
                lines++;
            }
        }
        return lines;
    }
}
