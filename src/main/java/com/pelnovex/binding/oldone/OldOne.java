package com.pelnovex.binding.oldone;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;

/** The Old Ones, each with an id, a title key and a spoils location. */
public enum OldOne {

    /**
     * The id is the key byId looks up and the last part of the title key. Renaming it changes
     * both.
     */
    YOG_SOTHOTH("gatekeeper"),
    
    DREAMER("dreamer"),
    
    MOTHER("mother"),

    OLDEST("oldest");

    /** Every Old One but the oldest. */
    public static final List<OldOne> THE_THREE = List.of(YOG_SOTHOTH, DREAMER, MOTHER);

    private final String id;

    OldOne(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    /** Translation key for the title. */
    public String titleKey() {
        return "oldone.binding." + id;
    }

    /** Where this one's spoils are found. */
    public ResourceLocation spoils() {
        // The switch has no default, so a new constant will not compile until it is given a spoils
        // path.
        String where = switch (this) {
            case YOG_SOTHOTH -> "gate";
            case DREAMER -> "mire";
            case MOTHER -> "viscera";
            case OLDEST -> "whorl";
        };
        // For example, DREAMER gives binding:oldone/spoils/mire.
        return ResourceLocation.fromNamespaceAndPath("binding", "oldone/spoils/" + where);
    }

    /** Looks an Old One up by its id; null if there is none. */
    @Nullable
    public static OldOne byId(String id) {
        // A null or unknown id matches nothing and falls through to null.
        for (OldOne one : values()) {
            if (one.id.equals(id)) {
                return one;
            }
        }
        
        return null;
    }
}
