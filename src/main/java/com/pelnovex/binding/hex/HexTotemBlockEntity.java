package com.pelnovex.binding.hex;

import com.pelnovex.binding.advancement.ModTriggers;
import com.pelnovex.binding.binding.Binding;
import com.pelnovex.binding.binding.Bindings;
import com.pelnovex.binding.item.HexWardItem;
import com.pelnovex.binding.registry.ModBlockEntities;
import com.pelnovex.binding.registry.ModDataComponents;
import com.pelnovex.binding.registry.ModEffects;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.joml.Vector3f;

/**
 * The state behind a placed hex totem.
 *
 * <p>A totem does nothing alone. Four totems of the same binding, level and owner join into a
 * circle. The circle's first corner becomes the <em>anchor</em> and applies the hex.</p>
 *
 * <p>While a circle is complete, its anchor finds every living thing standing inside and <em>gives
 * it the bound effects</em>. A cursed circle spares its owner; a blessed one affects only players.</p>
 */
public class HexTotemBlockEntity extends BlockEntity {

    /** Duration in ticks of each applied effect; refreshed every ten ticks while inside. */
    private static final int LINGER = 30;

    /** Persistent data key for the game time until which hexes do not apply Undying. */
    private static final String UNDYING_COOLDOWN = "binding_undying_cooldown";

    @Nullable
    private String bindingId;
    private int bindingLevel = 1;

    @Nullable
    private UUID owner;
    private String ownerName = "";

    /** The corners of the circle this totem is part of; empty while the totem stands alone. */
    private List<BlockPos> circle = List.of();

    /** Players inside the circle as of the last hex tick. Not saved. */
    private final Set<UUID> inside = new HashSet<>();

    /** Players a ward turned aside when they entered the circle. */
    private final Set<UUID> warded = new HashSet<>();

