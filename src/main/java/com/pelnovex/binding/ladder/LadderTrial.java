/*
 * Runs an in-game measurement of armour kits on a survival player: each kit in turn is equipped,
 * then a queue of timed steps applies hits, arrows, potions, swings and bites. The steps record
 * what the player lost, healed and dealt into a result map, which is logged as JSON and summarised
 * to the command source. Trials live in the shared RUNNING list. While any trial is active,
 * natural regeneration is switched off, and the saved rule value comes back when the last one
 * ends. The nested Runner drives one step per server tick after each step's wait, and its damage
 * and heal handlers fill the counters that steps read after `reset` zeroes them.
 */
package com.pelnovex.binding.ladder;

import com.pelnovex.binding.BindingMod;
import com.pelnovex.binding.registry.ModEffects;
import com.pelnovex.binding.spoils.FathomPowers;
import com.pelnovex.binding.spoils.Readiness;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetCarriedItemPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingHealEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * The ladder trial - measuring every binding, in the game.
 *
 * Sets are put on one by one and run through a fixed series of timed steps:
 * hits going in, the healing given out, what is thrown back at an attacker,
 * and how the body mends afterwards. The results are logged and reported to
 * the command source, and the player's own gear comes back at the end.
 */
public final class LadderTrial {

    /**
     * One set to measure. The optional blade goes in the hand.
     */
    public record Kit(String id, List<Item> pieces, @Nullable Item blade) {}

    /**
     * Every active trial; the Runner's tick and stop handlers iterate copies because `end` removes
     * entries while they loop.
     */
    private static final List<LadderTrial> RUNNING = new ArrayList<>();

    /**
     * Natural-regeneration value saved when the first trial starts; null means nothing is saved,
     * so a second concurrent start does not overwrite it.
     */
    @Nullable private static Boolean regeneration;

    private static final int GAP = 25;

    private final ServerPlayer player;
    private final CommandSourceStack source;
    private final Deque<Kit> kits;
    private final Deque<Step> steps = new ArrayDeque<>();
    private final List<Mob> helpers = new ArrayList<>();
    /**
     * Hotbar index selected at construction; slot index 4 in `slot`/`place` always means this
     * inventory slot.
     */
    private final int hand;
    /**
     * Per slot (0-3 armour, 4 held): `original` is the player's stack at start, `kept` holds that
     * stack once displaced, and `placed` is the last stack this trial put there, compared by
     * identity.
     */
    private final ItemStack[] original = new ItemStack[5];
    private final ItemStack[] kept = new ItemStack[5];
    private final ItemStack[] placed = new ItemStack[5];
    private final Vec3 home;

    /**
     * Ticks still to skip before the next step runs; set from `Step.then` after each step.
     */
    private int wait;
    /**
     * Null before the first kit and after the queue runs out; the Runner treats null as finished.
     */
    private Kit kit;
    /**
     * `harm` and `raw` are zeroed by `reset`, but `helperHarm` and `healed` are only zeroed by the
     * steps that use them.
     */
    private float harm;
    private float raw;
    private float helperHarm;
    private float healed;
    private final Map<String, String> results = new LinkedHashMap<>();
    /**
     * Baseline reused by two tests: the dummy's health in `lifesteal`, the post-hit health in
     * `regrowth`.
     */
    private float before;
    private Zombie dummy;

    private LadderTrial(ServerPlayer player, CommandSourceStack source, List<Kit> kits) {
        this.player = player;
        this.source = source;
        this.kits = new ArrayDeque<>(kits);
        this.hand = player.getInventory().selected;
        for (int i = 0; i < 5; i++) original[i] = slot(i);
        this.home = player.position();
    }

