/* The rule by which a held command finds the player who joined. */
package org.dortavex.shop;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class DeliveryTest {

    /**
     * uuid-a against uuid-b fails although the names match, and uuid-a against itself passes
     * although the names differ; with no uuid on the command, alex matches Alex but Steve does
     * not.
     */
    @Test
    void uuidDecidesWhenBothHaveOneElseTheNameIgnoringCase() {
        ShopCommand withUuid = new ShopCommand("1", "give Alex diamond", "Alex", "uuid-a", true, null);
        assertFalse(Delivery.matches(withUuid, "uuid-b", "Alex"));
        assertTrue(Delivery.matches(withUuid, "uuid-a", "Steve"));
        ShopCommand nameOnly = new ShopCommand("2", "give Alex diamond", "Alex", null, true, null);
        assertTrue(Delivery.matches(nameOnly, "uuid-b", "alex"));
        assertFalse(Delivery.matches(nameOnly, "uuid-b", "Steve"));
    }
}
