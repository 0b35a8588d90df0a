package com.pelnovex.binding.unwoken;

import com.pelnovex.binding.backofsky.kin.Drowsy;
import com.pelnovex.binding.binding.Binding;
import com.pelnovex.binding.binding.Bindings;
import com.pelnovex.binding.item.HexWardItem;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The spells and strikes of the Unwoken: the Acolyte's needle, the
 * Priest's circle, hex and mending, and the Bell-Warden's mallet and toll.
 */
public final class UnwokenMagic {

    private UnwokenMagic() {
    }

    /** Pale wax-grey. */
    public static final Vector3f PALE = new Vector3f(0.93f, 0.91f, 0.85f);
    /** Warm lantern gold. */
    public static final Vector3f LANTERN = new Vector3f(1.0f, 0.93f, 0.74f);

    // =========================================================
    // Sizes and durations
    // =========================================================

    /** Drowsy ticks from the needle. */
    public static final int NEEDLE_TICKS = 6 * 20;
    /** Drowsy ticks from the toll. */
    public static final int TOLL_TICKS = 8 * 20;
    /** Ticks the hex lasts. */
    public static final int HEX_TICKS = 10 * 20;
    /** The circle's radius. */
    public static final double RING_RADIUS = 1.6;
    /** Ticks of the strong lift. */
    private static final int RISE_TICKS = 14;
    /** Ticks of gentle levitation after the lift. */
    private static final int HANG_TICKS = 22;

    // =========================================================
    // The Needle
    // =========================================================

    /** Make the struck one drowsy, with a puff of pale dust at the throat. */
    public static void needle(UnwokenAcolyteEntity acolyte, LivingEntity victim) {
        // Pitch varies between 0.9 and 1.15, so repeated needles don't sound the same.
        acolyte.playSound(UnwokenSounds.NEEDLE.get(), 1.0f, 0.9f + acolyte.getRandom().nextFloat() * 0.25f);
        // NEEDLE_TICKS is 120 ticks, six seconds at twenty ticks per second, and every needle
        // deepens at amplifier 0.
        Drowsy.deepen(victim, NEEDLE_TICKS, 0);

        if (acolyte.level() instanceof ServerLevel sl) {
            // getY(0.6) puts the dust 60% of the way up the victim; the six motes spread about a
            // fifth of a block.
            sl.sendParticles(new DustParticleOptions(PALE, 0.7f),
                    victim.getX(), victim.getY(0.6), victim.getZ(), 6, 0.20, 0.25, 0.20, 0.0);
        }
    }

    // =========================================================
    // The circle | Priest, drawn at a point
    // =========================================================

    /** Draw the spinning ring while the raise is wound up; it grows as it fills. */
    public static void raiseRing(UnwokenPriestEntity priest, Vec3 center, float fill) {
        // The particles here are sent from the server level, so a client-side call draws nothing.
        if (!(priest.level() instanceof ServerLevel sl)) {
            return;
        }
        // Every other tick only.
        if ((priest.tickCount & 1) != 0) {
            // Only even ticks draw, which halves the particle packets for the eighteen-point ring.
            return;
        }
        int pts = 18;
        // Mote size grows with the fill, from 0.7 for an empty ring to 1.3 for a full one.
        float size = 0.7f + 0.6f * fill;
        // The ring turns 0.06 radians per tick. It is drawn every second tick, so each drawing is
        // 0.12 radians on, and a full turn takes about 105 ticks.
        double spin = priest.tickCount * 0.06;
        for (int i = 0; i < pts; i++) {
            double a = spin + i * Math.PI * 2.0 / pts;
            // Sine for x and minus cosine for z put angle zero on the north side. A count of 1
            // with no spread places each mote exactly on the circle.
            sl.sendParticles(new DustParticleOptions(PALE, size),
                    center.x + Math.sin(a) * RING_RADIUS, center.y + 0.08,
                    center.z - Math.cos(a) * RING_RADIUS, 1, 0, 0, 0, 0);
        }
        // And a little lifting up through it as it fills.
        if (fill > 0.4f && sl.random.nextFloat() < fill) {
            double a = sl.random.nextDouble() * Math.PI * 2.0;
            double r = sl.random.nextDouble() * RING_RADIUS;
            // With a count of 0, the offset (0, 1, 0) is the spark's direction and 0.06 its speed,
            // so it rises straight up.
            sl.sendParticles(ParticleTypes.END_ROD, center.x + Math.sin(a) * r, center.y + 0.1,
                    center.z - Math.cos(a) * r, 0, 0, 1, 0, 0.06);
        }
    }

