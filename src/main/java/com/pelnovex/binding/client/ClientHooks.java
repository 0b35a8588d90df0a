/*
 * Static client-side entry points that open the mod's screens, start the glitch overlay with its
 * sound, copy synced body and torn-limb state onto client entities, and decide whether and in what
 * colour an entity is outlined. The glitch sound is kept in a static field so that a new glitch
 * stops the previous one. The reveal checks try the Abyssal Sight effect first, then a carried
 * Unblinking Eye, then checks added to two public lists. The eye check is cached once per player
 * tick.
 */
package com.pelnovex.binding.client;

import com.pelnovex.binding.item.SeersGogglesItem;
import com.pelnovex.binding.network.OrganSyncPayload;
import com.pelnovex.binding.registry.ModAttachments;
import com.pelnovex.binding.registry.ModSounds;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.world.InteractionHand;

public final class ClientHooks {
    // the held sound instance, so re-firing cuts the previous
    @Nullable
    private static SoundInstance glitchSound;

    private ClientHooks() {
    }

    public static boolean canSeeBindings() {
        // The local player is null when no world is loaded, and it is passed to canSee as it is.
        return SeersGogglesItem.canSee(Minecraft.getInstance().player);
    }

    public static void openCodex() {
        Minecraft.getInstance().setScreen(new BindingCodexScreen());
    }

    public static void startGlitch(int ticks, int kind) {
        GlitchOverlay.start(ticks, kind);
        // kind 2 plays the sound lower
        net.minecraft.sounds.SoundEvent sound = ModSounds.END_OF_TIMES_ENTER.get();
        // Every kind other than 2 plays at normal pitch.
        float pitch = kind == 2 ? 0.75F : 1.0F;
        net.minecraft.client.sounds.SoundManager sounds =
                net.minecraft.client.Minecraft.getInstance().getSoundManager();
        // only ever one: a fresh outbreak cuts the one still screaming
        if (glitchSound != null) {
            sounds.stop(glitchSound);
        }
        // A UI sound has no position in the world, so it is heard at the same volume wherever the
        // player stands. It is stored so that the next call can stop it.
        glitchSound = net.minecraft.client.resources.sounds.SimpleSoundInstance.forUI(sound, pitch, 1.0F);
        sounds.play(glitchSound);
    }

    public static void openHarvest(int targetId) {
        Minecraft.getInstance().setScreen(new HarvestScreen(targetId));
    }

    public static void openSigilPicker(InteractionHand hand) {
        Minecraft.getInstance().setScreen(new SigilPickerScreen(hand));
    }

    public static void bodySync(OrganSyncPayload body) {
        net.minecraft.client.multiplayer.ClientLevel level = Minecraft.getInstance().level;
        // A packet that arrives while no level is loaded is dropped.
        if (level == null) {
            return;
        }
        net.minecraft.world.entity.Entity entity = level.getEntity(body.entityId());
        // If the id is unknown to the client level, or belongs to a non-player, the packet does
        // nothing. All five attachments are always overwritten together.
        if (entity instanceof net.minecraft.world.entity.player.Player player) {
            player.setData(ModAttachments.MISSING_ORGANS, body.missing());
            player.setData(ModAttachments.ELDRITCH_ORGANS, body.eldritch());
            player.setData(ModAttachments.MISSING_LIMBS, body.limbs());
            player.setData(ModAttachments.HEARTLESS, body.heartless());
            player.setData(ModAttachments.HEADLESS, body.headless());
        }
    }

    /** Hands the torn-limb state of a client-side living entity to {@link TornLimbsClient}. */
    public static void tornLimbs(int entityId, int torn) {
        net.minecraft.client.multiplayer.ClientLevel level = Minecraft.getInstance().level;
        // An unknown id or a non-living entity is ignored without any error.
        if (level != null && level.getEntity(entityId) instanceof net.minecraft.world.entity.LivingEntity living) {
            com.pelnovex.binding.client.TornLimbsClient.set(living, torn);
        }
    }

    /** True when {@code id} is the receiving client's own player. */
    public static boolean isLocalPlayer(@Nullable java.util.UUID id) {
        net.minecraft.client.player.LocalPlayer me = Minecraft.getInstance().player;
        // A null id returns false, because UUID.equals(null) is false.
        return me != null && me.getUUID().equals(id);
    }

