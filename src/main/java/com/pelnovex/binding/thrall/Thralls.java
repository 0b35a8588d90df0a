package com.pelnovex.binding.thrall;

import com.pelnovex.binding.advancement.ModTriggers;
import com.pelnovex.binding.corpse.CorpseItems;
import com.pelnovex.binding.registry.ModParticles;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3f;

/**
 * Enthrallment, summoning, and the command staff's orders.
 */
public final class Thralls {

    private Thralls() {
    }

    /** How far the staff can reach to select or command a thrall. */
    public static final double COMMAND_RANGE = 96;
    /** How many living owned thralls it takes to raise an army and earn the advancement. */
    private static final int ARMY = 5;
    /** Group action meaning "deselect them all" in the radial menu. */
    public static final int GROUP_DESELECT = 20;

    // Dust used to mark a commanded spot or drop-off.
    private static final DustParticleOptions MARK = new DustParticleOptions(new Vector3f(0.94f, 0.55f, 0.7f), 1.0f);

    /** How long a chest pick stays open, in ticks. */
    private static final int PICK_TICKS = 20 * 30;
    /** Each player's pending chest pick, and the tick it expires. */
    private static final java.util.Map<java.util.UUID, ChestPick> PICKING = new java.util.HashMap<>();

    private record ChestPick(java.util.List<java.util.UUID> thralls, long until) {
    }

    /** The living thralls this player has selected and still owns: who their orders reach. */
    public static java.util.List<ThrallEntity> selected(Player player) {
        // This is a cube, so a thrall near a corner can be up to about 166 blocks away in a
        // straight line.
        return player.level().getEntitiesOfClass(ThrallEntity.class,
                player.getBoundingBox().inflate(COMMAND_RANGE),
                thrall -> thrall.isAlive() && thrall.isSelected() && thrall.isOwnedBy(player));
    }

    public static boolean enthrall(ServerPlayer player, Villager villager, ItemStack brain) {
        if (!(villager.level() instanceof ServerLevel level) || !villager.isAlive()) return false;
        EntityType<ThrallEntity> type = ThrallEntities.THRALL.get();
        // Give other mods the chance to cancel the conversion.
        if (!EventHooks.canLivingConvert(villager, type, timer -> { })) return false;
        ThrallEntity thrall = type.create(level);
        if (thrall == null) return false;

        // The name is captured now because the villager is discarded before the message is sent.
        Component was = villager.getDisplayName();
        thrall.moveTo(villager.getX(), villager.getY(), villager.getZ(), villager.getYRot(), villager.getXRot());
        thrall.yHeadRot = villager.yHeadRot;
        thrall.yBodyRot = villager.yBodyRot;
        EventHooks.finalizeMobSpawn(thrall, level, level.getCurrentDifficultyAt(thrall.blockPosition()),
                MobSpawnType.CONVERSION, null);
        // The thrall keeps the villager's AI flag, invulnerability and name.
        thrall.setNoAi(villager.isNoAi());
        thrall.setInvulnerable(villager.isInvulnerable());
        if (villager.hasCustomName()) {
            thrall.setCustomName(villager.getCustomName());
            thrall.setCustomNameVisible(villager.isCustomNameVisible());
        }
        thrall.setOwner(player.getUUID());
        thrall.setBrain(CorpseItems.brainSource(brain));
        // Health is set last, so the thrall starts at the full maximum after all the other setup.
        thrall.setHealth(thrall.getMaxHealth());

        // The villager's inventory moves into the thrall's pack; whatever doesn't fit drops where the villager stood.
        for (ItemStack carried : villager.getInventory().removeAllItems()) {
            ItemStack left = thrall.pack().addItem(carried);
            // The villager still exists at this point, so the leftovers drop where it stood.
            if (!left.isEmpty()) villager.spawnAtLocation(left);
        }
        // Notify listeners of the finished conversion while both entities exist.
        EventHooks.onLivingConvert(villager, thrall);
        if (villager.isSleeping()) villager.stopSleeping();
        // Releasing these frees the bed, workstation and meeting point the villager had claimed.
        villager.releasePoi(MemoryModuleType.HOME);
        villager.releasePoi(MemoryModuleType.JOB_SITE);
        villager.releasePoi(MemoryModuleType.POTENTIAL_JOB_SITE);
        villager.releasePoi(MemoryModuleType.MEETING_POINT);
        // Carry the villager's ride over to the thrall.
        Entity vehicle = villager.getVehicle();
        // The villager leaves its vehicle first. The thrall mounts only after it has been added to
        // the world, and mounting is forced.
        villager.stopRiding();

        level.addFreshEntity(thrall);
        if (vehicle != null) thrall.startRiding(vehicle, true);
        villager.discard();

        brainEffects(thrall);
        // The confirmation names the thrall's trait.
        player.displayClientMessage(Component.translatable("message.binding.thrall.made", was,
                Component.translatable(thrall.trait().nameKey()).withColor(thrall.trait().color())), true);
        ModTriggers.fire(player, "thrall");
        // This runs after addFreshEntity so the new thrall is part of the count.
        checkArmy(player);
        return true;
    }

