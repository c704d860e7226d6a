/*
 * Checks the validators of Serbian identification numbers. A PIB has nine digits and an MB eight,
 * each ending in a check digit. A JMBG has thirteen digits that begin with a real date. Wrong
 * length, non-digits, null or a wrong check digit is rejected. For a JMBG, region digits 60 and 66
 * pass where the test name says the check digit is not enforced. The three year digits stand for a
 * full year, so 000 means 2000 and 900 means 1900.
 */
package rs.evvinor.efaktura.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class DataValidatorTest {

    @Test
    void pibNeedsNineDigitsAndItsCheckDigit() {
        assertTrue(DataValidator.isPIBValid("107170517"));
        assertFalse(DataValidator.isPIBValid("107170518"));
        assertFalse(DataValidator.isPIBValid("10717051"));
        assertFalse(DataValidator.isPIBValid("10717051X"));
        assertFalse(DataValidator.isPIBValid(null));
    }

    @Test
    void mbNeedsEightDigitsAndItsCheckDigit() {
        assertTrue(DataValidator.isMBValid("61930507"));
        assertTrue(DataValidator.isMBValid("20987650"));
        assertFalse(DataValidator.isMBValid("61930508"));
        assertFalse(DataValidator.isMBValid("619305070"));
    }

    @Test
    void jmbgNeedsADateAndItsCheckDigitExceptInRegions60And66() {
        assertTrue(DataValidator.isJMBGValid("0802982720086"));
        assertFalse(DataValidator.isJMBGValid("0802982720087"));
        assertFalse(DataValidator.isJMBGValid("080298272008"));
        // Day 31 in February is no date, so this number fails on its date before any check digit
        // matters.
        assertFalse(DataValidator.isJMBGValid("3102982720086"));
        assertTrue(DataValidator.isJMBGValid("0802982600087"));
        // Region 61, with the remaining digits as in the region 60 case above, is rejected, so the
        // exception covers only regions 60 and 66.
        assertFalse(DataValidator.isJMBGValid("0802982610087"));
        assertTrue(DataValidator.isJMBGValid("0802982660081"));
    }

    @Test
    void jmbgYearDigitsStandForTheFullYear() {
        // 2000 was a leap year, so 29 February 2000 passes, while 29 February 1900 below fails.
        assertTrue(DataValidator.isJMBGValid("0101000710009"));
        assertTrue(DataValidator.isJMBGValid("2902000710009"));
        // 1900 was no leap year
        assertFalse(DataValidator.isJMBGValid("2902900710004"));
    }

    /**
     * System.out is swapped for a buffer and restored in finally, so later tests print normally
     * even if main throws. Whitespace is collapsed, so results printed on separate lines compare
     * equal to the single-spaced expectation.
     */
    @Test
    void mainPrintsItsThreeResults() {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            DataValidator.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertEquals("true true true", buffer.toString().trim().replaceAll("\\s+", " "));
    }
}
