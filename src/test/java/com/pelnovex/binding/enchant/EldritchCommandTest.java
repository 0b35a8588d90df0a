/*
 * Drives each subcommand of the eldritch debug command on the test player and checks its output
 * text or the game state it leaves: books given, enchantments known, info, binding at a table,
 * food, loot and kill rolls, the eye toggle, digging, part hits, fishing and falls. Most tests
 * undo what they set (inventory, known enchantments, held items, health, spawned entities, the
 * eye) so it does not carry into later ones. The helpers enchant a stack, read an enchantment's
 * max level from the registry, and pull the first captured number out of command output.
 */
package com.pelnovex.binding.enchant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnovex.binding.TestServer;
import com.pelnovex.binding.menu.BindingTableMenu;
import com.pelnovex.binding.viscera.abyss.GutwyrmEntity;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

class EldritchCommandTest {
    private static ServerPlayer player() {
        return TestServer.get().player();
    }

    /**
     * Enchants the stack in place through its registry holder and returns the same stack;
     * orElseThrow fails the test if the enchantment is not registered.
     */
    private static ItemStack enchanted(ItemStack stack, Eldritch eldritch, int level) {
        stack.enchant(eldritch.holder(player().registryAccess()).orElseThrow(), level);
        return stack;
    }

    private static int maxLevel(Eldritch eldritch) {
        return eldritch.holder(player().registryAccess()).orElseThrow().value().getMaxLevel();
    }

    /**
     * Finds the first match of the regex in the output and parses group 1; the assertTrue fails
     * with the whole output shown when nothing matches.
     */
    private static int number(String said, String regex) {
        Matcher m = Pattern.compile(regex).matcher(said);
        assertTrue(m.find(), said);
        return Integer.parseInt(m.group(1));
    }

    @Test
    void giveHandsOverBooksAtTheMaxLevelOrTheAskedOneCapped() {
        TestServer.run("tp 1400 -60 1000");
        // Cleared first, so the two books found below are exactly the ones these commands give.
        player().getInventory().clearContent();
        TestServer.run("/eldritch give gnawing");
        TestServer.run("/eldritch give deepline 3");
        List<ItemStack> books = player().getInventory().items.stream().filter(s -> s.is(Items.ENCHANTED_BOOK)).toList();
        assertEquals(2, books.size());
        // books.get(0) is the gnawing book and get(1) the deepline one, following slot order,
        // because gnawing was given first.
        assertEquals(maxLevel(Eldritch.GNAWING), Eldritch.GNAWING.level(books.get(0)));
        // Asking for 3 is capped at the max level; the next line requires that max to be under 3,
        // so the cap is really exercised.
        assertEquals(Math.min(3, maxLevel(Eldritch.DEEPLINE)), Eldritch.DEEPLINE.level(books.get(1)));
        assertTrue(maxLevel(Eldritch.DEEPLINE) < 3);
        player().getInventory().clearContent();
        // "all" gives one book per Eldritch constant, and the output reports that count.
        assertTrue(TestServer.run("/eldritch give all").contains("Gave " + Eldritch.values().length + " eldritch book(s)"));
        assertEquals(Eldritch.values().length, player().getInventory().items.stream().filter(s -> s.is(Items.ENCHANTED_BOOK)).count());
        player().getInventory().clearContent();
    }

    @Test
    void knowTeachesOneOrAllAndNoneForgetsThem() {
        // Starts from none so the counts below don't depend on what earlier tests taught.
        TestServer.run("/eldritch know Dev none");
        assertEquals(0, Knowing.count(player()));
        TestServer.run("/eldritch know Dev thirst");
        assertTrue(Knowing.knows(player(), Eldritch.THIRST));
        assertEquals(1, Knowing.count(player()));
        TestServer.run("/eldritch know Dev all");
        assertEquals(Eldritch.values().length, Knowing.count(player()));
        TestServer.run("/eldritch know Dev none");
        assertEquals(0, Knowing.count(player()));
    }

    @Test
    void infoReportsKnowledgeAndTheEldritchGearWorn() {
        TestServer.run("/eldritch know Dev none");
        TestServer.run("/eldritch know Dev knell");
        player().setItemInHand(InteractionHand.MAIN_HAND, enchanted(new ItemStack(Items.DIAMOND_SWORD), Eldritch.THIRST, 2));
        String said = TestServer.run("/eldritch info Dev");
        assertTrue(said.contains("Dev knows 1: knell"), said);
        assertTrue(said.contains("mainhand: thirst 2 on minecraft:diamond_sword"), said);
        assertTrue(said.contains("health " + player().getHealth() + "/" + player().getMaxHealth()), said);
        player().setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        TestServer.run("/eldritch know Dev none");
    }

