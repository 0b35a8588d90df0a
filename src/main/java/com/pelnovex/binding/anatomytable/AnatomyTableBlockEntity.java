/*
 * Keeps one corpse item on the table and carries out the dissection that the menu buttons ask for.
 * The record of which organs were taken is stored as a DISSECTED component on that same stack.
 * Every button goes through act on the server, which checks the corpse and the tiers and then
 * hands off to cutOrgan, cutBrain, hollow or butcher. Each change to the table then goes through
 * changed(), which marks the entity dirty, sends a block update to clients and refreshes
 * comparators. On the client, readSync compares the cut counter with its last value and starts a
 * flinch that clientTick plays on the cached display entity. serverTick rewrites the TIER block
 * state, and the rest of the class reads the tier back from that state.
 */
package com.pelnovex.binding.anatomytable;

import com.pelnovex.binding.advancement.ModTriggers;
import com.pelnovex.binding.blood.Organ;
import com.pelnovex.binding.corpse.CorpseData;
import com.pelnovex.binding.corpse.CorpseItems;
import com.pelnovex.binding.corpse.CorpseKinds;
import com.pelnovex.binding.registry.ModParticles;
import com.pelnovex.binding.viscera.gear.GearItems;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The block entity is the whole table: which corpse sits on it, which organs are already out, and the handful of
 * numbers the menu needs to paint a frame. The corpse itself rides in the item, and so does the record of which
 * organs were taken.
 *
 * <p>The structure is checked once a second, and the organs live in the item the whole time, so a reloaded chunk
 * loses nothing it had to keep track of.
 */
public class AnatomyTableBlockEntity extends BlockEntity {

    /** Sinew spent to hollow out what the knife has left whole. */
    public static final int SINEW_COST = 2;

    /** Heartbeat period in ticks. */
    public static final int BEAT_PERIOD = 50;

    /**
     * The stack itself, never a copy made here; EMPTY means the table is bare. Only this field
     * goes to disk in saveAdditional. lastCut, lastWhole and cuts exist only in the sync tag, so
     * after a reload they start again at -1, false and 0.
     */
    private ItemStack corpse = ItemStack.EMPTY;
    /** The organ the last blow struck, or -1 - an index into the kind's list, 100 is the brain. */
    private int lastCut = -1;
    /**
     * Whether the last blow yielded the organ itself (true) or offal (false); sent to clients with
     * lastCut.
     */
    private boolean lastWhole;
    /** How many blows this body has taken; the client watches it to notice the next one arriving. */
    private int cuts;
    /** Client-side display entity and flinch bookkeeping. */
    @Nullable
    private Entity display;
    /**
     * The CorpseData that display was built from; displayEntity rebuilds the entity only when
     * data() stops being equal to this.
     */
    @Nullable
    private CorpseData displayData;
    /**
     * Flinch ticks left on the client. readSync sets it to 10 and clientTick counts it down to 0.
     */
    private int flash;
    /**
     * Stays false until the first sync tag is read, so the cut count that arrives with a freshly
     * loaded chunk does not count as a new blow.
     */
    private boolean synced;

    public AnatomyTableBlockEntity(BlockPos pos, BlockState state) {
        super(AnatomyTableBlocks.ANATOMY_TABLE_ENTITY.get(), pos, state);
    }

    /**
     * Reads the TIER block state that serverTick keeps up to date; act refuses every button while
     * this is 0.
     */
    public int tier() {
        return getBlockState().getValue(AnatomyTableBlock.TIER);
    }

    public boolean hasCorpse() {
        return !corpse.isEmpty();
    }

    public ItemStack corpse() {
        return corpse;
    }

    public @Nullable CorpseData data() {
        return CorpseItems.data(corpse);
    }

    public @Nullable CorpseKinds.Kind kind() {
        CorpseData data = data();
        return data == null ? null : CorpseKinds.get(data.type());
    }

    /**
     * Returns Dissection.NONE when the stack has no component, including when the table is empty.
     */
    public Dissection dissection() {
        return corpse.getOrDefault(AnatomyTableBlocks.DISSECTED.get(), Dissection.NONE);
    }

    public int lastCut() {
        return lastCut;
    }

    public boolean lastWhole() {
        return lastWhole;
    }

