/*
 * Runs the three-socket door of each whorl copy on the server: players set tokens into sockets or
 * take them back, and when all three sockets are filled the fight is woken through OldestFights
 * and the door opens. Opening and closing are animated. open and close queue a Motion in a static
 * list. tick, called with the server, then clears or restores door stones one horizontal row at a
 * time, discards drift displays and applies their delayed transform patches. The static lists
 * MOTIONS, DRIFTS and PENDING live only in memory, so settle rebuilds door blocks from the state
 * saved in WhorlCopies, and clear drops everything in flight. fightOver ends a fight: a win marks
 * the sockets spent, and a loss closes the door and returns the tokens once it is shut.
 */
package com.pelnovex.binding.backofsky;

import com.mojang.math.Transformation;
import com.pelnovex.binding.BindingMod;
import com.pelnovex.binding.advancement.ModTriggers;
import com.pelnovex.binding.backofsky.door.DoorSocketBlock;
import com.pelnovex.binding.backofsky.door.DoorSocketBlockEntity;
import com.pelnovex.binding.backofsky.door.DoorStoneBlock;
import com.pelnovex.binding.oldone.OldOne;
import com.pelnovex.binding.oldone.OldOneRecord;
import com.pelnovex.binding.oldone.OldOneRewards;
import com.pelnovex.binding.oldone.OldOneTokens;
import com.pelnovex.binding.oldone.oldest.OldestFights;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.joml.AxisAngle4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The Threefold Door.
 *
 * Each whorl copy has three sockets, one per Old One token. When all three are filled the fight
 * behind the door wakes and the door opens; a won fight spends the sockets, a lost one closes the
 * door and gives the tokens back.
 */
public final class ThreefoldDoor {
    private ThreefoldDoor() {}

    /** The order the sockets are numbered in. */
    public static final OldOne[] ORDER = {OldOne.YOG_SOTHOTH, OldOne.DREAMER, OldOne.MOTHER};

    /** Ticks for the door to open or close. */
    public static final int OPENING = 60;

    public static final int FRAGMENTS = 40;

    /**
     * Radius in blocks around the doorway centre within which a player who set no token still
     * joins the party in opened; it is compared squared, as 256.
     */
    private static final double PARTY = 16.0;

    /** Tag on drifting stone displays. */
    public static final String DRIFT_TAG = "binding_door_drift";

    /** The socket for a token, reading this build's {@link WhorlShape}. */
    public static BlockPos socket(int k, int seat) {
        // The seat selects a row of WhorlShape.SOCKETS whose first two entries are x and z offsets
        // from the copy centre; the socket always sits at y 64, the same height as bottom(), and
        // seat must index that array, as 0 to 2 do here.
        int[] s = WhorlShape.SOCKETS[seat];
        BlockPos c = WhorlLayout.centre(k);
        return new BlockPos(c.getX() + s[0], 64, c.getZ() + s[1]);
    }

