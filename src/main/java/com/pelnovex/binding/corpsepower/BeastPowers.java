/*
 * Handlers for animal-themed corpse powers, each taking the acting player and the corpse's data
 * and returning a Power.Result: done, lasting for a tick count, or fail with a reason key. The
 * corpse's type and its look compound pick sounds and variants. Work that has to happen later or
 * on every tick is handed to PowerState.start, either as a Lasting tied to the player or, for
 * fetch, as a world effect with its own clock. The shared helpers dust and drop spawn block
 * particles under the feet and item entities in front of the player.
 */
package com.pelnovex.binding.corpsepower;

import com.pelnovex.binding.corpse.CorpseData;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.MagmaCube;
import net.minecraft.world.entity.monster.Slime;
import net.minecraft.world.entity.projectile.LlamaSpit;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * A static holder of power handlers; the private constructor keeps it from being instantiated.
 */
final class BeastPowers {

    private BeastPowers() {}

    // -- Wolf: howl and rally ---------------------------------------------------

    private static final int HOWL_TICKS = 300;

    /**
     * Buffs the howler, then every qualifying wolf nearby, and sets those wolves on whatever the
     * player aims at within 32 blocks. The lasting result uses the same 300 ticks as the buffs.
     */
    static Power.Result howl(ServerPlayer player, CorpseData corpse) {
        ServerLevel level = player.serverLevel();
        Fx.play(player, SoundEvents.WOLF_HOWL, 2.0F, Fx.pitch(level.random, 0.9F));
        rally(player, player);
        LivingEntity target = Aim.target(player, 32.0);
        int answers = 0;
        // The filter keeps wild wolves and the player's own, so another player's tame wolves are
        // never rallied or turned.
        for (Wolf wolf : level.getEntitiesOfClass(Wolf.class,
                player.getBoundingBox().inflate(24.0),
                w -> w.isAlive() && (!w.isTame() || w.isOwnedBy(player)))) {
            rally(player, wolf);
            // The target != wolf test stops a wolf the player is aiming at from being set on
            // itself; hittable is checked per wolf even though the target does not change.
            if (target != null && target != wolf && Aim.hittable(player, target)) UndeadPowers.sic(wolf, target);
            // At most three wolves howl back, each after a short random delay.
            if (answers++ < 3) {
                // The post-increment lets the counts 0, 1 and 2 through, so only the first three
                // wolves in list order answer. nextInt(25) gives 0 to 24, so each answer comes 10
                // to 34 ticks later.
                PowerState.start(player,
                        Lasting.after(10 + level.random.nextInt(25), p -> {
                            // The wolf can die during the delay, so it is checked again before the
                            // sound plays; the pitch falls between 0.9 and 1.2.
                            if (wolf.isAlive()) wolf.playSound(SoundEvents.WOLF_HOWL, 1.5F,
                                    0.9F + wolf.getRandom().nextFloat() * 0.3F);
                        }));
            }
        }
        return Power.Result.lasting(HOWL_TICKS);
    }

