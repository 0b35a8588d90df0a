package com.pelnovex.binding.thrall;

/**
 * What the thrall is working toward. {@code fromMenu} is false for orders the menu can't give
 * ({@link #ATTACK}).
 */
public enum ThrallOrder {
    /**
     * byIndex reads declaration order, so reordering or inserting constants changes what every
     * stored or sent index means.
     */
    FOLLOW("follow"),
    STAY("stay"),
    GUARD("guard"),
    ATTACK("attack"),
    FETCH("fetch"),
    FARM("farm"),
    DISMISS("dismiss");

    private final String id;

    ThrallOrder(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    /**
     * For example, GUARD gives thrall.binding.order.guard, and descKey gives
     * thrall.binding.order.guard.desc.
     */
    public String nameKey() {
        return "thrall.binding.order." + id;
    }

    public String descKey() {
        return nameKey() + ".desc";
    }

    /** The lang key of the status line for this order. */
    public String doingKey() {
        return nameKey() + ".doing";
    }

    /** Whether the order ties the thrall to a spot of its own (guard, fetch, farm). */
    public boolean holdsSpot() {
        return this == GUARD || this == FETCH || this == FARM;
    }

    /** Can the order be set from the menu? */
    public boolean fromMenu() {
        return this != ATTACK;
    }

    /**
     * An unknown or null id falls back to FOLLOW and never throws.
     */
    public static ThrallOrder byId(String id) {
        for (ThrallOrder o : values()) {
            if (o.id.equals(id)) {
                return o;
            }
        }
        return FOLLOW;
    }

    public static ThrallOrder byIndex(int index) {
        ThrallOrder[] all = values();
        // Anything outside 0–6, such as -1 or 7, falls back to FOLLOW.
        return index >= 0 && index < all.length ? all[index] : FOLLOW;
    }
}