    /**
     * Returns false without doing anything for creative or spectator players. Any earlier trial
     * for the same player is retired first: if the player is dead or removed, its set-aside gear
     * is dropped at its home, otherwise the gear is restored.
     */
    public static boolean start(ServerPlayer player, CommandSourceStack source, List<Kit> kits) {
        if (player.isCreative() || player.isSpectator()) return false;
        for (LadderTrial old : List.copyOf(RUNNING)) {
            if (old.player != player) continue;
            if (old.kit != null && old.abandoned()) {
                old.abandon();
            } else if (old.kit != null) {
                old.restore();
                BindingMod.LOGGER.info("[ladder] replaced at {}", old.kit.id());
            }
            RUNNING.remove(old);
        }
        // Only the first trial saves and disables the rule, so two players running at once share
        // one saved value.
        if (RUNNING.isEmpty()) {
            GameRules.BooleanValue rule = (GameRules.BooleanValue)
                    player.server.getGameRules().getRule(GameRules.RULE_NATURAL_REGENERATION);
            if (regeneration == null) regeneration = rule.get();
            rule.set(false, player.server);
        }
        LadderTrial trial = new LadderTrial(player, source, kits);
        // Queues the first kit's steps before registering; with an empty kit list `finish` runs at
        // once and the next tick ends the trial.
        trial.nextKit();
        RUNNING.add(trial);
        return true;
    }

    /**
     * The rule is restored only when no trial remains.
     */
    private static void end(LadderTrial trial) {
        RUNNING.remove(trial);
        if (RUNNING.isEmpty() && regeneration != null) {
            ((GameRules.BooleanValue) trial.player.server.getGameRules()
                    .getRule(GameRules.RULE_NATURAL_REGENERATION)).set(regeneration, trial.player.server);
            regeneration = null;
        }
    }

    /**
     * A new array on each call; index order 0-3 is head to feet, matching the arrays of five.
     */
    private static EquipmentSlot[] armourSlots() {
        return new EquipmentSlot[] {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};
    }

    /**
     * Queues every step for one kit. The final `report` step calls this again, so kits are queued
     * one at a time and results start empty for each.
     */
    private void nextKit() {
        results.clear();
        kit = kits.poll();
        if (kit == null) { finish(); return; }
        results.put("set", "\"" + kit.id() + "\"");

        // ---- Dressing: the set goes on first and is given time to settle
        //      before anything is read from it.
        step(() -> {
            // Pieces past the fourth are ignored, and a shorter list leaves the remaining armour
            // slots empty; the 70-tick wait lets the set settle before reading.
            for (int i = 0; i < 4; i++) {
                place(i, i < kit.pieces().size() ? new ItemStack(kit.pieces().get(i)) : ItemStack.EMPTY);
            }
            place(4, ItemStack.EMPTY);
        }, 70);

        // ---- What it promises at a glance.
        step(() -> {
            // Attributes are read from full health with effects cleared, so the previous kit's
            // state cannot leak in.
            reset();
            put("max_health", player.getMaxHealth());
            put("armour", player.getArmorValue());
            put("toughness", (float) player.getAttributeValue(Attributes.ARMOR_TOUGHNESS));
            put("knockback", (float) player.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE));
            put("speed", (float) player.getAttributeValue(Attributes.MOVEMENT_SPEED));
            put("attack_speed", (float) player.getAttributeValue(Attributes.ATTACK_SPEED));
            put("safe_fall", (float) player.getAttributeValue(Attributes.SAFE_FALL_DISTANCE));
            put("gravity", (float) player.getAttributeValue(Attributes.GRAVITY));
            put("water", (float) player.getAttributeValue(Attributes.WATER_MOVEMENT_EFFICIENCY));
        }, 12);
        step(() -> results.put("night_vision",
                String.valueOf(player.hasEffect(MobEffects.NIGHT_VISION))), 2);

        // ---- Hits going in.
        blow("zombie", -1);
        blow("light", 4);
        blow("heavy", 10);
        // A kit with no pieces measures the bare player, so set-only tests are skipped.
        boolean bare = kit.pieces().isEmpty();
        // The boss blow and the bleeding checks only run for a dressed kit.
        if (!bare) blow("boss", 30);

        arrow();

        step(() -> {
            reset();
            // A 12-block fall; the game subtracts safe fall distance itself, so `harm` reflects
            // the kit's fall attributes.
            player.causeFallDamage(12, 1.0F, player.damageSources().fall());
            put("fall", harm);
        }, 25);
        harming();

