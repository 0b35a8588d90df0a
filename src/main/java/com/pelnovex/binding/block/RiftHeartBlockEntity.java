/*
 * Runs a timed rift on the server side. Each tick it sets a closing time if none exists and
 * registers itself once with the Rifts registry. It then either collapses the block or plays the
 * hum and the particle effects, including a one-time warning when little time is left. The closing
 * time and the warned flag are saved, but listed is not, so a reloaded rift registers again on its
 * first tick. The closing time is set before registering, so Rifts never receives the unset value
 * 0.
 */
package com.pelnovex.binding.block;

import com.pelnovex.binding.deep.Rifts;
import com.pelnovex.binding.registry.ModBlockEntities;
import com.pelnovex.binding.registry.ModParticles;
import com.pelnovex.binding.registry.ModSounds;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.joml.Vector3f;

/**
 * The rift itself: it breathes with a low hum, trickles motes upward, and
 * collapses when its time runs out.
 */
public class RiftHeartBlockEntity extends BlockEntity {

  /**
   * Length of the closing phase in game ticks: 600 ticks is 30 seconds at 20 ticks per second.
   */
  private static final int WARN = 600;
  private static final Vector3f GREEN = new Vector3f(0.35f, 0.95f, 0.5f);

  /**
   * Absolute game time of collapse; 0 means unset, and the first server tick replaces it.
   */
  private long closesAt;
  /**
   * Saved, so a reloaded rift that already warned does not warn again.
   */
  private boolean warned;
  /**
   * Not saved, so every load makes the rift call Rifts.add once more.
   */
  private boolean listed;

  public RiftHeartBlockEntity(BlockPos pos, BlockState state) {
    super(ModBlockEntities.RIFT_HEART.get(), pos, state);
  }

  public void setClosesAt(long closesAt) {
    this.closesAt = closesAt;
    // Clearing warned lets a rescheduled rift send its closing warning again.
    this.warned = false;
    setChanged();
  }

  public long closesAt() {
    return closesAt;
  }

  public static void serverTick(
      Level level,
      BlockPos pos,
      BlockState state,
      RiftHeartBlockEntity rift) {
    if (!(level instanceof ServerLevel server)) return;
    long now = server.getGameTime();
    // Worked example: a rift first ticking at game time 10000 gets closesAt 13600, a life of 3600
    // ticks (three minutes).
    if (rift.closesAt == 0) rift.setClosesAt(now + 3600);
    if (!rift.listed) {
      Rifts.get(server).add(pos, rift.closesAt);
      rift.listed = true;
    }

    long left = rift.closesAt - now;
    // Returns right after collapse because the block has just been replaced with air.
    if (left <= 0) {
      rift.collapse(server);
      return;
    }
    boolean closing = left < WARN;
    double x = pos.getX() + 0.5, y = pos.getY() + 0.5, z = pos.getZ() + 0.5;

    // The deep hum, and the motes.
    if ((now + (pos.asLong() & 31)) % 80 == 0) {
      // The pos.asLong() & 31 offset shifts each rift's 80-tick hum cycle by 0 to 31 ticks, so
      // nearby rifts do not hum in unison. The pitch drops to 0.8 while closing.
      server.playSound(
          null,
          pos,
          ModSounds.RIFT_HUM.get(),
          SoundSource.AMBIENT,
          3f,
          closing ? 0.8f : 1f);
    }
    // Runs on even ticks only. While closing, about one in three of those is also skipped, so the
    // column flickers.
    if (now % 2 == 0 && !(closing && server.random.nextInt(3) == 0)) {
      // Only players within 160 blocks are sent the light column.
      for (ServerPlayer player : server.players()) {
        // Squared distances avoid a square root: 160 * 160 = 25600.
        if (player.distanceToSqr(x, y, z) > 160 * 160) continue;
        // With a count of 0, sendParticles treats the 0, 1, 0 offsets as a direction scaled by the
        // last argument, so each glow particle drifts straight up. The true flag sends it beyond
        // the normal particle range.
        double h = 4 + server.random.nextDouble() * 32;
        server.sendParticles(
            player,
            ParticleTypes.GLOW,
            true,
            x + (server.random.nextDouble() - 0.5) * 0.8,
            y + h,
            z + (server.random.nextDouble() - 0.5) * 0.8,
            0,
            0,
            1,
            0,
            0.08);
        // Motes spawn 3 to 11 blocks up in a 1.6-block-wide column and rise at half the glow
        // speed.
        server.sendParticles(
            player,
            ModParticles.DEEP_MOTE.get(),
            true,
            x + (server.random.nextDouble() - 0.5) * 1.6,
            y + 3 + server.random.nextDouble() * 8,
            z + (server.random.nextDouble() - 0.5) * 1.6,
            0,
            0,
            1,
            0,
            0.04);
      }
    }
    if (closing && !rift.warned) {
      rift.warned = true;
      rift.setChanged();
      // Targets players inside a box reaching 64 blocks past the block on every side. The true
      // argument shows the message above the hotbar rather than in chat.
      for (ServerPlayer player :
          server.getEntitiesOfClass(ServerPlayer.class, new AABB(pos).inflate(64))) {
        player.displayClientMessage(
            Component.translatable("message.binding.rift_closing")
                .withStyle(ChatFormatting.DARK_GREEN, ChatFormatting.ITALIC),
            true);
      }
      server.playSound(null, pos, ModSounds.RIFT_CLOSE.get(), SoundSource.AMBIENT, 2f, 1.5f);
    }
    // Every 10 ticks of the closing phase, 12 green dust particles are scattered around the
    // centre.
    if (closing && now % 10 == 0) {
      server.sendParticles(
          new DustParticleOptions(GREEN, 1.4f), x, y, z, 12, 1.2, 2.0, 1.2, 0.02);
    }
  }

  /**
   * Plays the collapse sound and two particle bursts, then sets air with flag 3, which notifies
   * neighbours and clients. Removing the block also removes this block entity, so ticking stops.
   */
  private void collapse(ServerLevel level) {
    BlockPos pos = getBlockPos();
    level.playSound(null, pos, ModSounds.RIFT_CLOSE.get(), SoundSource.AMBIENT, 4f, 1f);
    level.sendParticles(
        new DustParticleOptions(GREEN, 2f),
        pos.getX() + 0.5,
        pos.getY() + 0.5,
        pos.getZ() + 0.5,
        70,
        1.4,
        2.4,
        1.4,
        0.15);
    level.sendParticles(
        ParticleTypes.REVERSE_PORTAL,
        pos.getX() + 0.5,
        pos.getY() + 0.5,
        pos.getZ() + 0.5,
        50,
        1.2,
        2.2,
        1.2,
        0.3);
    level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
  }

  @Override
  protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
    super.loadAdditional(tag, registries);
    // Missing keys read as 0 and false, so a tag without ClosesAt gets a fresh timer on its next
    // tick.
    closesAt = tag.getLong("ClosesAt");
    warned = tag.getBoolean("Warned");
  }

  @Override
  protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
    super.saveAdditional(tag, registries);
    tag.putLong("ClosesAt", closesAt);
    tag.putBoolean("Warned", warned);
  }
}