    /**
     * Linear search of ORDER that returns -1 for a token not in it; spoke then does nothing, and
     * word falls to its default branch.
     */
    private static int indexOf(OldOne one) {
        for (int i = 0; i < ORDER.length; i++) {
            if (ORDER[i] == one) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Yields the socket block entity at pos, or null when there is none or it is of another type;
     * callers treat null as nothing to fill or empty.
     */
    private static @Nullable DoorSocketBlockEntity be(ServerLevel realm, BlockPos pos) {
        BlockEntity be = realm.getBlockEntity(pos);
        return be instanceof DoorSocketBlockEntity socket ? socket : null;
    }

    /**
     * A player sets a token into a door socket.
     */
    public static void set(ServerLevel realm, BlockPos pos, ServerPlayer player, InteractionHand hand) {
        // The checks run in a fixed order so the player gets the most specific refusal: no socket
        // or no token fails silently, then come the realm and copy, Peaceful, the wrong token,
        // held sockets, a spent socket, and last every other reason the socket cannot take a
        // token.
        BlockState state = realm.getBlockState(pos);
        if (!(state.getBlock() instanceof DoorSocketBlock socket)) {
            // not a socket, so there is nothing here to set anything into
            return;
        }

        ItemStack held = player.getItemInHand(hand);
        OldOne one = OldOneTokens.tokenOf(held);
        if (one == null) {
            return;
        }

        // copyAt gives a negative number for a position outside every copy, which is refused like
        // a position outside the realm.
        int k = WhorlLayout.copyAt(pos);
        if (!BackOfSky.isRealm(realm) || k < 0) {
            say(player, "message.binding.backofsky.socket_nothing");
            return;
        }

        // sockets refuse tokens on Peaceful
        if (realm.getDifficulty() == Difficulty.PEACEFUL) {
            say(player, "message.binding.backofsky.socket_peaceful");
            return;
        }

        // A wrong token is refused and stays in hand.
        if (socket.token() != one) {
            say(player, "message.binding.backofsky.socket_wrong");
            return;
        }

        // Gauntlet.socketsHeld is only asked when the copy has a record; a null record passes here
        // but is refused by the next combined check.
        WhorlCopies data = WhorlCopies.get(realm.getServer());
        WhorlCopies.Copy c = data.get(k);
        if (c != null && Gauntlet.socketsHeld(c)) {
            say(player, "message.binding.backofsky.sockets_held");
            return;
        }
        DoorSocketBlock.State now = state.getValue(DoorSocketBlock.STATE);
        if (now == DoorSocketBlock.State.SPENT) {
            say(player, "message.binding.backofsky.socket_spent");
            return;
        }
        // A socket takes a token only when it is EMPTY, the copy has a record, its door is shut
        // and no fight runs in that copy; any of these failing gives the same full message.
        if (now != DoorSocketBlock.State.EMPTY || c == null || c.doorOpen() || OldestFights.fighting(realm, k)) {
            say(player, "message.binding.backofsky.socket_full");
            return;
        }

        DoorSocketBlockEntity be = be(realm, pos);
        if (be == null) {
            return;
        }

        // one token from the held stack goes into the socket
        ItemStack token = held.split(1);
        be.hold(token, player.getUUID(), player.getGameProfile().getName());

        // Flag 3 notifies neighbours and sends the change to clients; the matching spoke of door
        // stones is then lit.
        realm.setBlock(pos, state.setValue(DoorSocketBlock.STATE, DoorSocketBlock.State.FILLED), 3);
        spoke(realm, k, one, true);

        // Counted after the state change so the new token is included; e.g. two sockets already
        // filled plus this one gives 3, which opens the door.
        int filled = filledCount(realm, k);
        settled(realm, k, one, filled, pos);

        // the third token opens the door
        if (filled == 3) {
            opened(realm, k, player);
        }
    }

    /** The short name of a token's socket, used in message keys. */
    static String word(OldOne one) {
        // Maps socket index 0 and 1 to their key fragments; every other index, including -1 for an
        // unknown token, gives "heart".
        return switch (indexOf(one)) {
            case 0 -> "globe";
            case 1 -> "pearl";
            default -> "heart";
        };
    }

    /** Turn one spoke's stones of one copy on or off. */
    static void spoke(ServerLevel realm, int k, OldOne one, boolean lit) {
        // No ready template, or a token outside ORDER, leaves the stones as they are.
        WhorlTemplate t = WhorlTemplate.ready();
        int seat = indexOf(one);
        if (t == null || seat < 0) {
            return;
        }
        DoorStoneBlock.Spoke which = DoorStoneBlock.Spoke.OF_SOCKET[seat];
        BlockPos c = WhorlLayout.centre(k);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Each door stone's chunk is loaded before it is read, and only stones of this spoke whose
        // LIT differs are rewritten, so repeated calls send no redundant updates.
        for (int i : t.doorStones()) {
            pos.set(c.getX() + t.dx(i), t.y(i), c.getZ() + t.dz(i));
            realm.getChunk(pos);
            BlockState s = realm.getBlockState(pos);
            if (s.is(WhorlBlocks.DOOR_STONE.get())
                    && s.getValue(DoorStoneBlock.SPOKE) == which
                    && s.getValue(DoorStoneBlock.LIT) != lit) {
                realm.setBlock(pos, s.setValue(DoorStoneBlock.LIT, lit), Block.UPDATE_CLIENTS);
            }
        }
    }

    /**
     * Counts, out of copy k's three socket positions, those still holding a DoorSocketBlock in
     * FILLED state, giving 0 to 3.
     */
    private static int filledCount(ServerLevel realm, int k) {
        int n = 0;
        for (int i = 0; i < 3; i++) {
            BlockState s = realm.getBlockState(socket(k, i));
            if (s.getBlock() instanceof DoorSocketBlock && s.getValue(DoorSocketBlock.STATE) == DoorSocketBlock.State.FILLED) {
                n++;
            }
        }
        return n;
    }

    private static void settled(ServerLevel realm, int k, OldOne one, int filled, BlockPos pos) {
        SoundEvent sound;
        int event;
        String effect;
        // Each token picks its sound, the sky event id sent to the copy (globe 0, pearl 1, heart
        // 2) and its effect message; the default branch covers MOTHER.
        switch (one) {
            case YOG_SOTHOTH -> {
                sound = WhorlSounds.SOCKET_GLOBE.get();
                event = 0;
                effect = "message.binding.backofsky.set_globe";
            }
            case DREAMER -> {
                sound = WhorlSounds.SOCKET_PEARL.get();
                event = 1;
                effect = "message.binding.backofsky.set_pearl";
            }
            default -> {
                sound = WhorlSounds.SOCKET_HEART.get();
                event = 2;
                effect = "message.binding.backofsky.set_heart";
            }
        }
        // A volume above 1 widens how far the sound carries, so the whole copy near the socket
        // hears it.
        realm.playSound(null, pos, sound, SoundSource.BLOCKS, 3.0F, 1.0F);

        // yog-sothoth's token also makes the stars blink
        if (one == OldOne.YOG_SOTHOTH) {
            // Played 40 blocks above the socket at volume 16 so it carries across the copy as a
            // sky sound.
            realm.playSound(null, pos.above(40),
                    WhorlSounds.STARS_BLINK.get(), SoundSource.AMBIENT, 16.0F, 1.0F);
        }
        WhorlSkyPayload.toCopy(realm, k, event, pos);

        // The line joins three keys: the settling of this token, a voice keyed by the count capped
        // at 3, then the effect; e.g. a second filled socket gives voice_2. It goes to every
        // player in copy k.
        MutableComponent line = Component.translatable("message.binding.backofsky." + "settles_" + word(one));
        line = line.append(" ").append(Component.translatable("message.binding." + "backofsky.voice_" + Math.min(3, filled)));
        line = line.append(" ").append(Component.translatable(effect));
        tellCopy(realm, k, line.withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
    }

    private static void opened(ServerLevel realm, int k, ServerPlayer opener) {
        // Setters are read in socket order 0 to 2, with null where a socket has no block entity.
        UUID[] setters = new UUID[3];
        List<ServerPlayer> party = new ArrayList<>();
        BlockPos door = WhorlLayout.doorway(k);
        for (int i = 0; i < 3; i++) {
            DoorSocketBlockEntity be = be(realm, socket(k, i));
            setters[i] = be == null ? null : be.setter();
        }
        // A non-spectator player standing in copy k joins the party if they set one of the tokens
        // or stand within PARTY blocks of the doorway centre; e.g. a player 20 blocks away who set
        // nothing is left out.
        for (ServerPlayer p : realm.players()) {
            if (WhorlLayout.copyAt(p.blockPosition()) != k || p.isSpectator()) {
                continue;
            }
            boolean setter = false;
            for (UUID s : setters) {
                if (p.getUUID().equals(s)) {
                    setter = true;
                }
            }
            if (!setter && !(p.distanceToSqr(Vec3.atCenterOf(door)) < PARTY * PARTY)) {
                continue;
            }
            party.add(p);
        }
        // The opener is always added, even when standing outside the copy or spectating.
        if (!party.contains(opener)) {
            party.add(opener);
        }

        boolean woke;
        // An exception from wake is logged and treated as a failed wake, so the tokens stay in
        // their sockets and the door stays shut.
        try {
            woke = OldestFights.wake(realm, k, opener, party, setters);
        } catch (RuntimeException e) {
            BindingMod.LOGGER.error("The fight behind the Threefold Door of copy {} failed to wake", k, e);
            woke = false;
        }

        if (!woke) {
            tellCopy(realm, k, Component.translatable("message.binding.backofsky.not_stirring")
                    .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
            return;
        }

        WhorlCopies data = WhorlCopies.get(realm.getServer());
        WhorlCopies.Copy c = data.get(k);
        // Only a copy in OPEN moves to FIGHT; a copy in any other state keeps its state.
        if (c != null && c.state() == WhorlCopies.State.OPEN) {
            data.setState(c, WhorlCopies.State.FIGHT);
        }

        // Sky event 3 and the stopping song go to the copy, then open starts the animation and
        // sets doorOpen; the advancement trigger fires for the opener last.
        WhorlSkyPayload.toCopy(realm, k, 3, door);
        realm.playSound(null, door.above(7), WhorlSounds.SONG_STOPS.get(), SoundSource.AMBIENT, 16.0F, 1.0F);
        tellCopy(realm, k, Component.translatable("message.binding.backofsky.song_stops")
                .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
        open(realm, k);
        ModTriggers.fire(opener, "whorl_song_stops");
    }

    /** A setter takes their own token back out of a socket. */
    public static void takeBack(ServerLevel realm, BlockPos pos, ServerPlayer player) {
        BlockState state = realm.getBlockState(pos);
        DoorSocketBlockEntity be = be(realm, pos);
        // A missing block entity or any state other than FILLED falls back to describing the
        // socket.
        if (be == null || state.getValue(DoorSocketBlock.STATE) != DoorSocketBlock.State.FILLED) {
            describe(realm, pos, player);
            return;
        }

        int k = WhorlLayout.copyAt(pos);
        // A position outside every copy gives no record, so only the setter check below applies
        // there.
        WhorlCopies.Copy c = k < 0 ? null : WhorlCopies.get(realm.getServer()).get(k);
        if (c != null && c.doorOpen()) {
            say(player, "message.binding.backofsky.socket_held");
            return;
        }
        // Only the recorded setter may remove the token; a null setter never matches.
        if (!player.getUUID().equals(be.setter())) {
            say(player, "message.binding.backofsky.socket_not_yours");
            return;
        }

        // takeOut empties the block entity and hands back the token, which reaches the player
        // after the socket is set EMPTY and its spoke is darkened.
        ItemStack token = be.takeOut();
        realm.setBlock(pos, state.setValue(DoorSocketBlock.STATE, DoorSocketBlock.State.EMPTY), 3);
        if (state.getBlock() instanceof DoorSocketBlock socket) {
            spoke(realm, k, socket.token(), false);
        }
        OldOneRewards.give(player, token);
        say(player, "message.binding.backofsky.taken_back");
    }

    /** Tells the player what a socket holds or waits for. */
    public static void describe(ServerLevel realm, BlockPos pos, ServerPlayer player) {
        BlockState state = realm.getBlockState(pos);
        if (!(state.getBlock() instanceof DoorSocketBlock socket)) {
            return;
        }
        DoorSocketBlockEntity be = be(realm, pos);
        // EMPTY names the token it waits for, FILLED names the setter (or "?" without a block
        // entity), and SPENT says so; all go to the action bar.
        switch (state.getValue(DoorSocketBlock.STATE)) {
            case EMPTY -> say(player, "message.binding.backofsky.socket_waits_" + word(socket.token()));
            case FILLED -> player.displayClientMessage(Component.translatable(
                    "message.binding.backofsky.socket_holds", be == null ? "?" : be.setterName())
                    .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC), true);
            case SPENT -> say(player, "message.binding.backofsky.socket_spent");
            default -> {
            }
        }
    }

    /**
     * The fight behind a copy's Threefold Door is over.
     *
     * A win takes the tokens out of the sockets and marks them spent. A loss returns the copy to
     * OPEN, closes the door and gives the tokens back once it is shut.
     */
    public static void fightOver(ServerLevel realm, int k, boolean won) {
        WhorlCopies data = WhorlCopies.get(realm.getServer());
        WhorlCopies.Copy c = data.get(k);

        if (won) {
            // On a win each socket's token is taken out and not kept, so the tokens are consumed;
            // the state becomes SPENT only where a socket block still stands, and doorOpen is left
            // as it is, so the door stays open.
            for (int i = 0; i < 3; i++) {
                BlockPos pos = socket(k, i);
                BlockState s = realm.getBlockState(pos);
                // a win empties each socket and marks it spent
                DoorSocketBlockEntity be = be(realm, pos);
                if (be != null) {
                    be.takeOut();
                }
                if (s.getBlock() instanceof DoorSocketBlock) {
                    realm.setBlock(pos, s.setValue(DoorSocketBlock.STATE, DoorSocketBlock.State.SPENT), 3);
                    if (be != null) {
                        be.touched();
                    }
                }
            }
            tellCopy(realm, k, Component.translatable("message.binding.backofsky.spent")
                    .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
        } else {
            // On a loss a copy in FIGHT returns to OPEN, sky event 8 goes out, and close runs with
            // giveBack so the tokens return only after the last row is restored in done.
            if (c != null && c.state() == WhorlCopies.State.FIGHT) {
                data.setState(c, WhorlCopies.State.OPEN);
            }
            WhorlSkyPayload.toCopy(realm, k, 8, WhorlLayout.doorway(k));
            close(realm, k, true);
        }
    }

    /** Send every token in a copy's sockets back to its setter. */
    static void giveBackAll(ServerLevel realm, int k, String line) {
        // Each socket's chunk is loaded first. A socket with no block entity or an empty token is
        // skipped, and the setter is read before takeOut clears it.
        MinecraftServer server = realm.getServer();
        for (int i = 0; i < 3; i++) {
            BlockPos pos = socket(k, i);
            realm.getChunk(pos);   // make sure the socket is loaded
            BlockState s = realm.getBlockState(pos);
            DoorSocketBlockEntity be = be(realm, pos);
            if (be == null || be.token().isEmpty()) {
                continue;
            }
            UUID setter = be.setter();
            ItemStack token = be.takeOut();
            // Only a FILLED socket resets to EMPTY and darkens its spoke, so a SPENT socket stays
            // spent while any token it still holds is returned.
            if (s.getBlock() instanceof DoorSocketBlock socket && s.getValue(DoorSocketBlock.STATE) == DoorSocketBlock.State.FILLED) {
                realm.setBlock(pos, s.setValue(DoorSocketBlock.STATE, DoorSocketBlock.State.EMPTY), 3);
                spoke(realm, k, socket.token(), false);
            }
            giveTo(server, setter, token, line);
        }
    }

    /** A set token goes back to whoever set it. */
    private static void giveTo(MinecraftServer server, @Nullable UUID setter, ItemStack token, String line) {
        if (token.isEmpty()) {
            return;
        }
        // An online setter gets the token and a chat line; a null setter only causes a warning and
        // the token is dropped; an offline setter gets it saved under an "items" list in their
        // OldOneRecord entry.
        ServerPlayer online = setter == null ? null : server.getPlayerList().getPlayer(setter);
        if (online != null) {
            OldOneRewards.give(online, token);
            online.displayClientMessage(Component.translatable(line).withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC), false);
            return;
        }
        if (setter == null) {
            // no setter was recorded
            BindingMod.LOGGER.warn("A {} in the Threefold Door had nobody to go back to", token);
            return;
        }
        // The setter is offline: leave the token in their record.
        CompoundTag left = new CompoundTag();
        ListTag items = new ListTag();
        items.add(token.save(server.registryAccess()));
        left.put("items", items);
        OldOneRecord.get(server).leaveFor(setter, left);
    }

    /**
     * One door animation in progress for copy k: began is the game tick it started, rows counts
     * the rows already moved, and giveBack only matters for a closing.
     */
    private static final class Motion {
        final int k;
        final boolean opening;
        final long began;
        int rows;
        final boolean giveBack;

        Motion(int k, boolean opening, long began, boolean giveBack) {
            this.k = k;
            this.opening = opening;
            this.began = began;
            this.giveBack = giveBack;
        }
    }

    /**
     * Held in memory only; there is at most one Motion per copy, because open and close each
     * remove that copy's earlier motion first.
     */
    private static final List<Motion> MOTIONS = new ArrayList<>();
    private static final List<Drift> DRIFTS = new ArrayList<>();

    /** The rows the door face spans. */
    private static int top() {
        // The door spans y 64 to 78 inclusive, which is 15 rows.
        return 78;
    }

    private static int bottom() {
        return 64;
    }

    /** Begin opening copy k's door. */
    static void open(ServerLevel realm, int k) {
        // The saved flag is set first and any closing in progress is replaced; rows it already
        // restored are cleared again as the opening reaches them.
        WhorlCopies data = WhorlCopies.get(realm.getServer());
        WhorlCopies.Copy c = data.get(k);
        if (c != null) {
            data.doorOpen(c, true);
        }
        MOTIONS.removeIf(m -> m.k == k);
        MOTIONS.add(new Motion(k, true, realm.getGameTime(), false));
        WhorlSkyPayload.toCopy(realm, k, 7, WhorlLayout.doorway(k));
        realm.playSound(null, WhorlLayout.doorway(k).above(7),
                WhorlSounds.DOOR_OPEN.get(), SoundSource.BLOCKS, 8.0F, 1.0F);
    }

    /** Begin closing it, and if asked, hand the held tokens back when it is shut. */
    static void close(ServerLevel realm, int k, boolean giveBack) {
        // Replaces any opening in progress; doorOpen stays true until done runs after the last
        // row.
        MOTIONS.removeIf(m -> m.k == k);
        MOTIONS.add(new Motion(k, false, realm.getGameTime(), giveBack));
        realm.playSound(null, WhorlLayout.doorway(k).above(7),
                WhorlSounds.DOOR_CLOSE.get(), SoundSource.BLOCKS, 8.0F, 1.0F);
    }

    /** Advance every motion by game time, and remove drifts whose time is up. */
    static void tick(MinecraftServer server) {
        // Patches due this tick are applied before the motions run. Motions only advance with a
        // ready template, but because due is computed from elapsed time they catch up on a later
        // tick.
        ServerLevel realm = server.getLevel(BackOfSky.LEVEL);
        if (realm == null) {
            return;
        }
        long now = realm.getGameTime();
        startDrifts(realm);
        WhorlTemplate t = WhorlTemplate.ready();

        if (t != null) {
            Iterator<Motion> it = MOTIONS.iterator();
            while (it.hasNext()) {
                Motion m = it.next();
                // rows spread evenly over OPENING ticks; the first row moves at once
                int rows = top() - bottom() + 1;
                // With 15 rows over OPENING 60 ticks: 0 ticks elapsed gives 1 row, 4 ticks give
                // 4*15/60+1 = 2, and 56 ticks give 15, the cap. Openings work down from y 78 and
                // closings up from y 64.
                int due = (int) Math.min(rows, (now - m.began) * rows / OPENING + 1);
                while (m.rows < due) {
                    int y = m.opening ? top() - m.rows : bottom() + m.rows;
                    row(realm, t, m.k, y, m.opening);
                    m.rows++;
                }
                // A finished motion is removed, and only a closing runs done, which clears
                // doorOpen and may give the tokens back.
                if (m.rows >= rows) {
                    it.remove();
                    if (!m.opening) {
                        done(realm, m);
                    }
                }
            }
        }

        // Each drift display is discarded once its until tick is reached; if the entity is already
        // gone it is just forgotten.
        Iterator<Drift> it = DRIFTS.iterator();
        while (it.hasNext()) {
            Drift d = it.next();
            if (now < d.until) {
                continue;
            }
            it.remove();
            Entity e = realm.getEntity(d.entity);
            if (e != null) {
                e.discard();
            }
        }
    }

    /** One horizontal slice of the door. */
    private static void row(ServerLevel realm, WhorlTemplate t, int k, int y, boolean opening) {
        // Template offsets are placed relative to copy k's centre, and only stones whose template
        // y equals this row are touched.
        BlockPos o = WhorlLayout.centre(k);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // where drifting stones gather
        Vec3 heart = Vec3.atCenterOf(o).add(0.0, 8.0, 0.0);
        int[] stones = t.doorStones();
        for (int n = 0; n < stones.length; n++) {
            int i = stones[n];
            if (t.y(i) != y) {
                continue;
            }
            pos.set(o.getX() + t.dx(i), y, o.getZ() + t.dz(i));
            // Stones at template dz 47 form the outer face; only these make particles or drift,
            // and settle loads the chunk at the same offset.
            boolean face = t.dz(i) == 47;
            if (opening) {
                // Opening removes only blocks that are still door stones and leaves anything else
                // in place.
                BlockState was = realm.getBlockState(pos);
                if (!was.is(WhorlBlocks.DOOR_STONE.get())) {
                    continue;
                }
                // the real block goes; a display entity may carry a copy of it away
                realm.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                if (face) {
                    realm.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, was),
                            pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.9, 5, 0.3, 0.3, 0.15, 0.08);
                    // about one face stone in four drifts toward the heart
                    if (Math.floorMod(t.dx(i) * 7 + y * 3, 4) == 0) {
                        drift(realm, pos.immutable(), was, heart);
                    }
                }
            } else {
                // Closing writes the template's state, and only into air, so blocks placed in the
                // gap are not overwritten.
                BlockState s = t.state(i);
                // a marked copy shows its mark in place of the hub
                WhorlCopies.Copy c = WhorlCopies.get(realm.getServer()).get(k);
                // A marked copy gets MARK in place of HUB on those stones.
                if (c != null && c.marked() && s.getValue(DoorStoneBlock.SPOKE) == DoorStoneBlock.Spoke.HUB) {
                    s = s.setValue(DoorStoneBlock.SPOKE, DoorStoneBlock.Spoke.MARK);
                }
                if (realm.getBlockState(pos).isAir()) {
                    realm.setBlock(pos, s, Block.UPDATE_CLIENTS);
                    if (face) {
                        realm.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, s),
                                pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.9, 2, 0.3, 0.3, 0.1, 0.02);
                    }
                }
            }
        }
    }

