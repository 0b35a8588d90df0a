package com.pelnovex.binding.thrall;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnovex.binding.TestServer;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The command staff as a player points it: at a thrall to select it, at a creature to set it on, at the ground to send it there. */
class CommandStaffTest {
    private static final int X = 14100, Z = 14100;
    private ServerPlayer player;

    @BeforeEach
    void fresh() {
        player = TestServer.get().player();
        TestServer.run("tp " + X + ".5 -60 " + Z + ".5");
        player.setYRot(0f);
        player.setXRot(0f);
        TestServer.tick(1);
    }

    @AfterEach
    void tidy() {
        others().forEach(Entity::discard);
        TestServer.tick(1);
    }

    private List<Entity> others() {
        return player.serverLevel().getEntitiesOfClass(Entity.class, new AABB(player.blockPosition()).inflate(32),
                e -> !(e instanceof ServerPlayer));
    }

    @Test
    void pointingSelectsAThrallThenSetsItOnACreature() {
        TestServer.run("/thrall summon");
        ThrallEntity thrall = player.serverLevel().getEntitiesOfClass(ThrallEntity.class, new AABB(player.blockPosition()).inflate(4)).get(0);
        thrall.setNoAi(true);
        thrall.moveTo(X + 4.5, -60, Z + 0.5, 0f, 0f);
        TestServer.run("summon minecraft:zombie " + X + ".5 -60 " + Z + ".5");
        Zombie zombie = player.serverLevel().getEntitiesOfClass(Zombie.class, new AABB(player.blockPosition()).inflate(8)).get(0);
        zombie.setNoAi(true);
        zombie.moveTo(X + 0.5, -60, Z + 3.5, 0f, 0f);
        TestServer.run("give binding:command_staff");

        TestServer.run("use");
        assertTrue(thrall.order() != ThrallOrder.ATTACK, "nothing selected, nobody is sent");

        // the thrall steps in front of the zombie and is pointed at
        thrall.moveTo(X + 0.5, -60, Z + 2.5, 0f, 0f);
        TestServer.run("use");
        assertTrue(thrall.isSelected());

        thrall.moveTo(X + 4.5, -60, Z + 0.5, 0f, 0f);
        TestServer.run("use");
        assertEquals(ThrallOrder.ATTACK, thrall.order());
        assertSame(zombie, thrall.orderTarget());

        // looking down past the zombie, the staff used on the ground sends the selection there
        player.setXRot(90f);
        TestServer.run("useon " + (X + 3) + " -61 " + Z);
        assertEquals(new BlockPos(X + 3, -60, Z), thrall.spot());
    }
}
