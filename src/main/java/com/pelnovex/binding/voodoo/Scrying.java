/*
 * Locates a person's puppets and reports them to a seer at a scrying bowl. find collects live
 * puppets from online players' inventories and cursors, then adds ledger sightings for puppets not
 * already found. scry plays effects, lists up to SHOWN entries through describe, and points a
 * particle trail at the nearest listed puppet in the bowl's dimension. direction, dimensionName
 * and ago turn offsets, dimension keys and tick spans into text.
 */
package com.pelnovex.binding.voodoo;

import com.pelnovex.binding.advancement.ModTriggers;
import com.pelnovex.binding.item.VoodooPuppetItem;
import com.pelnovex.binding.registry.ModDataComponents;
import com.pelnovex.binding.registry.ModItems;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class Scrying {

    /**
     * live marks a puppet found in an online player's inventory; time is the tick of that
     * observation.
     */
    public record Found(String holder, ResourceKey<Level> dimension, Vec3 pos, boolean live, long time) {}

    /**
     * RGB of the dust particles, each channel from 0 to 1.
     */
    private static final Vector3f BLOOD = new Vector3f(0.60f, 0.04f, 0.08f);
    /**
     * Clockwise from north, one per 45 degree sector, indexed by direction.
     */
    private static final String[] DIRECTIONS = {
            "north", "north_east", "east", "south_east",
            "south", "south_west", "west", "north_west"};

    private static final int SHOWN = 5;

    private Scrying() {}

    /**
     * Returns live finds first, then ledger sightings newest first. counted dedupes by puppet id,
     * so a live puppet is not repeated from the ledger; stacks without an id are always added.
     * Live finds use now as their time.
     */
    public static List<Found> find(MinecraftServer server, UUID person, long now) {
        List<Found> found = new ArrayList<>();
        Set<UUID> counted = new HashSet<>();

        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            Inventory inventory = player.getInventory();
            List<ItemStack> stacks = new ArrayList<>();
            for (int i = 0; i < inventory.getContainerSize(); i++) stacks.add(inventory.getItem(i));
            // The cursor stack counts, so a puppet being moved in a menu is still found.
            stacks.add(player.containerMenu.getCarried());

            for (ItemStack stack : stacks) {
                if (!stack.is(ModItems.VOODOO_PUPPET.get())) continue;
                if (!person.equals(VoodooPuppetItem.ownerId(stack))) continue;
                UUID id = stack.get(ModDataComponents.PUPPET_ID.get());
                if (id != null && !counted.add(id)) continue;
                found.add(new Found(player.getGameProfile().getName(), player.level().dimension(),
                        player.position(), true, now));
            }
        }

        for (var entry : PuppetLedger.get(server).of(person, now)) {
            if (!counted.add(entry.getKey())) continue;
            PuppetLedger.Sighting s = entry.getValue();
            found.add(new Found(s.holder(), s.dimension(), Vec3.atCenterOf(s.pos()), false, s.time()));
        }
        return found;
    }

    public static void scry(ServerLevel level, BlockPos bowl, ServerPlayer seer, UUID person, String personName) {
        long now = level.getGameTime();
        List<Found> found = find(level.getServer(), person, now);
        // Point 0.4 above the bowl's center; distances and the trail start here.
        Vec3 here = Vec3.atCenterOf(bowl).add(0, 0.4, 0);

        level.playSound(null, bowl, SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.BLOCKS, 1.2f, 0.5f);
        level.playSound(null, bowl, SoundEvents.BREWING_STAND_BREW, SoundSource.BLOCKS, 1.0f, 0.6f);
        level.sendParticles(new DustParticleOptions(BLOOD, 1.3f), here.x, here.y, here.z, 30, 0.25, 0.1, 0.25, 0.0);

        if (found.isEmpty()) {
            seer.displayClientMessage(Component.translatable("message.binding.scry_nothing", personName)
                    .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC), false);
            return;
        }

        ModTriggers.fire(seer, "scry");
        seer.displayClientMessage(Component.translatable("message.binding.scry_header", personName, found.size())
                .withStyle(ChatFormatting.DARK_RED), false);

        Found nearest = null;
        // Only shown entries can become nearest. Example: with 7 finds, five lines print and then
        // "2 more".
        for (int i = 0; i < Math.min(SHOWN, found.size()); i++) {
            Found f = found.get(i);
            seer.displayClientMessage(Component.literal(" - ")
                    .append(describe(f, level, here, now))
                    .withStyle(ChatFormatting.GRAY), false);
            if (f.dimension() == level.dimension()
                    && (nearest == null || f.pos().distanceToSqr(here) < nearest.pos().distanceToSqr(here))) {
                nearest = f;
            }
        }
        if (found.size() > SHOWN) {
            seer.displayClientMessage(Component.translatable("message.binding.scry_more", found.size() - SHOWN)
                    .withStyle(ChatFormatting.DARK_GRAY), false);
        }

        if (nearest != null) {
            Vec3 dir = nearest.pos().subtract(here);
            // Needs more than one block of horizontal offset so the flattened vector can be
            // normalized.
            if (dir.horizontalDistanceSqr() > 1) {
                dir = new Vec3(dir.x, 0, dir.z).normalize();
                // 16 puffs at half-block steps reach 8 blocks, rising 0.03 per step with a sine
                // wobble; the soul particle marks the tip whatever the real distance.
                for (int k = 1; k <= 16; k++) {
                    Vec3 p = here.add(dir.scale(k * 0.5)).add(0, Math.sin(k * 0.4) * 0.15 + k * 0.03, 0);
                    level.sendParticles(new DustParticleOptions(BLOOD, 1.0f), p.x, p.y, p.z, 2, 0.03, 0.03, 0.03, 0.0);
                }
                Vec3 tip = here.add(dir.scale(8));
                level.sendParticles(ParticleTypes.SCULK_SOUL, tip.x, tip.y + 0.5, tip.z, 4, 0.1, 0.1, 0.1, 0.01);
            }
        }
    }

    /**
     * Same dimension gives the horizontal distance rounded to blocks: under 8 reads as close,
     * otherwise distance plus direction; other dimensions give the dimension name. Ledger finds
     * add coordinates and age, using scry_lying when the holder is empty.
     */
    private static MutableComponent describe(Found f, ServerLevel level, Vec3 here, long now) {
        Component where;
        if (f.dimension() == level.dimension()) {
            Vec3 d = f.pos().subtract(here);
            int distance = (int) Math.round(Math.sqrt(d.x * d.x + d.z * d.z));
            where = distance < 8
                    ? Component.translatable("message.binding.scry_close")
                    : Component.translatable("message.binding.scry_away", distance,
                    Component.translatable("message.binding.dir." + direction(d)));
        } else {
            where = Component.translatable("message.binding.scry_in", dimensionName(f.dimension()));
        }

        if (f.live()) {
            return Component.translatable("message.binding.scry_held",
                    Component.literal(f.holder()).withStyle(ChatFormatting.GOLD), where);
        }

        BlockPos p = BlockPos.containing(f.pos());
        Component coords = Component.literal(p.getX() + ", " + p.getY() + ", " + p.getZ())
                .withStyle(ChatFormatting.WHITE);
        Component ago = ago(now - f.time());
        return f.holder().isEmpty()
                ? Component.translatable("message.binding.scry_lying", coords, dimensionName(f.dimension()), ago)
                : Component.translatable("message.binding.scry_last",
                Component.literal(f.holder()).withStyle(ChatFormatting.GOLD), coords,
                dimensionName(f.dimension()), ago);
    }

    public static String direction(Vec3 d) {
        // atan2(x, -z) is 0 degrees for north (negative z) and 90 for east; rounding degrees/45
        // picks the nearest sector and floorMod folds negatives. Examples: (10,0,0) gives 90 -> 2
        // -> east; (-10,0,0) gives -90 -> -2 -> 6 -> west.
        double degrees = Math.toDegrees(Math.atan2(d.x, -d.z));
        int i = Math.floorMod((int) Math.round(degrees / 45), 8);
        return DIRECTIONS[i];
    }

    /**
     * Unknown dimensions fall back to their raw location string.
     */
    public static Component dimensionName(ResourceKey<Level> dimension) {
        String key = switch (dimension.location().toString()) {
            case "minecraft:overworld" -> "overworld";
            case "minecraft:the_nether" -> "nether";
            case "minecraft:the_end" -> "end";
            case "binding:end_of_times" -> "end_of_times";
            case "binding:eldritch_deep" -> "eldritch_deep";
            case "binding:viscera" -> "viscera";
            case "binding:sunken_hall" -> "sunken_hall";
            case "binding:womb" -> "womb";
            default -> null;
        };
        return key == null
                ? Component.literal(dimension.location().toString())
                : Component.translatable("message.binding.dim." + key);
    }

    /**
     * 1,200 ticks per minute and 24,000 per in-game day, counts truncated: 5,000 ticks reads 4
     * minutes, 30,000 reads 1 day.
     */
    private static Component ago(long ticks) {
        if (ticks < 20L * 60) return Component.translatable("message.binding.ago.moments");
        if (ticks < 20L * 60 * 20) return Component.translatable("message.binding.ago.minutes", ticks / (20L * 60));
        return Component.translatable("message.binding.ago.days", ticks / (20L * 60 * 20));
    }
}
