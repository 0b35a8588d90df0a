// Stand-in for the game's own controls and vanilla commands that a player uses: give, summon, setblock, tp, use, useon, useat, attack.
package net.neoforged.fml.loading;

import java.util.Comparator;
import java.util.function.Consumer;
import java.util.function.Supplier;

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
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import top.theillusivec4.curios.api.standin.CurioVerb;

/**
 * The verbs that stand for what a player does with the game's controls and its own commands:
 * {@code give ITEM [COUNT]}, {@code summon TYPE [X Y Z]}, {@code setblock X Y Z BLOCK},
 * {@code tp X Y Z}, {@code use} (the held item), {@code useon X Y Z} (the held item on a block's
 * top face), {@code useat [TYPE]} (the held item on the nearest such entity within 6 blocks) and
 * {@code attack [TYPE]} (the nearest such entity within 6 blocks).
 */
final class PlayerVerbs {
    /** With --client, the client's player, brought up to date; none without a client. */
    static Supplier<Player> clientPlayer = () -> null;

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
            case "use" -> {
                clientFirst(local -> use(local, local.level()));
                say("use: " + use(player, level));
            }
            case "useon" -> {
                clientFirst(local -> useOn(local, local.level(), pos(w, 1)));
                say("useon: " + useOn(player, level, pos(w, 1)));
            }
            case "attack" -> {
                Entity target = nearest(player, level, w);
                if (target == null) {
                    say("Nothing to attack");
                } else {
                    player.attack(target);
                    say("Attacked " + target.getName().getString() + " (#" + target.getId() + ")");
                }
            }
            case "curio" -> CurioVerb.run(player, w);
            case "useat" -> {
                Entity target = nearest(player, level, w);
                if (target != null) {
                    clientFirst(local -> useAt(local, target));
                }
                say(target == null ? "Nothing to use it on" : "useat " + target.getName().getString() + ": " + useAt(player, target));
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    /** With --client, runs the use for the client's player first, as the game's client does before the server's turn. */
    private static void clientFirst(Consumer<Player> use) {
        Player local = clientPlayer.get();
        if (local != null) {
            use.accept(local);
        }
    }

    /** The nearest entity within 6 blocks, of the type the verb's second word names if it names one. */
    private static Entity nearest(ServerPlayer player, ServerLevel level, String[] w) {
        EntityType<?> type = w.length > 1 ? BuiltInRegistries.ENTITY_TYPE.get(id(w[1])) : null;
        return level.getEntities(player, new AABB(player.blockPosition()).inflate(6), e -> type == null || e.getType() == type)
                .stream().min(Comparator.comparingDouble(player::distanceToSqr)).orElse(null);
    }

    /**
     * Uses the held items on the entity as a right click on it does: the entity first, then the
     * item on a living one; the main hand, then the off hand if the main one did nothing. The
     * client sees the server's own entity, so the entity's part runs on the server's turn only.
     */
    private static InteractionResult useAt(Player player, Entity target) {
        Vec3 at = new Vec3(0, target.getBbHeight() / 2, 0);
        boolean ownSide = target.level() == player.level();
        for (InteractionHand hand : InteractionHand.values()) {
            PlayerInteractEvent.EntityInteractSpecific specific = NeoForge.EVENT_BUS.post(
                    new PlayerInteractEvent.EntityInteractSpecific(player, hand, target, at));
            InteractionResult result = specific.isCanceled() ? specific.getCancellationResult()
                    : ownSide ? target.interactAt(player, at, hand) : InteractionResult.PASS;
            if (!result.consumesAction()) {
                PlayerInteractEvent.EntityInteract event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(player, hand, target));
                if (event.isCanceled()) {
                    result = event.getCancellationResult();
                } else {
                    result = ownSide ? target.interact(player, hand) : InteractionResult.PASS;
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
    private static InteractionResult use(Player player, Level level) {
        PlayerInteractEvent.RightClickItem event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(player, InteractionHand.MAIN_HAND));
        if (event.isCanceled()) {
            return event.getCancellationResult();
        }
        InteractionResultHolder<ItemStack> result = player.getMainHandItem().use(level, player, InteractionHand.MAIN_HAND);
        player.setItemInHand(InteractionHand.MAIN_HAND, result.getObject());
        return result.getResult();
    }

    /** Uses the main-hand item on the top face of the block, as a right click on it does: the item's first-use hook, the block, then the item. */
    private static InteractionResult useOn(Player player, Level level, BlockPos pos) {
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
