/*
 * Runs the Eldritch Deep from the server player tick: calls that pull players in, ichor exposure,
 * upkeep inside the dimension, and the trip home. Calls are deposited as flags in the player's
 * persistent data by respawn, waking from sleep or the midnight roll, and the next tick answers
 * one by sending the player in through enter. enter and leave share the binding_eot_rx and
 * binding_eot_rz keys: whatever overworld column was stored on the way in is where leave puts them
 * back. A permission-2 debug command drives enter, leave, the Maw and rifts directly.
 */
package com.pelnovex.binding.deep;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.pelnovex.binding.binding.Bindings;
import com.pelnovex.binding.binding.Curses;
import com.pelnovex.binding.endoftimes.EndOfTimesHandler;
import com.pelnovex.binding.entity.DriftingPillarEntity;
import com.pelnovex.binding.item.LanternOfHopeItem;
import com.pelnovex.binding.item.MawHideArmorItem;
import com.pelnovex.binding.oldone.OldOnes;
import com.pelnovex.binding.registry.ModDimensions;
import com.pelnovex.binding.registry.ModEffects;
import com.pelnovex.binding.registry.ModFluids;
import com.pelnovex.binding.registry.ModSounds;
import com.pelnovex.binding.spoils.Spoil;
import com.pelnovex.binding.spoils.SpoilArmorItem;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * the Eldritch Deep: the calls that drag players in, ichor, life inside, and leaving.
 */
public class EldritchDeepHandler {

    /**
     * ticks of ichor exposure; it climbs by 1 each tick in the fluid and drains by 2 each tick out
     * of it.
     */
    private static final String ICHOR = "binding_ichor";
    private static final String CALLED = "binding_deep_called";   // a call waiting to be answered on the next tick
    /**
     * the reason for a standing call, "sleep" or "midnight"; it only picks which message is shown.
     */
    private static final String CALLED_BY = "binding_deep_called_by";
    /**
     * holds day + 1 of the night already rolled, so night 0 is stored as 1 and never matches the 0
     * a missing key reads as.
     */
    private static final String MIDNIGHT_ROLLED = "binding_deep_midnight_rolled";
    /**
     * the same day + 1 encoding, marking a night whose call is coming.
     */
    private static final String MIDNIGHT_PENDING = "binding_deep_midnight";
    private static final String HEX_CALLED = "binding_deep_hex";      // the call's rank, stowed at death; honoured at respawn
    private static final String CALLED_LEVEL = "binding_deep_called_level"; // hex rank, kept until the call is answered

    /** lantern charge given, by call rank, to a called player who has no lit lantern. */
    private static final int[] CALLED_LANTERN = {150, 100, 60};

    /**
     * exposure ticks per affliction, so steady immersion afflicts once every 50 ticks.
     */
    private static final int ICHOR_TICKS = 50;
    /**
     * how many drifting pillars are wanted within 70 blocks of a player in the deep.
     */
    private static final int PILLARS = 8;

    /**
     * colour of the dust burst shown when the ichor afflicts someone.
     */
    private static final org.joml.Vector3f GREEN = new org.joml.Vector3f(0.3f, 0.8f, 0.35f);

