// Stand-in for Minecraft's NeutralMob: a mob that gets angry at an attacker for a while.
package net.minecraft.world.entity;

import java.util.UUID;

import javax.annotation.Nullable;

public interface NeutralMob {
    int getRemainingPersistentAngerTime();

    void setRemainingPersistentAngerTime(int time);

    @Nullable
    UUID getPersistentAngerTarget();

    void setPersistentAngerTarget(@Nullable UUID target);

    void startPersistentAngerTimer();

    default void stopBeingAngry() {
        setPersistentAngerTarget(null);
        setRemainingPersistentAngerTime(0);
    }
}
