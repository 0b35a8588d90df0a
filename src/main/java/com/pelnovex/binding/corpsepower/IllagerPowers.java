package com.pelnovex.binding.corpsepower;

import com.pelnovex.binding.corpse.CorpseData;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ColorParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.entity.projectile.EvokerFangs;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The active powers of the illager-type corpses: witches, pillagers, vindicators, evokers,
 * illusioners, ravagers and traders.
 */
final class IllagerPowers {

    /** How long the rage effects last. */
    private static final int RAGE_TICKS = 200;

    /** How long the veil's invisibility lasts. */
    private static final int VEIL_TICKS = 200;

    /** For how many ticks of the veil mobs pass the caster by. */
    private static final int VEIL_CONFUSION = 80;

    /** How long Hero of the Village lasts. */
    private static final int HAGGLE_TICKS = 1800;

    private IllagerPowers() {}

    // --- Witches, pillagers, vindicators -------------------------------------------------

    /**
     * A witch's splash potion. At or below half health it is a strong healing potion dropped
     * onto the caster; otherwise a potion picked for the aimed-at target, thrown with a lead on
     * its movement, or a harming potion thrown where the caster looks if nothing is aimed at.
     */
    static Power.Result brew(ServerPlayer caster, CorpseData corpse) {
        // At or below half health the potion heals the caster. For example, with 20 max health it
        // heals at 10 or less. Above that it is thrown at a target or forward.
        ServerLevel level = caster.serverLevel();
        ThrownPotion bottle = new ThrownPotion(level, caster);
        if (caster.getHealth() <= caster.getMaxHealth() * 0.5F) {
            bottle.setItem(PotionContents.createItemStack(Items.SPLASH_POTION, Potions.STRONG_HEALING));
            // Spawned 0.4 above the eyes so it starts clear of the caster's own hitbox and
            // splashes on them as it falls.
            bottle.setPos(caster.getX(), caster.getEyeY() + 0.4, caster.getZ());
            // Dropped slowly straight down onto the caster.
            bottle.shoot(0, -1, 0, 0.15F, 0);
        } else {
            // Aim.target is called with 20, so only a target within that reach counts as aimed at.
            LivingEntity target = Aim.target(caster, 20);
            if (target != null) {
                bottle.setItem(PotionContents.createItemStack(Items.SPLASH_POTION, brewFor(caster, target)));
                // The lead adds one tick of the target's horizontal movement. Its vertical
                // movement is left out.
                Vec3 lead = target.getDeltaMovement();
                double dx = target.getX() + lead.x - caster.getX();
                // Aims about 1.1 below the target's eyes, measured from the caster's feet.
                double dy = target.getEyeY() - 1.1 - caster.getY();
                double dz = target.getZ() + lead.z - caster.getZ();
                // Only the horizontal distance is used, to lift the aim against gravity.
                double dist = Math.sqrt(dx * dx + dz * dz);
                // The lift is a fifth of the horizontal distance. For example, a target 10 blocks
                // away is aimed 2 blocks higher. The speed is 0.75 with a spread of 2.
                bottle.shoot(dx, dy + dist * 0.2, dz, 0.75F, 2.0F);
            } else {
                // Nothing in sight: a harming potion lofted wherever the caster is looking.
                bottle.setItem(PotionContents.createItemStack(Items.SPLASH_POTION, Potions.HARMING));
                // An offset of -20 pitches the throw 20 degrees above where the caster looks.
                bottle.shootFromRotation(caster, caster.getXRot(), caster.getYRot(), -20, 0.75F, 1);
            }
        }
        level.addFreshEntity(bottle);
        Fx.play(caster, SoundEvents.WITCH_THROW, 1, Fx.pitch(level.random, 1));
        Fx.play(caster, SoundEvents.WITCH_CELEBRATE, 0.6F, Fx.pitch(level.random, 1.1F));
        Fx.burst(level, ParticleTypes.WITCH, UndeadPowers.hand(caster), 8, 0.2, 0.02);
        return Power.Result.done();
    }

    /**
     * The potion for this target. Undead get strong healing, which hurts them; a far target not
     * yet slowed gets slowness; a healthy target not yet poisoned gets poison; a close target not
     * yet weakened sometimes gets weakness; otherwise harming.
     */
    private static Holder<Potion> brewFor(ServerPlayer caster, LivingEntity target) {
        // This is checked first, because slowness, poison or harming would be wrong picks for a
        // target that healing hurts.
        if (target.isInvertedHealAndHarm()) {
            return Potions.STRONG_HEALING;
        }
        double distance = caster.distanceTo(target);
        // Distance is checked before health, so a far target that is not yet slowed gets slowness
        // even if poison would also apply.
        if (distance >= 8 && !target.hasEffect(MobEffects.MOVEMENT_SLOWDOWN)) {
            return Potions.SLOWNESS;
        }
        if (target.getHealth() >= 8 && !target.hasEffect(MobEffects.POISON)) {
            return Potions.POISON;
        }
        // Weakness needs three things: the target is within 3 blocks, it is not yet weakened, and
        // a 25% roll succeeds.
        if (distance <= 3 && !target.hasEffect(MobEffects.WEAKNESS)
                && caster.getRandom().nextFloat() < 0.25f) {
            return Potions.WEAKNESS;
        }
        return Potions.HARMING;
    }

