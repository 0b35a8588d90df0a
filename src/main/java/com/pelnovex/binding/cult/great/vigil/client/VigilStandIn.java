package com.pelnovex.binding.cult.great.vigil.client;

import com.pelnovex.binding.cult.great.vigil.VigilEntity;
import com.pelnovex.binding.cult.great.vigil.VigilGlobe;
import com.pelnovex.binding.disguise.client.DisguiseRender;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Each client tick, updates every Vigil shown as a player's stand-in with the
 * player's sprinting and the age of the globes that player wields.
 */
public final class VigilStandIn {
    private VigilStandIn() {
    }

    public static void onClientTick(ClientTickEvent.Post event) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return;
        }
        boolean any = false;
        for (Player player : level.players()) {
            if (DisguiseRender.standIn(player) instanceof VigilEntity) {
                any = true;
                break;
            }
        }
        if (!any) {
            return;
        }
        // The lowest globe tick count per wielder id.
        Map<Integer, Integer> youngest = new HashMap<>();
        for (Entity e : level.entitiesForRendering()) {
            if (e instanceof VigilGlobe globe && globe.wielderId() >= 0) {
                // Globes with a negative wielder id are ignored; for wielder 7 with globes at 12
                // and 5 ticks, Math::min keeps 5.
                youngest.merge(globe.wielderId(), globe.tickCount, Math::min);
            }
        }
        for (Player player : level.players()) {
            LivingEntity standIn = DisguiseRender.standIn(player);
            if (standIn instanceof VigilEntity vigil) {
                Integer age = youngest.get(player.getId());
                // Without a globe, -100 and false are passed; otherwise the player's tick count
                // minus the kept globe tick count, e.g. 300 - 5 = 295.
                vigil.showAsStandIn(player.isSprinting(),
                        age == null ? -100 : player.tickCount - age.intValue(),
                        age != null);
            }
        }
    }
}