    public int cuts() {
        return cuts;
    }

    /** An empty table reads zero; an open one reads the organs it still holds, plus one for the board itself. */
    public int comparatorSignal() {
        // Worked case: a kind with 4 organs and 1 taken gives 1 + 3 = 4. If the kind is unknown
        // the signal is 1, and it is capped at 15 however many organs are left.
        CorpseKinds.Kind kind = kind();
        if (corpse.isEmpty()) return 0;
        return Math.min(15, 1 + (kind == null ? 0 : dissection().left(kind.organs())));
    }

    // -- laying and removing the corpse -----------------------------------------------------------

    private void setDissection(Dissection dissection) {
        // An empty record is removed from the stack rather than stored, so the component only
        // appears once something has been taken. The corpse stack is changed in place.
        if (dissection.isEmpty()) corpse.remove(AnatomyTableBlocks.DISSECTED.get());
        else corpse.set(AnatomyTableBlocks.DISSECTED.get(), dissection);
    }

    private void changed() {
        // Flag 2 sends the new update packet to clients, and the neighbour update lets comparators
        // read the new signal. On the client only the dirty mark applies.
        setChanged();
        if (level != null && !level.isClientSide) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
            level.updateNeighbourForOutputSignal(worldPosition, getBlockState().getBlock());
        }
    }

    /** Lay a corpse down. The item rides in the BE from here on. */
    public void lay(ItemStack stack, Player player) {
        // The stack passed in becomes the table's corpse as it is. lastCut goes back to -1 so the
        // new body does not show the old body's blow, but the cuts counter keeps climbing.
        corpse = stack;
        lastCut = -1;
        changed();
        if (level instanceof ServerLevel server) {
            server.playSound(null, worldPosition, AnatomyTableSounds.LAY.get(), SoundSource.BLOCKS,
                    1.0f, 0.9f + server.random.nextFloat() * 0.2f);
            server.sendParticles(ModParticles.BLOOD.get(), worldPosition.getX() + 0.5, worldPosition.getY() + 1.0,
                    worldPosition.getZ() + 0.5, 6, 0.25, 0.02, 0.25, 0.05);
        }
    }

    /** Take the body back, whatever it is, organs and all. It is the same thing going home. */
    public void takeBack(Player player) {
        // The dissection component travels inside the returned stack, so a partly opened body
        // keeps its missing organs.
        ItemStack stack = removeCorpse();
        net.neoforged.neoforge.items.ItemHandlerHelper.giveItemToPlayer(player, stack);
        if (level != null) level.playSound(null, worldPosition, AnatomyTableSounds.SQUELCH.get(),
                SoundSource.BLOCKS, 0.6f, 0.7f);
    }

    /**
     * Syncs the now-empty table and refreshes comparators through changed().
     */
    public ItemStack removeCorpse() {
        ItemStack stack = corpse;
        corpse = ItemStack.EMPTY;
        lastCut = -1;
        changed();
        return stack;
    }

    /** A stripped table leaves the body on the floor. */
    public ItemStack spillCorpse() {
        // Unlike removeCorpse, this sends no update, leaves comparators alone and does not reset
        // lastCut.
        ItemStack stack = corpse;
        corpse = ItemStack.EMPTY;
        return stack;
    }

    // -- dissection --------------------------------------------------------------------------------

    /** Runs a menu button on the server; every check is made here. 102 butchers, 101 hollows, 100 is the brain. */
    public boolean act(ServerPlayer player, int button) {
        // Only the server acts, and only with a corpse present; a client call returns false.
        if (!(level instanceof ServerLevel server) || corpse.isEmpty()) return false;
        CorpseData data = data();
        int tier = tier();
        // Tier 0 means there is no working structure, so every button, butchering included, is
        // refused.
        if (data == null || tier == 0) return false;

        // Butchering is tested before the kind lookup and before the kind's tier gate. It needs
        // only a readable CorpseData and a table tier of at least 1.
        if (button == 102) return butcher(server, player, data);

        CorpseKinds.Kind kind = CorpseKinds.get(data.type());
        if (kind == null) return false;
        // A table below the kind's own tier refuses every dissection button and tells the player
        // which tier is needed.
        if (tier < kind.tier()) {
            player.displayClientMessage(Component.translatable("message.binding.anatomy_table.too_low",
                    AnatomyStructure.fullName(kind.tier())).withStyle(ChatFormatting.RED), true);
            return false;
        }

        if (button == 101) return hollow(server, player, data, kind, tier);
        if (button == 100) return cutBrain(server, player, data, kind, tier);
        // At most ten organ buttons exist. For a kind with 12 organs, buttons 10 and 11 are
        // rejected, and any negative or unused number falls through to here and returns false.
        if (button < 0 || button >= Math.min(kind.organs().size(), 10)) return false;
        return cutOrgan(server, player, kind, button, tier);
    }

    private boolean cutOrgan(ServerLevel server, ServerPlayer player, CorpseKinds.Kind kind, int index, int tier) {
        Dissection dissection = dissection();
        // An organ already taken cannot be cut twice; the click does nothing.
        if (dissection.taken(index)) return false;

        Organ.Kind organ = kind.organs().get(index);
        // nextFloat lies in [0, 1), so a wholeChance of 0.6 gives the real organ about 60% of the
        // time. Otherwise the player gets raw offal.
        boolean whole = server.random.nextFloat() < AnatomyStructure.wholeChance(tier);
        // The taken mark is written to the corpse before the item is handed out, whichever way the
        // roll went.
        setDissection(dissection.take(index));
        net.neoforged.neoforge.items.ItemHandlerHelper.giveItemToPlayer(player,
                whole ? new ItemStack(organ.item()) : offal());
        cutDone(server, player, index, whole);
        return true;
    }

    private boolean cutBrain(ServerLevel server, ServerPlayer player, CorpseData data, CorpseKinds.Kind kind, int tier) {
        Dissection dissection = dissection();
        // The brain needs a kind that has one, must not be taken yet, and needs table tier 2 or
        // more, whatever the kind's own tier is.
        if (!kind.brain() || dissection.brain() || tier < 2) return false;

        boolean whole = server.random.nextFloat() < AnatomyStructure.wholeChance(tier);
        setDissection(dissection.takeBrain());
        net.neoforged.neoforge.items.ItemHandlerHelper.giveItemToPlayer(player,
                whole ? CorpseItems.brain(data.type()) : offal());
        cutDone(server, player, 100, whole);
        return true;
    }

    private void cutDone(ServerLevel server, ServerPlayer player, int cut, boolean whole) {
        // lastCut holds the organ index or 100 for the brain. Raising cuts is what makes readSync
        // on the client start a flinch.
        lastCut = cut;
        lastWhole = whole;
        cuts++;
        changed();

        // The effects appear 0.45 above the block centre, just over the slab.
        Vec3 at = Vec3.atCenterOf(worldPosition).add(0, 0.45, 0);
        server.playSound(null, worldPosition, AnatomyTableSounds.CUT.get(), SoundSource.BLOCKS,
                0.9f, 0.9f + server.random.nextFloat() * 0.25f);
        // A clean snip or a seam that gave: the gamble has to READ before it lands.
        server.playSound(null, worldPosition,
                whole ? AnatomyTableSounds.SQUELCH.get() : AnatomyTableSounds.TEAR.get(),
                SoundSource.BLOCKS, 0.9f, 0.9f + server.random.nextFloat() * 0.2f);
        // A torn organ sprays 18 blood particles where a whole one sprays 10.
        server.sendParticles(ModParticles.BLOOD.get(), at.x, at.y, at.z, whole ? 10 : 18,
                0.18, 0.05, 0.18, 0.08);
        server.sendParticles(ModParticles.BLOOD_DRIP.get(), at.x, at.y - 0.1, at.z, 4, 0.3, 0.02, 0.3, 0.0);
        ModTriggers.fire(player, "first_cut");
    }

    private boolean hollow(ServerLevel server, ServerPlayer player, CorpseData data, CorpseKinds.Kind kind, int tier) {
        Dissection dissection = dissection();
        // Every organ has to be out first. A brain the table can reach must be cut too; one it cannot reach
        // comes out as offal.
        if (dissection.left(kind.organs()) > 0) return false;
        // At tier 1 a body can be hollowed with its brain still in and gives offal for it. From
        // tier 2 up, the brain must be cut first.
        boolean brainInside = kind.brain() && !dissection.brain();
        if (brainInside && tier >= 2) return false;

        if (!player.hasInfiniteMaterials()) {
            // The first pass only counts sinew, and the second removes it. A player with fewer
            // than SINEW_COST loses nothing. Players with infinite materials skip both passes.
            if (ContainerHelper.clearOrCountMatchingItems(player.getInventory(), this::isSinew, SINEW_COST, true)
                    < SINEW_COST) {
                player.displayClientMessage(Component.translatable("message.binding.anatomy_table.no_sinew",
                        SINEW_COST).withStyle(ChatFormatting.RED), true);
                return false;
            }
            ContainerHelper.clearOrCountMatchingItems(player.getInventory(), this::isSinew, SINEW_COST, false);
        }

        // The corpse is used up. The player gets a new hollow stack made from the same CorpseData.
        corpse = ItemStack.EMPTY;
        lastCut = -1;
        changed();
        // The offal for an unreached brain is handed over before the hollowed body.
        if (brainInside) net.neoforged.neoforge.items.ItemHandlerHelper.giveItemToPlayer(player, offal());
        net.neoforged.neoforge.items.ItemHandlerHelper.giveItemToPlayer(player, CorpseItems.hollow(data));

        Vec3 at = Vec3.atCenterOf(worldPosition).add(0, 0.45, 0);
        server.playSound(null, worldPosition, AnatomyTableSounds.STITCH.get(), SoundSource.BLOCKS,
                1.0f, 0.95f + server.random.nextFloat() * 0.1f);
        server.sendParticles(ModParticles.BLOOD_DRIP.get(), at.x, at.y, at.z, 8, 0.3, 0.05, 0.3, 0.0);
        server.sendParticles(new DustParticleOptions(new Vector3f(0.86f, 0.80f, 0.70f), 0.8f),
                at.x, at.y + 0.1, at.z, 12, 0.3, 0.1, 0.3, 0.0);
        ModTriggers.fire(player, "hollowed");
        return true;
    }

    private boolean isSinew(ItemStack stack) {
        return stack.is(GearItems.SINEW.get());
    }

    private boolean butcher(ServerLevel server, ServerPlayer player, CorpseData data) {
        // The body is used up and rolls its regular loot table, as if the player had killed it.
        Entity body = data.create(server);
        corpse = ItemStack.EMPTY;
        lastCut = -1;
        changed();

        if (body instanceof LivingEntity living) {
            // The body is placed on the table top so the ORIGIN passed to the loot table is the
            // table.
            living.moveTo(worldPosition.getX() + 0.5, worldPosition.getY() + 1.0, worldPosition.getZ() + 0.5, 0, 0);
            var table = server.getServer().reloadableRegistries()
                    .getLootTable(living.getLootTable());
            // The player is given as the attacker and the last damaging player, so loot that needs
            // a player kill can drop.
            var params = new net.minecraft.world.level.storage.loot.LootParams.Builder(server)
                    .withParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.THIS_ENTITY, living)
                    .withParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.ORIGIN,
                            living.position())
                    .withParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.DAMAGE_SOURCE,
                            server.damageSources().playerAttack(player))
                    .withParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.LAST_DAMAGE_PLAYER, player)
                    .create(net.minecraft.world.level.storage.loot.parameters.LootContextParamSets.ENTITY);
            // Every rolled stack goes straight to the player rather than onto the ground.
            table.getRandomItems(params, stack -> net.neoforged.neoforge.items.ItemHandlerHelper
                    .giveItemToPlayer(player, stack));
        }

        Vec3 at = Vec3.atCenterOf(worldPosition).add(0, 0.45, 0);
        server.playSound(null, worldPosition, AnatomyTableSounds.CHOP.get(), SoundSource.BLOCKS,
                1.0f, 0.9f + server.random.nextFloat() * 0.2f);
        server.playSound(null, worldPosition, AnatomyTableSounds.TEAR.get(), SoundSource.BLOCKS, 0.6f, 0.8f);
        server.sendParticles(ModParticles.BLOOD.get(), at.x, at.y, at.z, 24, 0.3, 0.08, 0.3, 0.12);
        return true;
    }

    private static ItemStack offal() {
        return new ItemStack(GearItems.RAW_OFFAL.get());
    }

    // -- ticking -----------------------------------------------------------------------------------

    public static void serverTick(Level level, BlockPos pos, BlockState state, AnatomyTableBlockEntity be) {
        // Adding pos.asLong() staggers the tables so they check on different ticks of the 20.
        // floorMod keeps the result in 0..19 even when the position sum is negative.
        if (Math.floorMod(level.getGameTime() + pos.asLong(), 20L) != 0) return;
        int tier = AnatomyStructure.computeTier(level, pos);
        // A negative reading leaves both the block state and the players undisturbed.
        if (tier < 0) return; // no reading; keep the current tier
        int old = state.getValue(AnatomyTableBlock.TIER);
        if (tier == old) return;

        // Flag 3 notifies neighbours and sends the new state to clients. tier() reads the new
        // value from then on.
        level.setBlock(pos, state.setValue(AnatomyTableBlock.TIER, tier), 3);
        if (level instanceof ServerLevel server) tierChanged(server, pos, old, tier);
    }

    private static void tierChanged(ServerLevel level, BlockPos pos, int oldTier, int newTier) {
        double x = pos.getX() + 0.5;
        double y = pos.getY() + 0.2;
        double z = pos.getZ() + 0.5;
        Component name = AnatomyStructure.fullName(newTier)
                .withStyle(s -> s.withColor(AnatomyStructure.color(newTier)));

        if (newTier > oldTier) {
            // Pitch and particle counts grow with the tier. Tier 4 gives pitch 1.05, 90 blood
            // particles and 60 dust particles.
            level.playSound(null, pos, AnatomyTableSounds.WAKE.get(), SoundSource.BLOCKS, 1.0f, 0.85f + newTier * 0.05f);
            level.sendParticles(ModParticles.BLOOD.get(), x, y, z, 30 + newTier * 15, 1.1, 0.1, 1.1, 0.15);
            level.sendParticles(new DustParticleOptions(new Vector3f(0.75f, 0.08f, 0.10f), 1.4f),
                    x, y + 0.8, z, 20 + newTier * 10, 0.9, 0.5, 0.9, 0.0);
        } else {
            level.playSound(null, pos, AnatomyTableSounds.SQUELCH.get(), SoundSource.BLOCKS, 0.8f, 0.55f);
            level.sendParticles(ModParticles.BLOOD_DRIP.get(), x, y + 0.7, z, 12, 0.6, 0.2, 0.6, 0.0);
        }

        Component message = Component.translatable(newTier > oldTier
                        ? "message.binding.anatomy_table.awakened"
                        : "message.binding.anatomy_table.slackened", name)
                .withStyle(ChatFormatting.GRAY);
        // AABB(pos) is the one block, inflated by 16 on every side, so it covers a 33-block cube.
        // The message goes to each player's action bar.
        for (ServerPlayer player : level.getEntitiesOfClass(ServerPlayer.class, new AABB(pos).inflate(16))) {
            player.displayClientMessage(message, true);
            // Advancements fire only when the tier rises, never when it falls.
            if (newTier > oldTier) reached(player, newTier);
        }
    }

    /** The advancements keyed off the tier the player has reached. */
    public static void reached(Player player, int tier) {
        // Both checks run, so reaching tier 4 fires both triggers.
        if (tier >= 1) ModTriggers.fire(player, "anatomy_table");
        if (tier >= 4) ModTriggers.fire(player, "vivisector");
    }

    /** The pulse phase both the flesh and the sound derive from, so they cannot drift apart. */
    public static int beatPhase(long gameTime, BlockPos pos) {
        // The low byte of the position hash adds 0 to 255 ticks of offset, so nearby tables beat
        // out of step. Example: time 1000 with offset 30 gives 1030 mod 50 = 30, and the beat
        // plays at phase 0.
        return Math.floorMod(gameTime + (pos.hashCode() & 0xFF), BEAT_PERIOD);
    }

    public static void clientTick(Level level, BlockPos pos, BlockState state, AnatomyTableBlockEntity be) {
        // Count the flinch down and mirror it onto the display's hurt time so the body flinches.
        if (be.flash > 0) {
            be.flash--;
        }
        // Writing hurtTime every tick makes the display flinch fade as flash drops from 10 to 0.
        // display is whatever displayEntity last built.
        if (be.display instanceof net.minecraft.world.entity.LivingEntity living) {
            living.hurtTime = be.flash;
        }

        // The heartbeat is only heard from tier 4 up.
        if (state.getValue(AnatomyTableBlock.TIER) >= 4
                && beatPhase(level.getGameTime(), pos) == 0) {
            // playLocalSound plays only on this client, so nothing goes over the network.
            level.playLocalSound(pos, AnatomyTableSounds.HEARTBEAT.get(), SoundSource.BLOCKS,
                    0.6f, 0.92f + level.random.nextFloat() * 0.1f, false);
        }
    }

    /** The corpse lying open, as an entity for rendering. */
    public @Nullable Entity displayEntity() {
        CorpseData data = data();
        // With no corpse or no level, the cache is dropped so that a later corpse is built fresh.
        if (data == null || level == null) {
            display = null;
            displayData = null;
            return null;
        }
        if (!data.equals(displayData)) {
            displayData = data;
            display = null;
            try {
                // If creation throws, display stays null while displayData holds the new data. The
                // build is not tried again until the corpse data changes.
                display = data.create(level);
            } catch (RuntimeException ignored) {
                // An entity that will not rebuild client-side is simply not shown.
            }
            if (display != null) {
                // Snap to rest: fixed facing, no death or hurt pose.
                display.moveTo(worldPosition.getX() + 0.5, worldPosition.getY() + 1.0, worldPosition.getZ() + 0.5, 0, 0);
                display.setYRot(0);
                display.setXRot(0);
                // The previous-tick rotations are zeroed too, since the renderer blends between
                // previous and current values.
                display.xRotO = 0;
                display.yRotO = 0;
                if (display instanceof net.minecraft.world.entity.LivingEntity living) {
                    living.yHeadRotO = 0;
                    living.yHeadRot = 0;
                    living.yBodyRotO = 0;
                    living.yBodyRot = 0;
                    living.deathTime = 0;
                    living.hurtTime = 0;
                }
            }
        }
        return display;
    }

    // -- persistence ------------------------------------------------------------------------------

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        if (!corpse.isEmpty()) tag.put("Corpse", corpse.save(registries));
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A missing key means an empty table.
        corpse = tag.contains("Corpse") ? ItemStack.parseOptional(registries, tag.getCompound("Corpse")) : ItemStack.EMPTY;
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // A fresh tag, not the saved one: it carries the corpse plus the three cut fields the menu
        // and the flinch read. ClientboundBlockEntityDataPacket.create sends this same tag.
        CompoundTag tag = new CompoundTag();
        if (!corpse.isEmpty()) tag.put("Corpse", corpse.save(registries));
        tag.putInt("LastCut", lastCut);
        tag.putBoolean("Whole", lastWhole);
        tag.putInt("Cuts", cuts);
        return tag;
    }

    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        // The first sync when a chunk loads and later update packets both go through readSync.
        readSync(tag, registries);
    }

    @Override
    public net.minecraft.network.protocol.Packet<net.minecraft.network.protocol.game.ClientGamePacketListener>
    getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public void onDataPacket(net.minecraft.network.Connection connection, ClientboundBlockEntityDataPacket packet,
                             HolderLookup.Provider registries) {
        readSync(packet.getTag(), registries);
    }

    private void readSync(CompoundTag tag, HolderLookup.Provider registries) {
        // A tag without a corpse clears the client's copy, which is how a removal reaches the
        // client.
        corpse = tag.contains("Corpse") ? ItemStack.parseOptional(registries, tag.getCompound("Corpse")) : ItemStack.EMPTY;
        lastCut = tag.getInt("LastCut");
        lastWhole = tag.getBoolean("Whole");
        int count = tag.getInt("Cuts");
        // The flinch needs an earlier sync, a changed counter and a real cut. Example: cuts going
        // from 3 to 4 with lastCut 2 sets flash to 10. A lay or removal resets lastCut to -1 and
        // leaves cuts alone, so it never flinches.
        if (synced && count != cuts && lastCut >= 0) {
            flash = 10;
        }
        cuts = count;
        synced = true;
    }

}
