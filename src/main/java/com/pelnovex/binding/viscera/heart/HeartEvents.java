/*
 * Game-bus handlers for the heart: a left-click handler that turns clicks on any body block into
 * strikes instead of mining, and an operator command, visceraheart, that spawns, cocoons, locates
 * and promises hearts or opens rifts. Both handlers are instance methods marked SubscribeEvent, so
 * an instance of this class must be registered on the bus. Damage is worked out in
 * GreatHearts.strike; this class only filters clicks and routes them there.
 */
package com.pelnovex.binding.viscera.heart;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * The live-world heart events: clicking the body (bare-handed included), and the heart test
 * command.
 */
public class HeartEvents {
    // ---- Hitting her ----------------------------------------------------------------------

    /** Left click on a body block. Only the START of a click strikes; the block itself never breaks. */
    @SubscribeEvent
    public void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        Player player = event.getEntity();
        BlockPos pos = event.getPos();
        // isPart checks the block type only, so the core and every shell qualify; clicks on
        // anything else pass through untouched.
        if (!GreatHearts.isPart(player.level().getBlockState(pos))) {
            return;
        }
        // Cancel before the click can start mining the block.
        event.setCanceled(true);
        // Actions other than START, such as the repeats while the button is held, are still
        // canceled but strike nothing, so holding the button lands one hit per press.
        if (event.getAction() != PlayerInteractEvent.LeftClickBlock.Action.START) {
            return;
        }
        // A missing face falls back to UP; the face only places the strike particles and is passed
        // on to hurtBy.
        Direction face = event.getFace() != null ? event.getFace() : Direction.UP;
        // The event fires on both sides: the server runs the real strike, while the client resets
        // its own recharge at the same 0.9 threshold as MIN_CHARGE, keeping its swing indicator in
        // step.
        if (player instanceof ServerPlayer server) {
            GreatHearts.strike(server, pos, face);
        } else if (player.getAttackStrengthScale(0.5F) >= 0.9F) {
            // Mirror the server's recharge reset on the client; the server decides whether it lands.
            player.resetAttackStrengthTicker();
        }
    }

    // ---- Seam testing ---------------------------------------------------------------------

    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        // Suggestions are only hints; any single word is accepted and matched in run, so unknown
        // words reach the default branch.
        event.getDispatcher().register(Commands.literal("visceraheart")
                .requires(source -> source.hasPermission(2))
                .then(Commands.argument("action", StringArgumentType.word())
                        .suggests((ctx, builder) -> {
                            for (String s : new String[]{"spawn", "cocoon", "rift", "locate", "grow"}) {
                                builder.suggest(s);
                            }
                            return builder.buildFuture();
                        })
                        .executes(ctx -> run(ctx.getSource(), StringArgumentType.getString(ctx, "action")))));
    }

    /**
     * Returns 1 on success and 0 on refusal; getPlayerOrException throws for a source with no
     * player, such as the console, failing the command.
     */
    private static int run(CommandSourceStack source, String action) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        ServerLevel level = player.serverLevel();
        // The pitch is forced to zero, giving a flat unit vector along the player's yaw, so
        // looking up or down never moves the target.
        Vec3 ahead = Vec3.directionFromRotation(0.0F, player.getYRot());

        switch (action) {
            case "spawn" -> {
                // Example: a player at (0.5, 64, 0.5) facing south (yaw 0, ahead (0, 0, 1)) gives
                // core (0, 67, 4), a body spanning y 66 to 68 and z 3 to 5.
                BlockPos core = BlockPos.containing(player.position().add(ahead.scale(4.0))).above(3);
                if (!GreatHearts.fits(level, core)) {
                    source.sendFailure(Component.literal("There's no room for a heart in front of you"));
                    return 0;
                }
                // Flag 3 both updates neighbours and sends the change to clients; place only
                // writes where fits just found every block replaceable and dry.
                GreatHearts.place(level, core, 3);
                source.sendSuccess(() -> Component.literal("A great heart takes root"), false);
            }
            case "cocoon" -> {
                // Seventeen blocks ahead, with no fits check; a sealed result still reports
                // success, adding only why it could not open.
                BlockPos core = BlockPos.containing(player.position().add(ahead.scale(17.0))).above(3);
                HeartCocoon.Result grown = CocoonLevel.growLive(level, core);
                source.sendSuccess(() -> Component.literal("A heart's cocoon grows at " + core.toShortString()
                        + (grown.open() ? "" : " - sealed: no island top near enough to open onto")), false);
            }
            // The result is not checked, so this branch always returns 1.
            case "rift" -> FleshRiftEntity.openInFront(player);
            case "locate" -> {
                // The nearest living or promised heart within 2000 blocks.
                HeartLedger.Target heart = HeartLedger.get(level).nearestAlive(
                        level, HeartCocoons.seed(level), player.position(), 2000.0);
                if (heart == null) {
                    source.sendFailure(Component.literal("No heart is beating within 2000 blocks"));
                    return 0;
                }
                // The distance runs to the block's centre and the square root is truncated, so 2.9
                // blocks shows as 2.
                int distance = (int) Math.sqrt(heart.pos().distToCenterSqr(player.position()));
                // A promised entry is named first; otherwise isLoaded separates a heart in a
                // loaded chunk from one whose chunk is not loaded.
                String what = heart.promised() ? "promised (grows once you're near)" : level.isLoaded(heart.pos()) ? "beating" : "beating, somewhere not yet seen";
                source.sendSuccess(() -> Component.literal("Nearest heart: " + heart.pos().toShortString() + ", " + distance + " blocks - " + what), false);
            }
            case "grow" -> {
                BlockPos at = VisceraHearts.promise(player, level, HeartLedger.get(level));
                source.sendSuccess(() -> Component.literal("A heart is promised at " + at.toShortString()), false);
            }
            default -> {
                source.sendFailure(Component.literal("Use spawn, cocoon, rift, locate or grow"));
                return 0;
            }
        }
        // Reaching here means success; every failing branch has already returned 0.
        return 1;
    }
}
