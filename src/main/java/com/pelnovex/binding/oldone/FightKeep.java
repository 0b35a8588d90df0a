package com.pelnovex.binding.oldone;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.pelnovex.binding.oldone.dreamer.SunkenHall;
import com.pelnovex.binding.oldone.mother.WombRealm;
import com.pelnovex.binding.oldone.yog.YogGates;
import com.pelnovex.binding.registry.ModDimensions;
import com.pelnovex.binding.viscera.realm.AbyssKeep;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * Keeps for the womb, the sunken hall and the gate fight: a player dying in
 * one of them keeps their things, at a durability toll.
 *
 * <p>{@code /fightkeep} reports, for a player where they stand, whether they
 * would keep their things if they died there and what the toll would leave
 * of each damageable item.
 */
public final class FightKeep {

    /** The durability toll of these keeps, as the divisor of a 1/TOLL share. */
    public static final int TOLL = 4;

    private FightKeep() {}
    
    /**
     * The womb and hall keeps test only the player's level. Their lambdas never look at the damage
     * source.
     */
    public static final AbyssKeep.Keep WOMB = new AbyssKeep.Keep(
            "womb", (player, source) -> WombRealm.isWomb(player.level()),
            TOLL, "message.binding.oldone.kept_womb", ChatFormatting.DARK_RED);
    
    public static final AbyssKeep.Keep HALL = new AbyssKeep.Keep(
            "hall", (player, source) -> SunkenHall.isHall(player.level()),
            TOLL, "message.binding.oldone.kept_hall", ChatFormatting.DARK_GREEN);

    public static final AbyssKeep.Keep GATE = new AbyssKeep.Keep(
            "gate", (player, source) -> inGateFight(player),
            TOLL, "message.binding.oldone.kept_gate", ChatFormatting.DARK_PURPLE);

    /**
     * Call once. Each call registers the three keeps again and adds the command listener again.
     */
    static void register() {
        AbyssKeep.register(WOMB);
        AbyssKeep.register(HALL);
        AbyssKeep.register(GATE);
        NeoForge.EVENT_BUS.addListener(FightKeep::registerCommand);
    }

    /** In the End of Times with a Yog gate within 80 blocks. */
    public static boolean inGateFight(ServerPlayer player) {
        // Dimension keys are interned, so == compares them. Both checks must hold, and near gives
        // null when no gate lies within 80 blocks.
        return player.level().dimension() == ModDimensions.END_OF_TIMES
                && YogGates.near(player.level(), player.position(), 80.0) != null;
    }

    private static void registerCommand(RegisterCommandsEvent event) {
        // Needs permission level 2. With no argument it reports on the caller, which throws when
        // the source is not a player.
        event.getDispatcher().register(Commands.literal("fightkeep")
                .requires(source -> source.hasPermission(2))
                .executes(ctx -> tell(ctx.getSource(), ctx.getSource().getPlayerOrException()))
                .then(Commands.argument("player", EntityArgument.player())
                        .executes(ctx -> tell(ctx.getSource(), EntityArgument.getPlayer(ctx, "player")))));
    }

    /**
     * Reports without changing anything: the toll is tried on copies of the
     * damageable items, so the real inventory is left as it is.
     */
    private static int tell(CommandSourceStack source, ServerPlayer player) throws CommandSyntaxException {
        // A generic source stands in for any death. A keep that tests the source may answer
        // differently for a real one.
        DamageSource any = player.damageSources().generic();
        AbyssKeep.Keep keep = AbyssKeep.keeping(player, any);
        String name = player.getGameProfile().getName();

        List<String> lines = new ArrayList<>();
        
        if (keep == null) {
            lines.add(name + " would drop their things if they died here (no keep takes "
                    + player.level().dimension().location() + " at " + player.blockPosition().toShortString() + ")");
        } else {
            lines.add(name + " would keep their things if they died here: the " + keep.id()
                    + " keep, a 1/" + keep.toll() + " toll");
            Inventory inventory = player.getInventory();
            
            // Walks every slot of the inventory, including armour and offhand.
            for (int i = 0; i < inventory.getContainerSize(); i++) {
                ItemStack stack = inventory.getItem(i);
                
                if (!stack.isEmpty() && stack.isDamageableItem()) {
                    // The wear goes onto a copy, so the report leaves the player's items
                    // untouched.
                    ItemStack after = stack.copy();
                    AbyssKeep.wear(after, keep.toll());
                    // Durability left is max minus damage. For example, max 250 with damage 50
                    // shows 200/250.
                    lines.add(String.format("  slot %d %s: %d/%d left -> %d/%d", i,
                            stack.getHoverName().getString(),
                            stack.getMaxDamage() - stack.getDamageValue(), stack.getMaxDamage(),
                            after.getMaxDamage() - after.getDamageValue(), after.getMaxDamage()));
                }
            }
        }
        
        // Reported whether or not a keep applies here.
        lines.add("  waiting for them now: " + AbyssKeep.waitingCount(player) + " thing(s)"
                + (AbyssKeep.waiting(player) ? "" : " (nothing stored)"));
        
        for (String line : lines) {
            source.sendSuccess(() -> Component.literal(line), false);
        }
        // Returns 1 when a keep applies and 0 otherwise, so /execute and command blocks can branch
        // on it.
        return keep == null ? 0 : 1;
    }
}
