/*
 * Implements an idol block whose CHARGE blockstate rises by one for each ichor vial used on it.
 * The static helpers work on the idols at the BindingStructure.IDOLS offsets around a table
 * position. idolCharges reads them, canPay checks that each has at least the cost, and pay
 * subtracts the cost and draws an arc of light to the table. pay clamps at zero and does not check
 * the cost itself, so that check lives in canPay. Comparators read the charge, and animateTick
 * draws client particles scaled by the charge and the ACTIVE state inherited from AltarPartBlock.
 */
package com.pelnovex.binding.block;

import com.pelnovex.binding.advancement.ModTriggers;
import com.pelnovex.binding.multiblock.BindingStructure;
import com.pelnovex.binding.registry.ModItems;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUtils;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Vector3f;

/**
 * An idol of the binding circle. It is fed ichor one vial at a time, and the
 * rite spends its charge.
 */
public class TentacleIdolBlock extends AltarPartBlock {

  public static final int MAX_CHARGE = 4;
  /**
   * Inclusive range 0 to 4, so five states per other property combination.
   */
  public static final IntegerProperty CHARGE = IntegerProperty.create("charge", 0, MAX_CHARGE);

  private static final Vector3f PALE_GREEN = new Vector3f(0.62f, 1f, 0.6f);
  private static final Vector3f ICHOR_GREEN = new Vector3f(0.25f, 0.72f, 0.32f);

  public TentacleIdolBlock(VoxelShape shape, BlockBehaviour.Properties properties) {
    super(AltarPartBlock.Kind.IDOL, shape, properties);
    // New idols start empty.
    registerDefaultState(defaultBlockState().setValue(CHARGE, 0));
  }

