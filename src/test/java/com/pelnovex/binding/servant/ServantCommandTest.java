/*
 * Tests the /servant command: summoning an Eyeling over the caller, which Familiars records per
 * player, and a Voidwing that leaves a whistle, then listing, clearing, replacing and refusing
 * them. Each test starts at a fixed overworld spot with an empty inventory. tidy() clears every
 * servant and waits 20 ticks so fading entities are gone before the next test.
 */
package com.pelnovex.binding.servant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnovex.binding.TestServer;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ServantCommandTest {
    private ServerPlayer player;

    @BeforeEach
    void fresh() {
        player = TestServer.get().player();
        if (player.level().dimension() != Level.OVERWORLD) {
            player.teleportTo(player.server.overworld(), 0.5, -60, 0.5, 0f, 0f);
        }
        // A spot of its own, apart from the coordinates the other test classes use.
        TestServer.run("tp 4200 -60 4200");
        // An empty inventory puts the summon's whistle in slot 0, which the list test relies on.
        player.getInventory().clearContent();
    }

    @AfterEach
    void tidy() {
        TestServer.run("/servant clear");
        TestServer.tick(20);
    }

    private List<VoidwingEntity> wings() {
        // A box tall enough to count a wing anywhere in a 400-block column over and under the
        // player, limited to wings this player owns.
        return player.serverLevel().getEntitiesOfClass(VoidwingEntity.class, new AABB(player.blockPosition()).inflate(16, 400, 16),
                w -> w.isOwnedBy(player));
    }

    @Test
    void eyelingOpensOverTheCallerAndIsRecorded() {
        TestServer.run("/servant eyeling");
        EyelingEntity eye = EyelingEntity.of(player);
        assertNotNull(eye);
        // Opened within 4 blocks of the caller.
        assertTrue(eye.distanceTo(player) < 4, "opened over the caller");
    }

    @Test
    void voidwingComesDownAndLeavesAWhistle() {
        TestServer.run("/servant voidwing");
        assertEquals(1, wings().size());
        assertEquals(1, player.getInventory().countItem(ServantItems.VOIDWING_WHISTLE.get()));
    }

    @Test
    void listCountsTheEyelingAndTheVoidwings() {
        TestServer.run("/servant eyeling");
        TestServer.run("/servant voidwing");
        String said = TestServer.run("/servant list");
        // The list gives the dimension and then the x coordinate of each servant.
        assertTrue(said.contains("Eyeling: minecraft:overworld 4200"), said);
        assertTrue(said.contains("Voidwing: minecraft:overworld"), said);
        // The whistle the summon left sits in slot 0 with nothing in it.
        assertTrue(said.contains("Whistle in slot 0: empty"), said);
    }

    @Test
    void clearSendsThemAllAway() {
        TestServer.run("/servant eyeling");
        TestServer.run("/servant voidwing");
        EyelingEntity eye = EyelingEntity.of(player);
        // Clear reports what it sent away: the Eyeling and a count of Voidwings.
        assertTrue(TestServer.run("/servant clear").contains("Gone: your Eyeling, 1 Voidwing(s)"));
        assertTrue(wings().isEmpty());
        // The record is cleared at once, while the Eyeling entity itself lingers for a while.
        assertNull(Familiars.get(player.server).eyelingOf(player.getUUID()));
        TestServer.tick(20);
        // After 20 ticks the faded Eyeling has been removed from the world.
        assertTrue(eye.isRemoved(), "the Eyeling fades out");
    }

    @Test
    void refusedWithoutRoomAndSecondEyelingReplacesTheFirst() {
        TestServer.run("/servant eyeling");
        EyelingEntity first = EyelingEntity.of(player);
        TestServer.run("/servant eyeling");
        // A second summon records a new Eyeling in place of the first.
        assertTrue(EyelingEntity.of(player) != first);
        TestServer.tick(20);
        assertTrue(first.isRemoved(), "the first Eyeling is sent away");
        // hanging in the open air there is nothing for a Voidwing to land on
        TestServer.run("tp 4200 40 4200");
        // The Voidwing looks for a landing spot no more than 6 blocks away.
        assertTrue(TestServer.run("/servant voidwing").contains("There's no room for it within 6 blocks"));
        assertTrue(wings().isEmpty());
        // a column of stone over the caller leaves no room for an Eyeling
        TestServer.run("tp 4210 -60 4210");
        // Six blocks of stone from the player's feet upward fill the space over them.
        for (int y = -60; y <= -55; y++) {
            TestServer.run("setblock 4210 " + y + " 4210 minecraft:stone");
        }
        assertTrue(TestServer.run("/servant eyeling").contains("There's no room over you for it to open"));
        // Puts the column back to air so later tests find the spot open.
        for (int y = -60; y <= -55; y++) {
            TestServer.run("setblock 4210 " + y + " 4210 minecraft:air");
        }
    }
}