    @Test
    void bindEnchantsTheGearInAnOpenBindingTable() {
        TestServer.run("tp 1400.5 -60 1100.5");
        TestServer.run("/bindingtier build 7");
        TestServer.tick(40);
        // The table is looked for six blocks ahead in the direction the player faces, where the
        // tier-7 build is expected to place it.
        BlockPos table = player().blockPosition().relative(player().getDirection(), 6);
        TestServer.run("useon " + table.getX() + " " + table.getY() + " " + table.getZ());
        // The cast assumes the use-on opened the Binding Table menu; otherwise the test fails here
        // with a ClassCastException.
        BindingTableMenu menu = (BindingTableMenu) player().containerMenu;
        // The axe goes into POTION_SLOT, and getPotion below reads that same slot to find the
        // enchantment bind put on it.
        menu.slots.get(BindingTableMenu.POTION_SLOT).set(new ItemStack(Items.NETHERITE_AXE));
        player().giveExperienceLevels(30);
        TestServer.run("/eldritch know Dev gnawing");
        TestServer.run("/eldritch bind Dev gnawing 1");
        assertEquals(1, Eldritch.GNAWING.level(menu.getPotion()));
        // Binding costs experience levels, so the level falls from the 30 given.
        assertTrue(player().experienceLevel < 30);
        player().closeContainer();
        // Takes away whatever levels remain by giving their negative.
        player().giveExperienceLevels(-player().experienceLevel);
        TestServer.run("/eldritch know Dev none");
    }

    @Test
    void bindRefusesUnknownIdsAndPlayersAwayFromATable() {
        // Closes any open menu, so bind finds the player away from a table.
        player().closeContainer();
        assertTrue(TestServer.run("/eldritch bind Dev nosuch 1").contains("No eldritch enchantment called nosuch"));
        assertTrue(TestServer.run("/eldritch bind Dev gnawing 1").contains("Not at a Binding Table"));
        assertTrue(TestServer.run("/eldritch give nosuch").contains("No eldritch enchantment called nosuch"));
        assertTrue(TestServer.run("/eldritch know Dev nosuch").contains("No eldritch enchantment called nosuch"));
        TestServer.run("tp 1400 -60 1900");
        TestServer.run("summon minecraft:snowball 1401 -58 1900");
        // A snowball is an entity but not a creature, so rollkill refuses it.
        assertTrue(TestServer.run("/eldritch rollkill @e[type=minecraft:snowball,limit=1] 3 Dev").contains("Not a creature: "));
        player().level().getEntities(player(), new AABB(player().blockPosition()).inflate(4), e -> !(e instanceof ServerPlayer))
                .forEach(e -> e.discard());
    }

    @Test
    void foodSetsTheFoodLevelAndEmptiesSaturation() {
        TestServer.run("/eldritch food Dev 7");
        assertEquals(7, player().getFoodData().getFoodLevel());
        assertEquals(0f, player().getFoodData().getSaturationLevel());
        TestServer.run("/eldritch food Dev 20");
    }

    @Test
    void rollCountsTheEldritchBooksATableGives() {
        // Resets the eye flag directly, since an earlier test may have left it on.
        OpenEyeCondition.pretend = false;
        String said = TestServer.run("/eldritch roll binding:chests/well_of_the_unwoken 20 Dev");
        // One book a roll while the Eye is shut, every one of them eldritch.
        assertTrue(said.contains("x20: 20 stacks, 20 eldritch {"), said);
    }

    @Test
    void eyeMakesTheOpenEyeBooksActAsIfOpen() {
        TestServer.run("/eldritch eye true");
        assertTrue(OpenEyeCondition.pretend);
        // With the eye open the same 20 rolls give 40 stacks, all eldritch: two books a roll
        // instead of one.
        assertTrue(TestServer.run("/eldritch roll binding:chests/well_of_the_unwoken 20").contains("x20: 40 stacks, 40 eldritch"));
        TestServer.run("/eldritch eye false");
        assertFalse(OpenEyeCondition.pretend);
        assertTrue(TestServer.run("/eldritch roll binding:chests/well_of_the_unwoken 20").contains("x20: 20 stacks, 20 eldritch"));
    }

