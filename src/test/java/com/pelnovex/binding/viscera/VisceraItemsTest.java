/*
 * Drives the shared test server through commands and direct player calls to check how mod items
 * and blocks act on a player or mob: potions drunk, stones thrown, fluids stood in, blocks fallen
 * on, armour worn, bows drawn. Each test starts in fresh() at the fixed column X, Z. Afterwards
 * tidy() undoes what a test may leave behind: another dimension, spawned entities, blocks along
 * the column's row, worn armour, a held use and momentum. The helpers fallOnto, zombieIn and
 * others all work on that same column and look for entities around the player.
 */
package com.pelnovex.binding.viscera;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnovex.binding.TestServer;
import com.pelnovex.binding.registry.ModDimensions;
import com.pelnovex.binding.registry.ModEffects;
import com.pelnovex.binding.viscera.abyss.KidneyStoneEntity;
import com.pelnovex.binding.viscera.gear.GearItems;
import com.pelnovex.binding.viscera.organs.BellowsEntity;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The Viscera's items and blocks as a player meets them: drunk, thrown, stood in. */
class VisceraItemsTest {
    /**
     * The column every test works on; tidy clears blocks only from X-4 to X+4 on row Z at y -60,
     * so any block a test sets must stay inside that span.
     */
    private static final int X = 13100, Z = 13100;
    private ServerPlayer player;

    @BeforeEach
    void fresh() {
        // The server keeps one player across tests, so it is fetched again and moved back to the
        // column before each test.
        player = TestServer.get().player();
        TestServer.run("tp " + X + ".5 -60 " + Z + ".5");
        // One tick lets the teleport settle before a test reads positions.
        TestServer.tick(1);
    }