    /**
     * A pillager's three-bolt burst: three crossbow arrows fired five ticks apart.
     */
    static Power.Result crossbowBurst(ServerPlayer caster, CorpseData corpse) {
        Fx.play(caster, SoundEvents.CROSSBOW_LOADING_END, 1, 1);
        // Each bolt is its own delayed effect, firing at ticks 3, 8 and 13.
        for (int i = 0; i < 3; i++) {
            PowerState.start(caster, Lasting.after(3 + i * 5, IllagerPowers::bolt));
        }
        // 13 matches the delay of the last bolt.
        return Power.Result.lasting(13);
    }

    private static void bolt(ServerPlayer caster) {
        ServerLevel level = caster.serverLevel();
        Arrow arrow = new Arrow(level, caster, new ItemStack(Items.ARROW), new ItemStack(Items.CROSSBOW));
        // Only creative players can pick the arrow up.
        arrow.pickup = AbstractArrow.Pickup.CREATIVE_ONLY;
        arrow.setSoundEvent(SoundEvents.CROSSBOW_HIT);
        arrow.shootFromRotation(caster, caster.getXRot(), caster.getYRot(), 0, 3.15F, 1);
        level.addFreshEntity(arrow);
        // The random part lies in [1.8, 2.3), which gives a pitch between about 0.96 and 1.09.
        Fx.play(caster, SoundEvents.CROSSBOW_SHOOT, 1,
                1 / (level.random.nextFloat() * 0.5F + 1.8F) + 0.53F);
    }

