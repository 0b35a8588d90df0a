// Stand-in for NeoForge's CanPlayerSleepEvent: posted when a player tries to sleep in a bed.
package net.neoforged.neoforge.event.entity.player;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class CanPlayerSleepEvent extends PlayerEvent {
    private final BlockPos pos;
    private final @Nullable Player.BedSleepingProblem vanillaProblem;
    private @Nullable Player.BedSleepingProblem problem;

    public CanPlayerSleepEvent(ServerPlayer player, BlockPos pos, @Nullable Player.BedSleepingProblem problem) {
        super(player);
        this.pos = pos;
        this.vanillaProblem = problem;
        this.problem = problem;
    }

    public BlockPos getPos() {
        return pos;
    }

    public @Nullable Player.BedSleepingProblem getVanillaProblem() {
        return vanillaProblem;
    }

    public @Nullable Player.BedSleepingProblem getProblem() {
        return problem;
    }

    public void setProblem(@Nullable Player.BedSleepingProblem problem) {
        this.problem = problem;
    }

    public Level getLevel() {
        return getEntity().level();
    }

    @Override
    public ServerPlayer getEntity() {
        return (ServerPlayer) super.getEntity();
    }
}