    /**
     * One stone leaves the face as a {@link Display.BlockDisplay} and drifts toward the heart,
     * turning as it goes.
     */
    private static void drift(ServerLevel realm, BlockPos from, BlockState stone, Vec3 heart) {
        // create may return null, and then the stone simply vanishes with no display.
        Display.BlockDisplay d = EntityType.BLOCK_DISPLAY.create(realm);
        if (d == null) {
            return;
        }
        // The display starts at the stone's lower corner, and its fields are set by merging NBT
        // into its saved data.
        d.moveTo(from.getX(), from.getY(), from.getZ(), 0.0F, 0.0F);
        d.addTag(DRIFT_TAG);

        CompoundTag start = new CompoundTag();
        start.put("block_state", NbtUtils.writeBlockState(stone));
        start.putFloat("view_range", 4.0F);
        // a large culling box, so the display stays visible while it moves and turns
        start.putFloat("width", 64.0F);
        start.putFloat("height", 32.0F);
        // fixed brightness, carried rather than read off where it sits
        CompoundTag bright = new CompoundTag();
        bright.putInt("block", 12);
        bright.putInt("sky", 0);
        start.put("brightness", bright);
        merge(d, start);
        realm.addFreshEntity(d);

        // Jitter so a row doesn't fly as one; the spin is small.
        Vec3 to = heart.subtract(Vec3.atLowerCornerOf(from))
                .add(realm.getRandom().nextGaussian() * 3.0, realm.getRandom().nextGaussian() * 3.0, 0.0);
        float spin = (float) (realm.getRandom().nextGaussian() * 2.5);
        Vector3f axis = new Vector3f((float) realm.getRandom().nextGaussian(),
                (float) realm.getRandom().nextGaussian(), (float) realm.getRandom().nextGaussian());
        // A near-zero random axis falls back to straight up, so normalize never divides by almost
        // nothing.
        if (axis.lengthSquared() < 1.0e-4F) {
            axis.set(0.0F, 1.0F, 0.0F);
        }
        axis.normalize();
        // The end transform moves the stone to the heart, turns it by spin radians about axis and
        // scales it to zero, so it shrinks away while flying.
        Transformation end = new Transformation(
                new Vector3f((float) to.x + 0.5F, (float) to.y + 0.5F, (float) to.z + 0.5F),
                new Quaternionf(new AxisAngle4f(spin, axis)),
                new Vector3f(0, 0, 0), new Quaternionf());

        // The move is applied two ticks after spawning, so it interpolates from the start state.
        CompoundTag moving = new CompoundTag();
        // If encoding fails, the patch carries only the interpolation fields.
        Transformation.EXTENDED_CODEC.encodeStart(NbtOps.INSTANCE, end).result().ifPresent(tag -> moving.put("transformation", tag));
        // The move lasts 80 ticks, starting 2 ticks after spawn, so it ends at tick 82, and the
        // drift is discarded at tick 90.
        moving.putInt("interpolation_duration", 80);
        moving.putInt("start_interpolation", 0);
        PENDING.add(new Pending(d.getUUID(), realm.getGameTime() + 2L, moving));

        DRIFTS.add(new Drift(d.getUUID(), realm.getGameTime() + 90L));
    }