    /**
     * every affliction the stuff can leave you with — ten of the vanilla kind and the deep's own
     * confusion.
     */
    private static final List<Supplier<MobEffectInstance>> ICHOR_EFFECTS = List.of(
            () -> new MobEffectInstance(MobEffects.CONFUSION, 140, 0),
            () -> new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 100, 1),
            () -> new MobEffectInstance(MobEffects.WEAKNESS, 100, 1),
            () -> new MobEffectInstance(MobEffects.BLINDNESS, 60, 0),
            () -> new MobEffectInstance(MobEffects.POISON, 80, 0),
            () -> new MobEffectInstance(MobEffects.HUNGER, 100, 2),
            () -> new MobEffectInstance(MobEffects.DIG_SLOWDOWN, 100, 1),
            () -> new MobEffectInstance(MobEffects.DARKNESS, 100, 0),
            () -> new MobEffectInstance(MobEffects.LEVITATION, 30, 0),
            () -> new MobEffectInstance(MobEffects.WITHER, 60, 0),
            () -> new MobEffectInstance(ModEffects.ELDRITCH_CONFUSION, 120, 0));

    /**
     * order matters: a standing call is answered first and ends the tick, so ichor and inside
     * upkeep wait until the player has arrived.
     */
    @SubscribeEvent
    public void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player.isSpectator() || !player.isAlive()) return;

        CompoundTag data = player.getPersistentData();

        // Answer any standing call.
        if (data.getBoolean(CALLED)) {
            // both keys are removed before answering, so a call is answered once and not retried
            // each tick.
            String why = data.getString(CALLED_BY);
            data.remove(CALLED);
            data.remove(CALLED_BY);
            answerTheCall(player, why);
            return;
        }

        // Check for the midnight call once a second.
        if (player.tickCount % 20 == 0) midnight(player, data);

        // ichor counts in every dimension, not only the deep.
        tickIchor(player, data);

        ServerLevel level = player.serverLevel();
        // the rift, fall, pillar, Maw and rift-tick upkeep runs only inside the deep.
        if (level.dimension() != ModDimensions.ELDRITCH_DEEP) return;
        tickInside(player, level, data);
    }

    // ---------------- the calls ----------------

    /** the deepborn can breathe anywhere. */
    @SubscribeEvent
    public void onBreathe(net.neoforged.neoforge.event.entity.living.LivingBreatheEvent event) {
        if (event.getEntity().hasEffect(com.pelnovex.binding.registry.ModEffects.DEEPBORN)) {
            event.setCanBreathe(true);
        }
    }

    /**
     * call rank: the binding's level if bound, otherwise the Deep Calls effect's amplifier + 1,
     * capped at 3; 0 when neither applies.
     */
    public static int callLevel(net.minecraft.world.entity.player.Player player) {
        // the binding wins over the effect and its level is returned as is; the effect path gives
        // amplifier 0 → 1, amplifier 1 → 2, amplifier 5 → min(3, 6) = 3.
        if (com.pelnovex.binding.binding.Curses.has(player, com.pelnovex.binding.binding.Bindings.DEEP_CALLS)) {
            return com.pelnovex.binding.binding.Curses.level(player, com.pelnovex.binding.binding.Bindings.DEEP_CALLS);
        }
        net.minecraft.world.effect.MobEffectInstance af = player.getEffect(com.pelnovex.binding.registry.ModEffects.DEEP_CALLS);
        return af == null ? 0 : Math.min(3, af.getAmplifier() + 1);
    }

    /**
     * a call from the effect survives the death: its rank is stowed in the persisted tag for respawn
     * to honour.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onDeath(net.neoforged.neoforge.event.entity.living.LivingDeathEvent event) {
        // runs at lowest priority and only for server players.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // bound players are left alone here, since onRespawn calls them through the binding
        // itself.
        if (com.pelnovex.binding.binding.Curses.has(player, com.pelnovex.binding.binding.Bindings.DEEP_CALLS)) return; // the binding itself calls at respawn
        int contract = callLevel(player);
        if (contract <= 0) return;
        net.minecraft.nbt.CompoundTag data = player.getPersistentData();
        // the rank goes into the PlayerPersisted sub-tag, and the tag is put back so a newly made
        // empty compound is kept too.
        net.minecraft.nbt.CompoundTag persisted = data.getCompound("PlayerPersisted");
        persisted.putInt(HEX_CALLED, contract);
        data.put("PlayerPersisted", persisted);
    }

    /** at respawn, the bound and those with a stowed rank are called. */
    @SubscribeEvent
    public void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (event.isEndConquered()) return; // not when returning from the End
        net.minecraft.nbt.CompoundTag data = player.getPersistentData();
        net.minecraft.nbt.CompoundTag persisted = data.getCompound("PlayerPersisted");
        // the stowed rank is read and removed so it is honoured at one respawn only.
        int hex = persisted.getInt(HEX_CALLED);
        if (hex > 0) {
            persisted.remove(HEX_CALLED);
            data.put("PlayerPersisted", persisted);
        }
        if (Curses.has(player, com.pelnovex.binding.binding.Bindings.DEEP_CALLS) || hex > 0) {
            data.putBoolean(CALLED, true);
            // only an effect-derived call stores its rank; a bound player's rank is read from the
            // binding when the call is answered.
            if (hex > 0) data.putInt(CALLED_LEVEL, hex);
        }
    }

    /**
     * waking from a full night's sleep at rank 2 or more answers the call.
     */
    @SubscribeEvent
    public void onWakeUp(net.neoforged.neoforge.event.entity.player.PlayerWakeUpEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // a sleep cut short or one that updates the level deposits nothing.
        if (event.wakeImmediately() || event.updateLevel()) return; // only a real, dawn-seeking sleep deposits the call
        if (callLevel(player) >= 2) {
            int level = callLevel(player);
            // the effect may be gone by the time the call is answered, so its rank is kept for the
            // lantern charge.
            if (!Curses.has(player, com.pelnovex.binding.binding.Bindings.DEEP_CALLS)) player.getPersistentData().putInt(CALLED_LEVEL, level);
            player.getPersistentData().putBoolean(CALLED, true);
            player.getPersistentData().putString(CALLED_BY, "sleep");
        }
    }

    /**
     * at rank 3, each overworld night may bring a midnight call: rolled once between 17400 and 18000,
     * answered between 18000 and 23000.
     */
    private static void midnight(ServerPlayer player, CompoundTag data) {
        ServerLevel level = player.serverLevel();
        if (level.dimension() != Level.OVERWORLD) return;
        if (callLevel(player) < 3) return; // rank 2 only answers the bed

        // a day time of 41000 gives day 1 and time 17000.
        long day = level.getDayTime() / 24000;
        long time = level.getDayTime() % 24000;
        // this runs once a second, so the 600-tick window sees about 30 checks, and
        // MIDNIGHT_ROLLED lets only the first roll; on day 1 it stores 2.
        if (time >= 17400 && time < 18000 && data.getLong(MIDNIGHT_ROLLED) != day + 1) {
            // roll once a night; half the time the call is coming
            data.putLong(MIDNIGHT_ROLLED, day + 1);
            // half of all rolls bring the heartbeat warning and mark the night pending.
            if (player.getRandom().nextBoolean()) {
                data.putLong(MIDNIGHT_PENDING, day + 1);
                player.playNotifySound(SoundEvents.WARDEN_HEARTBEAT, SoundSource.HOSTILE, 1f, 0.7f);
                player.displayClientMessage(Component.translatable("message.binding.deep_midnight_warning")
                        .withStyle(ChatFormatting.DARK_GREEN, ChatFormatting.ITALIC), true);
            }
        } else if (time >= 18000 && time < 23000 && data.getLong(MIDNIGHT_PENDING) == day + 1) {
            data.remove(MIDNIGHT_PENDING);
            // creative players lose the night's call without being called.
            if (player.isCreative() || player.isSpectator()) return;
            data.putBoolean(CALLED, true);
            data.putString(CALLED_BY, "midnight");
            // unbound players are recorded at rank 3, the only rank that reaches here.
            if (!Curses.has(player, com.pelnovex.binding.binding.Bindings.DEEP_CALLS)) data.putInt(CALLED_LEVEL, 3);
        }
    }

    /** a standing call pulls the player into the deep. home is where they stood in the overworld,
     * or the world spawn if they were elsewhere. */
    private static void answerTheCall(ServerPlayer player, String why) {
        CompoundTag data = player.getPersistentData();
        // the player's own column when in the overworld, otherwise the overworld's shared spawn.
        net.minecraft.core.BlockPos home = player.serverLevel().dimension() == Level.OVERWORLD
                ? player.blockPosition()
                : player.server.overworld().getSharedSpawnPos();
        // leave reads these keys back to choose where the player comes home.
        data.putInt("binding_eot_rx", home.getX());
        data.putInt("binding_eot_rz", home.getZ());
        String message;
        switch (why) {
            case "sleep":
                message = "message.binding.deep_called_sleep";
                break;
            case "midnight":
                message = "message.binding.deep_called_midnight";
                break;
            default:
                message = "message.binding.deep_called";
        }
        enter(player, message);
        com.pelnovex.binding.advancement.ModTriggers.fire(player, "deep_called");
        // the called without a lit lantern are given one, charged by call rank
        if (!hasLanternWithLight(player)) {
            ItemStack lantern = new ItemStack(com.pelnovex.binding.registry.ModItems.LANTERN_OF_HOPE.get());
            // rank is the binding's level, otherwise the stored CALLED_LEVEL with at least 1; rank
            // 2 gives index 1 and charge 100, rank 5 is clamped to index 2 and charge 60, and no
            // stored rank gives 150.
            int level = Curses.has(player, Bindings.DEEP_CALLS) ? Curses.level(player, Bindings.DEEP_CALLS) : Math.max(1, data.getInt(CALLED_LEVEL));
            LanternOfHopeItem.setCharge(lantern, CALLED_LANTERN[Math.min(level, CALLED_LANTERN.length) - 1]);
            // a full inventory drops the lantern at the player's feet.
            if (!player.getInventory().add(lantern)) player.drop(lantern, false);
            player.displayClientMessage(Component.translatable("message.binding.deep_called_lantern")
                    .withStyle(ChatFormatting.GOLD, ChatFormatting.ITALIC), false);
        }
        // the stored rank is cleared once the call is answered, whether or not a lantern was
        // given.
        data.remove(CALLED_LEVEL);
    }

    /**
     * true when any inventory slot or the Curios-equipped lantern holds a Lantern of Hope with
     * charge above 0.
     */
    private static boolean hasLanternWithLight(ServerPlayer player) {
        net.minecraft.world.entity.player.Inventory inv = player.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (s.is(com.pelnovex.binding.registry.ModItems.LANTERN_OF_HOPE.get())
                    && com.pelnovex.binding.item.LanternOfHopeItem.getCharge(s) > 0) return true;
        }
        ItemStack worn = com.pelnovex.binding.compat.CuriosCompat.findEquipped(player, com.pelnovex.binding.registry.ModItems.LANTERN_OF_HOPE.get());
        return worn != null && com.pelnovex.binding.item.LanternOfHopeItem.getCharge(worn) > 0;
    }

    /** send a player into the deep near their current spot. */
    public static void enter(ServerPlayer player, boolean called) {
        enter(player, called ? "message.binding.deep_called" : "message.binding.deep_enter");
    }

    public static void enter(ServerPlayer player, String messageKey) {
        // no-op when the server has no deep level.
        ServerLevel deep = player.server.getLevel(ModDimensions.ELDRITCH_DEEP);
        if (deep == null) return;

        // the deep landing uses the player's own block x and z, unscaled.
        BlockPos landing = landingSpot(deep, player.getBlockX(), player.getBlockZ());

        // Clear ambient blindness and wake them if asleep.
        MobEffectInstance blindness = player.getEffect(MobEffects.BLINDNESS);
        // only ambient blindness is cleared; blindness from other sources stays.
        if (blindness != null && blindness.isAmbient()) player.removeEffect(MobEffects.BLINDNESS);
        if (player.isSleeping()) player.stopSleepInBed(true, true);
        // fall distance is reset on both sides of the teleport and velocity is zeroed, so no fall
        // or momentum carries into the deep.
        player.resetFallDistance();
        player.teleportTo(deep, landing.getX() + 0.5, landing.getY() + 0.05, landing.getZ() + 0.5, player.getYRot(), player.getXRot());
        player.setDeltaMovement(Vec3.ZERO);
        player.resetFallDistance();
        PacketDistributor.sendToPlayer(player, new com.pelnovex.binding.network.GlitchPayload(60, 0));
        // a hidden 120-tick nausea on arrival.
        player.addEffect(new MobEffectInstance(MobEffects.CONFUSION, 120, 0, false, false, false));
        player.displayClientMessage(Component.translatable(messageKey).withStyle(ChatFormatting.DARK_GREEN, ChatFormatting.ITALIC), false);
        // The Maw and the rifts are readied for their arrival, however they came in.
        Maw.ensureFor(player, deep);
        Rifts.arrived(player, deep);
    }

    /**
     * a landing near (x, z) at y 64: two open blocks over sturdy ground with no fluid, searched in
     * square rings out to 24. where nothing is found, a mire floor is built under them instead.
     */
    private static BlockPos landingSpot(ServerLevel deep, int x, int z) {
        // the search is fixed at y 64; no other height is tried.
        int y = 64;

        // radius 0 checks only (x, z), and each later radius checks the 8 × radius cells on its
        // square's border, so radius 24 ends a search of 49 × 49 = 2401 cells.
        for (int radius = 0; radius <= 24; radius++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    // interior cells were already tried at a smaller radius.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != radius) continue;
                    BlockPos feet = new BlockPos(x + dx, y, z + dz);
                    if (!open(deep, feet) || !open(deep, feet.above())) continue;
                    // the block below must hold no fluid and have a sturdy top face.
                    if (!deep.getFluidState(feet.below()).isEmpty()) continue;
                    if (deep.getBlockState(feet.below()).isFaceSturdy(deep, feet.below(), Direction.UP)) {
                        return feet;
                    }
                }
            }
        }

        // Nothing found near home — build the ground up rather than launch them into the void.
        BlockPos feet = new BlockPos(x, y, z);
        // fallback: a mire block under the feet and two cleared blocks above it, placed with flag
        // 3 so neighbours update and clients are told.
        deep.setBlock(feet.below(), com.pelnovex.binding.registry.ModBlocks.MIRE.get().defaultBlockState(), 3);
        deep.removeBlock(feet, false);
        deep.removeBlock(feet.above(), false);
        return feet;
    }

    /** whether a block has no collision and no fluid. */
    private static boolean open(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // open means an empty collision shape and no fluid, so grass or air counts but water does
        // not.
        return state.getCollisionShape(level, pos).isEmpty() && state.getFluidState().isEmpty();
    }

    private static void tickInside(ServerPlayer player, ServerLevel level, CompoundTag data) {
        // A rift found them: they walk through it, whatever else was happening.
        if (Rifts.takeThrough(player)) {
            leaveThroughRift(player);
            return;
        }

        // Nothing to fall onto; the dark doesn't get to have them.
        if (player.getY() < level.getMinBuildHeight() - 12) {
            player.teleportTo(level, player.getX(), level.getMaxBuildHeight() - 8, player.getZ(), player.getYRot(), player.getXRot());
            player.connection.resetPosition();
            player.resetFallDistance();
            player.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 240, 0, false, false, true));
            player.displayClientMessage(Component.translatable("message.binding.deep_no_bottom")
                    .withStyle(ChatFormatting.DARK_GREEN, ChatFormatting.ITALIC), true);
            return;
        }

        // The ichor takes a sip off you now and then.
        if (player.tickCount % 5 == 0 && player.isInFluidType(ModFluids.ICHOR_TYPE.value())) {
            OldOnes.drowning(player);
        }

        // The pillars drift back in around them.
        if (player.tickCount % 20 == 0) keepPillars(player, level);

        // The Maw watches from the dark.
        if (player.tickCount % 40 == 0) Maw.watch(player, level);

        // And the rifts tick.
        if (player.tickCount % 100 == 0) Rifts.tick(player, level);
    }

    private static void keepPillars(ServerPlayer player, ServerLevel level) {
        // counts pillars in the player's box grown by 70; at most one is added per check, so
        // refilling all 8 takes up to 8 seconds.
        int near = level.getEntitiesOfClass(DriftingPillarEntity.class, player.getBoundingBox().inflate(70)).size();
        if (near < PILLARS) {
            level.addFreshEntity(DriftingPillarEntity.around(level, player, player.getRandom()));
        }
    }

    // ---------------- ichor ----------------

    private static void tickIchor(ServerPlayer player, CompoundTag data) {
        // creative mode, the Ichor Blood or Deepborn effects, a full Maw-hide set and a full
        // Fathom spoil set each stop exposure.
        boolean inIt = player.isInFluidType(ModFluids.ICHOR_TYPE.value())
                && !player.isCreative()
                && !player.hasEffect(ModEffects.ICHOR_BLOOD)
                && !player.hasEffect(ModEffects.DEEPBORN)
                && !MawHideArmorItem.fullSet(player)
                && !SpoilArmorItem.fullSet(player, Spoil.FATHOM);

        if (inIt) {
            // at tick 20 the warning shows once, guarded by its flag; at 50 the player is
            // afflicted and the count restarts from 0.
            int t = data.getInt(ICHOR) + 1;
            if (t == 20 && !data.getBoolean("binding_ichor_warned")) {
                data.putBoolean("binding_ichor_warned", true);
                player.displayClientMessage(Component.translatable("message.binding.ichor_warning")
                        .withStyle(ChatFormatting.DARK_GREEN, ChatFormatting.ITALIC), true);
            }
            if (t >= ICHOR_TICKS) {
                t = 0;
                afflict(player);
            }
            data.putInt(ICHOR, t);
        } else if (data.contains(ICHOR)) {
            // a count of 30 drains to 0 in 15 ticks, and only then is the warned flag cleared so
            // the warning can show again.
            int t = data.getInt(ICHOR) - 2;
            if (t <= 0) {
                data.remove(ICHOR);
                data.remove("binding_ichor_warned");
            } else {
                data.putInt(ICHOR, t);
            }
        }
    }

    /**
     * the affliction the ichor deals, drawn uniformly from every one it can.
     */
    public static MobEffectInstance ichorAffliction(RandomSource random) {
        // each of the 11 suppliers is equally likely and builds a fresh effect instance.
        return ICHOR_EFFECTS.get(random.nextInt(ICHOR_EFFECTS.size())).get();
    }

    private static void afflict(ServerPlayer player) {
        MobEffectInstance effect = ichorAffliction(player.getRandom());
        player.addEffect(effect);
        ServerLevel level = player.serverLevel();
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                ModSounds.HARVEST_SQUELCH.get(), SoundSource.PLAYERS, 0.7f, 0.5f);
        level.sendParticles(new DustParticleOptions(GREEN, 1.2f),
                player.getX(), player.getY() + 1, player.getZ(), 16, 0.3, 0.5, 0.3, 0.02);
        // the action-bar message names the effect that was dealt.
        player.displayClientMessage(Component.translatable("message.binding.ichor_takes",
                        effect.getEffect().value().getDisplayName())
                .withStyle(ChatFormatting.DARK_GREEN, ChatFormatting.ITALIC), true);
    }

    // ---------------- leaving ----------------

    /** the rift takes them: the closing sound, then home. */
    public static void leaveThroughRift(ServerPlayer player) {
        // the closing sound plays in the deep before the teleport.
        ServerLevel deep = player.serverLevel();
        deep.playSound(null, player.getX(), player.getY(), player.getZ(),
                ModSounds.RIFT_CLOSE.get(), SoundSource.PLAYERS, 1.5f, 1.4f);
        // after leave the player's level is the overworld, so the pull sound plays at their new
        // position.
        leave(player, "message.binding.deep_return_rift");
        // and the far end of it, where they stand now
        player.serverLevel().playSound(null, player.getX(), player.getY(), player.getZ(),
                ModSounds.RIFT_PULL.get(), SoundSource.PLAYERS, 1f, 0.6f);
        com.pelnovex.binding.advancement.ModTriggers.fire(player, "escape_rift");
    }

    public static void leave(ServerPlayer player) {
        leave(player, "message.binding.deep_return");
    }

    private static void leave(ServerPlayer player, String messageKey) {
        CompoundTag data = player.getPersistentData();
        ServerLevel overworld = player.server.overworld();

        // missing keys fall back to the world spawn; the keys are not removed, so the last stored
        // home stays.
        int rx = data.contains("binding_eot_rx") ? data.getInt("binding_eot_rx") : overworld.getSharedSpawnPos().getX();
        int rz = data.contains("binding_eot_rz") ? data.getInt("binding_eot_rz") : overworld.getSharedSpawnPos().getZ();
        // the landing block comes from EndOfTimesHandler.safeSurface for that column.
        BlockPos dest = EndOfTimesHandler.safeSurface(overworld, rx, rz);

        // levitation, possibly dealt by the ichor, is removed before the move.
        player.removeEffect(MobEffects.LEVITATION);
        player.resetFallDistance();
        player.teleportTo(overworld, dest.getX() + 0.5, dest.getY() + 0.1, dest.getZ() + 0.5, player.getYRot(), player.getXRot());
        player.setDeltaMovement(Vec3.ZERO);
        player.resetFallDistance();
        PacketDistributor.sendToPlayer(player, new com.pelnovex.binding.network.GlitchPayload(40, 2));
        player.displayClientMessage(Component.translatable(messageKey)
                .withStyle(ChatFormatting.DARK_GREEN, ChatFormatting.ITALIC), false);
        // Maw and rift tracking end, and the ichor counter and warned flag are dropped on the way
        // out.
        Maw.forget(player);
        Rifts.forget(player);
        data.remove(ICHOR);
        data.remove("binding_ichor_warned");
    }

    // ---------------- debug ----------------

    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        // requires permission level 2 and takes one word, with the four actions suggested.
        event.getDispatcher().register(Commands.literal("eldritchdeep")
                .requires(source -> source.hasPermission(2))
                .then(Commands.argument("action", StringArgumentType.word())
                        .suggests((ctx, builder) -> {
                            for (String a : new String[]{"enter", "leave", "maw", "rift"}) builder.suggest(a);
                            return builder.buildFuture();
                        })
                        .executes(ctx -> run(ctx.getSource(), StringArgumentType.getString(ctx, "action")))));
    }

    private static int run(CommandSourceStack source, String action) throws CommandSyntaxException {
        // getPlayerOrException throws when the command is not run by a player.
        ServerPlayer player = source.getPlayerOrException();
        switch (action) {
            case "enter":
                // outside the overworld the stored home is left as it was.
                if (player.serverLevel().dimension() == Level.OVERWORLD) {
                    player.getPersistentData().putInt("binding_eot_rx", player.getBlockX());
                    player.getPersistentData().putInt("binding_eot_rz", player.getBlockZ());
                }
                enter(player, false);
                break;
            case "leave":
                leave(player);
                break;
            case "maw": {
                if (player.serverLevel().dimension() != ModDimensions.ELDRITCH_DEEP) {
                    source.sendFailure(Component.literal("You're not in the Eldritch Deep"));
                    return 0;
                }
                BlockPos maw = Maw.ensureFor(player, player.serverLevel());
                // nine blocks along x from the Maw, facing yaw 90, which looks back toward it.
                player.teleportTo(player.serverLevel(), maw.getX() + 9.5, maw.getY() + 0.1, maw.getZ() + 0.5, 90, 0);
                break;
            }
            case "rift":
                if (player.serverLevel().dimension() != ModDimensions.ELDRITCH_DEEP) {
                    source.sendFailure(Component.literal("You're not in the Eldritch Deep"));
                    return 0;
                }
                // fails when Rifts.openInFront finds no room.
                if (!Rifts.openInFront(player, player.serverLevel())) {
                    source.sendFailure(Component.literal("There's no room for a rift in front of you"));
                    return 0;
                }
                break;
            default:
                source.sendFailure(Component.literal("Use enter, leave, maw or rift"));
                return 0;
        }
        // success returns 1; every failure path returned 0 above.
        return 1;
    }
}
