/*
 * Registers the op-only /eldritch command tree and the handlers behind it, which hand out, teach
 * and inspect the eldritch enchantments and simulate the game events they react to. register
 * builds one Brigadier tree on the event's dispatcher; each leaf reads its parsed arguments and
 * calls one private static handler, or acts inline for food, fall and land. Handlers reply through
 * sendSuccess or sendFailure and return a count that becomes the command result, 0 on failure. The
 * eye subcommand writes the static OpenEyeCondition.pretend, so its effect is server-wide and
 * lasts until the next eye command.
 */
package com.pelnovex.binding.enchant;

import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.entity.PartEntity;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/** /eldritch: op-only test commands for the eldritch enchantments. */
final class EldritchCommand {
    /**
     * Only static members live here, and the private constructor keeps the class from being
     * instantiated.
     */
    private EldritchCommand() {}

    /**
     * Suggests every enchantment id and then the word all; give and bind use it directly, and know
     * wraps it to offer none first. Suggestions are only hints, so each handler still checks the
     * typed word itself.
     */
    private static final SuggestionProvider<CommandSourceStack> IDS = (ctx, builder) -> {
        for (Eldritch e : Eldritch.values()) builder.suggest(e.id());
        builder.suggest("all");
        return builder.buildFuture();
    };