    @Nullable
    static ThrallEntity summon(ServerPlayer player, ThrallTrait trait) {
        ServerLevel level = player.serverLevel();
        ThrallEntity thrall = ThrallEntities.THRALL.get().create(level);
        if (thrall == null) return null;
        // Two blocks ahead, facing the caster, at the caster's height.
        Vec3 ahead = player.position().add(Vec3.directionFromRotation(0, player.getYRot()).scale(2));
        // Adding 180 to the yaw turns the thrall to face the caster. The caster's Y is used as it
        // is, with no check for ground.
        thrall.moveTo(ahead.x, player.getY(), ahead.z, player.getYRot() + 180, 0);
        thrall.yHeadRot = thrall.getYRot();
        thrall.yBodyRot = thrall.getYRot();
        EventHooks.finalizeMobSpawn(thrall, level, level.getCurrentDifficultyAt(thrall.blockPosition()),
                MobSpawnType.COMMAND, null);
        thrall.setOwner(player.getUUID());
        thrall.setTrait(trait);
        thrall.setHealth(thrall.getMaxHealth());
        level.addFreshEntity(thrall);
        brainEffects(thrall);
        checkArmy(player);
        return thrall;
    }

    /** The shared reanimation cue: a sound, a burst of blood, and brain particles. */
    static void brainEffects(ThrallEntity thrall) {
        if (!(thrall.level() instanceof ServerLevel level)) return;
        double x = thrall.getX(), y = thrall.getEyeY() + 0.3, z = thrall.getZ();
        // Pitch varies between 0.9 and 1.1.
        level.playSound(null, x, y, z, ThrallSounds.BRAIN.get(), SoundSource.NEUTRAL, 1.0f, 0.9f + level.random.nextFloat() * 0.2f);
        level.sendParticles(ModParticles.BLOOD.get(), x, y, z, 24, 0.18, 0.1, 0.18, 0.18);
        level.sendParticles(new ItemParticleOption(ParticleTypes.ITEM, new ItemStack(CorpseItems.BRAIN.get())),
                x, y, z, 14, 0.12, 0.08, 0.12, 0.1);
    }

    /** Fire the army advancement once the player owns enough living thralls. */
    static void checkArmy(ServerPlayer player) {
        int count = 0;
        for (Entity entity : player.serverLevel().getAllEntities()) {
            if (entity instanceof ThrallEntity thrall && thrall.isAlive() && thrall.isOwnedBy(player)
                    && ++count >= ARMY) {
                ModTriggers.fire(player, "thrall_army");
                return;
            }
        }
    }

    // ---- the staff's commands ----

    /** What the caster's gaze falls on first: a creature, a surface, or a miss. */
    static HitResult aim(ServerPlayer player) {
        Vec3 eye = player.getEyePosition();
        Vec3 end = eye.add(player.getViewVector(1.0f).scale(Thralls.COMMAND_RANGE));
        HitResult block = player.level().clip(new ClipContext(eye, end, ClipContext.Block.OUTLINE,
                ClipContext.Fluid.NONE, player));
        // A nearer surface masks anything behind it
        Vec3 reach = block.getType() == HitResult.Type.MISS ? end : block.getLocation();
        // The box is inflated by one so that creatures overlapping the line of sight are tested.
        AABB swept = player.getBoundingBox().expandTowards(reach.subtract(eye)).inflate(1.0);
        EntityHitResult creature = ProjectileUtil.getEntityHitResult(player, eye, reach, swept,
                entity -> entity instanceof LivingEntity && !(entity instanceof ArmorStand) && entity.isPickable()
                        && !entity.isSpectator(), eye.distanceToSqr(reach));
        return creature != null ? creature : block;
    }

