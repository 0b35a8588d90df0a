/*
 * Adds the /fleshtier command, which needs permission level 2. Its four debug subcommands act on
 * the player who ran it, and they throw if the source is not a player. build clears ground in
 * front of the player and places an altar of the chosen tier, with charged idols and a fuelled
 * table. fill sets nearby idols to charge 4. shed asks Shedding to hurry a shed. cursedskin hands
 * out a hollowed zombie skin that carries a flesh curse. The result is 1 on success, the idol
 * count for fill, and 0 when shed or cursedskin refuse.
 */
package com.pelnovex.binding.fleshtier;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.pelnovex.binding.binding.Binding;
import com.pelnovex.binding.binding.Bindings;
import com.pelnovex.binding.binding.TableTier;
import com.pelnovex.binding.block.BindingTableBlockEntity;
import com.pelnovex.binding.block.TentacleIdolBlock;
import com.pelnovex.binding.corpse.CorpseData;
import com.pelnovex.binding.corpse.CorpseItems;
import com.pelnovex.binding.multiblock.BindingStructure;
import com.pelnovex.binding.registry.ModBlocks;
import com.pelnovex.binding.registry.ModItems;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/** Debug commands for the flesh tier: build and charge an altar, hurry a shed, hand out a cursed skin. */
final class FleshTierCommand {
	private FleshTierCommand() {}

