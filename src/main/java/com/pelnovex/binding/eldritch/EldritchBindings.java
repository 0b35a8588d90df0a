/*
 * Drives six eldritch status effects from server-side NeoForge event handlers. Each player tick
 * reads the amplifier of each effect the player carries and hands off to a routine per effect.
 * Lightbane and Marked are skipped for creative and spectator players, and Grasp lifts any hold
 * for them, while Ichor Blood and Deepwalker run regardless. Grasp and Marked keep their schedules
 * as game-time deadlines in the player's persistent NBT: a first visit sets a deadline, and later
 * visits compare game time against it. Damage, effect-application and breathing events add
 * Tentacle Lash echoes, Ichor Blood retaliation and shedding, and Deepwalker water breathing.
 */
package com.pelnovex.binding.eldritch;

import com.pelnovex.binding.binding.Binding;
import com.pelnovex.binding.binding.Bindings;
import com.pelnovex.binding.binding.Curses;
import com.pelnovex.binding.blood.Harvesting;
import com.pelnovex.binding.deep.EldritchDeepHandler;
import com.pelnovex.binding.entity.GraspingTentacleEntity;
import com.pelnovex.binding.item.MawHideArmorItem;
import com.pelnovex.binding.registry.ModEffects;
import com.pelnovex.binding.registry.ModSounds;
import com.pelnovex.binding.spoils.Spoil;
import com.pelnovex.binding.spoils.SpoilArmorItem;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.entity.living.LivingBreatheEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.joml.Vector3f;

/**
 * Implements the behaviour of the six eldritch bindings.
 */
public class EldritchBindings {
    /**
     * NBT key in the player's persistent data holding the game tick at which the next grasp may
     * fire.
     */
    private static final String GRASP_NEXT = "binding_grasp_next";
    /**
     * NBT key holding the game tick at which the current hold ends; its presence alone marks the
     * player as held.
     */
    private static final String GRASP_UNTIL = "binding_grasp_until";
    /**
     * NBT key holding the game tick of the next Marked Lv3 summon attempt.
     */
    private static final String MARKED_NEXT = "binding_marked_next";
    /**
     * Fixed modifier ids let setHold and the Marked follow-range update find and replace the same
     * modifier each time.
     */
    private static final ResourceLocation GRASP_SPEED = id("grasp_hold");
    private static final ResourceLocation GRASP_JUMP = id("grasp_hold_jump");
    private static final ResourceLocation MARKED_FOLLOW = id("marked_hunt");
    /**
     * Base hold length in ticks; each amplifier level adds 20, so amplifier 2 pins the player for
     * 100 ticks.
     */
    private static final int GRASP_HOLD = 60;

    /**
     * Damage type keys passed to Harvesting.damage, one for the squeeze during a hold and one for
     * the Lv3 sun damage.
     */
    public static final ResourceKey<DamageType> SQUEEZED =
            ResourceKey.create(Registries.DAMAGE_TYPE, id("grasp"));
    public static final ResourceKey<DamageType> SUNBURNT =
            ResourceKey.create(Registries.DAMAGE_TYPE, id("lightbane"));

    /**
     * Picked by random index, and ZOMBIE is listed twice, so a zombie comes up with chance 2 in 4,
     * and a skeleton or spider with 1 in 4 each.
     */
    private static final List<EntityType<? extends Mob>> HUNTERS = List.of(
            EntityType.ZOMBIE, EntityType.SKELETON, EntityType.SPIDER, EntityType.ZOMBIE);