    /**
     * Act on whatever the staff points at: a creature, a block, or nothing.
     */
    static void point(ServerPlayer player, HitResult hit, boolean sneaking) {
        if (hit instanceof EntityHitResult entityHit && entityHit.getEntity() instanceof LivingEntity target) {
            pointAtCreature(player, target, sneaking);
        } else if (hit instanceof BlockHitResult blockHit && hit.getType() == HitResult.Type.BLOCK) {
            pointAtBlock(player, blockHit.getBlockPos(), blockHit.getDirection(), sneaking);
        } else if (!pickChest(player, null)) {
            // Nothing hit and no chest pick pending: sneaking opens the group menu, otherwise report the selection.
            if (sneaking) {
                openGroup(player, true);
            } else {
                int count = selected(player).size();
                hint(player, count == 0 ? Component.translatable("message.binding.thrall.none_selected")
                        : Component.translatable("message.binding.thrall.selected_hint", count));
            }
        }
    }

    static void pointAtCreature(ServerPlayer player, LivingEntity target, boolean sneaking) {
        // A pending chest pick ends here without a chest
        if (pickChest(player, null)) return;
        // A thrall owned by someone else falls through and is treated as an attack target.
        if (target instanceof ThrallEntity thrall && thrall.isOwnedBy(player)) {
            if (sneaking) {
                // This compares squared distances, so the orders menu opens within 64 blocks.
                // Selection and orders reach 96.
                if (player.distanceToSqr(thrall) < 64 * 64) {
                    ThrallOrdersMenu.open(player, thrall);
                } else {
                    hint(player, Component.translatable("message.binding.thrall.too_far", thrall.getDisplayName()));
                }
                return;
            }
            boolean selected = !thrall.isSelected();
            thrall.setSelected(selected);
            thrall.level().playSound(null, thrall.getX(), thrall.getEyeY(), thrall.getZ(),
                    ThrallSounds.SELECT.get(), SoundSource.PLAYERS, 0.8f, selected ? 1.2f : 0.8f);
            if (selected) thrall.acknowledge();   // a selection is answered; a deselection is not an order
            hint(player, Component.translatable(selected ? "message.binding.thrall.select"
                    : "message.binding.thrall.deselect", thrall.getDisplayName(), selected(player).size()));
            return;
        }
        java.util.List<ThrallEntity> selected = selected(player);
        if (selected.isEmpty()) {
            hint(player, Component.translatable("message.binding.thrall.none_selected"));
            return;
        }
        int willing = 0;
        for (ThrallEntity thrall : selected) {
            if (thrall.commandAttack(target)) willing++;
        }
        if (willing == 0) {
            hint(player, Component.translatable("message.binding.thrall.attack_none"));
            return;
        }
        ServerLevel level = player.serverLevel();
        // The particles appear 0.3 above the target's head.
        level.sendParticles(ParticleTypes.ANGRY_VILLAGER, target.getX(), target.getY() + target.getBbHeight() + 0.3,
                target.getZ(), 3, 0.25, 0.1, 0.25, 0.0);
        hint(player, Component.translatable("message.binding.thrall.attack", willing, target.getDisplayName()));
    }