    /** Is the entity standing inside the circle? */
    public static boolean inRing(LivingEntity who, Vec3 center) {
        double dx = who.getX() - center.x;
        double dz = who.getZ() - center.z;
        // The circle is a cylinder: the target must be within 1.6 blocks horizontally and its feet
        // less than 1.5 blocks above or below the centre.
        return dx * dx + dz * dz <= RING_RADIUS * RING_RADIUS && Math.abs(who.getY() - center.y) < 1.5;
    }

    // =========================================================
    // RAISE
    // =========================================================

    /**
     * Lift the target. Two levitations at once: a strong one for the
     * rise, and a weak, longer one that keeps them hanging after it.
     */
    public static void raise(UnwokenPriestEntity priest, LivingEntity target) {
        if (!(priest.level() instanceof ServerLevel sl)) {
            return;
        }
        // Both levitations are added. When the amplifier-9 lift ends after 14 ticks, the
        // amplifier-0 one keeps the target hanging for the remaining 22 of its 36.
        target.addEffect(new MobEffectInstance(MobEffects.LEVITATION, RISE_TICKS + HANG_TICKS, 0, false, false, true), priest);
        // Amplifier 9 is level-ten levitation. Both effects hide their particles but show the
        // icon.
        target.addEffect(new MobEffectInstance(MobEffects.LEVITATION, RISE_TICKS, 9, false, false, true), priest);

        sl.sendParticles(ParticleTypes.END_ROD, target.getX(), target.getY() + 0.1, target.getZ(),
                24, 0.5, 0.1, 0.5, 0.12);
        // A spread of 0.96 is 0.6 of RING_RADIUS, which keeps the dust inside the circle.
        sl.sendParticles(new DustParticleOptions(PALE, 1.4f), target.getX(), target.getY() + 0.1,
                target.getZ(), 20, 0.96, 0.05, 0.96, 0);
        sl.playSound(null, target.getX(), target.getY(), target.getZ(),
                SoundEvents.BREEZE_JUMP, SoundSource.HOSTILE, 1.2f, 0.7f);

        // Only players see the message; other targets are lifted silently.
        tell(target, "message.binding.unwoken.raised");
    }

    /** The cast came to nothing: ash over the ring and a snuffed candle. */
    public static void raiseFizzles(UnwokenPriestEntity priest, Vec3 center) {
        if (!(priest.level() instanceof ServerLevel sl)) {
            return;
        }
        // The ash spreads 0.7 of the radius, 1.12 blocks, across the ring.
        sl.sendParticles(ParticleTypes.WHITE_ASH, center.x, center.y + 0.2, center.z,
                30, RING_RADIUS * 0.7, 0.1, RING_RADIUS * 0.7, 0.01);
        sl.playSound(null, center.x, center.y, center.z,
                SoundEvents.CANDLE_EXTINGUISH, SoundSource.HOSTILE, 1.0f, 0.7f);
    }

    // =========================================================
    // HEX
    // =========================================================