    /** The outline colour of a revealed entity, own sights first; {@code -1} when nothing reveals it. */
    public static int revealColor(net.minecraft.world.entity.Entity entity) {
        // Order decides the colour when several sources apply. If both sights reveal an entity, it
        // is outlined green. The extra functions are tried in the order they were added, and the
        // first one that does not return -1 wins.
        if (ClientHooks.abyssalSightReveals(entity)) {
            return 0x5CE08A;
        }
        if (ClientHooks.unblinkingSight(entity)) {
            return 0xD0202A;
        }
        for (var colour : EXTRA_REVEAL_COLOURS) {
            int c = colour.applyAsInt(entity);
            if (c != -1) {
                return c;
            }
        }
        return -1;
    }

    /**
     * Each function returns -1 for an entity it does not reveal. The copy-on-write list lets other
     * code add entries while render code is iterating over it.
     */
    public static final java.util.List<java.util.function.ToIntFunction<net.minecraft.world.entity.Entity>>
            EXTRA_REVEAL_COLOURS = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** Extra checks that reveal an entity; any one matching reveals it. */
    public static final java.util.List<java.util.function.Predicate<net.minecraft.world.entity.Entity>>
            EXTRA_REVEALS = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** True when the Abyssal Sight, the Unblinking Eye or any extra reveal reveals {@code entity}. */
    public static boolean reveals(net.minecraft.world.entity.Entity entity) {
        if (ClientHooks.abyssalSightReveals(entity) || ClientHooks.unblinkingSight(entity)) {
            return true;
        }
        for (var extra : EXTRA_REVEALS) {
            if (extra.test(entity)) {
                return true;
            }
        }
        return false;
    }

    /** Whether the eye is carried, checked at most once per tick. */
    private static boolean eyeCarried;
    /**
     * Starts at -1 so that the first call always runs the check, because tickCount is never
     * negative.
     */
    private static int eyeCheckedAt = -1;

    /** True when a carried Unblinking Eye reveals a living entity within 32 blocks. */
    public static boolean unblinkingSight(net.minecraft.world.entity.Entity entity) {
        net.minecraft.client.player.LocalPlayer me = Minecraft.getInstance().player;
        if (me == null || entity == me || !(entity instanceof net.minecraft.world.entity.LivingEntity)
                || !entity.isAlive() || entity instanceof net.minecraft.world.entity.decoration.ArmorStand) {
            return false;
        }
        // This may be called for many entities in each frame. The carry check runs only when
        // tickCount has changed, and every other call reuses the cached result.
        if (me.tickCount != eyeCheckedAt) {
            eyeCheckedAt = me.tickCount;
            eyeCarried = com.pelnovex.binding.item.UnblinkingEyeItem.carried(me);
        }
        double sight = 32.0;
        // Squared distances are compared, so no square root is needed. The test is strict, so an
        // entity exactly 32 blocks away is not revealed.
        return eyeCarried && me.distanceToSqr(entity) < sight * sight;
    }

    public static boolean abyssalSightReveals(net.minecraft.world.entity.Entity entity) {
        net.minecraft.client.player.LocalPlayer me = Minecraft.getInstance().player;
        if (me == null || entity == me || !(entity instanceof net.minecraft.world.entity.LivingEntity)
                || !entity.isAlive() || entity instanceof net.minecraft.world.entity.decoration.ArmorStand) {
            return false;
        }
        net.minecraft.world.effect.MobEffectInstance sight =
                me.getEffect(com.pelnovex.binding.registry.ModEffects.ABYSSAL_SIGHT);
        if (sight == null) {
            return false;
        }
        // Amplifier 0 gives 48 blocks, 1 gives 64, and 2 or higher gives 96. For example,
        // amplifier 5 is capped to 2 and lands on the default case.
        double range = switch (Math.min(sight.getAmplifier(), 2)) {
            case 0 -> 48;
            case 1 -> 64;
            default -> 96;
        };
        return me.distanceToSqr(entity) < range * range;
    }
}
