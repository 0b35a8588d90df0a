package com.pelnovex.binding.anatomy;

import com.pelnovex.binding.advancement.ModTriggers;
import com.pelnovex.binding.blood.Harvesting;
import com.pelnovex.binding.blood.Limb;
import com.pelnovex.binding.blood.Limbs;
import com.pelnovex.binding.blood.Severing;
import com.pelnovex.binding.item.MawCleaverItem;
import com.pelnovex.binding.network.TornLimbsPayload;
import com.pelnovex.binding.registry.ModAttachments;
import com.pelnovex.binding.registry.ModEffects;
import com.pelnovex.binding.registry.ModParticles;
import com.pelnovex.binding.registry.ModSounds;
import com.pelnovex.binding.viscera.gear.GearItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Tearing limbs off living things with the maw cleaver. Taking the head or the last pieces bursts the body.
 * <p>
 * A target with no {@link BodyPlan} cannot be torn.
 */
public class Tearing {

    /** Damage type dealt by tearing. */
    public static final ResourceKey<DamageType> TORN_APART =
            ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.fromNamespaceAndPath("binding", "torn_apart"));

    /** Cooldown after tearing a creature. */
    private static final int COOLDOWN = 16;

    /** Cooldown after tearing a player. */
    private static final int PLAYER_COOLDOWN = 100;

    /** Player limbs, indexed like the slots of {@link BodyPlan#HUMANOID}. */
    private static final Limb[] PLAYER_LIMBS = {Limb.HEAD, Limb.RIGHT_ARM, Limb.LEFT_ARM, Limb.RIGHT_LEG, Limb.LEFT_LEG};

    /**
     * Using the cleaver on a living entity tears at it.
     */
    @SubscribeEvent
    public void onInteract(PlayerInteractEvent.EntityInteract event) {
        ItemStack stack = event.getItemStack();
        if (!(stack.getItem() instanceof MawCleaverItem) || !(event.getTarget() instanceof LivingEntity target)) {
            return;
        }

        Player player = event.getEntity();
        // With the hand missing, the event is left alone and normal interaction goes ahead.
        if (Severing.handMissing(player, event.getHand())) {
            return;
        }

        // The interaction is cancelled even on cooldown or against a dead target, which then only
        // returns CONSUME; the tear itself runs server-side only.
        event.setCanceled(true);
        boolean ready = !player.getCooldowns().isOnCooldown(stack.getItem()) && target.isAlive();
        event.setCancellationResult(ready ? InteractionResult.sidedSuccess(player.level().isClientSide) : InteractionResult.CONSUME);

        if (ready && player instanceof ServerPlayer server) {
            tear(server, target, event.getHand(), stack);
        }
    }

    /*
     * Tells a player who starts tracking a non-player entity which of its limbs are already gone.
     */

    @SubscribeEvent
    public void onStartTracking(PlayerEvent.StartTracking event) {
        // Players never get a torn mask; their limbs are taken through Severing.
        if (!(event.getTarget() instanceof LivingEntity living) || living instanceof Player) {
            return;
        }

        if (event.getEntity() instanceof ServerPlayer viewer) {
            int torn = torn(living);
            if (torn != 0) {
                // A zero mask is not sent, because zero is already the value when nothing is
                // recorded.
                PacketDistributor.sendToPlayer(viewer, new com.pelnovex.binding.network.TornLimbsPayload(living.getId(), torn));
            }
        }
    }

    /** Bitmask of the torn slots; {@code 0} when nothing has been recorded. */
    public static int torn(LivingEntity entity) {
        return entity.hasData(ModAttachments.TORN_LIMBS) ? entity.getData(ModAttachments.TORN_LIMBS) : 0;
    }

    private static void setTorn(LivingEntity entity, int torn) {
        entity.setData(ModAttachments.TORN_LIMBS, torn);
        // Stores the mask and syncs it to every player tracking the entity.
        PacketDistributor.sendToPlayersTrackingEntity(entity, new com.pelnovex.binding.network.TornLimbsPayload(entity.getId(), torn));
    }

    /** Damage source for tearing, attributed to {@code by} (see {@link Harvesting#damage}). */
    public static DamageSource damage(ServerLevel level, Entity by) {
        return Harvesting.damage(level, TORN_APART, by);
    }

    /**
     * Tears off the remaining piece nearest to where the player aimed. Taking the head, reaching the plan's burst count or taking the
     * last piece bursts the target.
     */
    public static void tear(ServerPlayer player, LivingEntity target, InteractionHand hand, ItemStack cleaver) {
        ServerLevel level = player.serverLevel();
        var source = damage(level, player);

        if (target == player || target.isInvulnerableTo(source)) {
            return;
        }

        // Where on the target the player was looking.
        Vec3 aim = aimPoint(player, target);

        if (target instanceof ServerPlayer victim) {
            if (tearPlayer(player, victim, aim)) {
                // Cooldown and durability are spent only when a limb was actually severed.
                spend(player, hand, cleaver, PLAYER_COOLDOWN);
            }
            return;
        }

        // Without a body plan there is nothing to tear.
        BodyPlan plan = BodyPlan.of(target.getType());
        if (plan == null) {
            player.displayClientMessage(Component.translatable("message.binding.tear_nothing")
                    .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC), true);
            // A target without a plan gets a short cooldown but costs no durability.
            player.getCooldowns().addCooldown(cleaver.getItem(), 10);
            return;
        }

        int torn = torn(target);
        List<Integer> left = plan.remaining(torn);
        // Nothing left to pick from: fall back to the first slot.
        if (left.isEmpty()) {
            // nearest reads candidates.get(0), so the list cannot be empty; slot 0 stands in once
            // every slot is torn.
            left = List.of(0);
        }

        int index = nearest(plan, left, target, aim);
        BodyPlan.Slot slot = plan.slots().get(index);
        // Each slot is one bit of an int, so a plan needs fewer than 32 slots.
        int after = torn | (1 << index);
        Vec3 at = slotPosition(target, slot);
        // Taken before the hit, for the burst.
        Vec3 mid = target.position().add(0, target.getBbHeight() * 0.5, 0);

        // With a burstAt of 3 and two slots already torn, this third piece makes bitCount(after) 3
        // and the target bursts.
        boolean bursts = slot.kind() == LimbKind.HEAD
                || Integer.bitCount(after) >= plan.burstAt()
                || plan.remaining(after).isEmpty();

        // A bursting hit deals Float.MAX_VALUE so it kills outright; otherwise the damage is 2
        // plus a tenth of max health, capped at 12, so 20 max health gives 4 and anything from 100
        // up gives 12.
        float damage = bursts ? Float.MAX_VALUE : Math.min(12.0F, 2.0F + target.getMaxHealth() * 0.1F);
        // A rejected hit spends nothing and leaves the torn mask unchanged.
        if (!target.hurt(source, damage)) {
            return;
        }

        gore(level, target, at, 12);
        level.sendParticles(ModParticles.BLOOD.get(), at.x, at.y, at.z, 40 + (int) (target.getBbHeight() * 12.0F), 0.12, 0.12, 0.12, 0.35);
        level.playSound(null, at.x, at.y, at.z, ModSounds.HARVEST_RIP.get(), SoundSource.PLAYERS, 1.2F, 0.75F + level.random.nextFloat() * 0.2F);
        level.playSound(null, at.x, at.y, at.z, ModSounds.SEVER.get(), SoundSource.PLAYERS, 0.7F, 0.8F + level.random.nextFloat() * 0.2F);

        spend(player, hand, cleaver, COOLDOWN);
        ModTriggers.fire(player, "tear_limb");

        // A bursting hit the target survives falls through and is only recorded as torn. A burst
        // target never gets its mask stored, because it is removed.
        if (bursts && !target.isAlive()) {
            burst(level, player, target, mid);
            return;
        }

        setTorn(target, after);

        // Even a hit that does not burst can still kill, so the maiming and bleeding need a living
        // target.
        if (target.isAlive()) {
            maim(target, slot.kind(), index);
            target.addEffect(new MobEffectInstance(ModEffects.BLEEDING, 160, 0), player);
        }
    }

    /**
     * Takes off the nearest limb other than the head, without dealing damage or bursting the target.
     *
     * @return Whether a limb was taken.
     */
    public static boolean cut(ServerPlayer player, LivingEntity target) {
        if (target == player || !target.isAlive()) {
            return false;
        }

        Vec3 aim = aimPoint(player, target);

        if (target instanceof ServerPlayer victim) {
            if (!player.canHarmPlayer(victim) || victim.getAbilities().invulnerable) {
                return false;
            }

            List<Integer> left = new ArrayList<>();
            for (int i = 0; i < PLAYER_LIMBS.length; i++) {
                if (PLAYER_LIMBS[i] != Limb.HEAD && Limbs.has(victim, PLAYER_LIMBS[i])) {
                    left.add(i);
                }
            }

            if (left.isEmpty()) {
                return false;
            }

            // Indices into PLAYER_LIMBS line up with the HUMANOID slots, so the nearest slot names
            // the limb.
            int index = nearest(BodyPlan.HUMANOID, left, victim, aim);
            Severing.sever(victim, PLAYER_LIMBS[index], player);
            ModTriggers.fire(player, "tear_limb");
            return true;
        }

        BodyPlan plan = BodyPlan.of(target.getType());
        if (plan == null) {
            return false;
        }

        int torn = torn(target);
        // One more piece would reach the burst count.
        if (Integer.bitCount(torn) + 1 >= plan.burstAt()) {
            return false;
        }

        // Not the head; that is left to behead.
        List<Integer> left = new ArrayList<>();
        for (int i : plan.remaining(torn)) {
            if (plan.slots().get(i).kind() != LimbKind.HEAD) {
                left.add(i);
            }
        }

        if (left.isEmpty()) {
            return false;
        }

        int index = nearest(plan, left, target, aim);
        takeOff(player.serverLevel(), player, target, plan.slots().get(index), torn | (1 << index));
        maim(target, plan.slots().get(index).kind(), index);
        target.addEffect(new MobEffectInstance(ModEffects.BLEEDING, 160, 0), player);
        return true;
    }

    /**
     * Takes the head off a non-player target that still has one.
     */
    public static boolean behead(ServerPlayer player, LivingEntity target) {
        if (target instanceof Player) {
            return false;
        }

        BodyPlan plan = BodyPlan.of(target.getType());
        if (plan == null) {
            return false;
        }

        int torn = torn(target);
        // Takes the first remaining HEAD slot in plan order, only one per call, with no damage or
        // maiming.
        for (int i : plan.remaining(torn)) {
            BodyPlan.Slot slot = plan.slots().get(i);
            if (slot.kind() == LimbKind.HEAD) {
                takeOff(player.serverLevel(), player, target, slot, torn | (1 << i));
                return true;
            }
        }

        return false;
    }

    /** A slot off with gore and sound, recorded as torn. */
    private static void takeOff(ServerLevel level, ServerPlayer player, LivingEntity target, BodyPlan.Slot slot, int after) {
        Vec3 at = slotPosition(target, slot);
        gore(level, target, at, 10);
        level.sendParticles(ModParticles.BLOOD.get(), at.x, at.y, at.z, 30 + (int) (target.getBbHeight() * 10.0F), 0.12, 0.12, 0.12, 0.35);
        level.playSound(null, at.x, at.y, at.z, ModSounds.SEVER.get(), SoundSource.PLAYERS, 0.9F, 0.85F + level.random.nextFloat() * 0.2F);
        level.playSound(null, at.x, at.y, at.z, ModSounds.HARVEST_RIP.get(), SoundSource.PLAYERS, 0.8F, 0.8F + level.random.nextFloat() * 0.2F);

        setTorn(target, after);
        ModTriggers.fire(player, "tear_limb");
    }

    /**
     * {@link #tear} for a player: a light hit, and if the victim survives it, the nearest limb is severed.
     */
    private static boolean tearPlayer(ServerPlayer player, ServerPlayer victim, Vec3 aim) {
        if (!player.canHarmPlayer(victim) || victim.getAbilities().invulnerable) {
            return false;
        }

        List<Integer> left = new ArrayList<>();
        for (int i = 0; i < PLAYER_LIMBS.length; i++) {
            if (Limbs.has(victim, PLAYER_LIMBS[i])) {
                left.add(i);
            }
        }

        if (left.isEmpty()) {
            return false;
        }

        Limb limb = PLAYER_LIMBS[nearest(BodyPlan.HUMANOID, left, victim, aim)];
        // The limb is chosen before the hit. If the hit is rejected or kills the victim, nothing
        // is severed and nothing is spent.
        if (!victim.hurt(damage(player.serverLevel(), player), 2.0F) || !victim.isAlive()) {
            return false;
        }

        Severing.sever(victim, limb, player);
        victim.addEffect(new MobEffectInstance(ModEffects.BLEEDING, 100, 0), player);
        ModTriggers.fire(player, "tear_limb");
        return true;
    }

    /**
     * Blows the target apart and shoves living creatures nearby away from it.
     */
    private static void burst(ServerLevel level, ServerPlayer player, LivingEntity target, Vec3 mid) {
        // For a 0.6 × 1.8 body, size is 1.8: 45 offal pieces, 198 blood particles and a push
        // radius of 3.3.
        float size = Math.max(target.getBbWidth(), target.getBbHeight());
        gore(level, target, mid, 24 + (int) (size * 12.0F));
        level.sendParticles(ModParticles.BLOOD.get(), mid.x, mid.y, mid.z, 90 + (int) (size * 60.0F),
                target.getBbWidth() * 0.4, target.getBbHeight() * 0.35, target.getBbWidth() * 0.4, 0.55);
        level.sendParticles(ModParticles.BLOOD_DRIP.get(), mid.x, mid.y, mid.z, 30,
                target.getBbWidth() * 0.6, target.getBbHeight() * 0.4, target.getBbWidth() * 0.6, 0.1);
        level.sendParticles(ParticleTypes.POOF, mid.x, mid.y, mid.z, 8, target.getBbWidth() * 0.3, target.getBbHeight() * 0.3, target.getBbWidth() * 0.3, 0.02);
        level.playSound(null, mid.x, mid.y, mid.z, ModSounds.BLOOD_BURST.get(), SoundSource.PLAYERS, 1.6F, 0.7F + level.random.nextFloat() * 0.25F);

        for (LivingEntity near : level.getEntitiesOfClass(LivingEntity.class, new AABB(mid, mid).inflate(size + 1.5), e -> e != target && e.isAlive())) {
            Vec3 away = near.position().subtract(target.position());
            // The push is horizontal only. A neighbour at the same spot is pushed along +Z, while
            // one straight above gets only the upward push.
            away = away.lengthSqr() < 0.0001 ? new Vec3(0, 0, 1) : new Vec3(away.x, 0, away.z).normalize();

            near.push(away.x * 0.45, 0.2, away.z * 0.45);
            // Marks the velocity for sending to clients, since push alone changes it only on the
            // server.
            near.hurtMarked = true;
        }

        ModTriggers.fire(player, "burst_creature");

        // Removes the body at once rather than leaving it to its death animation.
        if (!target.isRemoved()) {
            target.remove(Entity.RemovalReason.KILLED);
        }
    }

    // ---
    // THE COST
    // ---

    private static void spend(ServerPlayer player, InteractionHand hand, ItemStack cleaver, int cooldown) {
        player.getCooldowns().addCooldown(cleaver.getItem(), cooldown);
        player.awardStat(Stats.ITEM_USED.get(cleaver.getItem()));
        // Each tear costs 2 durability from the stack in the hand used.
        cleaver.hurtAndBreak(2, player, LivingEntity.getSlotForHand(hand));
    }

    // ---
    // THE STUMP
    // ---

    /**
     * Throws offal pieces outward from the wound, away from the body's vertical axis, and some blood drips.
     */
    private static void gore(ServerLevel level, LivingEntity target, Vec3 at, int pieces) {
        // Subtracting at.y zeroes the vertical part, so offal flies outward horizontally. A wound
        // on the body's axis has no outward direction, and its pieces scatter only randomly.
        Vec3 out = at.subtract(target.getX(), at.y, target.getZ());
        out = out.lengthSqr() < 0.0001 ? Vec3.ZERO : out.normalize();
        ItemParticleOption scrap = new ItemParticleOption(ParticleTypes.ITEM, new ItemStack(GearItems.RAW_OFFAL.get()));
        for (int i = 0; i < pieces; i++) {
            double vx = out.x * 0.18 + (level.random.nextDouble() - 0.5) * 0.22;
            double vy = 0.16 + level.random.nextDouble() * 0.18;
            double vz = out.z * 0.18 + (level.random.nextDouble() - 0.5) * 0.22;
            // Count 0 makes the offsets a velocity.
            level.sendParticles(scrap, at.x, at.y, at.z, 0, vx, vy, vz, 1.0);
        }
        // 12 pieces give 12 drips.
        level.sendParticles(ModParticles.BLOOD_DRIP.get(), at.x, at.y, at.z, 6 + pieces / 2, 0.15, 0.1, 0.15, 0.05);
    }

    /**
     * Slows or weakens the target by the kind of limb it lost, with one modifier per slot index.
     */
    private static void maim(LivingEntity target, LimbKind kind, int index) {
        // The id depends only on the slot index, so maiming the same slot again replaces its
        // modifier while different slots stack. With ADD_MULTIPLIED_TOTAL, two legs at -0.30 leave
        // 0.7 × 0.7 = 0.49 of the speed.
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("binding", "torn_limb_" + index);

        switch (kind) {
            case LEG -> modify(target, Attributes.MOVEMENT_SPEED, id, -0.30);
            case FIN -> modify(target, Attributes.MOVEMENT_SPEED, id, -0.20);
            case TENTACLE -> modify(target, Attributes.MOVEMENT_SPEED, id, -0.20);
            // Both modifiers share one id, which is fine because each attribute has its own
            // instance.
            case WING -> {
                modify(target, Attributes.FLYING_SPEED, id, -0.45);
                modify(target, Attributes.MOVEMENT_SPEED, id, -0.20);
            }
            case ARM -> modify(target, Attributes.ATTACK_DAMAGE, id, -0.35);
            default -> {
            }
        }
    }

    private static void modify(LivingEntity target, Holder<Attribute> attribute, ResourceLocation id, double amount) {
        AttributeInstance instance = target.getAttribute(attribute);
        // Entities without this attribute are skipped.
        if (instance != null) {
            instance.addOrReplacePermanentModifier(new AttributeModifier(id, amount, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
    }

    // ---
    // WHERE THE PLAYER LOOKED
    // ---

    /** The point on the target the player is looking at. */
    private static Vec3 aimPoint(Player player, LivingEntity target) {
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getViewVector(1.0F);

        var inflated = target.getBoundingBox().inflate(0.2);
        // The box is grown by 0.2 and the ray runs 3 blocks past interaction range, so near-misses
        // still find a point.
        var exact = inflated.clip(eye, eye.add(look.scale(player.entityInteractionRange() + 3.0)));

        if (exact.isPresent()) {
            return exact.get();
        }

        // Otherwise the point on the look ray closest to the target's center.
        Vec3 mid = target.getBoundingBox().getCenter();
        // Projects the centre onto the look ray, clamped at 0 so a centre behind the eye yields
        // the eye itself.
        return eye.add(look.scale(Math.max(0, mid.subtract(eye).dot(look))));
    }

    /** The piece whose place on the body is nearest to where the blade was meant to land, of the pieces still accounted for. */
    private static int nearest(BodyPlan plan, List<Integer> candidates, LivingEntity target, Vec3 aim) {
        Vec3 rel = aim.subtract(target.position());

        // This builds the body's local frame from yBodyRot, with forward (fx, fz) and right (-fz,
        // fx). Slot x and z are in half-widths and y is a fraction of the height, the same frame
        // slotPosition uses.
        float yaw = target.yBodyRot * Mth.DEG_TO_RAD;
        double fx = -Mth.sin(yaw), fz = Mth.cos(yaw);
        double rx = -fz, rz = fx;

        double hw = target.getBbWidth() * 0.5;

        // lx is the aim's offset to the right, lz its offset forward and ly its height above the
        // feet.
        double lx = rel.x * rx + rel.z * rz;
        double ly = rel.y;
        double lz = rel.x * fx + rel.z * fz;

        // Candidates must not be empty because of get(0). On a tie, the earlier candidate wins.
        int best = candidates.get(0);
        double bestD = Double.MAX_VALUE;

        for (int i : candidates) {
            BodyPlan.Slot s = plan.slots().get(i);

            double dx = s.x() * hw - lx;
            double dy = s.y() * target.getBbHeight() - ly;
            double dz = s.z() * hw - lz;

            double d = dx * dx + dy * dy + dz * dz;
            if (d < bestD) {
                bestD = d;
                best = i;
            }
        }

        return best;
    }

    /** Where a slot is in the world, turned with the body. */
    public static Vec3 slotPosition(LivingEntity target, BodyPlan.Slot slot) {
        float yaw = target.yBodyRot * (float) (Math.PI / 180.0);
        double fx = -Mth.sin(yaw), fz = Mth.cos(yaw);
        double rx = -fz, rz = fx;

        double hw = target.getBbWidth() * 0.5;

        // A slot with y 0.9 on a body 2.0 tall sits 1.8 above the feet.
        return new Vec3(
                target.getX() + (rx * slot.x() + fx * slot.z()) * hw,
                target.getY() + slot.y() * target.getBbHeight(),
                target.getZ() + (rz * slot.x() + fz * slot.z()) * hw);
    }
}