    /** 15 seconds of strength and speed. The pack and the howler share one clock. */
    private static void rally(ServerPlayer player, LivingEntity who) {
        who.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, HOWL_TICKS, 0), player);
        who.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, HOWL_TICKS, 0), player);
        // One small cloud puff at the eyes marks each buffed entity.
        Fx.burst(player.serverLevel(), ParticleTypes.CLOUD, who.getEyePosition(), 4, 0.2, 0.02);
    }

    // -- Fox / cat / ocelot: pounce -------------------------------------------

    static Power.Result pounce(ServerPlayer player, CorpseData corpse) {
        // The fox, the cat and everything else (ocelot sounds) each get their own cry and bite
        // sound, chosen from the corpse's type.
        ServerLevel level = player.serverLevel();
        EntityType<?> type = corpse.type();
        SoundEvent cry = type == EntityType.FOX ? SoundEvents.FOX_AGGRO
                : type == EntityType.CAT ? SoundEvents.CAT_HISS : SoundEvents.OCELOT_AMBIENT;
        Fx.play(player, cry, 1.0F, Fx.pitch(level.random, 1.0F));
        // The launch is the horizontal look scaled to 0.9 plus 0.62 upward, so a pounce arcs
        // forward.
        Fx.launch(player, Aim.flatLook(player).scale(0.9).add(0.0, 0.62, 0.0));
        SoundEvent bite = type == EntityType.FOX ? SoundEvents.FOX_BITE
                : type == EntityType.CAT ? SoundEvents.CAT_HISS : SoundEvents.OCELOT_HURT;
        // The hit callback deals 5 damage and gives Slowness II (amplifier 1) for 30 ticks. The
        // method still returns done at once while the charge runs on in PowerState.
        PowerState.start(player, new Lasting.Charge(30, 1, true, 0.5, (p, victim) -> {
            victim.hurt(p.damageSources().mobAttack(p), 5.0F);
            victim.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 30, 1), p);
            Fx.play(p, bite, 1.0F, Fx.pitch(p.getRandom(), 1.1F));
            Fx.burst(p.serverLevel(), ParticleTypes.CRIT, Fx.middle(victim), 8, 0.3, 0.2);
        }));
        return Power.Result.done();
    }

    // -- Cow: milk ---------------------------------------------------------

    static Power.Result milk(ServerPlayer player, CorpseData corpse) {
        // Clear harmful effects, except infinite ones.
        for (MobEffectInstance effect : List.copyOf(player.getActiveEffects())) {
            // The loop runs over a copy, so removeEffect can change the player's active effects
            // without disturbing the iteration. Only harmful effects with a finite duration are
            // removed; beneficial ones are kept.
            if (effect.getEffect().value().getCategory() == MobEffectCategory.HARMFUL
                    && !effect.isInfiniteDuration()) {
                player.removeEffect(effect.getEffect());
            }
        }
        // A little food and health on top.
        player.getFoodData().eat(2, 0.6F);
        // 2 health is one heart, given on top of 2 food.
        player.heal(2.0F);
        Fx.play(player, SoundEvents.COW_MILK, 1.0F, 1.0F);
        Fx.play(player, SoundEvents.GENERIC_DRINK, 0.8F, 1.0F);
        // A pale, milk-coloured dust at size 1.2 is spread around the body.
        Fx.burst(player.serverLevel(), new DustParticleOptions(new Vector3f(0.98F, 0.97F, 0.93F), 1.2F),
                Fx.middle(player), 16, 0.35, 0.0);
        Fx.burst(player.serverLevel(), ParticleTypes.EFFECT, Fx.middle(player), 10, 0.3, 0.05);
        return Power.Result.done();
    }

    // -- Mooshroom: stew ---------------------------------------------------

    private static final Holder<MobEffect>[] STEW_GIFTS = new Holder[]{
            MobEffects.NIGHT_VISION, MobEffects.JUMP, MobEffects.REGENERATION,
            MobEffects.FIRE_RESISTANCE, MobEffects.SATURATION, MobEffects.DAMAGE_RESISTANCE
    };

    /**
     * Any stew gives 6 food and 4 health.
     */
    static Power.Result stew(ServerPlayer player, CorpseData corpse) {
        // Stew fills; the brown variety also grants a random effect.
        player.getFoodData().eat(6, 0.6F);
        player.heal(4.0F);
        // Only a look compound whose Type string is exactly "brown" earns a gift; any other value
        // skips it.
        if ("brown".equals(corpse.look().getString("Type"))) {
            // Each of the six gifts is equally likely.
            Holder<MobEffect> gift = STEW_GIFTS[player.getRandom().nextInt(STEW_GIFTS.length)];
            // Saturation is held to 7 ticks while every other gift lasts 160 ticks (8 seconds).
            player.addEffect(new MobEffectInstance(gift,
                    gift == MobEffects.SATURATION ? 7 : 160, 0), player);
        }
        Fx.play(player, SoundEvents.MOOSHROOM_MILK, 1.0F, 1.0F);
        Fx.play(player, SoundEvents.GENERIC_EAT, 1.0F, Fx.pitch(player.getRandom(), 1.0F));
        // And the belch, a beat later.
        PowerState.start(player, Lasting.after(12,
                p -> Fx.play(p, SoundEvents.PLAYER_BURP, 0.6F, Fx.pitch(p.getRandom(), 1.0F))));
        // Stew item particles burst from the eyes, where the eating happens.
        Fx.burst(player.serverLevel(), new ItemParticleOption(ParticleTypes.ITEM, new ItemStack(Items.MUSHROOM_STEW)),
                player.getEyePosition(), 10, 0.2, 0.05);
        return Power.Result.done();
    }

    // -- Goat: ram ---------------------------------------------------------

    static Power.Result ram(ServerPlayer player, CorpseData corpse) {
        // A wind-up: the dash itself waits 8 ticks after the prepare sound.
        Fx.play(player, SoundEvents.GOAT_PREPARE_RAM, 1.0F, Fx.pitch(player.getRandom(), 1.0F));
        PowerState.start(player, Lasting.after(8, (ServerPlayer p) -> {
            // The launch is mostly horizontal (1.3 along the look, 0.12 up), so the ram runs low
            // along the ground.
            Fx.launch(p, Aim.flatLook(p).scale(1.3).add(0.0, 0.12, 0.0));
            // The charge is started only inside the delayed step, so it begins at launch time.
            // Each hit deals 4 damage and shoves the victim along the player's horizontal look.
            PowerState.start(p, new Lasting.Charge(16, 1, false, 0.6, (pp, victim) -> {
                victim.hurt(pp.damageSources().mobAttack(pp), 4.0F);
                Fx.shove(victim, Aim.flatLook(pp), 2.5, 0.45);
                Fx.play(pp, SoundEvents.GOAT_RAM_IMPACT, 1.0F, Fx.pitch(pp.getRandom(), 1.0F));
                Fx.burst(pp.serverLevel(), ParticleTypes.CRIT, Fx.middle(victim), 10, 0.3, 0.3);
            }) {
                // Overrides the charge's trail so it kicks up dust on every second tick of its
                // age, and only while the player is grounded.
                @Override
                void trail(ServerPlayer ppp) {
                    if (age % 2 == 0 && ppp.onGround()) dust(ppp, 2);
                }
            });
        }));
        // 24 ticks covers the 8-tick wind-up plus the 16-tick charge.
        return Power.Result.lasting(24);
    }

    // -- Parrot: flutter -----------------------------------------------------

    static Power.Result flutter(ServerPlayer player, CorpseData corpse) {
        // Flutter, don't rocket: only a small horizontal drift.
        Vec3 drift = Aim.flatLook(player).scale(0.25);
        // The vertical push is fixed at 0.62 whatever the pitch, and only a quarter of the look
        // goes sideways.
        Fx.launch(player, new Vec3(drift.x, 0.62, drift.z));
        // Six seconds of Slow Falling. The trailing flags mark it ambient, hide its particles and
        // keep its icon.
        player.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 120, 0, true, false, true), player);
        Fx.play(player, SoundEvents.PARROT_FLY, 1.0F, Fx.pitch(player.getRandom(), 1.0F));
        Fx.cry(player, corpse, "ambient", 0.8F, 1.1F);
        Fx.burst(player.serverLevel(), new ItemParticleOption(ParticleTypes.ITEM, new ItemStack(Items.FEATHER)),
                Fx.middle(player), 12, 0.4, 0.05);
        return Power.Result.done();
    }

    // -- Leap ----------------------------------------------------------------

    static Power.Result leap(ServerPlayer player, CorpseData corpse) {
        // A full 1.0 upward plus 0.6 forward makes this jump taller than the pounce or the dash.
        Fx.launch(player, Aim.flatLook(player).scale(0.6).add(0.0, 1.0, 0.0));
        // Rabbits have a dedicated jump sound; any other corpse plays its own ambient cry through
        // Fx.cry.
        if (corpse.type() == EntityType.RABBIT) {
            Fx.play(player, SoundEvents.RABBIT_JUMP, 1.0F, Fx.pitch(player.getRandom(), 1.0F));
        } else {
            Fx.cry(player, corpse, "ambient", 0.9F, 1.2F);
        }
        dust(player, 8);
        return Power.Result.done();
    }

    // -- Dash ----------------------------------------------------------------

    static Power.Result dash(ServerPlayer player, CorpseData corpse) {
        // The strongest horizontal launch here: 1.4 forward with a small 0.42 hop.
        Fx.launch(player, Aim.flatLook(player).scale(1.4).add(0.0, 0.42, 0.0));
        if (corpse.type() == EntityType.CAMEL) {
            Fx.play(player, SoundEvents.CAMEL_DASH, 1.0F, 1.0F);
        } else {
            Fx.cry(player, corpse, "ambient", 0.9F, 1.1F);
        }
        dust(player, 10);
        // For 10 ticks a single poof per tick trails at the feet; tick always returns true, so
        // only the lifetime ends it.
        PowerState.start(player, new Lasting(10) {
            @Override
            boolean tick(ServerPlayer p) {
                Fx.burst(p.serverLevel(), ParticleTypes.POOF, p.position().add(0.0, 0.2, 0.0),
                        1, 0.15, 0.01);
                return true;
            }
        });
        return Power.Result.done();
    }

    // -- Stomp ---------------------------------------------------------------

    static Power.Result stomp(ServerPlayer player, CorpseData corpse) {
        ServerLevel level = player.serverLevel();
        Vec3 at = player.position();
        // at is captured before the loop, so every victim is shoved outward from the point where
        // the stomp landed.
        for (LivingEntity victim : Aim.around(player, 4.0)) {
            victim.hurt(player.damageSources().mobAttack(player), 5.0F);
            // The push direction is centre to victim, so entities are thrown away from the stomp.
            // Its length is not normalised here; how the distance is scaled is up to Fx.shove.
            Fx.shove(victim, victim.position().subtract(at), 0.8, 0.5);
        }

        // A low cry and a heavy thud.
        Fx.cry(player, corpse, "ambient", 1.6F, 0.6F);
        Fx.play(player, SoundEvents.PLAYER_BIG_FALL, 1.2F, 0.6F);

        // Three rings of ground particles, then a puff at the centre.
        BlockState ground = level.getBlockState(player.getOnPos());
        // Standing in air leaves nothing to crack, so the block rings are skipped while the centre
        // puff still plays.
        if (!ground.isAir()) {
            // Rings at radius 1, 2 and 3 get 16, 22 and 28 particles (10 + r*6), keeping the
            // spacing roughly even as the circle grows.
            for (double r = 1.0; r <= 3.0; r += 1.0) {
                Fx.ring(level, new BlockParticleOption(ParticleTypes.BLOCK, ground),
                        at.add(0.0, 0.1, 0.0), r, 10 + (int) (r * 6.0), 0.15);
            }
        }
        Fx.ring(level, ParticleTypes.POOF, at.add(0.0, 0.2, 0.0), 0.5, 16, 0.3);

        // Let vibration listeners hear the impact.
        level.gameEvent(player, GameEvent.HIT_GROUND, at);
        return Power.Result.done();
    }

    // -- Shared dust puff under the feet ---------------------------------------

    static void dust(ServerPlayer player, int count) {
        // Reads the block the player stands on and does nothing over air. Both the player and any
        // Lasting tick call this helper.
        BlockState ground = player.level().getBlockState(player.getOnPos());
        if (ground.isAir()) return;
        Fx.burst(player.serverLevel(), new BlockParticleOption(ParticleTypes.BLOCK, ground),
                player.position().add(0.0, 0.1, 0.0), count, 0.3, 0.05, 0.3, 0.1);
    }

    // -- Horse: gallop -----------------------------------------------------------

    private static final int GALLOP_TICKS = 300;

    /**
     * Speed III (amplifier 2) and Jump Boost II for 300 ticks; the trailing Lasting uses the same
     * length, so the effects and the dust end together.
     */
    static Power.Result gallop(ServerPlayer player, CorpseData corpse) {
        player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, GALLOP_TICKS, 2), player);
        player.addEffect(new MobEffectInstance(MobEffects.JUMP, GALLOP_TICKS, 1), player);
        // An angry cry to announce the gallop.
        Fx.cry(player, corpse, "angry", 1.2F, 1.0F);
        Fx.play(player, SoundEvents.HORSE_GALLOP, 1.0F, 1.0F);
        PowerState.start(player, new Lasting(GALLOP_TICKS) {
            // Starts at the cast position, so the first tick compares against where the gallop
            // began.
            private Vec3 last = player.position();

            @Override
            boolean tick(ServerPlayer p) {
                // Moving means a horizontal move of more than 0.1 block (0.01 squared) since the
                // previous tick. last is updated every tick, so the check is always a per-tick
                // delta.
                boolean moving = p.position().subtract(last).horizontalDistanceSqr() > 0.01;
                last = p.position();
                // Dust every 4 ticks, and the nested test adds a quieter hoofbeat every 8, only
                // while moving on the ground.
                if (moving && p.onGround() && age % 4 == 0) {
                    dust(p, 3);
                    if (age % 8 == 0) {
                        Fx.play(p, SoundEvents.HORSE_GALLOP, 0.35F, Fx.pitch(p.getRandom(), 1.0F));
                    }
                }
                return true;
            }
        });
        return Power.Result.lasting(GALLOP_TICKS);
    }

    // -- Llama: spit ----------------------------------------------------

    static Power.Result spit(ServerPlayer player, CorpseData corpse) {
        ServerLevel level = player.serverLevel();
        // A real llama spit projectile, owned by the player so its hits are attributed to them.
        LlamaSpit spit = new LlamaSpit(EntityType.LLAMA_SPIT, level);
        spit.setOwner(player);
        // Spawned 0.1 below the eyes and aimed by the player's pitch and yaw, at speed 1.5 with
        // inaccuracy 1.0.
        spit.setPos(player.getX(), player.getEyeY() - 0.1, player.getZ());
        spit.shootFromRotation(player, player.getXRot(), player.getYRot(), 0.0F, 1.5F, 1.0F);
        // Marked with the "spit" key through PowerEvents before the entity enters the world.
        PowerEvents.tag(spit, "spit");
        level.addFreshEntity(spit);
        Fx.play(player, SoundEvents.LLAMA_SPIT, 1.0F, Fx.pitch(level.random, 1.0F));
        return Power.Result.done();
    }

    // -- Echo ------------------------------------------------------------

    public static final int ECHO_TICKS = 300;

    /**
     * Only sounds play here; the effect is carried by the lasting result. ECHO_TICKS is public, so
     * code outside this class can read the same duration.
     */
    static Power.Result echo(ServerPlayer player, CorpseData corpse) {
        Fx.play(player, PowerSounds.ECHO.get(), 1.2F, Fx.pitch(player.getRandom(), 1.0F));
        Fx.play(player, SoundEvents.BAT_AMBIENT, 0.7F, 1.3F);
        return Power.Result.lasting(ECHO_TICKS);
    }

    // -- Bee: sting ---------------------------------------------------------

    static Power.Result sting(ServerPlayer player, CorpseData corpse) {
        Fx.play(player, SoundEvents.BEE_LOOP_AGGRESSIVE, 0.9F, 1.1F);
        // The Edge is built with a 200 first argument, Poison with a 200 argument, the bee sting
        // sound, crit particles and a yellow dust. The returned lasting 200 matches that first
        // argument.
        PowerState.start(player, new UndeadPowers.Edge(200, 1,
                MobEffects.POISON, 200, 1, 1.0F, SoundEvents.BEE_STING, ParticleTypes.CRIT,
                new DustParticleOptions(new Vector3f(0.98F, 0.8F, 0.2F), 0.8F)));
        return Power.Result.lasting(200);
    }

    // -- Frog: tongue ----------------------------------------------------------

    static Power.Result tongue(ServerPlayer player, CorpseData corpse) {
        // Needs an aimed target within 10 blocks; with none, the power fails with "no_target"
        // before any effect.
        LivingEntity target = Aim.target(player, 10.0);
        if (target == null) return Power.Result.fail("no_target");
        ServerLevel level = player.serverLevel();
        Fx.play(player, SoundEvents.FROG_TONGUE, 1.2F, Fx.pitch(level.random, 1.0F));
        // A pink dust line runs from just below the eyes to the target's middle, with points 0.35
        // apart, to draw the tongue.
        Fx.line(level, new DustParticleOptions(new Vector3f(0.86F, 0.42F, 0.46F), 0.9F),
                player.getEyePosition().subtract(0.0, 0.25, 0.0), Fx.middle(target), 0.35);

        // Tiny slimes are swallowed whole: the vanilla diet.
        if (target instanceof Slime slime && slime.getSize() == 1) {
            // Only a size-1 magma cube yields a froglight. The corpse's variant picks which one:
            // warm gives pearlescent, cold gives verdant, and any other value gives ochre.
            if (slime instanceof MagmaCube) {
                Item light = switch (corpse.look().getString("variant")) {
                    case "minecraft:warm" -> Items.PEARLESCENT_FROGLIGHT;
                    case "minecraft:cold" -> Items.VERDANT_FROGLIGHT;
                    default -> Items.OCHRE_FROGLIGHT;
                };
                // The light drops half a block above the player's feet rather than at the target.
                ItemEntity drop = new ItemEntity(level, player.getX(), player.getY() + 0.5,
                        player.getZ(), new ItemStack(light));
                drop.setDefaultPickUpDelay();
                level.addFreshEntity(drop);
            }
            // The frog ate it: it's dead now, whatever the splitting math says.
            slime.hurt(player.damageSources().mobAttack(player), slime.getMaxHealth() + 10.0F);
            // Both slime kinds end here with the eat sound and done, skipping the normal damage
            // and pull.
            Fx.play(player, SoundEvents.FROG_EAT, 1.0F, 1.0F);
            return Power.Result.done();
        }

        // Any other target takes 2 damage and is pulled toward the player.
        target.hurt(player.damageSources().mobAttack(player), 2.0F);
        Vec3 pull = Fx.middle(player).subtract(Fx.middle(target));
        // The pull strength is 0.18 per block of distance, capped at 1.6. At 5 blocks that is 0.9;
        // from about 8.9 blocks on the cap applies.
        Fx.shove(target, pull, Math.min(1.6, pull.length() * 0.18), 0.3);
        return Power.Result.done();
    }

    // -- Sniffer: sniff for seeds -------------------------------------------------

    static Power.Result sniff(ServerPlayer player, CorpseData corpse) {
        // Only blocks in the sniffer-diggable tag under the feet qualify; otherwise the power
        // fails with "no_dirt".
        BlockPos below = player.getOnPos();
        if (!player.level().getBlockState(below).is(BlockTags.SNIFFER_DIGGABLE_BLOCK)) {
            return Power.Result.fail("no_dirt");
        }
        Fx.play(player, SoundEvents.SNIFFER_SNIFFING, 1.2F, 1.0F);
        // A 60-tick sniff: the digging sound at age 25, dust every 4 ticks after that, and the
        // loot when age reaches life.
        PowerState.start(player, new Lasting(60) {
            @Override
            boolean tick(ServerPlayer p) {
                ServerLevel level = p.serverLevel();
                if (age == 25) Fx.play(p, SoundEvents.SNIFFER_DIGGING, 1.0F, 1.0F);
                if (age > 25 && age % 4 == 0) dust(p, 6);
                if (age >= life) {
                    List<ItemStack> seeds = new ArrayList<>();
                    // The sniffer digging loot table is rolled with the GIFT parameter set, using
                    // the player's position as the origin and the player as the entity. Every
                    // stack it yields goes into seeds.
                    level.getServer().reloadableRegistries()
                            .getLootTable(BuiltInLootTables.SNIFFER_DIGGING)
                            .getRandomItems(new LootParams.Builder(level)
                                    .withParameter(LootContextParams.ORIGIN, p.position())
                                    .withParameter(LootContextParams.THIS_ENTITY, p)
                                    .create(LootContextParamSets.GIFT), seeds::add);
                    drop(p, seeds);
                    Fx.play(p, SoundEvents.SNIFFER_DROP_SEED, 1.0F, 1.0F);
                }
                return true;
            }
        });
        return Power.Result.lasting(60);
    }

    // -- Pig: root in the dirt ----------------------------------------------------

    static Power.Result root(ServerPlayer player, CorpseData corpse) {
        // Unlike sniff, this also accepts any block in the dirt tag.
        BlockPos below = player.getOnPos();
        BlockState ground = player.level().getBlockState(below);
        if (!ground.is(BlockTags.DIRT) && !ground.is(BlockTags.SNIFFER_DIGGABLE_BLOCK)) {
            return Power.Result.fail("no_dirt");
        }
        Fx.play(player, SoundEvents.PIG_AMBIENT, 1.0F, 0.9F);
        // A 30-tick root: dust every 5 ticks, a second grunt at age 12, and the find once age
        // reaches life.
        PowerState.start(player, new Lasting(30) {
            @Override
            boolean tick(ServerPlayer p) {
                if (age % 5 == 0) dust(p, 4);
                if (age == 12) Fx.play(p, SoundEvents.PIG_AMBIENT, 1.0F, 1.1F);
                if (age >= life) {
                    // One roll in [0, 1) picks the find: under 0.03 is a golden carrot (3%), under
                    // 0.37 a carrot (34%), under 0.7 a potato (33%), otherwise beetroot (30%).
                    float roll = p.getRandom().nextFloat();
                    Item found = roll < 0.03F ? Items.GOLDEN_CARROT
                            : roll < 0.37F ? Items.CARROT
                            : roll < 0.7F ? Items.POTATO : Items.BEETROOT;
                    drop(p, List.of(new ItemStack(found)));
                    Fx.play(p, SoundEvents.ITEM_PICKUP, 0.6F, 0.8F);
                }
                return true;
            }
        });
        return Power.Result.lasting(30);
    }

    // -- Sheep: graze ----------------------------------------------------------------

    static Power.Result graze(ServerPlayer player, CorpseData corpse) {
        ServerLevel level = player.serverLevel();
        BlockPos feet = player.blockPosition();
        BlockState at = level.getBlockState(feet);
        // Grass or fern in the feet block is eaten first and broken without drops; the grass block
        // below is only used when there is none.
        if (at.is(Blocks.SHORT_GRASS) || at.is(Blocks.TALL_GRASS) || at.is(Blocks.FERN)) {
            level.destroyBlock(feet, false, player);
        } else {
            BlockPos below = player.getOnPos();
            if (!level.getBlockState(below).is(Blocks.GRASS_BLOCK)) {
                return Power.Result.fail("no_grass");
            }
            // Event 2001 plays the block-break effect for the grass block's state id, since the
            // block is swapped rather than broken.
            level.levelEvent(2001, below, Block.getId(Blocks.GRASS_BLOCK.defaultBlockState()));
            // Flag 2 sends the change to clients without a neighbour update.
            level.setBlock(below, Blocks.DIRT.defaultBlockState(), 2);
        }
        // No drop; the eating is raised as a game event.
        level.gameEvent(player, GameEvent.EAT, player.position());
        // Either way of grazing gives the same 4 health and 3 food.
        player.heal(4.0F);
        player.getFoodData().eat(3, 0.6F);
        Fx.play(player, SoundEvents.SHEEP_AMBIENT, 1.0F, Fx.pitch(level.random, 1.0F));
        Fx.play(player, SoundEvents.GENERIC_EAT, 0.8F, Fx.pitch(level.random, 1.0F));
        return Power.Result.done();
    }

    // -- Shared item drop in front of the player -------------------------------------

    private static void drop(ServerPlayer player, List<ItemStack> stacks) {
        ServerLevel level = player.serverLevel();
        // The spawn point is 0.6 block ahead of the feet on the horizontal look, raised 0.2 when
        // each item is placed.
        Vec3 at = player.position().add(Aim.flatLook(player).scale(0.6));
        for (ItemStack stack : stacks) {
            ItemEntity item = new ItemEntity(level, at.x, at.y + 0.2, at.z, stack);
            // Each stack gets its own small Gaussian sideways jitter and the same 0.25 upward pop,
            // so several items spread apart. An empty list spawns nothing.
            item.setDeltaMovement(level.random.nextGaussian() * 0.03, 0.25,
                    level.random.nextGaussian() * 0.03);
            item.setDefaultPickUpDelay();
            level.addFreshEntity(item);
        }
    }

    // -- Polar bear: maul ------------------------------------------------------------

    static Power.Result maul(ServerPlayer player, CorpseData corpse) {
        // The warning sound is the tell; the swipe lands 8 ticks later, which the lasting 8 result
        // matches.
        Fx.play(player, SoundEvents.POLAR_BEAR_WARNING, 1.2F, Fx.pitch(player.getRandom(), 1.0F));
        PowerState.start(player, Lasting.after(8, (ServerPlayer p) -> {
            ServerLevel level = p.serverLevel();
            // Every entity in the cone takes 8 damage and is knocked along the player's horizontal
            // look, not away from the player.
            for (LivingEntity victim : Aim.cone(p, 3.8, 55.0)) {
                victim.hurt(p.damageSources().mobAttack(p), 8.0F);
                Fx.shove(victim, Aim.flatLook(p), 1.0, 0.25);
            }
            Vec3 look = Aim.flatLook(p);
            // Three sweep marks at yaw offsets of -0.8, 0 and 0.8 radians, each 0.6 from a point
            // 1.4 ahead and half a block below the eyes, fan the claw marks across the cone.
            for (int i = 0; i < 3; i++) {
                Vec3 at = p.getEyePosition().subtract(0.0, 0.5, 0.0)
                        .add(look.scale(1.4)).add(look.yRot(-0.8F + i * 0.8F).scale(0.6));
                level.sendParticles(ParticleTypes.SWEEP_ATTACK, at.x, at.y, at.z, 1, 0, 0, 0, 0);
            }
            Fx.play(p, SoundEvents.PLAYER_ATTACK_SWEEP, 1.2F, 0.6F);
            Fx.play(p, SoundEvents.POLAR_BEAR_HURT, 0.6F, 0.6F);
        }));
        return Power.Result.lasting(8);
    }

    // -- Panda: sneeze -----------------------------------------------------------------

    static Power.Result sneeze(ServerPlayer player, CorpseData corpse) {
        // The pre-sneeze sound plays first; everything else fires 12 ticks later.
        Fx.play(player, SoundEvents.PANDA_PRE_SNEEZE, 1.0F, 1.0F);
        PowerState.start(player, Lasting.after(12, (ServerPlayer p) -> {
            ServerLevel level = p.serverLevel();
            Fx.play(p, SoundEvents.PANDA_SNEEZE, 1.2F, 1.0F);
            // Sneeze particles sprayed forward from the mouth.
            Vec3 look = p.getViewVector(1.0F);
            // Uses the full view vector, pitch included, so the spray follows where the player
            // looks up or down.
            Vec3 mouth = p.getEyePosition().add(look.scale(0.5)).subtract(0.0, 0.15, 0.0);
            for (int i = 0; i < 20; i++) {
                Vec3 v = look.add(level.random.nextGaussian() * 0.25,
                        level.random.nextGaussian() * 0.15, level.random.nextGaussian() * 0.25);
                // With a count of 0, sendParticles treats the offsets as one direction scaled by
                // 0.35, so each of the 20 particles flies along its own jittered copy of the look.
                level.sendParticles(ParticleTypes.SNEEZE, mouth.x, mouth.y, mouth.z,
                        0, v.x, v.y, v.z, 0.35);
            }
            // Anything caught in the shower is shoved back; nearby animals scatter.
            for (LivingEntity victim : Aim.cone(p, 4.5, 45.0)) {
                // The shove uses the full look vector, so a sneeze aimed upward lifts as well as
                // pushes.
                Fx.shove(victim, look, 1.2, 0.2);
            }
            // Only Animals that are also PathfinderMobs within 10 blocks and hittable from the
            // player are made to flee from the player's position.
            for (PathfinderMob mob : level.getEntitiesOfClass(PathfinderMob.class,
                    p.getBoundingBox().inflate(10.0),
                    m -> m instanceof Animal && Aim.hittable(p, m))) {
                MonsterPowers.flee(mob, p.position());
            }
            // Sometimes a slime ball comes out too.
            if (p.getRandom().nextFloat() < 0.2F) {
                ItemEntity ball = new ItemEntity(level, mouth.x, mouth.y, mouth.z,
                        new ItemStack(Items.SLIME_BALL));
                ball.setDefaultPickUpDelay();
                level.addFreshEntity(ball);
            }
        }));
        return Power.Result.lasting(12);
    }

    // -- Allay: fetch -----------------------------------------------------------------

    static Power.Result fetch(ServerPlayer player, CorpseData corpse) {
        ServerLevel level = player.serverLevel();
        // The list of items is fixed at cast time; items that appear later are not pulled.
        List<ItemEntity> items = level.getEntitiesOfClass(ItemEntity.class,
                player.getBoundingBox().inflate(16.0), Entity::isAlive);
        // With no live item within 16 blocks the power fails with "no_items" and starts nothing.
        if (items.isEmpty()) return Power.Result.fail("no_items");
        Fx.play(player, SoundEvents.ALLAY_AMBIENT_WITH_ITEM, 1.0F, Fx.pitch(level.random, 1.0F));
        DustParticleOptions glint = new DustParticleOptions(new Vector3f(0.45F, 0.85F, 1.0F), 0.8F);
        // A world effect rather than a player Lasting, so it keeps its own age counter and checks
        // on its own whether the player still exists.
        PowerState.start(new PowerState.WorldEffect() {
            private int age;

            @Override
            public boolean tick() {
                // Ends after 60 ticks, or at once if the player is removed.
                if (++age > 60 || player.isRemoved()) return false;
                Vec3 to = player.position().add(0.0, 0.8, 0.0);
                boolean any = false;
                for (ItemEntity item : items) {
                    // Items that are gone or in another level than the player are skipped but stay
                    // in the list.
                    if (!item.isAlive() || item.level() != player.level()) continue;
                    Vec3 d = to.subtract(item.position());
                    // Items already within one block of the target point are left alone, so they
                    // settle instead of jittering.
                    if (d.lengthSqr() < 1.0) continue;
                    any = true;
                    // The speed is 0.12 plus 0.05 per block, capped at 0.55. At 4 blocks that is
                    // 0.32; from about 8.6 blocks on the cap applies.
                    item.setDeltaMovement(d.normalize().scale(Math.min(0.55, 0.12 + d.length() * 0.05)));
                    // hurtMarked makes the server send the new velocity to clients.
                    item.hurtMarked = true;
                    if (age % 3 == 0) {
                        level.sendParticles(glint, item.getX(), item.getY() + 0.2,
                                item.getZ(), 1, 0.05, 0.05, 0.05, 0);
                    }
                }
                // Ends early once no item needed moving this tick.
                return any;
            }
        });
        return Power.Result.done();
    }

    // -- Armadillo: roll up ---------------------------------------------------------------

    static Power.Result rollUp(ServerPlayer player, CorpseData corpse) {
        // Resistance III and Slowness IV for 100 ticks; the Lasting and the result use the same
        // 100.
        player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 100, 2), player);
        player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 100, 3), player);
        Fx.play(player, SoundEvents.ARMADILLO_ROLL, 1.0F, 1.0F);
        Fx.burst(player.serverLevel(), new ItemParticleOption(ParticleTypes.ITEM,
                new ItemStack(Items.ARMADILLO_SCUTE)), Fx.middle(player), 10, 0.3, 0.05);
        // Steady while rolled; the unroll plays its own sound at the end.
        PowerState.start(player, new Lasting(100) {
            @Override
            boolean steadies() {
                return true;
            }

            @Override
            void end(ServerPlayer p) {
                Fx.play(p, SoundEvents.ARMADILLO_UNROLL_FINISH, 1.0F, 1.0F);
            }
        });
        return Power.Result.lasting(100);
    }
}
