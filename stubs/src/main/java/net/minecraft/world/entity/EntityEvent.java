// Stand-in for Minecraft's EntityEvent: the byte ids of entity events.
package net.minecraft.world.entity;

/**
 * Only some of the game's entity event ids are defined here; the real class declares many more
 * constants.
 */
public final class EntityEvent {
    public static final byte JUMP = 1;
    public static final byte DEATH = 3;
    public static final byte START_ATTACKING = 4;
    public static final byte STOP_ATTACKING = 5;
    public static final byte TAMING_FAILED = 6;
    public static final byte TAMING_SUCCEEDED = 7;
    public static final byte SHAKE_WETNESS = 8;
    public static final byte USE_ITEM_COMPLETE = 9;
    public static final byte EAT_GRASS = 10;
    public static final byte OFFER_FLOWER = 11;
    public static final byte LOVE_HEARTS = 18;
    public static final byte VILLAGER_ANGRY = 13;
    public static final byte VILLAGER_HAPPY = 14;
    public static final byte WITCH_HAT_MAGIC = 15;
    public static final byte ZOMBIE_CONVERTING = 16;
    public static final byte FIREWORKS_EXPLODE = 17;
    public static final byte SILVERFISH_MERGE_ANIM = 20;
    public static final byte GUARDIAN_ATTACK_SOUND = 21;
    public static final byte REDUCED_DEBUG_INFO = 22;
    public static final byte FULL_DEBUG_INFO = 23;
    public static final byte POOF = 20;
    public static final byte TALISMAN_ACTIVATE = 35;
    public static final byte ARMORSTAND_WOBBLE = 32;
    public static final byte SHIELD_DISABLED = 30;
    public static final byte FISHING_ROD_REEL_IN = 31;

    private EntityEvent() {
    }
}