    @Test
    void rollkillCountsTheOpenEyesBooksOnAHostileKillWhileTheEyeIsOpen() {
        TestServer.run("tp 1400 -60 2000");
        TestServer.run("summon minecraft:zombie 1402 -60 2000");
        TestServer.run("summon minecraft:pig 1402 -60 2003");
        TestServer.run("/eldritch eye true");
        // The player's hand is empty (air) and a zombie is hostile, so each of the 20 kill rolls
        // counts one eldritch book.
        assertTrue(TestServer.run("/eldritch rollkill @e[type=minecraft:zombie,limit=1] 20 Dev").contains("x20 by Dev (holding minecraft:air): 20 eldritch books"));
        // A pig is not hostile, so it gives none even with the eye open.
        assertTrue(TestServer.run("/eldritch rollkill @e[type=minecraft:pig,limit=1] 20 Dev").contains(": 0 eldritch books"));
        TestServer.run("/eldritch eye false");
        // With the eye shut the zombie gives none either.
        assertTrue(TestServer.run("/eldritch rollkill @e[type=minecraft:zombie,limit=1] 20 Dev").contains(": 0 eldritch books"));
        player().level().getEntities(player(), new AABB(player().blockPosition()).inflate(6), e -> !(e instanceof ServerPlayer))
                .forEach(e -> e.discard());
    }

    @Test
    void digBreaksTheBlockOverAndCountsTheGnawingBites() {
        TestServer.run("tp 1400 -60 1200");
        BlockPos pos = new BlockPos(1401, -60, 1201);
        // Flag 3 updates neighbours and sends the change to clients.
        player().level().setBlock(pos, Blocks.STONE.defaultBlockState(), 3);
        player().setItemInHand(InteractionHand.MAIN_HAND, enchanted(new ItemStack(Items.NETHERITE_AXE), Eldritch.GNAWING, 3));
        TestServer.tick(20); // past any hurt-immunity left by another test
        String said = TestServer.run("/eldritch dig Dev 1401 -60 1201 300");
        // The "bit N times" count in the output must be positive, and the block must be broken
        // afterwards.
        assertTrue(number(said, "bit (\\d+) times") > 0, said);
        assertTrue(player().level().getBlockState(pos).isAir());
        player().setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        player().level().getEntitiesOfClass(net.minecraft.world.entity.item.ItemEntity.class, new AABB(pos).inflate(4))
                .forEach(e -> e.discard());
        // Restores health in case the dig hurt the player.
        player().setHealth(player().getMaxHealth());
    }

    @Test
    void hitpartStrikesTheNearestPartOfAMultipartCreature() {
        TestServer.run("tp 1400 -60 1300");
        // With nothing summoned yet, hitpart finds no part within 8 blocks.
        assertTrue(TestServer.run("/eldritch hitpart Dev").contains("No part of anything within 8 blocks of Dev"));
        TestServer.run("summon binding:gutwyrm 1403 -60 1300");
        TestServer.tick(5);
        GutwyrmEntity wyrm = player().level().getEntitiesOfClass(GutwyrmEntity.class, new AABB(player().blockPosition()).inflate(8)).get(0);
        float before = wyrm.getHealth();
        assertTrue(TestServer.run("/eldritch hitpart Dev").contains("struck a part of"));
        assertTrue(wyrm.getHealth() < before);
        wyrm.discard();
    }

    @Test
    void fishReelsWithDeeplineBringUpMoreThanTheOrdinaryCatch() {
        TestServer.run("tp 1400 -60 1400");
        String plain = TestServer.run("/eldritch fish Dev 50");
        // Without Deepline, all 50 reels come up as the ordinary catch.
        assertTrue(plain.contains("{THE_CATCH=50}"), plain);
        // With no rod in the main hand the line is read from the offhand.
        player().setItemInHand(InteractionHand.OFF_HAND, enchanted(new ItemStack(Items.DIAMOND_SWORD), Eldritch.DEEPLINE, 3));
        String deep = TestServer.run("/eldritch fish Dev 300");
        // Either of the deep's outcomes turning up in 300 reels passes the check.
        assertTrue(deep.contains("FROM_THE_DEEP=") || deep.contains("TEETH="), deep);
        player().setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
        // Discards whatever the reels left within 16 blocks.
        player().level().getEntities(player(), new AABB(player().blockPosition()).inflate(16), e -> !(e instanceof ServerPlayer))
                .forEach(e -> e.discard());
    }

    @Test
    void fallSetsTheDistanceFallen() {
        TestServer.run("/eldritch fall Dev 10");
        // The fall distance is set to the argument as given.
        assertEquals(10f, player().fallDistance);
        player().fallDistance = 0;
    }

    @Test
    void landTakesTheFallsDamage() {
        TestServer.run("tp 1400 -60 1500");
        player().setHealth(player().getMaxHealth());
        player().fallDistance = 10;
        TestServer.run("/eldritch land Dev");
        assertTrue(player().getHealth() < player().getMaxHealth());
        // Landing takes the damage and then resets the fall distance to zero.
        assertEquals(0f, player().fallDistance);
        player().setHealth(player().getMaxHealth());
    }
}
