package com.pelnovex.binding.backofsky.kin;

import com.pelnovex.binding.disguise.DisguiseAi;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.entity.PartEntity;

/** Marks the sky kin and holds the shared rules for whom they may strike. */
public interface SkyKinEntity {
    /** The fight this kin belongs to, or {@code null} when it belongs to none. */
    @Nullable
    UUID fightId();

    /**
     * A null entity gives false.
     */
    static boolean isSkyKin(@Nullable Entity entity) {
        return entity instanceof SkyKinEntity;
    }

    /**
     * Whether a kin may strike {@code entity}: a living, non-kin, non-part entity that is no boss,
     * and no creative or spectating player.
     */
    static boolean canHarm(@Nullable Entity entity) {
        // Part entities are refused, so a multipart entity cannot be struck through one of its
        // parts. The instanceof test comes first so the later checks run on a living entity.
        if (!(entity instanceof LivingEntity living) || !living.isAlive()
                || isSkyKin(living) || entity instanceof PartEntity<?>
                || living.getType().is(Tags.EntityTypes.BOSSES)) {
            return false;
        }
        // Any non-player passes; a player passes only outside creative and spectator mode.
        return !(living instanceof Player player) || (!player.isCreative() && !player.isSpectator());
    }

    /** As {@link #canHarm(Entity)}, unless {@code entity} is a player passing as kin to {@code wearer}. */
    static boolean canHarm(@Nullable Entity entity, LivingEntity wearer) {
        // The disguise test runs only for players; other entities follow canHarm(entity) alone.
        return canHarm(entity) && (!(entity instanceof Player player) || !DisguiseAi.passesAsKin(player, wearer));
    }

    /** Whether the entity with id {@code fight} is still present and alive in {@code level}. */
    static boolean fightThere(ServerLevel level, @Nullable UUID fight) {
        if (fight == null) {
            return false;
        }
        // getEntity searches only this level, so a fighter that changed dimension counts as gone.
        Entity fighter = level.getEntity(fight);
        return fighter != null && fighter.isAlive() && !fighter.isRemoved();
    }
}