    @AfterEach
    void tidy() {
        // A test that goes through the gullet leaves the player in the Viscera; moving back first
        // makes others() search the overworld around the column.
        if (player.level().dimension() != Level.OVERWORLD) {
            player.teleportTo(player.server.overworld(), X + 0.5, -60, Z + 0.5, 0f, 0f);
        }
        // Discards every non-player entity within 32 blocks, including summoned zombies, the
        // bellows, thrown stones and arrows.
        others().forEach(Entity::discard);
        // Nine blocks, X-4 to X+4, cover the column and the two spots two blocks either side of it
        // that zombieIn uses.
        for (int dx = -4; dx <= 4; dx++) {
            TestServer.run("setblock " + (X + dx) + " -60 " + Z + " minecraft:air");
        }
        // Empties the four armour slots so a worn set, such as the cruorite pieces and their added
        // health, does not carry into the next test.
        for (EquipmentSlot slot : new EquipmentSlot[] {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            player.setItemSlot(slot, ItemStack.EMPTY);
        }
        // Ends any bow or crossbow draw left running.
        player.stopUsingItem();
        // Clears motion set by the membrane and tooth tests.
        player.setDeltaMovement(Vec3.ZERO);
        TestServer.tick(1);
    }

    /** Drops the player from ten blocks above the block at the column and gives back the health lost. */
    private float fallOnto(String block) {
        TestServer.run("setblock " + X + " -60 " + Z + " " + block);
        // Health is refilled first so the returned difference counts only this fall, which lets
        // one test call this three times in a row.
        player.setHealth(player.getMaxHealth());
        TestServer.run("tp " + X + ".5 -49 " + Z + ".5");
        // Forty ticks leave time for the drop to finish and for fall damage to apply before health
        // is read.
        TestServer.tick(40);
        return player.getMaxHealth() - player.getHealth();
    }

    /**
     * Searches a box 32 blocks out from the player's block and leaves out every ServerPlayer, so
     * cleanup never discards the test player.
     */
    private List<Entity> others() {
        return player.serverLevel().getEntitiesOfClass(Entity.class, new AABB(player.blockPosition()).inflate(32),
                e -> !(e instanceof ServerPlayer));
    }

    /**
     * Sets the block at X+dx, summons a zombie inside it, finds that zombie again and turns its AI
     * off so it stays in the block.
     */
    private Zombie zombieIn(String block, int dx) {
        TestServer.run("setblock " + (X + dx) + " -60 " + Z + " " + block);
        TestServer.run("summon minecraft:zombie " + (X + dx) + ".5 -60 " + Z + ".5");
        // The box is one column wide, so the zombies at +2 and -2 in the bile test are never mixed
        // up; get(0) throws if the summon failed.
        Zombie zombie = player.serverLevel().getEntitiesOfClass(Zombie.class, new AABB(X + dx, -61, Z, X + dx + 1, -58, Z + 1)).get(0);
        zombie.setNoAi(true);
        return zombie;
    }

    @Test
    void lymphWashesOutOnlyHarmfulEffects() {
        TestServer.run("give binding:lymph");
        player.addEffect(new MobEffectInstance(MobEffects.POISON, 400));
        player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 400));
        // Forty ticks cover drinking; afterwards poison must be gone while speed, a helpful
        // effect, remains.
        TestServer.run("use");
        TestServer.tick(40);
        assertFalse(player.hasEffect(MobEffects.POISON));
        assertTrue(player.hasEffect(MobEffects.MOVEMENT_SPEED));
        assertTrue(player.getMainHandItem().isEmpty());
    }

    @Test
    void kidneyStoneIsThrown() {
        // Two are given so that a count of 1 left in hand shows exactly one stone spent per throw.
        TestServer.run("give binding:kidney_stone 2");
        TestServer.run("use");
        assertEquals(1, player.getMainHandItem().getCount());
        // Counted straight after use, with no tick, so the projectile exists as soon as it is
        // thrown.
        assertEquals(1, others().stream().filter(e -> e instanceof KidneyStoneEntity).count());
    }

    @Test
    void bileBurnsAndPlasmaSoothesMobsStandingInThem() {
        // The two zombies stand four blocks apart, so neither stands in the other's fluid.
        Zombie burnt = zombieIn("binding:bile", 2);
        Zombie soothed = zombieIn("binding:plasma", -2);
        soothed.setHealth(10f);
        TestServer.tick(61);
        assertTrue(burnt.getHealth() < burnt.getMaxHealth());
        assertTrue(burnt.hasEffect(MobEffects.CONFUSION));
        assertNotNull(soothed.getEffect(MobEffects.REGENERATION));
        // The plasma zombie gets no nausea, so the confusion seen on the other comes from the
        // bile.
        assertFalse(soothed.hasEffect(MobEffects.CONFUSION));
    }

    @Test
    void membraneDragsWhoeverPassesThrough() {
        // The membrane is set where the player stands, so the player is inside it.
        TestServer.run("setblock " + X + " -60 " + Z + " binding:flesh_membrane");
        TestServer.tick(1);
        player.setDeltaMovement(0.5, 0, 0);
        double from = player.getX();
        TestServer.tick(1);
        // The player is pushed 0.5 in one tick; any step above 0 but under 0.3 counts as dragged.
        double dragged = player.getX() - from;
        assertTrue(dragged > 0 && dragged < 0.3, "moved " + dragged);
    }

    @Test
    void toothSpikeCutsWhoeverMovesAgainstIt() {
        TestServer.run("setblock " + X + " -60 " + Z + " binding:tooth_spike");
        // flush against the tooth's east side, within touching distance
        TestServer.run("tp " + X + ".125 -60 " + Z + ".5");
        player.setPos(X + 1.125, -60, Z + 0.5);
        // Three still ticks, then health must still be full, so the damage checked later comes
        // only from moving.
        TestServer.tick(3);
        float before = player.getHealth();
        assertEquals(player.getMaxHealth(), before, "standing still draws no blood");
        // Motion points toward -X, into the tooth on the player's west side.
        player.setDeltaMovement(-0.5, 0, 0);
        TestServer.tick(1);
        assertTrue(player.getHealth() < before);
    }

    @Test
    void gulletSwallowsThePlayer() {
        // The gullet is placed where the player stands, so three ticks inside it must end in the
        // Viscera dimension.
        TestServer.run("setblock " + X + " -60 " + Z + " binding:gullet");
        TestServer.tick(3);
        assertSame(ModDimensions.VISCERA, player.level().dimension());
    }

    @Test
    void fattyTissueSoftensAFallAndAnUprightToothStabs() {
        // Each call resets the block and health, so the three losses can be compared directly.
        float plain = fallOnto("minecraft:stone");
        float fat = fallOnto("binding:fatty_tissue");
        float tooth = fallOnto("binding:tooth_spike");
        assertTrue(plain > 0);
        assertTrue(fat < plain, fat + " on fat, " + plain + " on stone");
        assertTrue(tooth > plain, tooth + " on a tooth, " + plain + " on stone");
    }

    @Test
    void marrowboneArrowsMakeTheirMarkBleed() {
        // Air leaves the ground empty, so this only summons an AI-less zombie, which is then moved
        // four blocks along +Z.
        Zombie zombie = zombieIn("minecraft:air", 0);
        zombie.moveTo(X + 0.5, -60, Z + 4.5, 0f, 0f);
        // Yaw 0 faces +Z and pitch 0 is level, so the shot flies straight at the zombie.
        player.setYRot(0f);
        player.setXRot(0f);
        TestServer.run("give binding:marrowbone_bow");
        TestServer.run("give minecraft:arrow 4");
        TestServer.run("use");
        // Twenty-five ticks of drawing, then ten ticks for the arrow to cross the four blocks.
        TestServer.tick(25);
        player.releaseUsingItem();
        TestServer.tick(10);
        assertTrue(zombie.getHealth() < zombie.getMaxHealth(), "the arrow struck");
        assertTrue(zombie.hasEffect(ModEffects.BLEEDING));
    }

    @Test
    void cruoritePiecesAddHealthAndTheFullSetClots() {
        float bare = player.getMaxHealth();
        // Using each piece from the hand puts it on.
        for (String piece : new String[] {"helmet", "chestplate", "leggings", "boots"}) {
            TestServer.run("give binding:cruorite_" + piece);
            TestServer.run("use");
        }
        TestServer.tick(1);
        // Together the four pieces raise maximum health by exactly 8.
        assertEquals(bare + 8, player.getMaxHealth());
        // Damage of all but 2 health drives the player low, which the full set answers with
        // absorption and regeneration.
        player.hurt(player.damageSources().generic(), player.getHealth() - 2);
        assertTrue(player.hasEffect(MobEffects.ABSORPTION));
        assertTrue(player.hasEffect(MobEffects.REGENERATION));
    }

    @Test
    void aBellowsInhaleTakesTheBreathOfAPlayerAtItsMouthAndHurts() {
        // Summoned six blocks east of the column.
        TestServer.run("summon binding:bellows " + (X + 6) + ".5 -60 " + Z + ".5");
        BellowsEntity bellows = (BellowsEntity) others().stream().filter(e -> e instanceof BellowsEntity).findFirst().orElseThrow();
        // Waits up to 200 ticks for the inhale phase; the assertion after it fails if that phase
        // never came.
        for (int i = 0; i < 200 && bellows.breath() != BellowsEntity.INHALE; i++) TestServer.tick(1);
        assertEquals(BellowsEntity.INHALE, bellows.breath());
        // The player steps under its mouth as the inhale begins.
        Vec3 mouth = bellows.mouth(1.0f);
        // Stands the player on ground level under the mouth's x and z.
        TestServer.run("tp " + mouth.x + " -60 " + mouth.z);
        float before = player.getHealth();
        try {
            // Two ticks short of INHALE_TICKS keeps the check inside the same inhale.
            TestServer.tick(BellowsEntity.INHALE_TICKS - 2);
            assertTrue(player.getHealth() < before, "breathless damage landed");
        } finally {
            // Air is restored even if the assertion fails, so later tests do not start breathless.
            player.setAirSupply(player.getMaxAirSupply());
        }
    }

    @Test
    void marrowboneCrossbowChargesQuickerThanAPlainOne() {
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.CROSSBOW));
        TestServer.run("give minecraft:arrow 4");
        TestServer.run("use");
        assertTrue(player.isUsingItem());
        // Twenty-two ticks is too short for a plain crossbow, which needs 25 ticks in vanilla.
        TestServer.tick(22);
        player.releaseUsingItem();
        assertFalse(CrossbowItem.isCharged(player.getMainHandItem()), "a plain crossbow needs longer");

        // The same 22 ticks must be enough to charge the marrowbone crossbow.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(GearItems.MARROWBONE_CROSSBOW.get()));
        TestServer.run("use");
        TestServer.tick(22);
        player.releaseUsingItem();
        assertTrue(CrossbowItem.isCharged(player.getMainHandItem()));
    }
}