    /**
     * The permission check at the root covers every subcommand. In give, leaving out the level
     * passes 0, which give reads as the enchantment's maximum. The argument parsers already bound
     * the numbers: levels 1..3, roll and rollkill repetitions 1..100000, dig and fish 1..2000,
     * food points 0..20 and fall blocks 0..256, so handlers never see values outside those ranges.
     * roll without a player argument passes null.
     */
    static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("eldritch").requires(s -> s.hasPermission(2))
            .then(Commands.literal("give")
                .then(Commands.argument("id", StringArgumentType.word()).suggests(IDS)
                    .executes(c -> give(c.getSource(), StringArgumentType.getString(c, "id"), 0))
                    .then(Commands.argument("level", IntegerArgumentType.integer(1, 3))
                        .executes(c -> give(c.getSource(), StringArgumentType.getString(c, "id"),
                            IntegerArgumentType.getInteger(c, "level"))))))
            .then(Commands.literal("know")
                .then(Commands.argument("player", EntityArgument.player())
                    .then(Commands.argument("id", StringArgumentType.word())
                    .suggests((ctx, builder) -> { builder.suggest("none"); return IDS.getSuggestions(ctx, builder); })
                        .executes(c -> know(c.getSource(), EntityArgument.getPlayer(c, "player"),
                            StringArgumentType.getString(c, "id"))))))
            .then(Commands.literal("info")
                .then(Commands.argument("player", EntityArgument.player())
                    .executes(c -> info(c.getSource(), EntityArgument.getPlayer(c, "player")))))
            .then(Commands.literal("bind")
                .then(Commands.argument("player", EntityArgument.player())
                    .then(Commands.argument("id", StringArgumentType.word()).suggests(IDS)
                        .then(Commands.argument("level", IntegerArgumentType.integer(1, 3))
                            .executes(c -> bind(c.getSource(), EntityArgument.getPlayer(c, "player"),
                                StringArgumentType.getString(c, "id"),
                                IntegerArgumentType.getInteger(c, "level")))))))
            .then(Commands.literal("roll")
                .then(Commands.argument("table", net.minecraft.commands.arguments.ResourceLocationArgument.id())
                    .then(Commands.argument("times", IntegerArgumentType.integer(1, 100000))
                        .executes(c -> roll(c.getSource(),
                            net.minecraft.commands.arguments.ResourceLocationArgument.getId(c, "table"),
                            IntegerArgumentType.getInteger(c, "times"), null))
                        .then(Commands.argument("player", EntityArgument.player())
                            .executes(c -> roll(c.getSource(),
                                net.minecraft.commands.arguments.ResourceLocationArgument.getId(c, "table"),
                                IntegerArgumentType.getInteger(c, "times"),
                                EntityArgument.getPlayer(c, "player")))))))
            .then(Commands.literal("rollkill")
                .then(Commands.argument("target", EntityArgument.entity())
                    .then(Commands.argument("times", IntegerArgumentType.integer(1, 100000))
                        .then(Commands.argument("player", EntityArgument.player())
                            .executes(c -> rollKill(c.getSource(),
                                EntityArgument.getEntity(c, "target"),
                                IntegerArgumentType.getInteger(c, "times"),
                                EntityArgument.getPlayer(c, "player"), false))
                            .then(Commands.literal("butcher")
                                .executes(c -> rollKill(c.getSource(),
                                    EntityArgument.getEntity(c, "target"),
                                    IntegerArgumentType.getInteger(c, "times"),
                                    EntityArgument.getPlayer(c, "player"), true)))))))
            .then(Commands.literal("food")
                .then(Commands.argument("player", EntityArgument.player())
                    .then(Commands.argument("points", IntegerArgumentType.integer(0, 20))
                        .executes(c -> {
                            // The food level is set to the given points and saturation to zero, so
                            // the next hunger drain comes straight off the food level instead of
                            // being absorbed by saturation first.
                            ServerPlayer p = EntityArgument.getPlayer(c, "player");
                            p.getFoodData().setFoodLevel(IntegerArgumentType.getInteger(c, "points"));
                            p.getFoodData().setSaturation(0f);
                            c.getSource().sendSuccess(() -> Component.literal("[eldritch] " + p.getGameProfile().getName()
                                + " food " + p.getFoodData().getFoodLevel()), false);
                            return 1;
                        }))))
            .then(Commands.literal("eye")
                .then(Commands.argument("open", BoolArgumentType.bool())
                    .executes(c -> eye(c.getSource(), BoolArgumentType.getBool(c, "open")))))
            .then(Commands.literal("dig")
                .then(Commands.argument("player", EntityArgument.player())
                    .then(Commands.argument("pos", BlockPosArgument.blockPos())
                        .then(Commands.argument("times", IntegerArgumentType.integer(1, 2000))
                            .executes(c -> dig(c.getSource(), EntityArgument.getPlayer(c, "player"),
                                BlockPosArgument.getLoadedBlockPos(c, "pos"),
                                IntegerArgumentType.getInteger(c, "times")))))))
            .then(Commands.literal("hitpart")
                .then(Commands.argument("player", EntityArgument.player())
                    .executes(c -> hitPart(c.getSource(), EntityArgument.getPlayer(c, "player")))))
            .then(Commands.literal("fish")
                .then(Commands.argument("player", EntityArgument.player())
                    .then(Commands.argument("times", IntegerArgumentType.integer(1, 2000))
                        .executes(c -> fish(c.getSource(), EntityArgument.getPlayer(c, "player"),
                            IntegerArgumentType.getInteger(c, "times"))))))
            .then(Commands.literal("fall")
                .then(Commands.argument("player", EntityArgument.player())
                    .then(Commands.argument("blocks", com.mojang.brigadier.arguments.FloatArgumentType.floatArg(0, 256))
                        .executes(c -> {
                            ServerPlayer p = EntityArgument.getPlayer(c, "player");
                            // Only the accumulated fall distance is set here; the player takes
                            // damage from it when a landing is checked, either through land below
                            // or by really touching down. The reply also shows whether the player
                            // is sneaking at that moment.
                            p.fallDistance = com.mojang.brigadier.arguments.FloatArgumentType.getFloat(c, "blocks");
                            c.getSource().sendSuccess(() -> Component.literal("[eldritch] " + p.getGameProfile().getName()
                                + " falling " + p.fallDistance + " (sneaking " + p.isShiftKeyDown() + ")"), false);
                            return 1;
                        }))))
            .then(Commands.literal("land")
                .then(Commands.argument("player", EntityArgument.player())
                    .executes(c -> {
                        ServerPlayer p = EntityArgument.getPlayer(c, "player");
                        // The distance is read before the check so the reply shows the fall the
                        // landing used, not whatever value the check leaves behind.
                        float d = p.fallDistance;
                        // A downward move with onGround true makes the landing logic run at once,
                        // so any distance set through fall is applied as damage now.
                        p.doCheckFallDamage(0, -0.01, 0, true); // a sliver down: the fall checks
                        c.getSource().sendSuccess(() -> Component.literal("[eldritch] " + p.getGameProfile().getName()
                            + " landed, carrying a fall of " + d + " -> health " + p.getHealth()), false);
                        return 1;
                    }))));
    }

    /** Re-places the block at pos and has the player break it {@code times} times, counting the
     *  breaks that cost health. Reports what lies on the ground around pos afterwards. */
    private static int dig(CommandSourceStack source, ServerPlayer player, BlockPos pos, int times) {
        ServerLevel level = player.serverLevel();
        // The state is captured once, before any break, so every iteration re-places the same
        // block even though the first break leaves air.
        BlockState was = level.getBlockState(pos);
        int broken = 0;
        for (int i = 0; i < times; i++) {
            // Flag 3 both updates neighbours and sends the change to clients.
            level.setBlock(pos, was, 3); // re-grow the block to be dug
            player.setHealth(player.getMaxHealth());        // full health, so a bite shows as lost health
            player.gameMode.destroyBlock(pos);
            // Any health lost during the break counts as a bite, whatever caused it, because
            // health was reset to maximum just before.
            if (player.getHealth() < player.getMaxHealth()) broken++;
        }
        // Drops are tallied by item name over every item entity in a box grown 3 blocks around
        // pos, so items already lying there before the command are counted too.
        java.util.Map<String, Integer> items = new java.util.HashMap<>();
        for (net.minecraft.world.entity.item.ItemEntity item
                : level.getEntitiesOfClass(net.minecraft.world.entity.item.ItemEntity.class,
                    new net.minecraft.world.phys.AABB(pos).inflate(3.0))) {
            items.merge(item.getItem().getItem().toString(), item.getItem().getCount(), Integer::sum);
        }
        // The lambda needs an effectively final local, hence the copy of the counter.
        int broke = broken;
        source.sendSuccess(() -> Component.literal("[eldritch] dig " + was.getBlock() + " x" + times
            + " with " + player.getMainHandItem().getItem() + ": bit " + broke + " times; on the ground "
            + items), false);
        // The result is the number of breaks that cost health, 0 when none did.
        return broke;
    }

    /** Has the player attack the nearest part entity within 8 blocks and reports the player's
     *  health and food afterwards. */
    private static int hitPart(CommandSourceStack source, ServerPlayer player) {
        PartEntity<?> target = null;
        // The radius is held squared so it can be compared with distanceToSqr: a part 5 blocks
        // away gives 25 < 64 and becomes the target unless a nearer one follows.
        double near = 8 * 8;
        // Every part entity in the level is scanned, keeping the nearest strictly inside 8 blocks;
        // on equal distances the first one found stays.
        for (PartEntity<?> part : player.serverLevel().getPartEntities()) {
            double d = part.distanceToSqr(player);
            if (d < near) { near = d; target = part; }
        }
        if (target == null) {
            source.sendFailure(Component.literal("No part of anything within 8 blocks of "
                + player.getGameProfile().getName()));
            return 0;
        }
        // Copied into a final local for use inside the reply lambda.
        PartEntity<?> hit = target;
        player.attack(hit);
        player.swing(net.minecraft.world.InteractionHand.MAIN_HAND, true);
        source.sendSuccess(() -> Component.literal("[eldritch] " + player.getGameProfile().getName()
            + " struck a part of " + hit.getParent() + " -> health " + player.getHealth()
            + " food " + player.getFoodData().getFoodLevel()), false);
        return 1;
    }

    /** Reels in {@code times} hooks without waiting for a bite and counts what each catch was. */
    private static int fish(CommandSourceStack source, ServerPlayer player, int times) {
        ServerLevel level = player.serverLevel();
        // Counting in an EnumMap lists the catch kinds in the enum's declared order in the reply.
        java.util.Map<Deepline.Catch, Integer> caught = new java.util.EnumMap<>(Deepline.Catch.class);
        for (int i = 0; i < times; i++) {
            // A fresh hook is built for each reel and never added to the level; it is discarded
            // once Deepline.reel has used it.
            net.minecraft.world.entity.projectile.FishingHook hook =
                new net.minecraft.world.entity.projectile.FishingHook(player, level, 0, 0);
            // three blocks ahead of the player, on the horizontal
            net.minecraft.world.phys.Vec3 spot = player.position()
                .add(player.getLookAngle().multiply(1, 0, 1).normalize().scale(3.0));
            hook.moveTo(spot.x, spot.y, spot.z);
            caught.merge(Deepline.reel(player, hook), 1, Integer::sum);
            hook.discard();
        }
        source.sendSuccess(() -> Component.literal("[eldritch] fish x" + times + " with "
            + player.getMainHandItem().getItem() + ": " + caught), false);
        // The result is the number of reels, not the count of any particular catch.
        return times;
    }

    /**
     * Gives the executing player one enchanted book per matching enchantment, the named one or
     * every one for all. getPlayerOrException throws when the source is not a player, and
     * Brigadier reports that as a command error instead of running the loop.
     */
    private static int give(CommandSourceStack source, String id, int level)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        java.util.List<Eldritch> which = new java.util.ArrayList<>();
        // An unknown id leaves the list empty, and the command fails below.
        if (id.equals("all")) which.addAll(java.util.List.of(Eldritch.values()));
        else if (Eldritch.byId(id) != null) which.add(Eldritch.byId(id));
        if (which.isEmpty()) {
            source.sendFailure(Component.literal("No eldritch enchantment called " + id));
            return 0;
        }
        for (Eldritch e : which) {
            net.minecraft.core.Holder<net.minecraft.world.item.enchantment.Enchantment> holder =
                e.holder(player.registryAccess()).orElse(null);
            // An enchantment without a registry holder gets no book, though the reply and result
            // still use which.size().
            if (holder == null) continue;
            // Level 0 means the maximum; any other request is capped at it, so asking for level 3
            // of an enchantment whose maximum is 2 gives a level 2 book.
            int l = level <= 0 ? holder.value().getMaxLevel() : Math.min(level, holder.value().getMaxLevel());
            net.minecraft.world.item.ItemStack book = net.minecraft.world.item.EnchantedBookItem
                .createForEnchantment(new net.minecraft.world.item.enchantment.EnchantmentInstance(holder, l));
            // inventory full: drop the book at the player's feet
            if (!player.getInventory().add(book)) player.drop(book, false);
        }
        // Passing true also shows the message to other operators.
        source.sendSuccess(() -> Component.literal("Gave " + which.size() + " eldritch book(s)"), true);
        return which.size();
    }

    /** Teaches the player one or all eldritch enchantments; {@code none} makes them forget all. */
    private static int know(CommandSourceStack source, ServerPlayer player, String id) {
        if (id.equals("none")) {
            Knowing.forgetAll(player);
            source.sendSuccess(() -> Component.literal(player.getGameProfile().getName()
                + " knows no eldritch enchantment now"), true);
            return 1;
        }
        // all gives every enchantment, an unknown id gives an empty list, and any other id gives
        // its single match.
        java.util.List<Eldritch> which = id.equals("all")
            ? java.util.List.of(Eldritch.values()) : Eldritch.byId(id) == null
                ? java.util.List.of() : java.util.List.of(Eldritch.byId(id));
        if (which.isEmpty()) {
            source.sendFailure(Component.literal("No eldritch enchantment called " + id));
            return 0;
        }
        // The last argument is true only when more than one enchantment is taught at once, which
        // happens just for all.
        for (Eldritch e : which) Knowing.learn(player, e, which.size() > 1);
        source.sendSuccess(() -> Component.literal(player.getGameProfile().getName() + " knows "
            + Knowing.count(player) + " of " + Eldritch.values().length), true);
        // The result is how many were taught, while the message reports how many the player now
        // knows in total.
        return which.size();
    }

    /** Everything about a player in one line: what they know, the eldritch enchantments on what
     *  they hold and wear, health, hunger, xp, active effects, and how many mobs are roused by a
     *  price across all players. */
    private static int info(CommandSourceStack source, ServerPlayer player) {
        MutableComponent text = Component.literal("[eldritch] " + player.getGameProfile().getName()
            + " knows " + Knowing.count(player) + ": " + String.join(",", player.getData(Knowing.KNOWN)));
        // Every slot is checked against every enchantment, so an item carrying two eldritch
        // enchantments adds two segments.
        for (net.minecraft.world.entity.EquipmentSlot slot : net.minecraft.world.entity.EquipmentSlot.values()) {
            net.minecraft.world.item.ItemStack stack = player.getItemBySlot(slot);
            for (Eldritch e : Eldritch.values()) {
                int l = e.level(stack);
                if (l > 0) text.append(" | " + slot.getName() + ": " + e.id() + " " + l
                    + " on " + stack.getItem());
            }
        }
        text.append(" | health " + player.getHealth() + "/" + player.getMaxHealth()
            + " food " + player.getFoodData().getFoodLevel()
            + " sat " + player.getFoodData().getSaturationLevel()
            + " exh " + player.getFoodData().getExhaustionLevel()
            + " xp " + player.experienceLevel
            + " effects " + player.getActiveEffects().stream().map(ei ->
                ei.getEffect().getRegisteredName() + "/" + ei.getAmplifier() + "/" + ei.getDuration()).toList()
            // Roused is counted across everyone, not just this player
            + " | mobs roused by a price (anyone's): " + Roused.count());
        source.sendSuccess(() -> text, false);
        return 1;
    }

    /**
     * Runs the Binding Table's bind step for one enchantment and level, but only while the player
     * has a Binding Table menu open. An unknown id is reported before the menu is checked.
     */
    private static int bind(CommandSourceStack source, ServerPlayer player, String id, int level) {
        Eldritch e = Eldritch.byId(id);
        if (e == null || !(player.containerMenu instanceof com.pelnovex.binding.menu.BindingTableMenu menu)) {
            source.sendFailure(Component.literal(e == null ? "No eldritch enchantment called " + id
                : "Not at a Binding Table: " + player.containerMenu));
            return 0;
        }
        EldritchTable.bind(player, menu, e, level);
        // Read after the bind, so the reply shows the slot's stack with its component patch, the
        // idol charges, xp level and tier as the bind left them.
        net.minecraft.world.item.ItemStack gear = menu.getPotion();
        source.sendSuccess(() -> Component.literal("[eldritch] bind " + id + " " + level + " -> slot: "
            + gear + " " + gear.getComponentsPatch() + " idols "
            + java.util.Arrays.toString(menu.getIdolCharges()) + " xp " + player.experienceLevel
            + " tier " + menu.getTier()), false);
        return 1;
    }

    /** Rolls the target's kill loot table {@code times} times as if the player had killed it and
     *  counts the eldritch books; {@code butcher} leaves out the attacker and the luck. */
    private static int rollKill(CommandSourceStack source, net.minecraft.world.entity.Entity target,
            int times, ServerPlayer player, boolean butcher) {
        if (!(target instanceof net.minecraft.world.entity.LivingEntity living)) {
            source.sendFailure(Component.literal("Not a creature: " + target));
            return 0;
        }
        // The target's level is cast to ServerLevel to reach the server's reloadable registries
        // for the loot table.
        ServerLevel level = (ServerLevel) living.level();
        var table = level.getServer().reloadableRegistries().getLootTable(living.getLootTable());
        // One player-attack damage source is built once and reused for every roll.
        var damage = level.damageSources().playerAttack(player);
        var books = new java.util.HashMap<String, Integer>();
        int found = 0;
        for (int i = 0; i < times; i++) {
            // Parameters are rebuilt for each roll; the victim, its position, the damage source
            // and the last damaging player are set every time.
            var params = new net.minecraft.world.level.storage.loot.LootParams.Builder(level)
                .withParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.THIS_ENTITY, living)
                .withParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.ORIGIN,
                    living.position())
                .withParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.DAMAGE_SOURCE,
                    damage)
                .withParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.LAST_DAMAGE_PLAYER,
                    player);
            // Without butcher the player is also the attacker and direct attacker and their luck
            // feeds the roll; butcher leaves all three unset, so loot rules keyed on an attacker
            // see none.
            if (!butcher) {
                params.withParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.ATTACKING_ENTITY, player)
                    .withParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.DIRECT_ATTACKING_ENTITY, player)
                    .withLuck(player.getLuck());
            }
            var ctx = params.create(net.minecraft.world.level.storage.loot.parameters.LootContextParamSets.ENTITY);
            // Each stack is checked against every enchantment, so a stack carrying two eldritch
            // enchantments counts twice in found and appears under two keys such as "id 2".
            for (var stack : table.getRandomItems(ctx)) {
                for (Eldritch e : Eldritch.values()) {
                    int l = e.level(stack);
                    if (l > 0) { found++; books.merge(e.id() + " " + l, 1, Integer::sum); }
                }
            }
        }
        int found2 = found;
        source.sendSuccess(() -> Component.literal("[eldritch] " + (butcher ? "butcher " : "kill ")
            + living.getType().getDescriptionId() + " x" + times + " by "
            + player.getGameProfile().getName() + " (holding " + player.getMainHandItem().getItem()
            + "): " + found2 + " eldritch books " + books), false);
        // The result is the number of eldritch enchantments found, 0 when the table never gave
        // one.
        return found;
    }

    /** While set, the Open Eye books act as if the Eye were open. */
    private static int eye(CommandSourceStack source, boolean open) {
        // The flag is static and shared by every reader of OpenEyeCondition, so it holds
        // server-wide until the next eye command.
        OpenEyeCondition.pretend = open;
        source.sendSuccess(() -> Component.literal("[eldritch] the Open Eye books now act as if the Eye were "
            + (open ? "open" : "as it really is")), true);
        return 1;
    }

    /** Rolls a loot table {@code times} times as a chest at the source's position and reports how
     *  many of the stacks carry an eldritch enchantment. */
    private static int roll(CommandSourceStack source, net.minecraft.resources.ResourceLocation id,
            int times, ServerPlayer player) {
        // Rolls use the command source's level and position, not those of the optional player.
        var level = source.getLevel();
        var table = level.getServer().reloadableRegistries()
            .getLootTable(net.minecraft.resources.ResourceKey.create(
                net.minecraft.core.registries.Registries.LOOT_TABLE, id));
        java.util.Map<String, Integer> books = new java.util.HashMap<>();
        int picks = 0, found = 0;
        for (int i = 0; i < times; i++) {
            var params = new net.minecraft.world.level.storage.loot.LootParams.Builder(level)
                .withParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.ORIGIN,
                    source.getPosition());
            // A given player becomes the looting entity only; no luck is applied here, unlike
            // rollKill.
            if (player != null)
                params.withParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.THIS_ENTITY,
                    player);
            var ctx = params.create(net.minecraft.world.level.storage.loot.parameters.LootContextParamSets.CHEST);
            // picks counts every stack produced and found counts eldritch enchantments on them, so
            // found can exceed picks when one stack carries several.
            for (var stack : table.getRandomItems(ctx)) {
                picks++;
                for (Eldritch e : Eldritch.values()) {
                    int l = e.level(stack);
                    if (l > 0) { found++; books.merge(e.id() + " " + l, 1, Integer::sum); }
                }
            }
        }
        int found2 = found, picks2 = picks;
        source.sendSuccess(() -> Component.literal("[eldritch] " + id + " x" + times + ": "
            + picks2 + " stacks, " + found2 + " eldritch " + books), false);
        // The result is the eldritch count, so it is 0 when none turned up, however many stacks
        // were rolled.
        return found;
    }
}