    /**
     * Every id in this class lives in the "binding" namespace.
     */
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("binding", path);
    }

    /**
     * Runs after each player tick, on the server only and for living players only.
     */
    @SubscribeEvent
    public void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !player.isAlive()) {
            return;
        }
        ServerLevel level = player.serverLevel();
        // Exempt players escape Lightbane and Marked; Ichor Blood and Deepwalker below still run
        // for them.
        boolean exempt = player.isCreative() || player.isSpectator();

        // Amplifiers are zero-based and amplifier returns -1 when the effect is absent, so
        // "lightbane >= 0" means level 1 or higher.
        int lightbane = amplifier(player, ModEffects.LIGHTBANE);
        if (!exempt && lightbane >= 0) {
            lightbane(player, level, lightbane);
        }

        int marked = amplifier(player, ModEffects.MARKED);
        // Marked scans only every 40 ticks, which also limits how often summonFromTheDark checks
        // its timer.
        if (!exempt && marked >= 0 && player.tickCount % 40 == 0) {
            marked(player, level, marked);
        }

        // Called even for exempt players or without the effect, so that an active hold can still
        // be lifted.
        grasp(player, level, exempt);

        // Ichor Blood: sheds harmful non-curse effects and heals
        int ichor = amplifier(player, ModEffects.ICHOR_BLOOD);
        if (ichor >= 0) {
            // Purging every 10 ticks catches effects that onEffect never saw, such as those
            // already present when Ichor Blood was gained.
            if (player.tickCount % 10 == 0) {
                cleanse(player);
            }
            // Blood Mending: steady healing while below a health threshold that
            // rises with the amplifier
            float threshold = ichor >= 2 ? 0.75F : ichor == 1 ? 0.60F : 0.50F;
            // Worked example: amplifier 1 on a player with 20 max health heals 2.0 once a second
            // while health is below 12.
            float heal = ichor >= 2 ? 2.5F : ichor == 1 ? 2.0F : 1.5F;
            if (player.tickCount % 20 == 0 && player.getHealth() < player.getMaxHealth() * threshold) {
                player.heal(heal);
            }
        }

        int deepwalker = amplifier(player, ModEffects.DEEPWALKER);
        // These tick bonuses need amplifier 1 (Lv2); onBreathe grants water breathing at every
        // level.
        if (deepwalker >= 1) {
            deepwalker(player, level, deepwalker);
        }
    }

    /**
     * Returns the zero-based amplifier, or -1 when the effect is missing.
     */
    private static int amplifier(LivingEntity entity, Holder<MobEffect> effect) {
        MobEffectInstance instance = entity.getEffect(effect);
        return instance == null ? -1 : instance.getAmplifier();
    }

    // ---- Lightbane ----

    private static void lightbane(ServerPlayer player, ServerLevel level, int amp) {
        // All of Lightbane, the drain included, applies by day only.
        if (!level.isDay()) {
            return;
        }
        // Sky exposure is tested at eye level, so a block over the player's head counts as cover.
        BlockPos eyes = BlockPos.containing(player.getX(), player.getEyeY(), player.getZ());
        boolean underSky = level.canSeeSky(eyes);
        // Water, rain, bubble columns or powder snow shelter the player from both the drain and
        // the burn.
        boolean sheltered = player.isInWaterRainOrBubble()
                || player.isInPowderSnow
                || player.wasInPowderSnow;

        // Lv2+: standing under open sky in daylight drains you -- weakness (and at
        // Lv3 a sluggish gait); hide under a roof or a blanket of snow to ride it out
        if (amp >= 1 && underSky && !sheltered && player.tickCount % 20 == 0) {
            // Reapplied each second with a 50-tick duration, so it lapses within 2.5 seconds of
            // reaching cover; Lv3 raises weakness to amplifier 1.
            player.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 50, amp >= 2 ? 1 : 0, true, false, true));
            if (amp >= 2) {
                player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 50, 0, true, false, true));
            }
        }

        // Burn chance scales with brightness
        float brightness = player.getLightLevelDependentMagicValue();
        // No burn unless the light value is above 0.5.
        if (sheltered || !underSky || brightness <= 0.5F) {
            return;
        }
        // Worked example: brightness 1.0 gives chance 1.2, and the roll fires when nextFloat times
        // 30 is below it, so 1.2/30 = 4% per tick; at brightness 0.6 it is 0.4/30, about 1.3%.
        float chance = (brightness - 0.4F) * 2.0F;
        if (player.getRandom().nextFloat() * 30.0F >= chance) {
            return;
        }

        ItemStack helmet = player.getItemBySlot(EquipmentSlot.HEAD);
        if (!helmet.isEmpty()) {
            if (helmet.isDamageableItem()) {
                // The helmet wears on every successful burn roll, whether or not it then absorbs
                // the burn: 3 points from Lv2 up, 2 at Lv1.
                helmet.hurtAndBreak(amp >= 1 ? 3 : 2, player, EquipmentSlot.HEAD);
            }
            // A helmet always absorbs the burn at Lv1, half the time at Lv2
            if (amp == 0 || (amp == 1 && player.getRandom().nextBoolean())) {
                return;
            }
        }

        // Lv3: light shreds what fire cannot save -- immunity to burning is no shield
        if (amp >= 2 && (player.fireImmune() || player.hasEffect(MobEffects.FIRE_RESISTANCE))
                && player.getRandom().nextInt(3) == 0) {
            // At Lv3 a fire-immune or fire-resistant player still takes 1 point of sun damage on a
            // one-in-three roll, since burning alone would not harm them.
            player.hurt(Harvesting.damage(level, SUNBURNT, null), 1.0F);
        }

        // The warning shows only when the player is not already on fire, so it isn't repeated
        // while they burn.
        if (player.getRemainingFireTicks() <= 0) {
            player.displayClientMessage(
                    Component.translatable("message.binding.lightbane")
                            .withStyle(ChatFormatting.GOLD, ChatFormatting.ITALIC), true);
        }
        // Sets the fire timer to 8 seconds, or 10 at Lv3.
        player.igniteForSeconds(amp >= 2 ? 10.0F : 8.0F);
    }

    // ---- Marked ----

    private static void marked(ServerPlayer player, ServerLevel level, int amp) {
        // The search box grows with level: amplifier 0 reaches 32 blocks out and 16 up or down,
        // amplifier 2 reaches 64 and 32.
        double reach = 32.0 + 16.0 * amp;
        double height = 16.0 + 8.0 * amp;
        // Owned pets are excluded so Marked does not turn them against the player.
        List<Mob> mobs = level.getEntitiesOfClass(Mob.class,
                player.getBoundingBox().inflate(reach, height, reach),
                mob -> mob instanceof Enemy && mob.isAlive() && mob.canAttack(player)
                        && !(mob instanceof OwnableEntity pet && pet.getOwnerUUID() != null));

        int hunting = 0;
        for (Mob mob : mobs) {
            // Only idle mobs are redirected; a mob already chasing something else keeps its target
            // and is skipped below.
            if (mob.getTarget() == null) {
                mob.setTarget(player);
            }
            if (mob.getTarget() != player) {
                continue;
            }
            // Counts mobs now hunting this player; summonFromTheDark uses the count as a cap.
            hunting++;

            AttributeInstance follow = mob.getAttribute(Attributes.FOLLOW_RANGE);
            // Follow-range bonus: +8 at amplifier 0, +24 at 1, +40 at 2.
            double boost = 8.0 + 16.0 * amp;
            AttributeModifier current = follow == null ? null : follow.getModifier(MARKED_FOLLOW);
            // The modifier is swapped only when it is missing or differs in size, so a change of
            // level updates it without re-adding it on every scan.
            if (follow != null && (current == null || current.amount() != boost)) {
                follow.removeModifier(MARKED_FOLLOW);
                follow.addTransientModifier(new AttributeModifier(
                        MARKED_FOLLOW, boost, AttributeModifier.Operation.ADD_VALUE));
            }
            if (amp >= 1) {
                mob.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 60, amp - 1, true, false));
            }
            if (amp >= 2) {
                mob.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 60, 0, true, false));
            }
        }
        if (amp >= 2) {
            summonFromTheDark(player, level, hunting);
        }
    }

    /** Once a minute or two, something crawls up behind you in the dark (Marked Lv3) --
     *  unless too many hunters are already at the heels. */
    private static void summonFromTheDark(ServerPlayer player, ServerLevel level, int hunting) {
        // Nothing spawns on Peaceful.
        if (level.getDifficulty() == Difficulty.PEACEFUL) {
            return;
        }
        CompoundTag data = player.getPersistentData();
        long now = level.getGameTime();
        // The first call only schedules: the first summon comes 1200 to 2399 ticks later.
        if (!data.contains(MARKED_NEXT)) {
            data.putLong(MARKED_NEXT, now + 1200 + player.getRandom().nextInt(1200));
        }
        if (now < data.getLong(MARKED_NEXT)) {
            return;
        }
        // Dark means night, or a light level of 7 or less at the player's block.
        boolean dark = !level.isDay() || level.getMaxLocalRawBrightness(player.blockPosition()) <= 7;
        // When it is too bright or six or more mobs already hunt the player, the check retries in
        // 200 ticks rather than waiting a full interval.
        if (!dark || hunting >= 6) {
            data.putLong(MARKED_NEXT, now + 200);
            return;
        }
        // The next deadline is set before placement, so a failed placement still waits a full
        // interval.
        data.putLong(MARKED_NEXT, now + 1200 + player.getRandom().nextInt(1200));

        RandomSource random = player.getRandom();
        // Up to 16 random spots on a ring 10 to 18 blocks from the player.
        for (int attempt = 0; attempt < 16; attempt++) {
            double angle = random.nextDouble() * Math.PI * 2.0;
            double dist = 10.0 + random.nextDouble() * 8.0;
            int x = Mth.floor(player.getX() + Math.cos(angle) * dist);
            int z = Mth.floor(player.getZ() + Math.sin(angle) * dist);
            // Scans from 4 above to 6 below the player's block, top down, and uses the first fit.
            for (int dy = 4; dy >= -6; dy--) {
                BlockPos pos = new BlockPos(x, player.getBlockY() + dy, z);
                BlockPos below = pos.below();
                // A fit needs a sturdy floor, two blocks of room with no collision, no fluid, and
                // light of 7 or less.
                if (!level.getBlockState(below).isFaceSturdy(level, below, Direction.UP)
                        || !level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()
                        || !level.getBlockState(pos.above()).getCollisionShape(level, pos.above()).isEmpty()
                        || !level.getFluidState(pos).isEmpty()
                        || level.getMaxLocalRawBrightness(pos) > 7) {
                    continue;
                }
                Mob mob = HUNTERS.get(random.nextInt(HUNTERS.size())).create(level);
                // If the mob cannot be created, the whole summon is dropped.
                if (mob == null) {
                    return;
                }
                mob.moveTo(x + 0.5, pos.getY(), z + 0.5, random.nextFloat() * 360.0F, 0);
                // If the mob's box collides here, this column is abandoned and the next attempt
                // begins.
                if (!level.noCollision(mob)) {
                    break;
                }
                // Runs the standard spawn finalisation with the EVENT spawn type before the mob
                // enters the world.
                EventHooks.finalizeMobSpawn(mob, level, level.getCurrentDifficultyAt(pos),
                        MobSpawnType.EVENT, null);
                level.addFreshEntityWithPassengers(mob);
                // The target is set after adding, so the mob heads for the player at once.
                mob.setTarget(player);
                level.sendParticles(ParticleTypes.SCULK_SOUL, x + 0.5, pos.getY() + 0.6, z + 0.5,
                        14, 0.3, 0.5, 0.3, 0.03);
                level.sendParticles(ParticleTypes.LARGE_SMOKE, x + 0.5, pos.getY() + 0.4, z + 0.5,
                        10, 0.3, 0.3, 0.3, 0.01);
                level.playSound(null, x + 0.5, pos.getY(), z + 0.5,
                        SoundEvents.SCULK_SHRIEKER_SHRIEK, SoundSource.HOSTILE, 0.8F, 0.6F);
                player.displayClientMessage(Component.translatable("message.binding.marked_spawn")
                        .withStyle(ChatFormatting.DARK_GREEN, ChatFormatting.ITALIC), true);
                return;
            }
        }
    }

    // ---- Grasp ----

    private static void grasp(ServerPlayer player, ServerLevel level, boolean exempt) {
        // Order matters: an expired hold is released first, then exemption or loss of the effect
        // releases any hold, then a running hold only squeezes, and only with no hold active is a
        // grasp scheduled or fired.
        CompoundTag data = player.getPersistentData();
        long now = level.getGameTime();

        if (data.contains(GRASP_UNTIL) && now >= data.getLong(GRASP_UNTIL)) {
            release(player);
        }

        int amp = amplifier(player, ModEffects.GRASP);
        if (exempt || amp < 0) {
            if (data.contains(GRASP_UNTIL)) {
                release(player);
            }
            return;
        }

        if (data.contains(GRASP_UNTIL)) {
            // Lv2+: while held fast the tentacle keeps squeezing -- a little breath
            // ripped out every second
            if (amp >= 1 && (data.getLong(GRASP_UNTIL) - now) % 20 == 0) {
                // Damage lands when the ticks left are a multiple of 20; the hold starts at a full
                // multiple and is released at zero, so a 100-tick hold at amplifier 2 hits at 80,
                // 60, 40 and 20 left, four times 1.5.
                player.hurt(Harvesting.damage(level, SQUEEZED, null), amp >= 2 ? 1.5F : 1.0F);
            }
            return;
        }

        // Schedule the first grasp when none is pending yet
        if (!data.contains(GRASP_NEXT)) {
            // The first grasp waits a full quiet window from nextGrasp.
            data.putLong(GRASP_NEXT, now + nextGrasp(player, amp));
        }
        if (now < data.getLong(GRASP_NEXT)) {
            return;
        }
        // A gliding player is yanked down instead of pinned, and a new quiet window starts with no
        // hold.
        if (player.isFallFlying()) {
            // Gliding: the grasp yanks you down instead
            player.stopFallFlying();
            // Horizontal speed drops to a fifth, and vertical speed becomes exactly -1.2 because y
            // is multiplied by 0 before the add.
            player.setDeltaMovement(player.getDeltaMovement()
                    .multiply(0.2, 0, 0.2).add(0, -1.2, 0));
            // hurtMarked makes the server send the changed velocity to the client.
            player.hurtMarked = true;
            data.putLong(GRASP_NEXT, now + nextGrasp(player, amp));
            player.displayClientMessage(
                    Component.translatable("message.binding.grasp_yank")
                            .withStyle(ChatFormatting.DARK_GREEN, ChatFormatting.ITALIC), true);
            return;
        }
        if (!player.onGround()) {
            // An airborne player is rechecked a second later rather than losing the grasp.
            data.putLong(GRASP_NEXT, now + 20);
            return;
        }

        // Grasp: the ground heaves up and holds you fast
        int hold = GRASP_HOLD + 20 * amp;
        // The quiet window counts from the end of the hold: at amplifier 0, 60 ticks of hold plus
        // 500 to 1199 ticks.
        data.putLong(GRASP_NEXT, now + hold + nextGrasp(player, amp));
        data.putLong(GRASP_UNTIL, now + hold);

        // Pin the player: speed and jump are cancelled for the hold
        setHold(player, Attributes.MOVEMENT_SPEED, GRASP_SPEED, -1.0);
        // Each hold modifier is -1.0 with ADD_MULTIPLIED_TOTAL, which multiplies speed and jump
        // strength by zero until release removes it.
        setHold(player, Attributes.JUMP_STRENGTH, GRASP_JUMP, -1.0);
        // Horizontal motion is zeroed and upward motion cut, but a fall keeps its downward speed.
        player.setDeltaMovement(0.0, Math.min(0.0, player.getDeltaMovement().y), 0.0);
        player.hurtMarked = true;

        // The ground boils up: a ring of emerging tentacles around your feet
        int count = 3 + amp;
        // Tentacles are spaced evenly from a random start angle with up to 25 degrees of jitter
        // each, 0.75 to 0.95 blocks out; amplifier 1 gives 4 at roughly 90-degree steps.
        float turn = player.getRandom().nextFloat() * 360.0F;
        for (int i = 0; i < count; i++) {
            double a = Math.toRadians(turn + i * 360.0F / count
                    + player.getRandom().nextFloat() * 25.0F);
            double r = 0.75 + player.getRandom().nextDouble() * 0.2;
            // Each tentacle lives 10 ticks longer than the hold.
            level.addFreshEntity(GraspingTentacleEntity.rising(level,
                    player.getX() + Math.cos(a) * r, player.getY(),
                    player.getZ() + Math.sin(a) * r, player, hold + 10));
        }
        BlockState ground = level.getBlockState(player.blockPosition().below());
        // Block dust is sent only when the block underfoot is not air.
        if (!ground.isAir()) {
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ground),
                    player.getX(), player.getY() + 0.1, player.getZ(), 40, 0.6, 0.1, 0.6, 0.15);
        }
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                ModSounds.TENTACLE_EMERGE.get(), SoundSource.HOSTILE, 1.3F,
                0.9F + player.getRandom().nextFloat() * 0.2F);
        // Lv3+: the main-hand item is torn from the grip and flung aside
        ItemStack torn = amp >= 2 ? tearFromHand(player, level) : ItemStack.EMPTY;
        // The message names the torn item when tearFromHand took one.
        player.displayClientMessage((torn.isEmpty()
                        ? Component.translatable("message.binding.grasp")
                        : Component.translatable("message.binding.grasp_tear", torn.getHoverName()))
                .withStyle(ChatFormatting.DARK_GREEN, ChatFormatting.ITALIC), true);
    }

    /** Ticks of quiet before the next grasp, shorter at higher amplifiers. */
    private static int nextGrasp(ServerPlayer player, int amp) {
        // Quiet windows: amplifier 0 gives 500 to 1199 ticks, 1 gives 300 to 799, and 2 or more
        // give 200 to 499.
        return switch (amp) {
            case 0 -> 500 + player.getRandom().nextInt(700);
            case 1 -> 300 + player.getRandom().nextInt(500);
            default -> 200 + player.getRandom().nextInt(300);
        };
    }

    /** Wrest whatever is held in the main hand and spill it on the ground. */
    private static ItemStack tearFromHand(ServerPlayer player, ServerLevel level) {
        // Returns the removed stack for the message, or EMPTY when the hand was empty.
        ItemStack held = player.getMainHandItem();
        if (held.isEmpty()) {
            return ItemStack.EMPTY;
        }
        // The hand is cleared, and the same stack is then handed to the dropped item entity.
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        double angle = player.getRandom().nextDouble() * Math.PI * 2.0;
        ItemEntity item = new ItemEntity(level, player.getX(), player.getY() + 0.6, player.getZ(), held);
        // Thrown 0.32 horizontally in a random direction and 0.38 upward.
        item.setDeltaMovement(Math.cos(angle) * 0.32, 0.38, Math.sin(angle) * 0.32);
        // A 40-tick pickup delay keeps it out of reach for two seconds.
        item.setPickUpDelay(40);
        level.addFreshEntity(item);
        return held;
    }

    /**
     * Clears the hold marker and both modifiers; setHold with 0.0 only removes.
     */
    private static void release(ServerPlayer player) {
        player.getPersistentData().remove(GRASP_UNTIL);
        setHold(player, Attributes.MOVEMENT_SPEED, GRASP_SPEED, 0.0);
        setHold(player, Attributes.JUMP_STRENGTH, GRASP_JUMP, 0.0);
    }

    /**
     * Replaces the modifier with this id, so repeated calls never stack; 0.0 means remove only.
     */
    private static void setHold(Player player, Holder<Attribute> attribute,
                                ResourceLocation id, double amount) {
        AttributeInstance instance = player.getAttribute(attribute);
        // Does nothing when the player lacks this attribute.
        if (instance == null) {
            return;
        }
        instance.removeModifier(id);
        if (amount != 0.0) {
            instance.addTransientModifier(new AttributeModifier(
                    id, amount, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
    }

    // ---- Tentacle Lash ----

    private static final Vector3f LASH_GREEN = new Vector3f(0.3F, 0.85F, 0.4F);
    /**
     * Re-entry guard: foe.hurt below raises another LivingDamageEvent.Post with the same attacker
     * as direct source, which would otherwise lash again from each foe.
     */
    private static boolean lashing;

    /**
     * Tentacle Lash: a melee hit echoes a share of its final damage onto foes near the target and
     * pulls them toward the attacker.
     */
    @SubscribeEvent
    public void onDamageDealt(LivingDamageEvent.Post event) {
        if (lashing) {
            return;
        }
        DamageSource source = event.getSource();
        // Requires the attacker to be the direct entity, which rules out projectiles and other
        // indirect damage.
        if (!(source.getEntity() instanceof LivingEntity attacker)
                || source.getDirectEntity() != attacker) {
            return; // melee only
        }
        int power = amplifier(attacker, ModEffects.TENTACLE_LASH);
        if (!(attacker.level() instanceof ServerLevel level) || power < 0) {
            return;
        }
        LivingEntity target = event.getEntity();
        // Reach and damage stop growing past amplifier 2
        power = Math.min(power, 2);
        // Worked example: a 6-damage hit echoes 3.6 at amplifier 0 and 6.0 at amplifier 2 or
        // above.
        float echo = event.getNewDamage() * (0.6F + 0.2F * power);
        if (target == attacker || echo <= 0.0F) {
            return;
        }
        // Search radius around the target: 4 blocks at amplifier 0, 6 at 2.
        double radius = 4.0 + power;

        // isFoe keeps players, armor stands and the attacker's allies out of the echo.
        List<LivingEntity> foes = level.getEntitiesOfClass(LivingEntity.class,
                target.getBoundingBox().inflate(radius),
                e -> e != attacker && e != target && e.isAlive() && isFoe(attacker, e));
        if (foes.isEmpty()) {
            return;
        }

        // The sound plays only when at least one foe was found.
        level.playSound(null, attacker.getX(), attacker.getY(), attacker.getZ(),
                ModSounds.TENTACLE_LASH.get(), SoundSource.PLAYERS, 1.0F,
                1.1F + level.random.nextFloat() * 0.2F);

        lashing = true;
        try {
            for (LivingEntity foe : foes) {
                // Each lash is credited to the attacker, as a player or a mob attack.
                DamageSource lash = attacker instanceof Player player
                        ? level.damageSources().playerAttack(player)
                        : level.damageSources().mobAttack(attacker);
                // Zeroing invulnerableTime lets the echo land even on a foe hit moments ago.
                foe.invulnerableTime = 0;
                foe.hurt(lash, echo);

                // The pull is horizontal only; the length check skips a foe at the attacker's
                // exact position, where there is no direction to pull.
                Vec3 pull = attacker.position().subtract(foe.position()).multiply(1, 0, 1);
                if (pull.lengthSqr() > 1.0E-4) {
                    // Pull strength 0.55 toward the attacker, plus 0.25 upward.
                    pull = pull.normalize().scale(0.55);
                    foe.push(pull.x, 0.25, pull.z);
                    foe.hurtMarked = true;
                }

                Vec3 from = attacker.position().add(0, attacker.getBbHeight() * 0.6, 0);
                Vec3 to = foe.position().add(0, foe.getBbHeight() * 0.5, 0);
                // Eight green dust points along the line, raised by sin(t·π)·0.4 so the trail
                // arcs, 0.4 high at its middle.
                for (int i = 1; i <= 8; i++) {
                    Vec3 p = from.lerp(to, i / 9.0).add(0, Math.sin(i / 9.0 * Math.PI) * 0.4, 0);
                    level.sendParticles(new DustParticleOptions(LASH_GREEN, 0.9F),
                            p.x, p.y, p.z, 1, 0.02, 0.02, 0.02, 0);
                }
            }
        } finally {
            // Clears the guard even if a hurt call throws, so later hits can still lash.
            lashing = false;
        }
    }

    /** Ichor Blood Lv3: melee attackers are afflicted in return. */
    @SubscribeEvent
    public void onHurt(LivingDamageEvent.Post event) {
        // Only Ichor Blood at amplifier 2 or more retaliates, and only for damage above zero.
        LivingEntity victim = event.getEntity();
        DamageSource source = event.getSource();
        if (event.getNewDamage() <= 0.0F || !(victim.level() instanceof ServerLevel level)
                || amplifier(victim, ModEffects.ICHOR_BLOOD) < 2) {
            return;
        }
        // Melee only, from a living attacker other than the victim.
        if (!(source.getEntity() instanceof LivingEntity attacker)
                || source.getDirectEntity() != attacker
                || attacker == victim || !attacker.isAlive()) {
            return;
        }
        // Attackers in a full Maw Hide or Fathom set are immune
        if (MawHideArmorItem.fullSet(attacker) || SpoilArmorItem.fullSet(attacker, Spoil.FATHOM)) {
            return;
        }
        // The affliction comes from EldritchDeepHandler, with the victim recorded as its source.
        attacker.addEffect(EldritchDeepHandler.ichorAffliction(level.random), victim);
        level.sendParticles(new DustParticleOptions(LASH_GREEN, 1.1F),
                attacker.getX(), attacker.getY() + attacker.getBbHeight() * 0.6, attacker.getZ(),
                12, 0.25, 0.3, 0.25, 0);
        level.playSound(null, attacker.getX(), attacker.getY(), attacker.getZ(),
                ModSounds.HARVEST_SQUELCH.get(), SoundSource.PLAYERS, 0.6F, 0.6F);
    }

    // ---- Deepwalker ----

    private static void deepwalker(ServerPlayer player, ServerLevel level, int amp) {
        // Conduit power while in water
        if (player.tickCount % 20 == 0 && player.isInWater()) {
            // Conduit Power is refreshed each second for 60 ticks, so it stays while the player is
            // in water and ends within three seconds of leaving.
            player.addEffect(new MobEffectInstance(MobEffects.CONDUIT_POWER, 60, 0, true, false, true));
        }
        // Lv3: fire resistance while in or just above lava
        if (amp >= 2) {
            // Also samples 0.2 blocks below the feet, so standing on top of lava counts.
            boolean inLava = player.isInLava() || level.getFluidState(
                    BlockPos.containing(player.getX(), player.getY() - 0.2, player.getZ())).is(FluidTags.LAVA);
            if (inLava) {
                // Applied at once when missing, then refreshed once a second.
                if (!player.hasEffect(MobEffects.FIRE_RESISTANCE) || player.tickCount % 20 == 0) {
                    player.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 60, 0, true, false, true));
                }
                // Any fire is put out on every tick spent in or just above lava.
                player.clearFire();
            }
        }
    }

    /**
     * Players, armor stands and the attacker's allies are never foes; an owned pet counts only
     * while targeting the attacker; otherwise any Enemy, or any mob targeting the attacker,
     * counts.
     */
    private static boolean isFoe(LivingEntity attacker, LivingEntity other) {
        if (other instanceof ArmorStand || other instanceof Player || attacker.isAlliedTo(other)) {
            return false;
        }
        if (other instanceof OwnableEntity pet && pet.getOwnerUUID() != null) {
            return other instanceof Mob mob && mob.getTarget() == attacker;
        }
        return other instanceof Enemy || (other instanceof Mob mob && mob.getTarget() == attacker);
    }

    /** Ichor Blood blocks incoming harmful, non-ambient effects that none of the
     *  player's curses carry. */
    @SubscribeEvent
    public void onEffect(MobEffectEvent.Applicable event) {
        // Players with Ichor Blood at any level are protected.
        if (!(event.getEntity() instanceof Player player)
                || !player.hasEffect(ModEffects.ICHOR_BLOOD)) {
            return;
        }
        MobEffectInstance incoming = event.getEffectInstance();
        if (sheds(player, incoming)) {
            // DO_NOT_APPLY rejects the effect before it is added.
            event.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY);
        }
    }

    /** Strip any sheddable effect already applied. */
    private static void cleanse(Player player) {
        // Iterates over a copy because removeEffect changes the active-effect collection.
        for (MobEffectInstance effect : List.copyOf(player.getActiveEffects())) {
            if (sheds(player, effect)) {
                player.removeEffect(effect.getEffect());
            }
        }
    }

    private static boolean sheds(Player player, MobEffectInstance effect) {
        MobEffect type = effect.getEffect().value();
        // A harmful effect is shed unless it is ambient or one of the player's active curses
        // carries it.
        return type.getCategory() == MobEffectCategory.HARMFUL && !effect.isAmbient()
                && !isCurseEffect(player, effect.getEffect());
    }

    /** True when the player's active curses carry this exact effect. */
    private static boolean isCurseEffect(Player player, Holder<MobEffect> effect) {
        // Unknown curse ids are skipped; effects are compared by their values, so different
        // holders of one effect still match.
        for (String id : Curses.get(player)) {
            Binding curse = Bindings.byId(id);
            if (curse == null) {
                continue;
            }
            for (Binding.Spec spec : curse.effects()) {
                if (spec.effect().value() == effect.value()) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Deepwalker grants water-breathing. */
    @SubscribeEvent
    public void onBreathe(LivingBreatheEvent event) {
        // Water breathing at every Deepwalker level, creative and spectator players included.
        if (event.getEntity() instanceof Player player && player.hasEffect(ModEffects.DEEPWALKER)) {
            event.setCanBreathe(true);
        }
    }
}