    /**
     * Send the selection to a block. Sneaking sets a drop-off (or opens the group menu if the block holds
     * no items); otherwise thralls whose standing order holds a spot take the spot, and the rest spread
     * out around it.
     */
    static void pointAtBlock(ServerPlayer player, BlockPos pos, Direction face, boolean sneaking) {
        // A pending pick takes the click first. A block with no item handler ends the pick as
        // skipped and consumes the click.
        if (pickChest(player, pos)) return;
        ServerLevel level = player.serverLevel();
        // A barrel, a chest and a furnace are all "an item handler", and that is the only test needed
        if (sneaking && itemHandler(level, pos) == null) {
            openGroup(player, true);
            return;
        }
        java.util.List<ThrallEntity> selected = selected(player);
        if (selected.isEmpty()) {
            hint(player, Component.translatable("message.binding.thrall.none_selected"));
            return;
        }
        if (sneaking) {
            for (ThrallEntity thrall : selected) {
                thrall.setDropOff(pos);
                thrall.acknowledge();
            }
            mark(level, Vec3.atCenterOf(pos).add(0, 0.6, 0), 0.5);
            hint(player, Component.translatable("message.binding.thrall.drop_off", selected.size(),
                    level.getBlockState(pos).getBlock().getName()));
            return;
        }
        BlockPos spot = standingSpot(level, pos, face);
        java.util.List<BlockPos> places = spread(level, spot, selected.size());
        int placed = 0;
        for (ThrallEntity thrall : selected) {
            ThrallOrder order = thrall.standingOrder();
            if (order.holdsSpot() && thrall.trait().obeys(order)) {
                thrall.command(order, spot);
            } else {
                // The spread may find fewer places than there are thralls, so the extra thralls
                // share the last place. The first STAY thrall gets places[0], which is the spot
                // itself.
                thrall.command(ThrallOrder.STAY, places.get(Math.min(placed++, places.size() - 1)));
            }
        }
        mark(level, Vec3.atBottomCenterOf(spot).add(0, 0.1, 0), 0.7);
        hint(player, Component.translatable("message.binding.thrall.sent", selected.size(),
                spot.getX(), spot.getY(), spot.getZ()));
    }

    /** Where someone can stand for a clicked block: the block itself if it's passable, else beside the clicked face. */
    private static BlockPos standingSpot(Level level, BlockPos pos, Direction face) {
        BlockState state = level.getBlockState(pos);
        // A block with collision, or a fluid source, sends the spot to the clicked face's side.
        if (!state.getCollisionShape(level, pos).isEmpty() || state.getFluidState().isSource()) {
            return settle(level, face == Direction.UP ? pos.above() : pos.relative(face));
        }
        return settle(level, pos);
    }

    /** Drop a position down toward the ground, at most four blocks. */
    private static BlockPos settle(Level level, BlockPos pos) {
        BlockPos.MutableBlockPos at = pos.mutable();
        // Only the block below is tested, so the starting block itself may be solid. The result
        // lies at most four blocks under pos.
        for (int i = 0; i < 4 && level.getBlockState(at.below()).getCollisionShape(level, at.below()).isEmpty(); i++) {
            at.move(Direction.DOWN);
        }
        return at.immutable();
    }

