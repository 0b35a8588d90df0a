/*
 * Tests for the /body command on the shared player Dev at a fixed spot. They cover severing a
 * named or random limb, turning an organ eldritch, healing everything back, and refusing unknown
 * names or repeated requests. One more checks that a missing right arm can't lay an offering on a
 * rite altar. Each test heals at the end, and most also heal first, because limbs and organs live
 * on the shared player and would otherwise carry into the next test.
 */
package com.pelnovex.binding.blood;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnovex.binding.TestServer;
import com.pelnovex.binding.block.RitualAltarBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

class BodyCommandTest {
    @Test
    void severTakesTheNamedLimb() {
        TestServer.run("tp 1000 -60 1500");
        ServerPlayer player = TestServer.get().player();
        TestServer.run("/body heal Dev");
        TestServer.run("/body sever Dev left_arm");
        assertFalse(Limbs.has(player, Limb.LEFT_ARM));
        // Limbs.missing is a bit mask with one bit per lost limb, so a single sever leaves exactly
        // one bit set.
        assertEquals(1, Integer.bitCount(Limbs.missing(player)));
        TestServer.run("/body heal Dev");
    }

    @Test
    void severRandomTakesSomeLimb() {
        TestServer.run("tp 1000 -60 1500");
        ServerPlayer player = TestServer.get().player();
        TestServer.run("/body heal Dev");
        TestServer.run("/body sever Dev random");
        // The command picks the limb, so the test only checks that some bit is set.
        assertTrue(Limbs.missing(player) != 0);
        TestServer.run("/body heal Dev");
    }

    @Test
    void eldritchGrowsAnEldritchOrganOfTheKind() {
        TestServer.run("tp 1000 -60 1500");
        ServerPlayer player = TestServer.get().player();
        TestServer.run("/body heal Dev");
        TestServer.run("/body eldritch Dev lung");
        assertEquals(1, Organs.eldritchCount(player, Organ.Kind.LUNG));
        TestServer.run("/body heal Dev");
    }

    @Test
    void healRestoresLimbsAndOrgansAndLiftsTheBlindnessAndCrawl() {
        TestServer.run("tp 1000 -60 1500");
        ServerPlayer player = TestServer.get().player();
        TestServer.run("/body heal Dev");
        // Losing the head must blind the player and losing both legs must force the swimming pose;
        // the eldritch heart adds organ state for heal to clear as well.
        TestServer.run("/body sever Dev head");
        TestServer.run("/body sever Dev left_leg");
        TestServer.run("/body sever Dev right_leg");
        TestServer.run("/body eldritch Dev heart");
        assertTrue(Limbs.isHeadless(player) && player.hasEffect(MobEffects.BLINDNESS));
        assertEquals(Pose.SWIMMING, player.getForcedPose());
        // The base value leaves out modifiers, so a lower current speed shows that a modifier is
        // slowing the maimed player.
        double whole = player.getAttributeBaseValue(Attributes.MOVEMENT_SPEED);
        assertTrue(player.getAttributeValue(Attributes.MOVEMENT_SPEED) < whole);
        TestServer.run("/body heal Dev");
        // Ten ticks let heal's changes settle before speed is compared with the base value to
        // within 1e-9.
        TestServer.tick(10);
        assertEquals(whole, player.getAttributeValue(Attributes.MOVEMENT_SPEED), 1e-9);
        assertEquals(0, Limbs.missing(player));
        assertEquals(0, Organs.eldritch(player));
        assertEquals(0, Organs.missing(player));
        assertFalse(player.hasEffect(MobEffects.BLINDNESS));
        assertNull(player.getForcedPose());
        // Discards every non-player entity within 8 blocks so nothing the test left stays around.
        player.level().getEntities(player, new AABB(player.blockPosition()).inflate(8), e -> !(e instanceof ServerPlayer))
                .forEach(Entity::discard);
    }

    @Test
    void refusesUnknownOrLostLimbsUnknownOrgansAndOrgansAlreadyEldritch() {
        TestServer.run("tp 1000 -60 1500");
        ServerPlayer player = TestServer.get().player();
        TestServer.run("/body heal Dev");
        // An unknown limb name is refused without touching the body, so the mask stays 0.
        assertTrue(TestServer.run("/body sever Dev tail").contains("Unknown limb: tail"));
        assertEquals(0, Limbs.missing(player));
        TestServer.run("/body sever Dev left_arm");
        assertTrue(TestServer.run("/body sever Dev left_arm").contains("has no left_arm to lose"));
        assertTrue(TestServer.run("/body eldritch Dev spleen").contains("Unknown organ: spleen"));
        TestServer.run("/body eldritch Dev heart");
        // A second eldritch heart is refused, leaving a single bit in the eldritch mask.
        assertTrue(TestServer.run("/body eldritch Dev heart").contains("Every heart is eldritch already"));
        assertEquals(1, Integer.bitCount(Organs.eldritch(player)));
        TestServer.run("/body heal Dev");
    }

    @Test
    void aHandThatIsGoneLaysNoOfferingOnTheAltar() {
        TestServer.run("tp 1040.5 -60 1500.5");
        TestServer.run("/rite circle 1 eyeling");
        TestServer.run("tp 1040.5 -60 1508.5");
        // With the right arm gone, the eye in the main hand must not be laid on the circle's altar
        // at 1040 -60 1509.
        TestServer.run("/body sever Dev right_arm");
        TestServer.run("give binding:eye");
        TestServer.run("useon 1040 -60 1509");
        RitualAltarBlockEntity altar = (RitualAltarBlockEntity) TestServer.get().player().level().getBlockEntity(new BlockPos(1040, -60, 1509));
        boolean laid = !altar.getOfferings().isEmpty();
        // Healing before the assert keeps a failure from leaving the player armless.
        TestServer.run("/body heal Dev");
        assertFalse(laid);
    }
}
