// Stand-in for Minecraft's GameType: the game modes.
package net.minecraft.world.level;

/**
 * Unlike Minecraft's GameType, these modes carry no numeric id.
 */
public enum GameType {
    SURVIVAL("survival"),
    CREATIVE("creative"),
    ADVENTURE("adventure"),
    SPECTATOR("spectator");

    private final String name;

    GameType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean isCreative() {
        return this == CREATIVE;
    }

    public static GameType byName(String name) {
        for (GameType type : values()) {
            if (type.name.equals(name)) return type;
        }
        return SURVIVAL;
    }
}
