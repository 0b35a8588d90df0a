// Stand-in for the game's own controls and vanilla commands that a player uses: give, summon, setblock, fill, tp, use, useon, useat, attack, curio, brew, craft, smelt, select, swap, drop, sneak, release, hit, break, slot, quick.
package net.neoforged.fml.loading;

import java.util.Comparator;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import top.theillusivec4.curios.api.standin.CurioVerb;

/**
 * The verbs that stand for what a player does with the game's controls and its own commands:
 * {@code give ITEM [COUNT]}, {@code summon TYPE [X Y Z]}, {@code setblock X Y Z BLOCK},
 * {@code fill X1 Y1 Z1 X2 Y2 Z2 BLOCK}, {@code tp X Y Z}, {@code use} (the held items),
 * {@code useon X Y Z} (the held items on a block's top face), {@code useat [TYPE]} (the held items on
 * the nearest such entity within 6 blocks), {@code attack [TYPE]} (the nearest such entity within 6
 * blocks), {@code curio [ITEM]} (into a curio slot, or {@code curio off ITEM}), {@code brew POTION} (the held
 * ingredient into a bottle of it), {@code craft CELL x9} (the crafting table's grid, row by row, {@code -} an empty
 * cell), {@code smelt} (one of the held item, as a furnace), {@code select N} (a hotbar slot), {@code swap} (main and off hand), {@code drop} (one of the held item, thrown as the drop key throws it), {@code sneak on|off},
 * {@code release} (the item in use), {@code hit X Y Z} (a left click on a block), {@code break X Y Z}
 * (holding it down), {@code slot N} (a click on a slot of the open menu) and {@code quick N} (a
 * shift-click on it).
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
            case "fill" -> {
                BlockPos from = pos(w, 1);
                BlockPos to = pos(w, 4);
                long size = (Math.abs(from.getX() - to.getX()) + 1L) * (Math.abs(from.getY() - to.getY()) + 1) * (Math.abs(from.getZ() - to.getZ()) + 1);
                if (size > 32768) {
                    say("Too many blocks in the specified area (maximum 32768, specified " + size + ")");
                    return true;
                }
                BlockState state = BuiltInRegistries.BLOCK.get(id(w[7])).defaultBlockState();
                int filled = 0;
                for (BlockPos pos : BlockPos.betweenClosed(from, to)) {
                    filled += level.setBlock(pos, state, Block.UPDATE_ALL) ? 1 : 0;
                }
                say(filled == 0 ? "No blocks were filled" : "Successfully filled " + filled + " block(s)");
            }
            case "setblock" -> {
                BlockPos pos = pos(w, 1);
                Block block = BuiltInRegistries.BLOCK.get(id(w[4]));
                boolean changed = level.setBlock(pos, block.defaultBlockState(), Block.UPDATE_ALL);
                say(changed ? "Changed the block at " + pos.toShortString() : "Could not set the block");
            }
            case "tp" -> {
                EntityTeleportEvent.TeleportCommand event = NeoForge.EVENT_BUS.post(
                        new EntityTeleportEvent.TeleportCommand(player, num(w[1]), num(w[2]), num(w[3])));
                if (event.isCanceled()) {
                    say("Could not teleport " + player.getName().getString());
                    return true;
                }
                player.teleportTo(event.getTargetX(), event.getTargetY(), event.getTargetZ());
                say("Teleported " + player.getName().getString() + " to " + player.position());
            }
            case "use" -> {
                clientFirst(local -> rightClick(local, player, hand -> InteractionResult.PASS));
                say("use: " + rightClick(player, player, hand -> InteractionResult.PASS));
            }
            case "useon" -> {
                clientFirst(local -> rightClick(local, player, hand -> useOn(local, player, pos(w, 1), hand)));
                say("useon: " + rightClick(player, player, hand -> useOn(player, player, pos(w, 1), hand)));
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
                    clientFirst(local -> rightClick(local, player, hand -> useAt(local, target, hand)));
                }
                say(target == null ? "Nothing to use it on"
                        : "useat " + target.getName().getString() + ": " + rightClick(player, player, hand -> useAt(player, target, hand)));
            }
            case "select" -> {
                int slot = Integer.parseInt(w[1]);
                if (!Inventory.isHotbarSlot(slot)) {
                    say("The hotbar's slots are 0 to 8");
                    return true;
                }
                if (slot != player.getInventory().selected && player.getUsedItemHand() == InteractionHand.MAIN_HAND) {
                    player.stopUsingItem();
                }
                player.getInventory().selected = slot;
                say("Selected slot " + slot + ": " + player.getMainHandItem().getHoverName().getString());
            }
            case "swap" -> {
                ItemStack off = player.getOffhandItem();
                player.setItemInHand(InteractionHand.OFF_HAND, player.getMainHandItem());
                player.setItemInHand(InteractionHand.MAIN_HAND, off);
                player.stopUsingItem();
                say("Main hand: " + player.getMainHandItem().getHoverName().getString()
                        + ", off hand: " + player.getOffhandItem().getHoverName().getString());
            }
            case "drop" -> {
                ItemStack thrown = player.getInventory().removeItem(player.getInventory().selected, 1);
                String said = "Dropped " + count(thrown);
                say(player.drop(thrown, false, true) == null ? "Nothing to drop" : said);
            }
            case "sneak" -> {
                player.setShiftKeyDown(w[1].equals("on"));
                say(player.isShiftKeyDown() ? "Sneaking" : "Not sneaking");
            }
            case "release" -> {
                if (!player.isUsingItem()) {
                    say("Not using an item");
                    return true;
                }
                String name = player.getUseItem().getHoverName().getString();
                int ticks = player.getTicksUsingItem();
                player.releaseUsingItem();
                say("Released " + name + " after " + ticks + " ticks");
            }
            case "hit", "break" -> {
                BlockPos pos = pos(w, 1);
                BlockState before = level.getBlockState(pos);
                String name = before.getBlock().getName().getString() + " at " + pos.toShortString();
                float perTick = player.gameMode.startDestroyBlock(pos, Direction.UP);
                if (w[0].equals("hit")) {
                    player.gameMode.abortDestroyBlock();
                    say("Hit " + name + (level.getBlockState(pos) != before ? ", which broke" : ""));
                } else if (perTick > 0) {
                    say("Breaking " + name + ": " + (int) Math.ceil((1 - perTick) / perTick) + " more ticks while held");
                } else {
                    say(level.getBlockState(pos) != before ? "Broke " + name : "Could not break " + name);
                }
            }
            case "slot", "quick" -> {
                AbstractContainerMenu menu = player.containerMenu;
                int slot = Integer.parseInt(w[1]);
                if (slot < 0 || slot >= menu.slots.size() || !menu.stillValid(player)) {
                    say("No slot " + slot + " in the open menu");
                    return true;
                }
                menu.clicked(slot, 0, w[0].equals("slot") ? ClickType.PICKUP : ClickType.QUICK_MOVE, player);
                menu.broadcastChanges();
                say("Slot " + slot + ": " + count(menu.getSlot(slot).getItem()) + "; carried: " + count(menu.getCarried()));
            }
            case "brew" -> say(brew(player, w[1]));
            case "craft" -> say(craft(player, w));
            case "smelt" -> say(smelt(player));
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

    /** With --client, the right click runs for the client's player first, as the game's client does before the server's turn. */
    private static void clientFirst(Function<Player, InteractionResult> click) {
        Player local = clientPlayer.get();
        if (local != null) {
            click.apply(local);
        }
    }

    /**
     * A right click as the game's controls make it: for the main hand, then the off hand while nothing has acted,
     * what is aimed at first (a block, an entity), then the held item as in the air. Answers what acted, else the
     * main hand's result. The client's game mode takes the same steps, so the client's turn runs through the server
     * player's game mode too, on the client's own player and level.
     */
    private static InteractionResult rightClick(Player player, ServerPlayer server, Function<InteractionHand, InteractionResult> aimed) {
        InteractionResult first = null;
        for (InteractionHand hand : InteractionHand.values()) {
            InteractionResult result = aimed.apply(hand);
            ItemStack stack = player.getItemInHand(hand);
            if (!result.consumesAction() && !stack.isEmpty()) {
                result = server.gameMode.useItem(player, player.level(), stack, hand);
            }
            if (result.consumesAction()) {
                return result;
            }
            first = first == null ? result : first;
        }
        return first;
    }

    /**
     * The hand's part in a right click on an entity: the entity first, then the item on a living one. The client
     * sees the server's own entity, so the entity's part runs on the server's turn only.
     */
    private static InteractionResult useAt(Player player, Entity target, InteractionHand hand) {
        Vec3 at = new Vec3(0, target.getBbHeight() / 2, 0);
        boolean ownSide = target.level() == player.level();
        PlayerInteractEvent.EntityInteractSpecific specific = NeoForge.EVENT_BUS.post(
                new PlayerInteractEvent.EntityInteractSpecific(player, hand, target, at));
        InteractionResult result = specific.isCanceled() ? specific.getCancellationResult()
                : ownSide ? target.interactAt(player, at, hand) : InteractionResult.PASS;
        if (result.consumesAction()) {
            return result;
        }
        PlayerInteractEvent.EntityInteract event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(player, hand, target));
        if (event.isCanceled()) {
            return event.getCancellationResult();
        }
        result = ownSide ? target.interact(player, hand) : InteractionResult.PASS;
        ItemStack stack = player.getItemInHand(hand);
        if (!result.consumesAction() && !stack.isEmpty() && target instanceof LivingEntity living) {
            result = stack.interactLivingEntity(player, living, hand);
        }
        return result;
    }

    /** The hand's part in a right click on the top face of the block. */
    private static InteractionResult useOn(Player player, ServerPlayer server, BlockPos pos, InteractionHand hand) {
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos).add(0, 0.5, 0), Direction.UP, pos, false);
        return server.gameMode.useItemOn(player, player.level(), player.getItemInHand(hand), hand, hit);
    }

    private static String count(ItemStack stack) {
        return stack.isEmpty() ? "nothing" : stack.getCount() + " " + stack.getHoverName().getString();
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

    /**
     * Crafts as a crafting table does, with the nine cells (row by row, {@code -} an empty one) each taking one item
     * from the inventory (a copy of the stack itself, components and all): the first crafting recipe that matches
     * assembles the result; one of each ingredient is used, and the remainders and the result go to the inventory.
     */
    private static String craft(ServerPlayer player, String[] w) {
        if (w.length != 10) {
            return "craft takes nine cells, row by row, - for an empty one";
        }
        Inventory inventory = player.getInventory();
        java.util.List<ItemStack> sources = new java.util.ArrayList<>();
        java.util.List<ItemStack> cells = new java.util.ArrayList<>();
        java.util.Map<ItemStack, Integer> taken = new java.util.IdentityHashMap<>();
        for (int i = 1; i <= 9; i++) {
            ItemStack source = ItemStack.EMPTY;
            if (!w[i].equals("-")) {
                net.minecraft.world.item.Item item = BuiltInRegistries.ITEM.get(id(w[i]));
                for (int slot = 0; slot < inventory.getContainerSize() && item != null && source.isEmpty(); slot++) {
                    ItemStack stack = inventory.getItem(slot);
                    if (!stack.isEmpty() && stack.is(item) && stack.getCount() > taken.getOrDefault(stack, 0)) {
                        source = stack;
                    }
                }
                if (source.isEmpty()) {
                    return "No " + w[i] + " left in the inventory";
                }
                taken.merge(source, 1, Integer::sum);
            }
            sources.add(source);
            cells.add(source.copyWithCount(1));
        }
        net.minecraft.world.item.crafting.CraftingInput input = net.minecraft.world.item.crafting.CraftingInput.of(3, 3, cells);
        var recipe = player.server.getRecipeManager().getRecipeFor(
                net.minecraft.world.item.crafting.RecipeType.CRAFTING, input, player.level());
        ItemStack result = recipe.map(r -> r.value().assemble(input, player.level().registryAccess())).orElse(ItemStack.EMPTY);
        if (result.isEmpty()) {
            return "Nothing crafts from that grid";
        }
        String said = "Crafted " + count(result) + " (" + recipe.get().id() + ")";
        net.minecraft.core.NonNullList<ItemStack> remainders = recipe.get().value().getRemainingItems(input);
        sources.forEach(s -> s.shrink(1));
        remainders.forEach(inventory::placeItemBackInInventory);
        inventory.placeItemBackInInventory(result);
        return said;
    }

    /** Smelts one of the main-hand item by its smelting recipe, as a furnace does; the result goes to the inventory. */
    private static String smelt(ServerPlayer player) {
        ItemStack held = player.getMainHandItem();
        net.minecraft.world.item.crafting.SingleRecipeInput input = new net.minecraft.world.item.crafting.SingleRecipeInput(held);
        ItemStack result = player.server.getRecipeManager().getRecipeFor(
                        net.minecraft.world.item.crafting.RecipeType.SMELTING, input, player.level())
                .map(r -> r.value().assemble(input, player.level().registryAccess())).orElse(ItemStack.EMPTY);
        if (result.isEmpty()) {
            return "Nothing smelts from " + held.getHoverName().getString();
        }
        String said = "Smelted " + held.getHoverName().getString() + " into " + count(result);
        held.shrink(1);
        player.getInventory().placeItemBackInInventory(result);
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