    /** The spot plus standable places around it, ring by ring up to three out, so the group doesn't crowd one block. */
    private static java.util.List<BlockPos> spread(Level level, BlockPos spot, int count) {
        java.util.List<BlockPos> places = new java.util.ArrayList<>();
        places.add(spot);
        // Each ring is the square shell 8×ring blocks around the spot. Rings 1 to 3 add at most
        // 8+16+24, giving 49 places in all. Filling stops as soon as count is reached.
        for (int ring = 1; ring <= 3 && places.size() < count; ring++) {
            for (int dx = -ring; dx <= ring && places.size() < count; dx++) {
                for (int dz = -ring; dz <= ring && places.size() < count; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) continue; // just the new shell
                    // The search starts one block above the spot's level, and settle drops it at
                    // most four blocks. Only results within one block of the spot's height are
                    // kept.
                    BlockPos place = settle(level, spot.offset(dx, 1, dz));
                    if (Math.abs(place.getY() - spot.getY()) <= 1 && standable(level, place)) places.add(place);
                }
            }
        }
        return places;
    }

    /**
     * The body needs solid footing below it and two clear blocks, at the foot and the head.
     */
    private static boolean standable(Level level, BlockPos pos) {
        return !level.getBlockState(pos.below()).getCollisionShape(level, pos.below()).isEmpty()
                && level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()
                && level.getBlockState(pos.above()).getCollisionShape(level, pos.above()).isEmpty();
    }

    private static void mark(ServerLevel level, Vec3 at, double radius) {
        for (int i = 0; i < 12; i++) {
            // Twelve points are placed 30 degrees apart on a circle of the given radius.
            float angle = i * Mth.TWO_PI / 12;
            level.sendParticles(MARK, at.x + Mth.cos(angle) * radius, at.y, at.z + Mth.sin(angle) * radius,
                    1, 0, 0.02, 0, 0);
        }
    }

    private static void hint(Player player, Component message) {
        // Passing true shows the message above the hotbar rather than in chat.
        player.displayClientMessage(message, true);
    }

    // ---- destination chests: where a farmer's harvest lands ----

    /** Ask for the next pointed-at block with an item handler as these farmers' drop-off. */
    static void startChestPick(ServerPlayer player, java.util.List<ThrallEntity> farmers) {
        // With no farmers, no pick is recorded, and any earlier pending pick stays as it was.
        if (farmers.isEmpty()) return;
        java.util.List<java.util.UUID> ids = new java.util.ArrayList<>();
        for (ThrallEntity thrall : farmers) ids.add(thrall.getUUID());
        // This replaces any pick the player already had pending.
        PICKING.put(player.getUUID(), new ChestPick(ids, player.serverLevel().getGameTime() + PICK_TICKS));
        hint(player, Component.translatable("message.binding.thrall.pick_chest"));
    }

    static boolean pickingChest(ServerPlayer player) {
        ChestPick pick = PICKING.get(player.getUUID());
        // The pick is still live on the expiry tick itself.
        return pick != null && player.serverLevel().getGameTime() <= pick.until();
    }

    /** Resolve a pending pick with a block (null: no block was hit). */
    private static boolean pickChest(ServerPlayer player, @Nullable BlockPos pos) {
        // The pick is removed before anything is checked, so any pointing ends it exactly once. A
        // false result means no live pick applied, and the click goes on as an ordinary command.
        ChestPick pick = PICKING.remove(player.getUUID());
        ServerLevel level = player.serverLevel();
        // An expired pick is dropped silently here, and the click acts as though no pick existed.
        if (pick == null || level.getGameTime() > pick.until()) return false;
        java.util.List<ThrallEntity> farmers = farmers(player, pick);
        // If none of the picked thralls is still loaded, alive and owned, the pick lapses and the
        // click is handled normally.
        if (farmers.isEmpty()) return false;
        if (pos == null || itemHandler(level, pos) == null) {
            skipped(player, farmers);              // the farm still happens, a chest is only a convenience
            return true;
        }
        for (ThrallEntity thrall : farmers) {
            thrall.setDropOff(pos);
            thrall.acknowledge();
        }
        mark(level, Vec3.atCenterOf(pos).add(0, 0.6, 0), 0.5);
        hint(player, Component.translatable("message.binding.thrall.drop_off", farmers.size(),
                level.getBlockState(pos).getBlock().getName()));
        return true;
    }

    /**
     * Say whether any of the farmers kept an earlier drop-off or none has one.
     */
    private static void skipped(ServerPlayer player, java.util.List<ThrallEntity> farmers) {
        boolean kept = false;
        for (ThrallEntity thrall : farmers) kept |= thrall.dropOff() != null;
        hint(player, Component.translatable(kept ? "message.binding.thrall.pick_kept"
                : "message.binding.thrall.pick_none"));
    }

    private static java.util.List<ThrallEntity> farmers(ServerPlayer player, ChestPick pick) {
        java.util.List<ThrallEntity> farmers = new java.util.ArrayList<>();
        for (java.util.UUID id : pick.thralls()) {
            // Only entities loaded in the player's current level are found, so thralls elsewhere
            // are left out.
            if (player.serverLevel().getEntity(id) instanceof ThrallEntity thrall
                    && thrall.isAlive() && thrall.isOwnedBy(player)) {
                farmers.add(thrall);
            }
        }
        return farmers;
    }

    /** Expire a pick once its time runs out, and repeat the prompt while the staff is held. */
    static void tickPick(ServerPlayer player) {
        ChestPick pick = PICKING.get(player.getUUID());
        if (pick == null) return;
        long now = player.serverLevel().getGameTime();
        // Expiry happens only when tickPick runs for this player.
        if (now > pick.until()) {
            PICKING.remove(player.getUUID());
            java.util.List<ThrallEntity> farmers = farmers(player, pick);
            if (!farmers.isEmpty()) skipped(player, farmers);
            return;
        }
        // Repeat the prompt every 40 ticks while the staff is in hand
        boolean holding = player.getMainHandItem().is(ThrallItems.COMMAND_STAFF.get())
                || player.getOffhandItem().is(ThrallItems.COMMAND_STAFF.get());
        // The prompt repeats whenever the ticks left are a multiple of 40. With PICK_TICKS at 600
        // and a pick ending at tick 1600, it shows at ticks 1000, 1040, … 1560 and 1600, counting
        // the start tick.
        if (holding && (pick.until() - now) % 40 == 0) {
            hint(player, Component.translatable("message.binding.thrall.pick_chest"));
        }
    }

    static void endPick(Player player) {
        PICKING.remove(player.getUUID());
    }

    /** The item handler a block offers, if any (the up side first for the sided machines). */
    @Nullable
    public static IItemHandler itemHandler(Level level, BlockPos pos) {
        // Sided machines expose their input on the top face, so that side is tried before the
        // unsided handler.
        IItemHandler handler = level.getCapability(Capabilities.ItemHandler.BLOCK, pos, Direction.UP);
        return handler != null ? handler : level.getCapability(Capabilities.ItemHandler.BLOCK, pos, null);
    }

    /** Send the group menu for the current selection; opening it with nothing selected only shows a hint. */
    static void openGroup(ServerPlayer player, boolean open) {
        java.util.List<ThrallEntity> selected = selected(player);
        if (open && selected.isEmpty()) {
            hint(player, Component.translatable("message.binding.thrall.none_selected"));
            return;
        }
        // Ordinals travel as single bytes, so the enums must keep fewer than 128 values, and their
        // order is part of the payload.
        byte[] traits = new byte[selected.size()];
        byte[] orders = new byte[selected.size()];
        for (int i = 0; i < selected.size(); i++) {
            traits[i] = (byte) selected.get(i).trait().ordinal();
            orders[i] = (byte) selected.get(i).order().ordinal();
        }
        PacketDistributor.sendToPlayer(player, new ThrallGroupPayload(open, traits, orders));
    }

    /**
     * A radial order for everyone selected: a menu order, or the group slice that
     * deselects them all. Obedience is checked by each thrall.
     */
    static void groupOrder(ServerPlayer player, int action) {
        java.util.List<ThrallEntity> selected = selected(player);
        // This is tested before the order lookup, so GROUP_DESELECT must stay outside the range of
        // order indices.
        if (action == GROUP_DESELECT) {
            for (ThrallEntity thrall : selected) thrall.setSelected(false);
            player.serverLevel().playSound(null, player.getX(), player.getEyeY(), player.getZ(),
                    ThrallSounds.SELECT.get(), SoundSource.PLAYERS, 0.8f, 0.7f);
            hint(player, Component.translatable("message.binding.thrall.deselect_all", selected.size()));
            return;
        }
        ThrallOrder order = ThrallOrder.byIndex(action);
        // Indices outside the enum, and orders not offered in the menu, are ignored without any
        // message.
        if (action < 0 || action >= ThrallOrder.values().length || !order.fromMenu()) return;
        java.util.List<ThrallEntity> obeyed = new java.util.ArrayList<>();
        for (ThrallEntity thrall : selected) {
            if (thrall.command(order, null)) obeyed.add(thrall);
        }
        hint(player, Component.translatable("message.binding.thrall.group_order",
                obeyed.size(), selected.size(), Component.translatable(order.nameKey())));
        // Farmers are asked for a drop-off; every other order except dismissal refreshes the menu.
        if (order == ThrallOrder.FARM) {
            // Only the thralls that obeyed are asked about a chest. If none obeyed, startChestPick
            // records nothing.
            startChestPick(player, obeyed);
        } else if (order != ThrallOrder.DISMISS) {
            // Passing false refreshes a menu that is already open. DISMISS gets no refresh.
            openGroup(player, false);
        }
    }
}
