// Stand-in for the game's own controls and vanilla commands that a player uses: give, summon, setblock, tp, use, useon, useat, attack.
package net.neoforged.fml.loading;

import java.util.Comparator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * The verbs that stand for what a player does with the game's controls and its own commands:
 * {@code give ITEM [COUNT]}, {@code summon TYPE [X Y Z]}, {@code setblock X Y Z BLOCK},
 * {@code tp X Y Z}, {@code use} (the held item), {@code useon X Y Z} (the held item on a block's
 * top face), {@code useat [TYPE]} (the held item on the nearest such entity within 6 blocks) and
 * {@code attack [TYPE]} (the nearest such entity within 6 blocks).
 */
final class PlayerVerbs {
    private PlayerVerbs() {
    }

    /** Runs the verb; false when the line is not one. */
    static boolean run(ServerPlayer player, String[] w) {
        ServerLevel level = player.serverLevel();
        switch (w[0]) {
            case "give" -> {
                ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(id(w[1])), w.length > 2 ? Integer.parseInt(w[2]) : 1);
                String name = stack.getHoverName().getString();
                boolean added = !stack.isEmpty() && player.getInventory().add(stack);
                say(added ? "Gave " + name + " to " + player.getName().getString() : "Could not give " + w[1]);
            }
            case "summon" -> {
                EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(id(w[1]));
                Entity entity = type == null ? null : type.create(level);
                if (entity == null) {
                    say("Unable to summon " + w[1]);
                    return true;
                }
                Vec3 at = w.length > 4 ? new Vec3(num(w[2]), num(w[3]), num(w[4])) : player.position();
                entity.moveTo(at.x, at.y, at.z, 0f, 0f);
                if (entity instanceof Mob mob) {
                    mob.finalizeSpawn(level, level.getCurrentDifficultyAt(entity.blockPosition()), MobSpawnType.COMMAND, null);
                }
                level.addFreshEntity(entity);
                say("Summoned new " + entity.getName().getString() + " (#" + entity.getId() + ")");
            }
            case "setblock" -> {
                BlockPos pos = pos(w, 1);
                Block block = BuiltInRegistries.BLOCK.get(id(w[4]));
                boolean changed = level.setBlock(pos, block.defaultBlockState(), Block.UPDATE_ALL);
                say(changed ? "Changed the block at " + pos.toShortString() : "Could not set the block");
            }
            case "tp" -> {
                player.teleportTo(num(w[1]), num(w[2]), num(w[3]));
                say("Teleported " + player.getName().getString() + " to " + player.position());
            }
            case "use" -> say("use: " + use(player, level));
            case "useon" -> say("useon: " + useOn(player, level, pos(w, 1)));
            case "attack" -> {
                Entity target = nearest(player, level, w);
                if (target == null) {
                    say("Nothing to attack");
                } else {
                    player.attack(target);
                    say("Attacked " + target.getName().getString() + " (#" + target.getId() + ")");
                }
            }
            case "useat" -> {
                Entity target = nearest(player, level, w);
                say(target == null ? "Nothing to use it on" : "useat " + target.getName().getString() + ": " + useAt(player, target));
            }
            case "brew" -> say(brew(player, w[1]));
            default -> {
                return false;
            }
        }
        return true;
    }

    /** The nearest entity within 6 blocks, of the type the verb's second word names if it names one. */
    private static Entity nearest(ServerPlayer player, ServerLevel level, String[] w) {
        EntityType<?> type = w.length > 1 ? BuiltInRegistries.ENTITY_TYPE.get(id(w[1])) : null;
        return level.getEntities(player, new AABB(player.blockPosition()).inflate(6), e -> type == null || e.getType() == type)
                .stream().min(Comparator.comparingDouble(player::distanceToSqr)).orElse(null);
    }

    /**
     * Uses the held items on the entity as a right click on it does: the entity first, then the
     * item on a living one; the main hand, then the off hand if the main one did nothing.
     */
    private static InteractionResult useAt(ServerPlayer player, Entity target) {
        Vec3 at = new Vec3(0, target.getBbHeight() / 2, 0);
        for (InteractionHand hand : InteractionHand.values()) {
            PlayerInteractEvent.EntityInteractSpecific specific = NeoForge.EVENT_BUS.post(
                    new PlayerInteractEvent.EntityInteractSpecific(player, hand, target, at));
            InteractionResult result = specific.isCanceled() ? specific.getCancellationResult() : target.interactAt(player, at, hand);
            if (!result.consumesAction()) {
                PlayerInteractEvent.EntityInteract event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(player, hand, target));
                if (event.isCanceled()) {
                    result = event.getCancellationResult();
                } else {
                    result = target.interact(player, hand);
                    ItemStack stack = player.getItemInHand(hand);
                    if (!result.consumesAction() && !stack.isEmpty() && target instanceof LivingEntity living) {
                        result = stack.interactLivingEntity(player, living, hand);
                    }
                }
            }
            if (result.consumesAction()) {
                return result;
            }
        }
        return InteractionResult.PASS;
    }

    /** Uses the main-hand item as a right click in the air does. */
    private static InteractionResult use(ServerPlayer player, ServerLevel level) {
        PlayerInteractEvent.RightClickItem event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(player, InteractionHand.MAIN_HAND));
        if (event.isCanceled()) {
            return event.getCancellationResult();
        }
        InteractionResultHolder<ItemStack> result = player.getMainHandItem().use(level, player, InteractionHand.MAIN_HAND);
        player.setItemInHand(InteractionHand.MAIN_HAND, result.getObject());
        return result.getResult();
    }

    /** Uses the main-hand item on the top face of the block, as a right click on it does: the item's first-use hook, the block, then the item. */
    private static InteractionResult useOn(ServerPlayer player, ServerLevel level, BlockPos pos) {
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos).add(0, 0.5, 0), Direction.UP, pos, false);
        PlayerInteractEvent.RightClickBlock event = NeoForge.EVENT_BUS.post(
                new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, pos, hit));
        if (event.isCanceled()) {
            return event.getCancellationResult();
        }
        ItemStack stack = player.getMainHandItem();
        InteractionResult first = stack.isEmpty() ? InteractionResult.PASS
                : stack.onItemUseFirst(new UseOnContext(player, InteractionHand.MAIN_HAND, hit));
        if (first != InteractionResult.PASS) {
            return first;
        }
        BlockState state = level.getBlockState(pos);
        ItemInteractionResult onBlock = state.useItemOn(stack, level, player, InteractionHand.MAIN_HAND, hit);
        if (onBlock.consumesAction()) {
            return onBlock.result();
        }
        if (onBlock == ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION) {
            InteractionResult plain = state.useWithoutItem(level, player, hit);
            if (plain.consumesAction()) {
                return plain;
            }
        }
        return stack.isEmpty() ? InteractionResult.PASS : stack.useOn(new UseOnContext(player, InteractionHand.MAIN_HAND, hit));
    }

    /**
     * Brews as a brewing stand does, with a bottle of the named potion under the main-hand item: only a pair that
     * mixes brews, using one of the ingredient; the brewed bottle goes to the inventory.
     */
    private static String brew(ServerPlayer player, String potion) {
        var holder = BuiltInRegistries.POTION.getHolder(net.minecraft.resources.ResourceKey.create(
                net.minecraft.core.registries.Registries.POTION, id(potion)));
        if (holder.isEmpty()) {
            return "Unknown potion " + potion;
        }
        ItemStack bottle = net.minecraft.world.item.alchemy.PotionContents.createItemStack(
                net.minecraft.world.item.Items.POTION, holder.get());
        ItemStack ingredient = player.getMainHandItem();
        net.minecraft.world.item.alchemy.PotionBrewing brewing = player.server.potionBrewing();
        if (!brewing.hasMix(bottle, ingredient)) {
            return "Nothing brews from " + potion + " and " + ingredient.getHoverName().getString();
        }
        ItemStack brewed = brewing.mix(ingredient, bottle);
        ingredient.shrink(1);
        var contents = brewed.get(net.minecraft.core.component.DataComponents.POTION_CONTENTS);
        String said = "Brewed " + brewed.getHoverName().getString()
                + (contents == null ? "" : contents.potion().map(p -> " of " + p.getRegisteredName()).orElse(""));
        player.getInventory().add(brewed);
        return said;
    }

    private static ResourceLocation id(String text) {
        return ResourceLocation.parse(text);
    }

    private static double num(String text) {
        return Double.parseDouble(text);
    }

    private static BlockPos pos(String[] w, int from) {
        return BlockPos.containing(num(w[from]), num(w[from + 1]), num(w[from + 2]));
    }

    private static void say(String text) {
        System.out.println(text);
    }
}