    /** A patch to apply to a drifting entity at a given tick. */
    private record Pending(UUID entity, long at, CompoundTag patch) {}

    /**
     * Filled by drift and drained by startDrifts, which tick calls.
     */
    private static final List<Pending> PENDING = new ArrayList<>();

    /** Starting the move. */
    private static void startDrifts(ServerLevel realm) {
        // Each patch whose tick has come is applied once and removed; if its entity is not found,
        // the patch is lost.
        long now = realm.getGameTime();
        Iterator<Pending> it = PENDING.iterator();
        while (it.hasNext()) {
            Pending p = it.next();
            if (now < p.at) {
                continue;
            }
            it.remove();
            Entity e = realm.getEntity(p.entity);
            if (e != null) {
                merge(e, p.patch);
            }
        }
    }

    /**
     * Saves the entity's full data, overlays the patch keys and loads the result back, which is
     * how the display fields are changed here.
     */
    private static void merge(Entity e, CompoundTag patch) {
        CompoundTag full = e.saveWithoutId(new CompoundTag());
        full.merge(patch);
        e.load(full);
    }

    /** A drift display and the tick it is removed at. */
    private record Drift(UUID entity, long until) {}

    /** The door is shut. */
    private static void done(ServerLevel realm, Motion m) {
        // Runs only when a closing finishes: doorOpen is cleared, and with giveBack the tokens go
        // back and the copy is told the door is whole.
        WhorlCopies data = WhorlCopies.get(realm.getServer());
        WhorlCopies.Copy c = data.get(m.k);
        if (c != null) {
            data.doorOpen(c, false);
        }
        if (m.giveBack) {
            giveBackAll(realm, m.k, "message.binding.backofsky.door_gives_back");
            tellCopy(realm, m.k, Component.translatable("message.binding.backofsky.door_whole")
                    .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
        }
    }

    /**
     * Make every copy's door match its saved state at once, without any animation.
     */
    static void settle(ServerLevel realm) {
        // Nothing changes without a ready template; only copies from openCopies are visited, and
        // those still BUILDING are skipped.
        WhorlTemplate t = WhorlTemplate.ready();
        if (t == null) {
            return;
        }
        WhorlCopies data = WhorlCopies.get(realm.getServer());
        for (WhorlCopies.Copy c : data.openCopies()) {
            // a copy still being built has no door yet
            if (c.state() == WhorlCopies.State.BUILDING) {
                continue;
            }
            // load the door's chunk
            BlockPos c0 = WhorlLayout.centre(c.k);
            realm.getChunk(c0.offset(0, 0, 47));
            // the door stays open only while the copy is past OPEN
            boolean open = c.doorOpen() && c.state() != WhorlCopies.State.OPEN;
            // All rows are set at once from bottom to top, with no motion queued; opening rows can
            // still spawn drifts for face stones still standing.
            for (int y = bottom(); y <= top(); y++) {
                row(realm, t, c.k, y, open);
            }
            // a door left open outside a fight is closed and its tokens are given back
            if (c.doorOpen() && !open) {
                data.doorOpen(c, false);
                giveBackAll(realm, c.k, "message.binding.backofsky.door_gives_back");
            }
        }
    }

    /** Forget everything in flight. */
    static void clear() {
        // Motions dropped here never reach done, so settle is what brings the door blocks and
        // tokens back into line with saved state.
        MOTIONS.clear();
        DRIFTS.clear();
        PENDING.clear();
    }

    private static void say(ServerPlayer player, String key) {
        // Action-bar message in the door's grey italic style.
        player.displayClientMessage(Component.translatable(key).withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC), true);
    }

    static void tellCopy(ServerLevel realm, int k, Component line) {
        // Chat line to every player standing in copy k.
        for (ServerPlayer p : realm.players()) {
            if (WhorlLayout.copyAt(p.blockPosition()) == k) {
                p.displayClientMessage(line, false);
            }
        }
    }

    static @Nullable ServerLevel realm() {
        // Null when no server is running or the realm level does not exist.
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return server == null ? null : server.getLevel(BackOfSky.LEVEL);
    }
}