    /**
     * A vindicator's rage: Strength II and Speed II for a while, with angry particles.
     */
    static Power.Result rage(ServerPlayer caster, CorpseData corpse) {
        // Amplifier 1 is level II. The potion effects and the particle effect below all run for
        // RAGE_TICKS.
        caster.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, RAGE_TICKS, 1), caster);
        caster.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, RAGE_TICKS, 1), caster);
        Fx.play(caster, SoundEvents.VINDICATOR_CELEBRATE, 1.3F, 0.8F);
        Fx.play(caster, SoundEvents.VINDICATOR_AMBIENT, 1, 0.7F);
        ServerLevel level = caster.serverLevel();
        Fx.burst(level, ParticleTypes.ANGRY_VILLAGER, caster.getEyePosition().add(0, 0.4, 0), 5, 0.4, 0);
        PowerState.start(caster, new Lasting(RAGE_TICKS) {
            @Override
            boolean tick(ServerPlayer c) {
                // A small puff on every twelfth tick of age keeps the rage visible without
                // flooding particles.
                if (age % 12 == 0) {
                    Fx.burst(c.serverLevel(), ParticleTypes.ANGRY_VILLAGER,
                            c.getEyePosition().add(0, 0.5, 0), 1, 0.25, 0);
                }
                return true;
            }
        });
        return Power.Result.lasting(RAGE_TICKS);
    }

    // --- Evokers and illusioners ---------------------------------------------------------

    /**
     * The evoker's fangs, aimed at the target if there is one, otherwise where the caster faces.
     */
    static Power.Result fangs(ServerPlayer caster, CorpseData corpse) {
        ServerLevel level = caster.serverLevel();
        LivingEntity target = Aim.target(caster, 18);
        double minY;
        double maxY;
        float angle;
        if (target != null) {
            // The ground search spans from the lower of the two feet to one block above the
            // higher, so fangs find floor on either level.
            minY = Math.min(target.getY(), caster.getY());
            maxY = Math.max(target.getY(), caster.getY()) + 1;
            angle = (float) Mth.atan2(target.getZ() - caster.getZ(), target.getX() - caster.getX());
        } else {
            // With no target, ground is searched from 1 above to 3 below the caster's feet.
            minY = caster.getY() - 3;
            maxY = caster.getY() + 1;
            // Minecraft yaw 0 faces +Z. Adding 90 degrees turns it into the atan2 angle used
            // above, so cos and sin give the facing in X and Z.
            angle = (caster.getYRot() + 90) * Mth.DEG_TO_RAD;
        }
        // A squared distance under 9 means the target is within 3 blocks.
        if (target != null && caster.distanceToSqr(target) < 9) {
            // Target close: two rings of fangs around the caster instead of a line.
            for (int i = 0; i < 5; i++) {
                // The inner ring has 5 fangs at 72-degree steps, 1.5 blocks out, with no delay.
                float spoke = angle + (float) i * Mth.PI * 0.4F;
                fang(caster, caster.getX() + Mth.cos(spoke) * 1.5, caster.getZ() + Mth.sin(spoke) * 1.5,
                        minY, maxY, spoke, 0);
            }
            for (int i = 0; i < 8; i++) {
                // The outer ring has 8 fangs at 45-degree steps, turned 72 degrees from the inner
                // ring and 2.5 blocks out. They strike 3 ticks after the inner ring.
                float spoke = angle + (float) i * Mth.PI * 2 / 8 + Mth.PI / 2.5F;
                fang(caster, caster.getX() + Mth.cos(spoke) * 2.5, caster.getZ() + Mth.sin(spoke) * 2.5,
                        minY, maxY, spoke, 3);
            }
        } else {
            for (int i = 0; i < 16; i++) {
                // Fangs are spaced 1.25 apart, from 1.25 out to 20 blocks at the sixteenth fang.
                double offset = 1.25 * (i + 1);
                // A straight line, each fang one tick later than the one before.
                fang(caster, caster.getX() + Mth.cos(angle) * offset,
                        caster.getZ() + Mth.sin(angle) * offset, minY, maxY, angle, i);
            }
        }
        Fx.play(caster, SoundEvents.EVOKER_CAST_SPELL, 1, 1);
        Fx.play(caster, SoundEvents.EVOKER_PREPARE_ATTACK, 0.7F, 1.2F);
        spell(level, caster, 0.4F, 0.3F, 0.35F);
        return Power.Result.done();
    }

    private static void fang(ServerPlayer caster, double x, double z, double minY, double maxY, float angle,
                             int delay) {
        ServerLevel level = caster.serverLevel();
        // Walks down from maxY until the block below has a sturdy top face.
        BlockPos pos = BlockPos.containing(x, maxY, z);
        double top = 0;
        boolean found = false;
        do {
            BlockPos below = pos.below();
            BlockState ground = level.getBlockState(below);
            if (ground.isFaceSturdy(level, below, Direction.UP)) {
                if (!level.isEmptyBlock(pos)) {
                    VoxelShape shape = level.getBlockState(pos).getCollisionShape(level, pos);
                    if (!shape.isEmpty()) {
                        // The fang stands on the top of a partial block in the spot, such as a
                        // slab, rather than sinking into it.
                        top = shape.max(Direction.Axis.Y);
                    }
                }
                found = true;
                break;
            }
            pos = pos.below();
        } while (pos.getY() >= Mth.floor(minY) - 1);
        if (!found) {
            return;
        }
        EvokerFangs fangs = new EvokerFangs(level, x, pos.getY() + top, z, angle, delay, caster);
        PowerEvents.tag(fangs, "fangs");
        level.addFreshEntity(fangs);
        // This reports the placement as a game event at the fang's position, with the caster as
        // the source.
        level.gameEvent(GameEvent.ENTITY_PLACE, new Vec3(x, pos.getY() + top, z), GameEvent.Context.of(caster));
    }

    /** Spell particles in the given colour on both sides of the caster's head. */
    private static void spell(ServerLevel level, ServerPlayer caster, float r, float g, float b) {
        // Uses the body rotation plus a small wobble, up to 0.25 radians, that changes with
        // tickCount.
        float yaw = caster.yBodyRot * Mth.DEG_TO_RAD
                + Mth.cos(caster.tickCount * 0.6662F) * 0.25F;
        ColorParticleOption swirl = ColorParticleOption.create(ParticleTypes.ENTITY_EFFECT, r, g, b);
        // Side -1 and side +1 put the two swirls 0.6 blocks to either side of the body, at head
        // height.
        for (int side = -1; side <= 1; side += 2) {
            double x = caster.getX() + Mth.cos(yaw) * 0.6 * side;
            double z = caster.getZ() + Mth.sin(yaw) * 0.6 * side;
            level.sendParticles(swirl, x, caster.getY() + 1.8, z, 6, 0.1, 0.1, 0.1, 0);
        }
    }

    /**
     * The illusioner's veil: the caster turns invisible, four images appear around them, and
     * every mob that was targeting the caster is sent toward one of the images instead.
     */
    static Power.Result mirrorVeil(ServerPlayer caster, CorpseData corpse) {
        ServerLevel level = caster.serverLevel();
        // The effect is ambient, shows no particles and shows its icon. The ambient flag is what
        // end() relies on.
        caster.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, VEIL_TICKS, 0, true, false, true), caster);
        List<Vec3> images = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            // Four images at 90-degree steps, 2.5 blocks out, starting from the caster's yaw.
            float yawAt = (float) i * Mth.HALF_PI + caster.getYRot() * Mth.DEG_TO_RAD;
            Vec3 at = caster.position().add(Mth.cos(yawAt) * 2.5, 0, Mth.sin(yawAt) * 2.5);
            images.add(at);
            Fx.burst(level, ParticleTypes.CLOUD, at.add(0, 1, 0), 12, 0.25, 0.5, 0.25, 0.02);
        }
        int i = 0;
        for (Mob mob : level.getEntitiesOfClass(Mob.class, caster.getBoundingBox().inflate(32),
                m -> m.getTarget() == caster)) {
            // Both the plain target and the brain's ATTACK_TARGET memory are cleared, so mobs
            // driven by either one let go.
            mob.setTarget(null);
            mob.getBrain().eraseMemory(MemoryModuleType.ATTACK_TARGET);
            // Mobs are dealt out in turn. For example, five mobs go to images 0, 1, 2, 3, then 0
            // again.
            Vec3 image = images.get(i++ % images.size());
            mob.getNavigation().moveTo(image.x, image.y, image.z, 1.2);
        }
        Fx.play(caster, SoundEvents.ILLUSIONER_CAST_SPELL, 1, 1);
        Fx.play(caster, SoundEvents.ILLUSIONER_MIRROR_MOVE, 1.2F, 1);
        spell(level, caster, 0.3F, 0.3F, 0.8F);
        PowerState.start(caster, new Lasting(VEIL_TICKS) {
            @Override
            boolean hides(ServerPlayer c, Mob mob) {
                // Mobs pass the caster by only during the first VEIL_CONFUSION ticks of age,
                // although the invisibility lasts longer.
                return age < VEIL_CONFUSION;
            }

            @Override
            void end(ServerPlayer c) {
                // Only an ambient invisibility, as the veil gives, is removed.
                MobEffectInstance invisible = c.getEffect(MobEffects.INVISIBILITY);
                // Invisibility from other sources that is not ambient is left in place.
                if (invisible != null && invisible.isAmbient()) {
                    c.removeEffect(MobEffects.INVISIBILITY);
                }
            }
        });
        return Power.Result.lasting(VEIL_TICKS);
    }

    // --- Ravagers ------------------------------------------------------------------------

    /**
     * A ravager's roar: damages and shoves away everything hittable around the caster.
     */
    static Power.Result roar(ServerPlayer caster, CorpseData corpse) {
        ServerLevel level = caster.serverLevel();
        Fx.play(caster, SoundEvents.RAVAGER_ROAR, 1.6F, 1);
        Vec3 at = caster.position();
        for (LivingEntity victim : Aim.around(caster, 4.5)) {
            // Every entity within 4.5 blocks takes 6 damage and is pushed straight away from where
            // the caster stood.
            victim.hurt(caster.damageSources().mobAttack(caster), 6);
            Fx.shove(victim, victim.position().subtract(at), 1.8, 0.35);
        }
        Vec3 middle = Fx.middle(caster);
        for (int i = 0; i < 40; i++) {
            // With a count of 0, the three offsets act as a direction and 0.25 as the speed. This
            // spreads the poofs outward, with half the vertical spread.
            level.sendParticles(ParticleTypes.POOF, middle.x, middle.y, middle.z, 0,
                    level.random.nextGaussian(), level.random.nextGaussian() * 0.5,
                    level.random.nextGaussian(), 0.25);
        }
        Fx.ring(level, ParticleTypes.CLOUD, at.add(0, 0.2, 0), 1, 28, 0.5);
        level.gameEvent(caster, GameEvent.ENTITY_ACTION, at);
        return Power.Result.done();
    }

    // --- Traders -------------------------------------------------------------------------

    /**
     * A villager's or wandering trader's haggle: Hero of the Village for a while.
     */
    static Power.Result haggle(ServerPlayer caster, CorpseData corpse) {
        // 1800 ticks is 90 seconds, at level I.
        caster.addEffect(new MobEffectInstance(MobEffects.HERO_OF_THE_VILLAGE, HAGGLE_TICKS, 0), caster);
        // Any corpse type other than the wandering trader gets the villager's sound.
        boolean trader = corpse.type() == EntityType.WANDERING_TRADER;
        Fx.play(caster, trader ? SoundEvents.WANDERING_TRADER_YES : SoundEvents.VILLAGER_YES, 1, 1);
        Fx.play(caster, SoundEvents.VILLAGER_CELEBRATE, 0.8F, 1);
        Fx.burst(caster.serverLevel(), ParticleTypes.HAPPY_VILLAGER, Fx.middle(caster).add(0, 0.4, 0),
                12, 0.5, 0);
        return Power.Result.lasting(HAGGLE_TICKS);
    }
}
