package dev.dravitix.celestialskilltree.text;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Numbers as the phrases show them: plain Java digits with {@code .} as the only decimal point and no grouping, so the
 * renderer can swap in the language's separator.
 */
public final class Numbers {
    private static final int[] ROMAN_VALUES = {1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1};
    private static final String[] ROMAN_DIGITS = {"M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I"};
    private static final int MAX_ROMAN = 3999;
    private static final int FRACTION_DIGITS = 2;

    private Numbers() {}

    /** {@code value} in roman numerals, e.g. {@code IV}; in digits when it is not between 1 and 3999. */
    public static String roman(int value) {
        if (value < 1 || value > MAX_ROMAN) {
            return Integer.toString(value);
        }
        StringBuilder roman = new StringBuilder();
        int rest = value;
        for (int i = 0; i < ROMAN_VALUES.length; i++) {
            for (; rest >= ROMAN_VALUES[i]; rest -= ROMAN_VALUES[i]) {
                roman.append(ROMAN_DIGITS[i]);
            }
        }
        return roman.toString();
    }

    /**
     * An amount in its style, with at most two fraction digits: {@code 0.5}, {@code +2}, {@code 10%}, {@code -7.5%}.
     * Percent styles show the value times 100; signed styles put {@code +} before values that are not negative.
     */
    public static String format(Part.Amount amount) {
        Part.Amount.Style style = amount.style();
        boolean percent = style == Part.Amount.Style.PERCENT || style == Part.Amount.Style.SIGNED_PERCENT;
        boolean signed = style == Part.Amount.Style.SIGNED || style == Part.Amount.Style.SIGNED_PERCENT;
        double value = percent ? amount.value() * 100.0 : amount.value();
        if (!Double.isFinite(value)) {
            return Double.toString(value);
        }
        BigDecimal rounded = BigDecimal.valueOf(value).setScale(FRACTION_DIGITS, RoundingMode.HALF_UP).stripTrailingZeros();
        String digits = rounded.signum() == 0 ? "0" : rounded.toPlainString();
        return (signed && rounded.signum() >= 0 ? "+" : "") + digits + (percent ? "%" : "");
    }
}
