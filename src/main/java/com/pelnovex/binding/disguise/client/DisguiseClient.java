package com.pelnovex.binding.disguise.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.pelnovex.binding.disguise.CorpseKeyPayload;
import com.pelnovex.binding.disguise.DisguiseRegistry;
import com.pelnovex.binding.disguise.WornCorpses;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.settings.KeyConflictContext;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client-side handling for worn corpses: the corpse power key, synced disguises and the flies
 * around rotting ones. The disguised player itself is drawn by {@link DisguiseRender}.
 */
public final class DisguiseClient {

    private DisguiseClient() {}

    /** Asks the server to use the worn corpse's power, sending whether sneak is held. V by default. */
    public static final KeyMapping CORPSE_KEY = new KeyMapping(
            "key.binding.corpse_power",
            KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM,
            InputConstants.KEY_V,
            "key.categories.binding");

    /** Rot at which flies start to gather around the wearer. */
    private static final float FLIES_FROM = 0.75F;
    /** Rot from which the flies can also be heard. */
    private static final float BUZZ_FROM = 0.85F;

    /** Applies a worn corpse synced from the server to the player with that entity id; an empty
     *  stack clears it. Ignored if that entity isn't a player in the current level. */
    public static void sync(int entity, ItemStack worn) {
        Minecraft mc = Minecraft.getInstance();
        // The level is null between worlds, and the id may name an entity not loaded here. Either
        // way the sync is dropped, not queued.
        if (mc.level == null || !(mc.level.getEntity(entity) instanceof Player player)) {
            return;
        }
        if (worn.isEmpty()) {
            player.removeData(DisguiseRegistry.WORN_CORPSE);
        } else {
            player.setData(DisguiseRegistry.WORN_CORPSE, worn);
        }
    }

    /** Once per client tick: the corpse key, the stand-ins, the skin overlay and the flies. */
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // A level change drops the stand-ins made for the old one.
        DisguiseRender.tidy(mc.level);

        // Key presses are consumed even while paused, so handle them before the pause check.
        LocalPlayer me = mc.player;
        // Drains every queued press and sends one packet for each. Presses made while not wearing
        // a corpse are discarded, not kept for later.
        while (CORPSE_KEY.consumeClick()) {
            if (me != null && WornCorpses.isWearing(me)) {
                PacketDistributor.sendToServer(new CorpseKeyPayload(me.isShiftKeyDown()));
            }
        }

        if (mc.isPaused()) {
            return; // The rest is animation, which stands still while paused.
        }
        DisguiseRender.tickStandIns();
        // Fades the worn-skin overlay in or out.
        SkinVignette.tick(me);
        if (me == null || mc.level == null) {
            return;
        }

        // Flies around every player wearing a corpse that has rotted far enough.
        for (AbstractClientPlayer player : mc.level.players()) {
            flies(mc, mc.level, player, me);
        }
    }

    /** Spawns flies, and now and then their buzzing, around a visible living player within 48
     *  blocks of you whose worn corpse has rotted past {@link #FLIES_FROM}. */
    private static void flies(Minecraft mc, ClientLevel level, AbstractClientPlayer player, LocalPlayer me) {
        ItemStack worn = WornCorpses.worn(player);
        if (worn.isEmpty() || !player.isAlive() || player.isSpectator() || player.isInvisible()
                || player.distanceToSqr(me) > 48 * 48) {
            return;
        }
        float rot = WornCorpses.rot(worn);
        if (rot < FLIES_FROM) {
            return;
        }
        // This is 0 at the threshold rot of 0.75 and 1 at full rot; rot 0.875 gives 0.5.
        float swarm = (rot - FLIES_FROM) / (1 - FLIES_FROM);
        RandomSource random = level.random;

        // The chance per player per tick is 5% at the threshold, rising to 35% at full rot; swarm
        // 0.5 gives 20%.
        if (random.nextFloat() < 0.05F + 0.30F * swarm) {
            var angle = random.nextDouble() * Math.PI * 2;
            // Flies appear 0.35 to 0.8 blocks out from the player's centre.
            var reach = 0.35 + random.nextDouble() * 0.45;
            var x = player.getX() + Math.cos(angle) * reach;
            var z = player.getZ() + Math.sin(angle) * reach;
            // From a quarter of the player's height to a little above the top of the box.
            var y = player.getY() + player.getBbHeight() * (0.25 + random.nextDouble() * 0.8);

            // In first person, flies spawned right at your own eyes would block the view; skip those.
            boolean inYourEye = player == me
                    && mc.options.getCameraType().isFirstPerson()
                    && me.getEyePosition().distanceToSqr(x, y, z) < 0.5 * 0.5;
            if (!inYourEye) {
                level.addParticle(DisguiseRegistry.CARRION_FLY.get(), x, y, z, 0, 0, 0);
            }
        }

        // The buzzing starts later and grows louder with the swarm.
        if (rot >= BUZZ_FROM && random.nextInt(80) == 0) {
            level.playLocalSound(player, DisguiseRegistry.FLIES.get(), SoundSource.PLAYERS,
                    0.20F + 0.25F * swarm, 0.9F + random.nextFloat() * 0.2F);
        }
    }
}