    /**
     * Lay {@link Bindings#LEADEN} on the target. A player with a hex ward
     * may turn it aside; returns whether the hex landed.
     */
    public static boolean hex(UnwokenPriestEntity priest, LivingEntity target) {
        if (!(priest.level() instanceof ServerLevel sl)) {
            return false;
        }
        Binding leaden = Bindings.LEADEN;
        // Only server players can ward. When the ward turns the hex aside, no effect, particle,
        // sound or message follows.
        if (target instanceof ServerPlayer sp && HexWardItem.turnAside(sp, leaden)) {
            return false;
        }
        for (Binding.Spec spec : leaden.effects()) {
            // Every effect of the binding lasts HEX_TICKS, 200 ticks, at the spec's own amplifier.
            target.addEffect(new MobEffectInstance(spec.effect(), HEX_TICKS, spec.amplifier(), false, true, true), priest);
        }

        // Grey dust spiralling down the target from head to feet.
        int pts = 16;
        for (int i = 0; i < pts; i++) {
            // A quarter turn per step over sixteen points makes two full turns. The height steps
            // down from the top of the box to one sixteenth above the feet.
            double a = i * (Math.PI / 4.0);
            double y = target.getY() + target.getBbHeight() * (1.0 - i / (double) pts);
            sl.sendParticles(new DustParticleOptions(new Vector3f(0.55f, 0.54f, 0.51f), 1.3f),
                    target.getX() + Math.cos(a) * 0.6, y, target.getZ() + Math.sin(a) * 0.6, 1, 0, 0, 0, 0);
        }
        sl.sendParticles(ParticleTypes.ASH, target.getX(), target.getY(0.7), target.getZ(),
                20, 0.3, 0.4, 0.3, 0);
        sl.playSound(null, target.getX(), target.getY(0.6), target.getZ(),
                SoundEvents.CHAIN_PLACE, SoundSource.HOSTILE, 1.2f, 0.6f);

        if (target instanceof ServerPlayer sp) {
            // The message goes on the action bar, with the binding's name in its own colour.
            sp.displayClientMessage(Component.translatable("message.binding.unwoken.hexed",
                    leaden.name().withStyle(leaden.textColor()))
                    .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC), true);
        }
        return true;
    }

    // =========================================================
    // Mending
    // =========================================================

    /**
     * Heal the most-hurt Unwoken within eight blocks and in sight, if any
     * is below 85% health, and show a thread of light from the lantern to it.
     */
    public static void mendNearby(UnwokenPriestEntity priest) {
        if (!(priest.level() instanceof ServerLevel sl)) {
            return;
        }
        UnwokenEntity hurt = null;
        // Starting at 0.85 means only those strictly below 85% health are candidates. On a tie,
        // the first one found stays.
        float lowest = 0.85f;
        // The box is a cube reaching eight blocks; the filter trims it to a sphere of eight and
        // leaves out the priest itself.
        for (UnwokenEntity u : sl.getEntitiesOfClass(UnwokenEntity.class,
                priest.getBoundingBox().inflate(8.0), u -> u != priest && u.isAlive()
                && u.distanceToSqr(priest) <= 8.0 * 8.0)) {
            float frac = u.getHealth() / u.getMaxHealth();
            // Line of sight is tested only for one that would become the new lowest, which spares
            // the raycast for the rest.
            if (frac < lowest && priest.hasLineOfSight(u)) {
                hurt = u;
                lowest = frac;
            }
        }
        if (hurt == null) {
            return;
        }

        // Heals 4 health, two hearts, and only the single most-hurt Unwoken.
        hurt.heal(4.0f);
        // A thread of gold from the lantern to whoever is healed.
        Vec3 from = lanternAt(priest);
        Vec3 to = hurt.position().add(0, hurt.getBbHeight() * 0.6, 0);
        DustParticleOptions gold = new DustParticleOptions(LANTERN, 0.9f);
        // There are three motes per block. A 5-block thread has 15 steps and 16 motes, counting
        // both ends.
        int steps = (int) Math.ceil(from.distanceTo(to) * 3.0);
        for (int i = 0; i <= steps; i++) {
            Vec3 p = from.lerp(to, i / (double) steps);
            sl.sendParticles(gold, p.x, p.y, p.z, 1, 0.02, 0.02, 0.02, 0);
        }
        sl.sendParticles(ParticleTypes.END_ROD, to.x, to.y, to.z, 6, 0.3, 0.4, 0.3, 0.01);
        sl.playSound(null, hurt.getX(), hurt.getY(), hurt.getZ(),
                UnwokenSounds.MURMUR.get(), SoundSource.HOSTILE, 0.9f, 1.35f);
    }

    /** Where the priest's lantern hangs: raised and further ahead while casting, lower otherwise, always off to one side. */
    public static Vec3 lanternAt(UnwokenPriestEntity priest) {
        // Body rotation sets the lantern's place, so turning only the head does not move it.
        float yaw = priest.yBodyRot * Mth.DEG_TO_RAD;
        // Minecraft's forward vector for a yaw is (-sin, cos); at yaw 0 forward is +z, south.
        double fx = -Mth.sin(yaw);
        double fz = Mth.cos(yaw);
        boolean cast = priest.cast() != UnwokenPriestEntity.CAST_NONE;
        double up = cast ? priest.getBbHeight() + 0.5 : priest.getBbHeight() * 0.95;
        double out = cast ? 0.7 : 0.45;
        double side = 0.45;
        // (-fz, fx) is the priest's right: facing south, it points to -x. The lantern sits 0.45
        // blocks to that side.
        return priest.position().add(fx * out + -fz * side, up, fz * out + fx * side);
    }

    // =========================================================
    // Particles
    // =========================================================

    /** Client motes at the lantern while a cast is running. */
    public static void castingMotes(UnwokenPriestEntity priest, byte cast) {
        // Runs on the client from tickLooks, so addParticle is used rather than a server packet.
        Vec3 lantern = lanternAt(priest);
        RandomSource r = priest.getRandom();
        // Any cast other than raise gets the hex ash; callers pass only a running cast.
        if (cast == UnwokenPriestEntity.CAST_RAISE) {
            // Rising sparks around the lantern, every other tick.
            if ((priest.tickCount & 1) == 0) {
                // The sparks spread 0.6 either way and start 0.2 to 0.6 below the lantern, then
                // rise at 0.05.
                priest.level().addParticle(ParticleTypes.END_ROD,
                        lantern.x + (r.nextDouble() - 0.5) * 1.2,
                        lantern.y - 0.6 + r.nextDouble() * 0.4,
                        lantern.z + (r.nextDouble() - 0.5) * 1.2, 0, 0.05, 0);
            }
        } else {
            // Falling ash for the hex.
            priest.level().addParticle(ParticleTypes.ASH,
                    lantern.x + (r.nextDouble() - 0.5) * 0.5, lantern.y,
                    lantern.z + (r.nextDouble() - 0.5) * 0.5, 0, -0.02, 0);
        }
    }

    // =========================================================
    // The Bell-Warden's mallet
    // =========================================================

    /**
     * Drive the mallet into the ground: hurts and throws back every living
     * thing near the mallet point except the Unwoken, the unwoken greats
     * and creative or spectating players.
     */
    public static void malletSlam(UnwokenBellwardenEntity warden) {
        if (!(warden.level() instanceof ServerLevel sl)) {
            return;
        }
        Vec3 at = warden.malletPoint();
        // A 4×3×4 box around the mallet point, reaching half a block down and two and a half
        // blocks up.
        AABB area = new AABB(at.x - 2, at.y - 0.5, at.z - 2, at.x + 2, at.y + 2.5, at.z + 2);
        float dmg = (float) warden.getAttributeValue(Attributes.ATTACK_DAMAGE);
        for (LivingEntity hit : sl.getEntitiesOfClass(LivingEntity.class, area, e ->
                e != warden && e.isAlive() && !(e instanceof UnwokenEntity)
                && !e.getType().is(TagKey.create(Registries.ENTITY_TYPE,
                        ResourceLocation.fromNamespaceAndPath("binding", "unwoken_greats")))
                && !(e instanceof Player p && (p.isCreative() || p.isSpectator())))) {
            // Horizontal distance from the warden, not from the mallet.
            double hx = hit.getX() - warden.getX();
            double hz = hit.getZ() - warden.getZ();
            // 12.96 is 3.6 squared, so a target must also be within 3.6 blocks of the warden
            // across the ground.
            if (hx * hx + hz * hz > 12.96) {
                continue;
            }
            // When hurt reports no damage taken, there is no knockback either.
            if (!hit.hurt(sl.damageSources().mobAttack(warden), dmg)) {
                continue;
            }
            // Knocked away from the warden, scaled by knockback resistance.
            double dx = Math.max(0.01, Math.sqrt(hx * hx + hz * hz));
            // Knockback resistance is clamped to 0..1 and scales the whole push. At 0.6 the target
            // gets 0.4 of it, 0.5 out and 0.2 up; at 1 it does not move.
            double resist = 1.0 - Mth.clamp(hit.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE), 0, 1);
            hit.setDeltaMovement(hit.getDeltaMovement().add(hx / dx * 1.25 * resist, 0.5 * resist, hz / dx * 1.25 * resist));
            // hurtMarked makes the server send the new velocity to the client; without it, a
            // player would not feel the push.
            hit.hurtMarked = true;
        }

        // Cracks from the block under the mallet.
        BlockPos under = BlockPos.containing(at.x, at.y - 0.2, at.z);
        BlockState ground = sl.getBlockState(under);
        // Air has no block to crack, so there are no block particles.
        if (!ground.isAir()) {
            sl.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ground),
                    at.x, at.y + 0.1, at.z, 40, 0.6, 0.1, 0.6, 0.2);
        }
        sl.sendParticles(ParticleTypes.EXPLOSION, at.x, at.y + 0.3, at.z, 1, 0, 0, 0, 0);
        sl.playSound(null, at.x, at.y, at.z, SoundEvents.MACE_SMASH_GROUND_HEAVY,
                SoundSource.HOSTILE, 1.4f, 0.75f);
    }

    // =========================================================
    // The Bell-Warden's Toll
    // =========================================================

    /**
     * Ring the bell: every player within ten blocks in sight grows drowsy,
     * the Unwoken around are woken, and a wave rolls out.
     */
    public static void toll(UnwokenBellwardenEntity warden) {
        if (!(warden.level() instanceof ServerLevel sl)) {
            return;
        }
        Vec3 at = warden.position().add(0, 1.2, 0);
        // The box reaches ten blocks; the filter trims it to a sphere of ten and leaves out
        // creative and spectating players and any out of sight.
        for (Player p : sl.getEntitiesOfClass(Player.class, warden.getBoundingBox().inflate(10.0),
                p -> !p.isCreative() && !p.isSpectator() && p.distanceToSqr(warden) <= 10.0 * 10.0
                && warden.hasLineOfSight(p))) {
            drowsyTwo(p);
            tell(p, "message.binding.unwoken.tolled");
        }
        // Wakes Unwoken within 32 blocks, well beyond the ten blocks the drowsiness reaches.
        UnwokenEntity.wakeAround(sl, warden.position(), 32.0, warden, false);

        wave(sl, at, 10.0, 1.2f);
    }

    /** Deepen drowsiness up to two times, stopping once it has reached amplifier 1. */
    public static void drowsyTwo(LivingEntity who) {
        // Each pass deepens only while the effect is missing or below amplifier 1. A player
        // already at 1 or higher is left alone, and no one gets more than two deepenings per toll.
        for (int i = 0; i < 2; i++) {
            MobEffectInstance now = who.getEffect(Drowsy.EFFECT);
            if (now == null || now.getAmplifier() < 1) {
                // Each deepening asks for TOLL_TICKS, 160 ticks, at amplifier 0.
                Drowsy.deepen(who, UnwokenMagic.TOLL_TICKS, 0);
            }
        }
    }

    // =========================================================
    // The strike
    // =========================================================

    /** One plain stroke of the bell: sparks shooting up and a small wave. */
    public static void pealStroke(UnwokenBellwardenEntity warden) {
        if (!(warden.level() instanceof ServerLevel sl)) {
            return;
        }
        Vec3 at = warden.position().add(0, warden.getBbHeight(), 0);
        // A count of 0 makes (0, 1, 0) a direction, so one spark shoots straight up at 0.35.
        sl.sendParticles(ParticleTypes.END_ROD, at.x, at.y, at.z, 0, 0, 1.0, 0, 0.35);
        for (int i = 0; i < 6; i++) {
            // Six sparks appear in a 2×2 square half a block below the top of the warden and rise
            // at 0.2 to 0.35.
            sl.sendParticles(ParticleTypes.END_ROD,
                    at.x + (sl.random.nextDouble() - 0.5) * 2.0, at.y - 0.5,
                    at.z + (sl.random.nextDouble() - 0.5) * 2.0,
                    0, 0, 1.0, 0, 0.2 + sl.random.nextDouble() * 0.15);
        }

        wave(sl, warden.position().add(0, 1.2, 0), 6.0, 0.8f);
    }

    /** The bell-wave: a ring of sparks flying outward, plus pale dust over the area. */
    public static void wave(ServerLevel sl, Vec3 at, double radius, float size) {
        // Every spark flies straight out at the same speed, scaled to the radius.
        int pts = 40;
        // Speed is the radius over 11: about 0.91 for the toll's radius of 10, and 0.55 for the
        // stroke's radius of 6.
        double speed = radius / 11.0;
        for (int i = 0; i < pts; i++) {
            double a = i * Math.PI * 2.0 / pts;
            // Each of the 40 sparks starts 0.6 out at its angle. With a count of 0, it flies
            // outward along (sin, 0.02, -cos).
            sl.sendParticles(ParticleTypes.END_ROD, at.x + Math.sin(a) * 0.6, at.y,
                    at.z - Math.cos(a) * 0.6, 0, Math.sin(a), 0.02, -Math.cos(a), speed);
        }
        // The dust spreads a quarter of the radius and is 1.6 times the size: 2.5 blocks and size
        // 1.92 for the toll.
        sl.sendParticles(new DustParticleOptions(PALE, size * 1.6f), at.x, at.y, at.z,
                30, radius * 0.25, 0.3, radius * 0.25, 0);
    }

    private static void tell(LivingEntity target, String key) {
        // Non-players get nothing. The true flag puts the text on the action bar, not in chat.
        if (target instanceof ServerPlayer sp) {
            sp.displayClientMessage(Component.translatable(key)
                    .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC), true);
        }
    }
}