    public HexTotemBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.HEX_TOTEM.get(), pos, state);
    }

    @Nullable
    public Binding binding() {
        return Bindings.byId(bindingId);
    }

    public int bindingLevel() {
        return bindingLevel;
    }

    public List<BlockPos> circle() {
        return circle;
    }

    /** Records who placed the totem; only totems of the same owner join a circle. */
    public void setOwner(LivingEntity placer) {
        this.owner = placer.getUUID();
        this.ownerName = placer.getName().getString();
        setChanged();
    }

    /** Two totems belong together when binding, level and owner all match. */
    private boolean matches(HexTotemBlockEntity other) {
        return bindingId != null
                && bindingId.equals(other.bindingId)
                && bindingLevel == other.bindingLevel
                && owner != null
                && owner.equals(other.owner);
    }

    // ------------------------------------------------------------------ ticking

    public static void serverTick(Level level, BlockPos pos, BlockState state, HexTotemBlockEntity totem) {
        if (!(level instanceof ServerLevel server)) {
            return;
        }
        // Staggers the once-a-second circle check by position so neighbouring totems do not all
        // check on the same tick. floorMod keeps the result in 0..19 even when pos.asLong() * 7 is
        // negative or wraps around.
        long time = level.getGameTime();
        // Each totem checks its circle once a second, staggered by position.
        if (Math.floorMod(time + pos.asLong() * 7L, 20L) == 0) {
            totem.checkCircle(server);
        }
        // The anchor applies the hex every ten ticks.
        if (time % 10 == 0 && totem.isAnchor()) {
            totem.applyHex(server);
        }
    }

    /** Only the circle's first corner carries its loop. */
    private boolean isAnchor() {
        // Only one totem per ring applies the hex, so an entity inside gets each effect once per
        // pass rather than once per corner.
        return !circle.isEmpty() && circle.get(0).equals(worldPosition);
    }

    /** Do these corners still hold, each a loaded totem of this very hex that knows the same circle? */
    private boolean holds(Level level, List<BlockPos> corners) {
        // List.equals also compares order, so every corner must hold the same ordered ring.
        for (BlockPos corner : corners) {
            if (!level.isLoaded(corner)
                    || !(level.getBlockEntity(corner) instanceof HexTotemBlockEntity other)
                    || !other.matches(this)
                    || !other.circle.equals(corners)) {
                return false;
            }
        }
        return true;
    }

    private void checkCircle(ServerLevel level) {
        if (binding() == null || owner == null) {
            setCircle(level, List.of());
            return;
        }
        // An intact circle is left as it is.
        if (!circle.isEmpty()) {
            if (holds(level, circle)) {
                return;
            }
            // A broken circle is cleared before searching, so this totem can join a new one at
            // once.
            setCircle(level, List.of());
        }

        List<HexTotemBlockEntity> partners = new ArrayList<>();
        for (BlockPos p : HexCircles.near(level, worldPosition)) {
            // Unloaded positions are skipped because reading their block entity could load the
            // chunk.
            if (p.equals(worldPosition) || !level.isLoaded(p)) {
                continue;
            }
            if (!(level.getBlockEntity(p) instanceof HexTotemBlockEntity other)
                    || !other.matches(this)) {
                continue;
            }
            // A totem already in a standing circle is not taken as a partner.
            if (other.circle.isEmpty() || !other.holds(level, other.circle)) {
                partners.add(other);
            }
        }
        // Three partners plus this totem give the four corners. With fewer, the totem stays alone.
        if (partners.size() < 3) {
            setCircle(level, List.of());
            return;
        }
        // Only the three nearest partners by squared distance are used, and any further matches
        // are ignored.
        partners.sort(Comparator.comparingDouble(o -> o.worldPosition.distSqr(worldPosition)));
        List<BlockPos> corners = List.of(worldPosition,
                partners.get(0).worldPosition,
                partners.get(1).worldPosition,
                partners.get(2).worldPosition);
        List<BlockPos> ordered = HexCircles.order(corners);
        // fits is given the corners in pick order, while the area test uses the ring in traced
        // order.
        if (!HexCircles.fits(corners) || HexCircles.area(ordered) < 4) {
            setCircle(level, List.of());
            return;
        }
        // The circle closes: each corner learns the whole ring.
        for (BlockPos corner : ordered) {
            // Every corner gets the same ordered list, which is what holds compares on later
            // checks.
            if (level.getBlockEntity(corner) instanceof HexTotemBlockEntity t) {
                t.setCircle(level, ordered);
            }
        }
        // Only the totem that closed the circle announces it, so it happens once.
        announce(level, ordered);
    }

    private void setCircle(Level level, List<BlockPos> corners) {
        // A closed circle glows 1 for a blessing and 2 for a curse. Lone totems stay dark.
        Binding binding = binding();
        // A totem with no binding counts as lone and stays dark.
        int glow = corners.isEmpty() || binding == null ? 0 : (binding.curse() ? 2 : 1);
        BlockState state = getBlockState();
        // Flag 3 notifies neighbours and sends the new state to clients.
        if (state.hasProperty(HexTotemBlock.GLOW)
                && state.getValue(HexTotemBlock.GLOW) != glow) {
            level.setBlock(worldPosition, state.setValue(HexTotemBlock.GLOW, glow), 3);
        }

        // The glow is corrected before this check, so it follows the binding even when the ring is
        // unchanged.
        if (corners.equals(circle)) {
            return;
        }
        this.circle = List.copyOf(corners);
        // Clearing both sets means players already standing in a new or changed ring get the entry
        // message and ward check again.
        this.inside.clear();
        this.warded.clear();
        setChanged();
        // Sends the update tag so clients learn the new ring.
        level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
    }

    /** Traces the circle in particles and tells the owner if within 96 blocks. */
    private void announce(ServerLevel level, List<BlockPos> corners) {
        Binding binding = binding();
        if (binding == null) {
            return;
        }
        Vector3f color = HexTotemBlock.edgeColor(binding);
        for (int i = 0; i < corners.size(); i++) {
            BlockPos a = corners.get(i);
            // The modulo joins the last corner back to the first, which closes the ring.
            BlockPos b = corners.get((i + 1) % corners.size());
            // This is two points per block with at least 4 steps. For example, corners 6 blocks
            // apart give 12 steps and 13 points.
            int steps = (int) Math.max(4, Math.sqrt(a.distSqr(b)) * 2);
            for (int k = 0; k <= steps; k++) {
                double t = k / (double) steps;
                level.sendParticles(
                        new DustParticleOptions(color, 1.2F),
                        a.getX() + 0.5 + (b.getX() - a.getX()) * t,
                        a.getY() + 0.8 + (b.getY() - a.getY()) * t,
                        a.getZ() + 0.5 + (b.getZ() - a.getZ()) * t,
                        2, 0.05, 0.4, 0.05, 0.0);
            }
            // One chime per corner, pitched low for a curse and high for a blessing.
            level.playSound(null, a, SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.BLOCKS,
                    0.8F, binding.curse() ? 0.6F : 1.2F);
        }
        ServerPlayer placer = owner == null ? null : level.getServer().getPlayerList().getPlayer(owner);
        // The owner must be online, in the same level, and closer than 96 blocks, compared as 9216
        // squared.
        if (placer != null && placer.level() == level
                && placer.distanceToSqr(worldPosition.getCenter()) < 96.0 * 96.0) {
            placer.displayClientMessage(Component.translatable("message.binding.hex_closed",
                            binding.name(bindingLevel).withStyle(binding.textColor()))
                    .withStyle(ChatFormatting.GRAY), true);
            ModTriggers.fire(placer, "hex_circle");
        }
    }

    /** Applies the binding's effects to the entities standing inside the circle. */
    private void applyHex(ServerLevel level) {
        Binding binding = binding();
        if (binding == null) {
            return;
        }
        // Search box: the corners' footprint, from two blocks below to six above.
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;
        // The anchor always has a non-empty circle here, so every bound is set before the box is
        // built.
        for (BlockPos p : circle) {
            minX = Math.min(minX, p.getX());
            minY = Math.min(minY, p.getY());
            minZ = Math.min(minZ, p.getZ());
            maxX = Math.max(maxX, p.getX());
            maxY = Math.max(maxY, p.getY());
            maxZ = Math.max(maxZ, p.getZ());
        }
        // The +1 covers the whole block, since a block at x spans x to x+1. For example, corners
        // at x 10 and 14 give a box from 10 to 15.
        AABB area = new AABB(minX, minY - 2, minZ, maxX + 1, maxY + 6, maxZ + 1);

        // Players seen this pass. Anyone missing from it is taken to have left.
        Set<UUID> stillInside = new HashSet<>();
        long now = level.getGameTime();
        for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class, area)) {
            if (!entity.isAlive() || entity.isSpectator() || entity instanceof ArmorStand) {
                continue;
            }
            // The box only limits height. The ring decides inside by x and z alone.
            if (!HexCircles.contains(circle, entity.getX(), entity.getZ())) {
                continue;
            }
            // A curse affects everyone but its owner; a blessing affects players only.
            if (binding.curse()) {
                if (entity.getUUID().equals(owner)) {
                    continue;
                }
            } else if (!(entity instanceof Player)) {
                continue;
            }
            // Non-players only get this far under a curse, and they are always affected.
            boolean hostile = true;
            if (entity instanceof ServerPlayer player) {
                // Creative players are skipped before being counted inside.
                if (binding.curse() && player.isCreative()) {
                    continue;
                }
                stillInside.add(player.getUUID());
                // add returns true only on the first pass after entering, so the greeting and ward
                // check happen once per stay.
                if (inside.add(player.getUUID())) {
                    // On entering: a ward may turn a curse aside; otherwise the player is told what
                    // the circle holds.
                    if (binding.curse() && HexWardItem.turnAside(player, binding)) {
                        warded.add(player.getUUID());
                    } else {
                        player.displayClientMessage(Component.translatable(
                                        binding.curse() ? "message.binding.hex_enter_curse" : "message.binding.hex_enter_blessing",
                                        binding.name(bindingLevel).withStyle(binding.textColor()))
                                .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC), true);
                    }
                }
                // A ward lasts until the player leaves the ring, not just for the pass in which it
                // triggered.
                hostile = !warded.contains(player.getUUID());
            }
            if (hostile) {
                for (int i = 0; i < binding.effects().size(); i++) {
                    Binding.Spec spec = binding.effects().get(i);
                    // getLong gives 0 for a missing key, so an entity with no cooldown is never
                    // held back.
                    boolean undyingMissing = spec.effect().value() == ModEffects.UNDYING.get()
                            && entity.getPersistentData().getLong(UNDYING_COOLDOWN) > now;
                    if (undyingMissing) {
                        continue;
                    }
                    // LINGER is 30 against a 10-tick refresh, so effects do not flicker while
                    // inside and wear off within 30 ticks after leaving.
                    entity.addEffect(new MobEffectInstance(spec.effect(),
                            LINGER, binding.amplifier(i, bindingLevel), false, true, true));
                }
            }
        }
        // Pruning both sets means a player who leaves and comes back is greeted and ward-checked
        // again.
        inside.retainAll(stillInside);
        warded.retainAll(stillInside);
    }

    /** Keeps hexes from applying Undying to this entity for the next 1200 ticks. */
    public static void startUndyingCooldown(LivingEntity entity) {
        // For example, a call at game time 5000 blocks Undying from hexes until after 6200.
        entity.getPersistentData().putLong(UNDYING_COOLDOWN, entity.level().getGameTime() + 1200L);
    }

    // ------------------------------------------------------------------ persistence

    @Override
    protected void applyImplicitComponents(DataComponentInput input) {
        super.applyImplicitComponents(input);
        // bindingId must be set before binding() is used to clamp the level.
        bindingId = input.get(ModDataComponents.BINDING.get());
        Integer level = input.get(ModDataComponents.BINDING_LEVEL.get());
        Binding binding = binding();
        // The level falls back to 1 when the binding is unknown or no level component is given.
        bindingLevel = (binding != null && level != null) ? binding.clampLevel(level) : 1;
    }

    @Override
    protected void collectImplicitComponents(DataComponentMap.Builder components) {
        super.collectImplicitComponents(components);
        if (bindingId != null) {
            components.set(ModDataComponents.BINDING.get(), bindingId);
        }
        // Level 1 is left out because reading the components gives 1 by default.
        if (bindingLevel > 1) {
            components.set(ModDataComponents.BINDING_LEVEL.get(), bindingLevel);
        }
    }

    @Override
    public void removeComponentsFromTag(CompoundTag tag) {
        // Binding and level travel as item components, not in the block entity tag.
        tag.remove("Binding");
        tag.remove("Level");
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        if (bindingId != null) {
            tag.putString("Binding", bindingId);
        }
        tag.putInt("Level", bindingLevel);
        if (owner != null) {
            tag.putUUID("Owner", owner);
        }
        tag.putString("OwnerName", ownerName);
        // The circle is not stored: it is found again from where the totems stand.
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        bindingId = tag.contains("Binding") ? tag.getString("Binding") : null;
        // A missing Level reads as 0 and becomes 1.
        bindingLevel = Math.max(1, tag.getInt("Level"));
        owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        ownerName = tag.getString("OwnerName");
        // Saves never write Circle, so on the server only onLoad's reset settles the circle.
        readCircle(tag);
    }

    private void readCircle(CompoundTag tag) {
        // With no Circle key the current ring is kept. Update tags always carry the key.
        if (!tag.contains("Circle")) {
            return;
        }
        List<BlockPos> corners = new ArrayList<>();
        for (long l : tag.getLongArray("Circle")) {
            corners.add(BlockPos.of(l));
        }
        this.circle = List.copyOf(corners);
    }

    // ------------------------------------------------------------------ sync to client

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Clients get only the binding and the ring. Owner and level stay on the server.
        CompoundTag tag = new CompoundTag();
        if (bindingId != null) {
            tag.putString("Binding", bindingId);
        }
        // This is written even when empty, so a cleared ring reaches the client too.
        tag.putLongArray("Circle", circle.stream().mapToLong(BlockPos::asLong).toArray());
        return tag;
    }

    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        bindingId = tag.contains("Binding") ? tag.getString("Binding") : null;
        readCircle(tag);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public void onDataPacket(Connection connection, ClientboundBlockEntityDataPacket packet,
                             HolderLookup.Provider registries) {
        handleUpdateTag(packet.getTag(), registries);
    }

    // ------------------------------------------------------------------ registration

    @Override
    public void onLoad() {
        super.onLoad();
        if (level != null && !level.isClientSide) {
            // Registers the position so HexCircles.near can offer it as a partner.
            HexCircles.add(level, worldPosition);
            // After loading, the circle is searched for afresh.
            circle = List.of();
        }
    }

    @Override
    public void setRemoved() {
        if (level != null && !level.isClientSide) {
            // Unregisters the position so it is no longer offered as a partner.
            HexCircles.remove(level, worldPosition);
        }
        super.setRemoved();
    }

    @Override
    public void onChunkUnloaded() {
        if (level != null && !level.isClientSide) {
            // An unloaded totem is dropped the same way, and onLoad registers it again.
            HexCircles.remove(level, worldPosition);
        }
        super.onChunkUnloaded();
    }
}