	static void register(RegisterCommandsEvent event) {
		// Omitted arguments fall back to defaults: build uses tier 7, and cursedskin uses rot at
		// level 1. Brigadier limits the tier to 1–7 and the curse level to 1–3.
		event.getDispatcher().register(Commands.literal("fleshtier").requires(s -> s.hasPermission(2))
				.then(Commands.literal("build")
						.executes(ctx -> build(ctx.getSource(), 7))
						.then(Commands.argument("tier", IntegerArgumentType.integer(1, 7))
								.executes(ctx -> build(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "tier")))))
				.then(Commands.literal("fill").executes(ctx -> fill(ctx.getSource())))
				.then(Commands.literal("shed").executes(ctx -> shed(ctx.getSource())))
				.then(Commands.literal("cursedskin")
						.executes(ctx -> cursedSkin(ctx.getSource(), "rot", 1))
						.then(Commands.argument("curse", StringArgumentType.word())
								.suggests((ctx, b) -> {
									// Only bindings that are both flesh and curse are offered.
									// These are hints only, and cursedSkin rechecks whatever id is
									// typed.
									for (var binding : Bindings.all()) {
										if (binding.flesh() && binding.curse()) b.suggest(binding.id());
									}
									return b.buildFuture();
								})
								.executes(ctx -> cursedSkin(ctx.getSource(),
										StringArgumentType.getString(ctx, "curse"), 1))
								.then(Commands.argument("level", IntegerArgumentType.integer(1, 3))
										.executes(ctx -> cursedSkin(ctx.getSource(),
												StringArgumentType.getString(ctx, "curse"),
												IntegerArgumentType.getInteger(ctx, "level")))))));
	}

	private static int build(CommandSourceStack source, int tier) throws CommandSyntaxException {
		ServerPlayer player = source.getPlayerOrException();
		ServerLevel level = player.serverLevel();
		Direction facing = player.getDirection();
		// The table sits 5 blocks ahead along the facing direction. For example, a player at
		// (0,64,0) facing north puts it at (0,64,-5).
		BlockPos table = player.blockPosition().relative(facing, 5);

		// Clear a 7x7 space over a deepslate floor, then set the parts
		for (int x = -3; x <= 3; x++) {
			for (int z = -3; z <= 3; z++) {
				for (int y = 0; y <= 3; y++) {
					level.setBlock(table.offset(x, y, z), Blocks.AIR.defaultBlockState(), 3);
				}
				level.setBlock(table.offset(x, -1, z), Blocks.POLISHED_DEEPSLATE.defaultBlockState(), 3);
			}
		}
		for (BindingStructure.Part part : BindingStructure.PARTS) {
			// Parts whose tier is above the requested one are skipped. Tier 1 places only tier-1
			// parts, while the default 7 places every part of tier 7 or below.
			if (part.tier() > tier) continue;
			BlockState state = part.block().get().defaultBlockState();
			// Blocks that have an axis property are stood upright.
			if (state.hasProperty(BlockStateProperties.AXIS)) {
				state = state.setValue(BlockStateProperties.AXIS, Direction.Axis.Y);
			}
			// Idols are placed at charge 4, which for a heart idol means light level 9, or 10 once
			// it is active.
			if (state.getBlock() instanceof TentacleIdolBlock) state = state.setValue(TentacleIdolBlock.CHARGE, 4);
			if (state.getBlock() instanceof HeartIdolBlock) state = state.setValue(HeartIdolBlock.CHARGE, 4);
			level.setBlock(table.offset(part.offset()), state, 3);
		}
		// The table is set after all the parts. Setting it creates its block entity, which then
		// gets 16 sigilite in fuel slot 0; if the entity is not a BindingTableBlockEntity, no fuel
		// is added.
		level.setBlock(table, ModBlocks.BINDING_TABLE.get().defaultBlockState(), 3);
		if (level.getBlockEntity(table) instanceof BindingTableBlockEntity be) {
			be.fuel().setItem(0, new ItemStack(ModItems.SIGILITE.get(), 16));
		}
		source.sendSuccess(() -> Component.literal("Built a Tier " + TableTier.numeral(tier)
				+ " Binding Table (it wakes within a second)"), true);
		return 1;
	}

	private static int fill(CommandSourceStack source) throws CommandSyntaxException {
		ServerPlayer player = source.getPlayerOrException();
		ServerLevel level = player.serverLevel();
		int filled = 0;
		// betweenClosed includes both corners, so the scan covers 17 × 9 × 17 = 2601 positions
		// around the player.
		for (BlockPos pos : BlockPos.betweenClosed(player.blockPosition().offset(-8, -4, -8),
				player.blockPosition().offset(8, 4, 8))) {
			BlockState state = level.getBlockState(pos);
			if (state.getBlock() instanceof HeartIdolBlock) {
				// An idol already at charge 4 is rewritten and still counted.
				level.setBlock(pos, state.setValue(HeartIdolBlock.CHARGE, 4), 3);
				filled++;
			} else if (state.getBlock() instanceof TentacleIdolBlock) {
				level.setBlock(pos, state.setValue(TentacleIdolBlock.CHARGE, 4), 3);
				filled++;
			}
		}
		// Copied into an effectively final local so the message lambda can capture it.
		int count = filled;
		source.sendSuccess(() -> Component.literal("Filled " + count + " idol(s)"), true);
		return filled;
	}

	private static int shed(CommandSourceStack source) throws CommandSyntaxException {
		ServerPlayer player = source.getPlayerOrException();
		// If hurry returns false, the command fails with result 0.
		if (!Shedding.hurry(player)) {
			source.sendFailure(Component.literal(
					"Nothing is crawling out of you (wear a hollowed skin while a flesh curse is on you)"));
			return 0;
		}
		source.sendSuccess(() -> Component.literal("It's nearly out..."), false);
		return 1;
	}

	/** Hands the player a hollowed zombie skin carrying the given flesh curse. */
	private static int cursedSkin(CommandSourceStack source, String id, int curseLevel)
			throws CommandSyntaxException {
		ServerPlayer player = source.getPlayerOrException();
		Binding curse = Bindings.byId(id);
		// byId returns null for unknown ids. A found binding must also be both flesh and curse.
		if (curse == null || !curse.flesh() || !curse.curse()) {
			source.sendFailure(Component.literal("Not a flesh curse: " + id));
			return 0;
		}
		// The skin wraps a zombie with empty entity data.
		var skin = CorpseItems.hollow(new CorpseData(EntityType.ZOMBIE, new CompoundTag()));
		// The stored level and the level shown in the message both go through clampLevel, so the
		// two always agree.
		skin.set(ShedCurse.COMPONENT.get(), new ShedCurse(curse.id(), curse.clampLevel(curseLevel)));
		// Forces the enchantment shimmer so the cursed skin stands out.
		skin.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
		// If the inventory has no room, the skin is dropped at the player.
		if (!player.getInventory().add(skin)) player.drop(skin, false);
		source.sendSuccess(() -> Component.literal("A skin with ").append(curse.name(curse.clampLevel(curseLevel)))
				.append(" in it"), true);
		return 1;
	}
}
