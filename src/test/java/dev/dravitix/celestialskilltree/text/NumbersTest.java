/*
 * Checks Numbers.format against each Amount style, with a dot as the decimal separator and no
 * digit grouping, and checks Numbers.roman on small values, where 0 comes out as "0".
 */
package dev.dravitix.celestialskilltree.text;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class NumbersTest {

    @Test
    void amountsUseOnlyADotAndTheirStyle() {
        assertEquals("+10%", Numbers.format(new Part.Amount(0.1, Part.Amount.Style.SIGNED_PERCENT)));
        assertEquals("-7.5%", Numbers.format(new Part.Amount(-0.075, Part.Amount.Style.PERCENT)));
        // 0.001 comes out as zero, yet SIGNED still prints the plus sign, so a tiny gain shows as
        // "+0".
        assertEquals("+0", Numbers.format(new Part.Amount(0.001, Part.Amount.Style.SIGNED)));
        assertEquals("1234.57", Numbers.format(new Part.Amount(1234.5678, Part.Amount.Style.PLAIN)));
        assertEquals("I II IV V IX 0", String.join(" ", Numbers.roman(1), Numbers.roman(2), Numbers.roman(4),
                Numbers.roman(5), Numbers.roman(9), Numbers.roman(0)));
    }
}