        // ---- Healing given: held at low health while hitting.
        lifesteal("lifesteal", Items.NETHERITE_SWORD, 10, 15);
        if (kit.blade() != null) {
            lifesteal("lifesteal_own", kit.blade(), 5, 25);
        }

        // ---- What it throws back out.
        retaliation();

        // ---- Recovery after a hit, from full and from low health.
        if (!bare) {
            // Knit hits from full health with 30 and watches 100 ticks; clot hits from 35% with 10
            // and watches 120.
            regrowth("knit", 1.0F, 30, 100);
            regrowth("clot", 0.35F, 10, 120);
            // Hit at low health, then check whether the player was hidden.
            step(() -> {
                reset();
                player.setHealth(player.getMaxHealth() * 0.45F);
                strike(10);
            }, 3);
            step(() -> results.put("ink", String.valueOf(
                    FathomPowers.inked(player) || player.hasEffect(MobEffects.INVISIBILITY))), 25);
        }

        // ---- The irisglass kit also faces a killing blow.
        if (kit.id().equals("irisglass")) {
            step(() -> {
                reset();
                player.setHealth(3.0F);
                strike(30);
                // Read in the same tick as the strike, so the outcome is judged before anything
                // else can act.
                results.put("killing_blow", player.isAlive() ? "\"turned back\"" : "\"died\"");
                put("health_after_killing_blow", player.getHealth());
            }, 25);
        }

