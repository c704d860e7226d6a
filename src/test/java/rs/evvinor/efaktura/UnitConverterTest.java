/*
 * Checks that UnitConverter.convert turns unit names into unit codes regardless of case and
 * surrounding spaces, and that an unknown, empty or null name falls back to the code H87.
 */
package rs.evvinor.efaktura;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class UnitConverterTest {

    @Test
    void knownUnitsMatchInAnyCaseAndSpacing() {
        assertEquals("KGM", UnitConverter.convert(" KG "));
        assertEquals("LTR", UnitConverter.convert("Litar"));
        assertEquals("MTK", UnitConverter.convert("m2"));
    }

    @Test
    void unknownEmptyAndNullUnitsArePieces() {
        assertEquals("H87", UnitConverter.convert("pak"));
        assertEquals("H87", UnitConverter.convert(""));
        // A null unit gets the same fallback code as an unknown one instead of failing.
        assertEquals("H87", UnitConverter.convert(null));
    }
}
