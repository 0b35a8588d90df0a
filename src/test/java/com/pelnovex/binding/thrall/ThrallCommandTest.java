package com.pelnovex.binding.thrall;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pelnovex.binding.TestServer;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

class ThrallCommandTest {
    private static List<ThrallEntity> thrallsNear(ServerPlayer player) {
        return player.level().getEntitiesOfClass(ThrallEntity.class, new AABB(player.blockPosition()).inflate(4));
    }

    @Test
    void summonRaisesAThrallOwnedByThePlayerWithTheNamedTrait() {
        TestServer.run("tp 1000 -60 1200");
        ServerPlayer player = TestServer.get().player();
        TestServer.run("/thrall summon");
        TestServer.run("tp 1000 -60 1220");
        TestServer.run("/thrall summon nosuchtrait");
        TestServer.run("tp 1000 -60 1240");
        ThrallTrait named = ThrallTrait.values()[ThrallTrait.values().length - 1];
        TestServer.run("/thrall summon " + named.id());

        TestServer.run("tp 1000 -60 1200");
        List<ThrallEntity> first = thrallsNear(player);
        assertEquals(1, first.size());
        assertEquals(player.getUUID(), first.get(0).getOwnerUUID());
        assertEquals(ThrallTrait.DILIGENT, first.get(0).trait());
        TestServer.run("tp 1000 -60 1220");
        assertEquals(ThrallTrait.DULL, thrallsNear(player).get(0).trait());
        TestServer.run("tp 1000 -60 1240");
        assertEquals(named, thrallsNear(player).get(0).trait());
        for (int z : new int[] {1200, 1220, 1240}) {
            TestServer.run("tp 1000 -60 " + z);
            thrallsNear(player).forEach(ThrallEntity::discard);
        }
    }
}
