/*
 * Checks ThrallOrder's lookups: byId and byIndex give back the matching order and fall back to
 * FOLLOW for an unknown id, a null id, or an index out of range on either side. descKey must build
 * its key from the order's name, and ATTACK must not be offered from the menu.
 */
package com.pelnovex.binding.thrall;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

class ThrallOrderTest {
    @Test
    void storedAndSentOrdersReadBackAndUnknownOnesFallBackToFollow() {
        assertEquals(ThrallOrder.GUARD, ThrallOrder.byId("guard"));
        assertEquals(ThrallOrder.FOLLOW, ThrallOrder.byId("nonsense"));
        assertEquals(ThrallOrder.FOLLOW, ThrallOrder.byId(null));
        assertEquals(ThrallOrder.DISMISS, ThrallOrder.byIndex(ThrallOrder.DISMISS.ordinal()));
        assertEquals(ThrallOrder.FOLLOW, ThrallOrder.byIndex(7));
        assertEquals(ThrallOrder.FOLLOW, ThrallOrder.byIndex(-1));
        assertEquals("thrall.binding.order.farm.desc", ThrallOrder.FARM.descKey());
        assertFalse(ThrallOrder.ATTACK.fromMenu());
    }
}
