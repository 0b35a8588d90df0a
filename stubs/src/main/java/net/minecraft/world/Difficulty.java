// Stand-in for Minecraft's Difficulty: peaceful, easy, normal or hard.
package net.minecraft.world;

import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.util.StringRepresentable;

public enum Difficulty implements StringRepresentable {
    PEACEFUL(0, "peaceful"),
    EASY(1, "easy"),
    NORMAL(2, "normal"),
    HARD(3, "hard");

    private final int id;
    private final String key;

    Difficulty(int id, String key) {
        this.id = id;
        this.key = key;
    }

    public int getId() {
        return id;
    }

    public Component getDisplayName() {
        return Component.translatable("options.difficulty." + key);
    }

    public String getKey() {
        return key;
    }

    public static Difficulty byId(int id) {
        Difficulty[] all = values();
        return all[Math.floorMod(id, all.length)];
    }

    public static Difficulty byName(String name) {
        for (Difficulty d : values()) {
            // Lower-cases the name first, so "HARD" finds HARD here, while Minecraft matches the
            // key exactly and gives null for it.
            if (d.key.equals(name.toLowerCase(Locale.ROOT))) {
                return d;
            }
        }
        return null;
    }

    @Override
    public String getSerializedName() {
        return key;
    }
}