        step(this::report, 1);
    }

    /** Apply one blow from a fresh state and record what it cost. */
    private void blow(String name, double damage) {
        step(() -> {
            reset();
            strike(damage);
            put(name, harm);
            if (name.equals("zombie")) put("zombie_raw", raw);
        }, 25);
    }

    /**
     * The zombie hits synchronously, so `onDamage` has already added to `harm` when this returns.
     * Invulnerability frames are zeroed so the hit is not ignored, and the zombie leaves `helpers`
     * at once so later damage is not credited to it.
     */
    private void strike(double damage) {
        Zombie zombie = helper(damage, 20, 1.5);
        player.invulnerableTime = 0;
        zombie.doHurtTarget(player);
        zombie.discard();
        helpers.remove(zombie);
    }

    /** A real arrow shot at the player from a still skeleton. */
    private void arrow() {
        // The archer stands 6 blocks along +Z with no AI; the arrow starts 5 blocks out and flies
        // along -Z at speed 3 with no spread. Critical is turned off so no random bonus varies the
        // reading, and the 30-tick wait covers the flight.
        step(() -> {
            reset();
            ServerLevel level = player.serverLevel();
            Skeleton archer = new Skeleton(EntityType.SKELETON, level);
            archer.setNoAi(true);
            archer.setPos(player.getX(), player.getY(), player.getZ() + 6);
            level.addFreshEntity(archer);
            helpers.add(archer);
            Arrow shot = new Arrow(level, archer, new ItemStack(Items.ARROW), null);
            shot.setPos(player.getX(), player.getY(0.6), player.getZ() + 5);
            shot.shoot(0.0, 0.0, -1.0, 3.0F, 0.0F);
            shot.setCritArrow(false);
            level.addFreshEntity(shot);
        }, 30);
        step(() -> {
            put("arrow", harm);
            // Iterates a copy because matching skeletons are removed from `helpers` inside the
            // loop.
            for (Mob mob : List.copyOf(helpers)) {
                if (mob instanceof Skeleton) {
                    mob.discard();
                    helpers.remove(mob);
                }
            }
        }, 25);
    }

    /**
     * The potion appears 0.4 above the player's head falling downward; its splash is read 12 ticks
     * later.
     */
    private void harming() {
        step(() -> {
            reset();
            ServerLevel level = player.serverLevel();
            ThrownPotion potion = new ThrownPotion(level, player.getX(),
                    player.getY() + player.getBbHeight() + 0.4, player.getZ());
            potion.setItem(PotionContents.createItemStack(Items.SPLASH_POTION, Potions.STRONG_HARMING));
            potion.setDeltaMovement(0.0, -0.6, 0.0);
            level.addFreshEntity(potion);
        }, 12);
        step(() -> put("harming", harm), 25);
    }

    /**
     * The dummy has 1000 health and attack 0, so it survives every swing and never hurts back.
     * `before` lets the last step report damage dealt as the health drop.
     */
    private void lifesteal(String name, Item weapon, int swings, int stride) {
        step(() -> {
            reset();
            dummy = helper(0, 1000, 2.2);
            place(4, new ItemStack(weapon));
            grip();
            before = dummy.getHealth();
            healed = 0.0F;
        }, stride);
        for (int i = 0; i < swings; i++) {
            step(() -> {
                // Held down the whole time: resetting would wipe out the
                // healing it is recording.
                player.setHealth(1.0F);
                player.resetFallDistance();
                grip();
                player.attack(dummy);
                player.swing(InteractionHand.MAIN_HAND);
            }, stride);
        }
        // Example: dummy at 1000 falls to 940 after the swings, giving `_dealt` 60.000 beside the
        // summed healing.
        step(() -> {
            put(name, healed);
            put(name + "_dealt", before - dummy.getHealth());
            dummy.discard();
            helpers.remove(dummy);
            place(4, ItemStack.EMPTY);
        }, 25);
    }

    /**
     * A one-element array lets the later steps' lambdas reach the zombie that the first step
     * creates.
     */
    private void retaliation() {
        Zombie[] biter = new Zombie[1];
        step(() -> {
            reset();
            biter[0] = helper(4, 200, 1.5);
            helperHarm = 0.0F;
        }, 2);
        for (int i = 0; i < 3; i++) {
            step(() -> {
                // Healed each time so the player survives every bite.
                player.setHealth(player.getMaxHealth());
                player.invulnerableTime = 0;
                biter[0].clearFire();
                biter[0].doHurtTarget(player);
            }, 20);
        }
        // Read 20 ticks after the last bite. The step below reads again 100 ticks later, so the
        // total adds any damage the attacker keeps taking afterwards.
        step(() -> {
            put("struck_back", helperHarm);
            results.put("attacker_slowed", String.valueOf(biter[0].hasEffect(MobEffects.MOVEMENT_SLOWDOWN)));
            results.put("attacker_bleeding", String.valueOf(biter[0].hasEffect(ModEffects.BLEEDING)));
        }, 100);
        step(() -> {
            put("struck_back_total", helperHarm);
            biter[0].discard();
            helpers.remove(biter[0]);
        }, 25);
    }

    /** From a given state, hit once, then see what came back and how fast. */
    private void regrowth(String name, float from, double strike, int window) {
        step(() -> {
            reset();
            player.getPersistentData().remove("binding_clot_ready");
            player.setHealth(player.getMaxHealth() * from);
            float start = player.getHealth();
            strike(strike);
            // Example: max 20 at 0.35 gives 7; if the hit costs 4, `before` is 3. Reaching 5
            // health with 2 absorption at the end records 4.000.
            before = start - harm;
            put(name + "_harm", harm);
        }, window);
        step(() -> put(name, player.getHealth() + player.getAbsorptionAmount() - before), 25);
    }

    // =========== Plumbing =============================================

    private void step(Runnable action, int after) {
        steps.add(new Step(action, after));
    }

    private ItemStack slot(int i) {
        return i < 4 ? player.getItemBySlot(armourSlots()[i]) : player.getInventory().getItem(hand);
    }

    /**
     * A displaced stack that this trial did not place is handled by identity. The player's
     * original goes into `kept` the first time only; anything else is given back. Our own
     * previously placed stack is simply overwritten.
     */
    private void place(int i, ItemStack stack) {
        ItemStack there = slot(i);
        if (i < 4) player.setItemSlot(armourSlots()[i], stack);
        else player.getInventory().setItem(hand, stack);
        if (!there.isEmpty() && there != placed[i]) {
            if (there == original[i] && kept[i] == null) kept[i] = there;
            else giveBack(there);
        }
        placed[i] = stack;
    }

    /**
     * `Inventory.add` shrinks the stack by what fits, so only the leftover is dropped at the
     * player.
     */
    private void giveBack(ItemStack stack) {
        player.getInventory().add(stack);
        if (!stack.isEmpty()) player.drop(stack, false);
    }

    /**
     * Tells the client about the changed selection so both sides swing with the same slot.
     */
    private void grip() {
        if (player.getInventory().selected == hand) return;
        player.getInventory().selected = hand;
        player.connection.send(new ClientboundSetCarriedItemPacket(hand));
    }

    /**
     * Teleports back only if more than 0.1 block away (squared distance 0.01). Food is full but
     * saturation is 0, so saturation healing does not add to readings.
     */
    private void reset() {
        if (player.position().distanceToSqr(home) > 0.01) {
            player.teleportTo(home.x, home.y, home.z);
        }
        player.setDeltaMovement(Vec3.ZERO);
        player.removeAllEffects();
        player.clearFire();
        player.setHealth(player.getMaxHealth());
        player.setAbsorptionAmount(0.0F);
        player.getFoodData().setFoodLevel(20);
        player.getFoodData().setSaturation(0.0F);
        player.getFoodData().setExhaustion(0.0F);
        player.invulnerableTime = 0;
        player.hurtTime = 0;
        player.resetFallDistance();
        Readiness.reset(player);
        harm = 0.0F;
        raw = 0.0F;
    }

    /**
     * The zombie stands `offset` blocks along +X with no AI and a hidden, endless fire resistance.
     * Health sets both the max and the current value, and the zombie is added to `helpers` so
     * `onDamage` credits its damage.
     */
    private Zombie helper(double damage, double health, double offset) {
        ServerLevel level = player.serverLevel();
        Zombie zombie = new Zombie(level);
        zombie.setNoAi(true);
        zombie.setSilent(true);
        zombie.setPos(player.getX() + offset, player.getY(), player.getZ());
        zombie.setYRot(90.0F);
        AttributeInstance attack = zombie.getAttribute(Attributes.ATTACK_DAMAGE);
        if (attack != null && damage >= 0) attack.setBaseValue(damage);
        AttributeInstance life = zombie.getAttribute(Attributes.MAX_HEALTH);
        if (life != null) life.setBaseValue(health);
        zombie.setHealth((float) health);
        zombie.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, -1, 0, false, false));
        level.addFreshEntity(zombie);
        helpers.add(zombie);
        return zombie;
    }

    /**
     * The root locale keeps the decimal point a dot, so the value is a valid JSON number.
     */
    private void put(String name, float value) {
        results.put(name, String.format(Locale.ROOT, "%.3f", value));
    }

    /**
     * Values are stored as JSON literals, so they are appended unquoted. The summary line prints
     * "null" for tests skipped on this kit, for example boss on a bare kit.
     */
    private void report() {
        StringBuilder json = new StringBuilder("{");
        results.forEach((k, v) -> json.append(json.length() > 1 ? "," : "").append('"').append(k).append("\":").append(v));
        json.append('}');
        BindingMod.LOGGER.info("[ladder] result {} {}", kit.id(), json);
        String line = String.format(Locale.ROOT,
                "%s: zombie %s, light %s, heavy %s, boss %s, arrow %s, fall %s, harming %s | lifesteal %s | struck back %s | knit %s, clot %s | ink %s",
                kit.id(), results.get("zombie"), results.get("light"), results.get("heavy"), results.get("boss"),
                results.get("arrow"), results.get("fall"), results.get("harming"), results.get("lifesteal"),
                results.get("struck_back_total"), results.get("knit"), results.get("clot"), results.get("ink"));
        source.sendSuccess(() -> Component.literal(line), false);
        nextKit();
    }

    /**
     * Reached from `nextKit` once the queue is empty, with `kit` already null.
     */
    private void finish() {
        restore();
        BindingMod.LOGGER.info("[ladder] done");
        source.sendSuccess(() -> Component.literal("Ladder trial done"), false);
    }

    /**
     * Putting a kept original back makes `place` discard the kit piece, because that piece is the
     * identical placed stack. Slots holding something else are left alone.
     */
    private void restore() {
        for (int i = 0; i < 5; i++) {
            if (kept[i] != null) place(i, kept[i]);
            else if (placed[i] != null && slot(i) == placed[i]) {
                // Only clear what we put on, never the player's own gear.
                place(i, ItemStack.EMPTY);
            }
            kept[i] = null;
        }
        // Helpers are discarded after `reset` returns the player home and full.
        reset();
        for (Mob mob : helpers) mob.discard();
        helpers.clear();
    }

    private boolean abandoned() {
        return player.isRemoved() || !player.isAlive();
    }

    /**
     * The player can no longer receive items, so originals are spawned at home; the slots
     * themselves are not touched.
     */
    private void abandon() {
        BindingMod.LOGGER.info("[ladder] abandoned at {}", kit.id());
        for (Mob mob : helpers) mob.discard();
        helpers.clear();
        ServerLevel level = player.serverLevel();
        for (int i = 0; i < 5; i++) {
            if (kept[i] != null && !kept[i].isEmpty()) {
                level.addFreshEntity(new ItemEntity(level, home.x, home.y + 0.5, home.z, kept[i]));
            }
            kept[i] = null;
        }
    }

    /**
     * `then` is the wait after the action runs. A wait of 25 means the next step runs on the 26th
     * tick, since the tick that reaches zero does not also poll.
     */
    private record Step(Runnable action, int then) {}

    public static final class Runner {

        @SubscribeEvent
        public void onServerTick(ServerTickEvent.Post event) {
            // Iterates a copy because `end` removes the trial from RUNNING.
            for (LadderTrial trial : List.copyOf(RUNNING)) {
                if (trial.kit == null || trial.abandoned()) {
                    if (trial.kit != null) trial.abandon();
                    end(trial);
                    continue;
                }
                if (trial.wait > 0) { trial.wait--; continue; }
                Step step = trial.steps.poll();
                if (step == null) continue;
                // A failing step is logged and skipped; its wait still applies and the queue
                // carries on.
                try {
                    step.action().run();
                } catch (RuntimeException e) {
                    BindingMod.LOGGER.error("[ladder] step failed for {}", trial.kit.id(), e);
                }
                trial.wait = step.then();
                // The final report can exhaust the kits inside this step, so the trial ends in the
                // same tick.
                if (trial.kit == null) end(trial);
            }
        }

        @SubscribeEvent
        public void onServerStopping(ServerStoppingEvent event) {
            for (LadderTrial trial : List.copyOf(RUNNING)) {
                BindingMod.LOGGER.info("[ladder] stopped at {}",
                        trial.kit == null ? "the end" : trial.kit.id());
                // Same retirement as in `start`, so gear is not lost when the server shuts down
                // mid-trial.
                if (trial.kit != null && trial.abandoned()) trial.abandon();
                else if (trial.kit != null) trial.restore();
                end(trial);
            }
        }

        @SubscribeEvent
        public void onHeal(LivingHealEvent event) {
            // Counts every heal of the player at any time; only the lifesteal steps zero and read
            // it.
            for (LadderTrial trial : RUNNING) {
                if (event.getEntity() == trial.player) trial.healed += event.getAmount();
            }
        }

        @SubscribeEvent
        public void onDamage(LivingDamageEvent.Post event) {
            if (RUNNING.isEmpty()) return;
            LivingEntity hurt = event.getEntity();
            // Damage taken by absorption is added back, so absorption hearts do not hide hits from
            // `harm` or `helperHarm`.
            float dealt = event.getNewDamage() + event.getReduction(DamageContainer.Reduction.ABSORPTION);
            for (LadderTrial trial : RUNNING) {
                if (hurt == trial.player) {
                    trial.harm += dealt;
                    trial.raw += event.getOriginalDamage();
                } else if (hurt instanceof Mob mob && trial.helpers.contains(mob)) {
                    trial.helperHarm += dealt;
                }
            }
        }
    }
}