  @Override
  protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
    super.createBlockStateDefinition(builder);
    builder.add(CHARGE);
  }

  /**
   * States without CHARGE, such as air or another block at an idol offset, count as 0, so a broken
   * circle reads as empty rather than throwing.
   */
  public static int charge(BlockState state) {
    return state.hasProperty(CHARGE) ? state.getValue(CHARGE) : 0;
  }

  @Override
  protected ItemInteractionResult useItemOn(
      ItemStack stack,
      BlockState state,
      Level level,
      BlockPos pos,
      Player player,
      InteractionHand hand,
      BlockHitResult hit) {
    // Any item other than an ichor vial falls through to AltarPartBlock's handling.
    if (!stack.is(ModItems.ICHOR_VIAL.get()))
      return super.useItemOn(stack, state, level, pos, player, hand, hit);
    int charge = state.getValue(CHARGE);
    // A full idol still consumes the click, so the vial is not used elsewhere. The message is sent
    // only from the server so it shows once.
    if (charge >= MAX_CHARGE) {
      if (!level.isClientSide)
        player.displayClientMessage(
            Component.translatable("message.binding.idol_full")
                .withStyle(ChatFormatting.DARK_GREEN),
            true);
      return ItemInteractionResult.CONSUME;
    }
    if (!level.isClientSide) {
      // UPDATE_ALL notifies neighbours and clients, which also refreshes attached comparators.
      level.setBlock(pos, state.setValue(CHARGE, charge + 1), Block.UPDATE_ALL);
      level.gameEvent(player, GameEvent.BLOCK_CHANGE, pos);
      player.awardStat(Stats.ITEM_USED.get(stack.getItem()));
      // Trades the vial for an empty glass bottle through ItemUtils.createFilledResult.
      player.setItemInHand(
          hand,
          ItemUtils.createFilledResult(stack, player, new ItemStack(Items.GLASS_BOTTLE)));
      double x = pos.getX() + 0.5, y = pos.getY() + 0.75, z = pos.getZ() + 0.5;
      // The charge sound uses the charge before feeding: feeding from 0 gives pitch 0.55, and
      // feeding from 3 gives 0.91.
      level.playSound(null, pos, SoundEvents.BOTTLE_EMPTY, SoundSource.BLOCKS, 1f, 0.8f);
      // The pitch rises with each charge.
      level.playSound(
          null, pos, SoundEvents.RESPAWN_ANCHOR_CHARGE, SoundSource.BLOCKS, 0.9f, 0.55f + charge * 0.12f);
      if (level instanceof ServerLevel server) {
        server.sendParticles(new DustParticleOptions(ICHOR_GREEN, 1.2f), x, y, z, 18, 0.18, 0.18, 0.18, 0);
        server.sendParticles(ParticleTypes.SCULK_SOUL, x, y + 0.2, z, 4, 0.1, 0.1, 0.1, 0.02);
      }
      // Shows the new total, for example 3 and 4 after feeding an idol that held 2.
      player.displayClientMessage(
          Component.translatable("message.binding.idol_fed", charge + 1, MAX_CHARGE)
              .withStyle(ChatFormatting.GREEN),
          true);
      // Fires the advancement trigger registered under feed_idol.
      ModTriggers.fire(player, "feed_idol");
    }
    // The client gets a success result so the hand swings; the server, which did the work,
    // consumes.
    return ItemInteractionResult.sidedSuccess(level.isClientSide);
  }

  /** Charges of the idols around a circle centre, in BindingStructure.IDOLS order. */
  public static int[] idolCharges(Level level, BlockPos table) {
    // Index i holds the charge of the idol at IDOLS.get(i).
    int[] charges = new int[BindingStructure.IDOLS.size()];
    for (int i = 0; i < charges.length; i++)
      charges[i] = charge(level.getBlockState(table.offset(BindingStructure.IDOLS.get(i))));
    return charges;
  }

  public static boolean canPay(Level level, BlockPos table, int cost) {
    // Every idol must hold the cost. A missing idol reads 0 and fails any positive cost, while a
    // cost of 0 always passes.
    for (int charge : idolCharges(level, table)) if (charge < cost) return false;
    return true;
  }

  /** Drains the cost from each idol around the table. */
  public static void pay(ServerLevel level, BlockPos table, int cost) {
    for (BlockPos offset : BindingStructure.IDOLS) {
      BlockPos pos = table.offset(offset);
      BlockState state = level.getBlockState(pos);
      // Offsets without an idol are skipped, with no particles or sound.
      if (!(state.getBlock() instanceof TentacleIdolBlock)) continue;
      // Clamped at zero: an idol with charge 1 paying cost 2 ends at 0.
      level.setBlock(
          pos, state.setValue(CHARGE, Math.max(0, state.getValue(CHARGE) - cost)), Block.UPDATE_ALL);
      // A thread of light arcs from each idol to the table.
      double x = pos.getX() + 0.5, y = pos.getY() + 0.75, z = pos.getZ() + 0.5;
      // Draws 12 points at t = 1/13 to 12/13, leaving out both ends. The sine term lifts the
      // middle of the arc up to 1.2 blocks, aiming at 1.2 above the table's base.
      for (int i = 1; i <= 12; i++) {
        double t = i / 13.0;
        level.sendParticles(
            new DustParticleOptions(PALE_GREEN, 1f),
            x + (table.getX() + 0.5 - x) * t,
            y + (table.getY() + 1.2 - y) * t + Math.sin(t * Math.PI) * 1.2,
            z + (table.getZ() + 0.5 - z) * t,
            1,
            0.02,
            0.02,
            0.02,
            0);
      }
      level.playSound(null, pos, SoundEvents.RESPAWN_ANCHOR_DEPLETE.value(), SoundSource.BLOCKS, 0.7f, 0.7f);
    }
  }

  /** A comparator reads the charge: four charges, signal fifteen. */
  @Override
  protected boolean hasAnalogOutputSignal(BlockState state) {
    return true;
  }

  @Override
  protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos) {
    // Maps charges 0 to 4 to signals 0, 4 (3.75), 8 (7.5 rounds up), 11 (11.25) and 15.
    return Math.round(state.getValue(CHARGE) * 15f / MAX_CHARGE);
  }

  @Override
  public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
    int charge = state.getValue(CHARGE);
    boolean active = state.getValue(ACTIVE);
    double x = pos.getX() + 0.5, y = pos.getY(), z = pos.getZ() + 0.5;
    // An empty idol shows smoke only while active, on about one tick in six.
    if (charge == 0) {
      // Empty: only a wisp of smoke while active.
      if (active && random.nextInt(6) == 0)
        level.addParticle(
            ParticleTypes.SMOKE,
            x + (random.nextDouble() - 0.5) * 0.3,
            y + 0.95,
            z + (random.nextDouble() - 0.5) * 0.3,
            0,
            0.01,
            0);
      return;
    }
    // Chance per tick is (charge plus 1 if active) in 5: charge 2 and active gives 3 in 5, and
    // charge 4 and active gives every tick.
    if (random.nextInt(5) < charge + (active ? 1 : 0))
      level.addParticle(
          new DustParticleOptions(PALE_GREEN, 0.9f),
          x + (random.nextDouble() - 0.5) * 0.5,
          y + 0.95 + random.nextDouble() * 0.3,
          z + (random.nextDouble() - 0.5) * 0.5,
          0,
          0.02,
          0);
    // Charge is 1 to 4 here, so the bound 8 - charge stays between 4 and 7: one in 7 at charge 1,
    // one in 4 at charge 4.
    if (active && random.nextInt(8 - charge) == 0)
      level.addParticle(
          ParticleTypes.SCULK_SOUL,
          x + (random.nextDouble() - 0.5) * 0.3,
          y + 1.1,
          z + (random.nextDouble() - 0.5) * 0.3,
          0,
          0.03,
          0);
  }
}
