package com.pelnovex.binding.oldone.oldest;
import com.pelnovex.binding.backofsky.WhorlLayout;
import com.pelnovex.binding.backofsky.kin.ChanterEntity;
import com.pelnovex.binding.backofsky.kin.SkyKin;
import com.pelnovex.binding.oldone.OldOneDamage;
import com.pelnovex.binding.oldone.Participants;

import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public class OldestEntity extends Monster {

    private static final ResourceLocation ATTENDANT =
            ResourceLocation.fromNamespaceAndPath("binding", "oldest_attendant");

    /** Angle, around the centre, that the current seethe boils from. */
    private static final EntityDataAccessor<Float> DATA_SEETHE =
            SynchedEntityData.defineId(OldestEntity.class, EntityDataSerializers.FLOAT);
    /** Tick at which the current seethe began; {@code -1000} = not seething. */
    private static final EntityDataAccessor<Long> DATA_SEETHE_AT =
            SynchedEntityData.defineId(OldestEntity.class, EntityDataSerializers.LONG);

    /** Bits 0-5: chanter i is playing; bits 6-11: key i is held by a player; bits 12-17: pipe i is rising. */
    private static final EntityDataAccessor<Integer> DATA_KEYS =
            SynchedEntityData.defineId(OldestEntity.class, EntityDataSerializers.INT);

    /** Who is taking part in the fight. */
    private final Participants participants = new Participants(48.0, 600);

    /** The copy this room is; {@code -1} until set. */
    private int copy = -1;
    /** How far the rise has come; pushed up whenever a chanter is lost. */
    private float riseNow;

    // one chanter per pipe; gone once it has fallen or left
    private final UUID[] chanters = new UUID[6];
    /** Ticks until the chanter in a pipe steps out, {@code 0} = idle, {@code -1} = waiting while a player holds the key. */
    private final int[] rising = new int[6];

    // the players holding each key
    private final java.util.UUID[] keeper = new java.util.UUID[6];
    /** The tick until which each held key stays held. */
    private final long[] keptUntil = new long[6];

    // the seethe - the welter the Oldest raises against a marked player
    private int seetheLeft = -1;
    @Nullable private java.util.UUID seetheMark;
    private final java.util.List<java.util.UUID> welters = new java.util.ArrayList<>();
    private final ChanterDefense defense = new ChanterDefense(this);
    /** Whether each pipe had a chanter home the last tick it was checked. */
    private final boolean[] wasHome = new boolean[6];
    /** Whether a routed chanter was also playing its piece when it left. */
    private final boolean[] wasPlaying = new boolean[6];
    /**
     * Chanter health scales with fighting - 1, so the default of 1 adds none.
     */
    private int fighting = 1;

    /** The reach, as one player under it feels it. */
    private static final class Hold {
        float meter;
        float sent;
        int hitIn;
        boolean told;
    }

    private final Map<java.util.UUID, Hold> holds = new java.util.HashMap<>();

    /**
     * Where a player is standing against the reach: {@code 2} inside the body or on the floor below it,
     * {@code 1} under the island, {@code 0} outside.
     */
    int domainAt(Entity p) {
        Vec3 c = centre();
        Vec3 b = bodyCentre(0f);
        double dx = p.getX() - c.x;
        double dz = p.getZ() - c.z;
        double r = Math.sqrt(dx * dx + dz * dz);
        double dy = p.getY() - c.y;

        // Anything beyond 34 flat, more than 16 below or more than 30 above the centre is outside,
        // whatever the checks below would say.
        if (r > 34.0 || dy < -16 || dy > 30) return 0;

        // inside the body
        double rad = radius(0f);
        double mid = p.getY() + p.getBbHeight() * 0.5 - b.y;
        // The body is a sphere of radius rad and mid is the player's midpoint height above its
        // centre. The slice at that height has radius sqrt(rad² - mid²), less a 1.5 margin. For
        // example, rad 10 and mid 6 give a slice of 8, so r below 6.5 counts as inside.
        if (Math.abs(mid) < rad && r < Math.sqrt(rad * rad - mid * mid) - 1.5) return 2;

        // the floor beneath it
        if (r < 16.8 && dy < 3.0) return 2;
        // under the island
        if (dy < -0.5 && r < 33) return 1;
        return 0;
    }

    private void domain(ServerLevel level) {
        OldestTuning t = OldestTuning.get();
        for (ServerPlayer p : level.players()) {
            if (!p.isAlive() || p.isSpectator() || p.isCreative()) continue;
            int where = domainAt(p);
            Hold h = holds.get(p.getUUID());
            if (where == 0 && h == null) continue;
            if (h == null) holds.put(p.getUUID(), h = new Hold());

            // inside jumps the meter to the grace line at once, under the island fills it a tick at a
            // time, outside drains it; capped at four times the grace
            if (where == 2) h.meter = Math.max(h.meter, t.domainGrace()) + t.domainUnder();
            else if (where == 1) h.meter += 1f;
            else h.meter = Math.max(0f, h.meter - t.domainDecay());
            h.meter = Math.min(h.meter, t.domainGrace() * 4f);

            // The warning is given once per Hold. A hold that drains and is dropped starts again
            // with told false.
            if (where > 0 && !h.told && h.meter >= t.domainGrace() * 0.4f) {
                h.told = true;
                p.displayClientMessage(warn("message.binding.oldest.reach",
                        ChatFormatting.LIGHT_PURPLE), true);
            }

            if (where > 0 && h.meter > t.domainGrace()) {
                // hitIn is zeroed whenever the meter is at or below the grace, so the first tick
                // past the grace hurts at once. After that, a hit lands every 20 ticks.
                if (--h.hitIn <= 0) {
                    h.hitIn = 20;
                    // damage grows with how far past the grace the meter is
                    float dmg = Math.min(t.domainMost(),
                            t.domainStep() * (1 + (int) ((h.meter - t.domainGrace()) / 20f)));
                    p.hurt(OldOneDamage.source(level, OldestDamage.REACH, this), dmg * OldOneDamage.scale(level));
                    fx(level, REACH_DUST, p.getX(), p.getY() + 0.8, p.getZ(), 14, 0.4, 0.6, 0.4, 0.02);
                }
            } else {
                h.hitIn = 0;
            }

            // the meter the HUD shows, sent only when it has moved enough or just emptied
            float shown = h.meter / t.domainGrace();
            if (Math.abs(shown - h.sent) > 0.04f || (shown <= 0f && h.sent > 0f)) {
                h.sent = shown;
                OldestReachPayload.send(p, shown);
            }
        }

        // drop holds of players who have left, died or drained, clearing their HUD
        if (tickCount % 40 == 0) {
            holds.entrySet().removeIf(e -> {
                var p = level.getServer().getPlayerList().getPlayer(e.getKey());
                // A player in another level, dead or drained loses the hold. Those still online
                // get a final 0 so their HUD empties.
                if (p == null || p.level() != level || !p.isAlive() || e.getValue().meter <= 0f) {
                    if (p != null) OldestReachPayload.send(p, 0f);
                    return true;
                }
                return false;
            });
        }
    }

    private void letGo(ServerLevel level) {
        // release everything the fight holds on the arena and on players
        defense.stopAll(level);
        clearMoorings();
        endStrike();
        raiseSections(level);
        // The HUD is cleared for every tracked player before the map is emptied.
        for (var id : holds.keySet()) {
            var p = level.getServer().getPlayerList().getPlayer(id);
            if (p != null) OldestReachPayload.send(p, 0f);
        }
        holds.clear();
    }
    private static final DustParticleOptions REACH_DUST =
            new DustParticleOptions(new org.joml.Vector3f(0.32f, 0.12f, 0.5f), 1.6f);
    private static final double VOICES_HEARD = 200.0;

    @Nullable
    Mob chanterAt(ServerLevel level, int i) {
        if (chanters[i] == null) return null;
        Entity e = level.getEntity(chanters[i]);
        return e instanceof Mob m && m.isAlive() ? m : null;
    }

    boolean keptBy(int i) {
        return keeper[i] != null && keptUntil[i] >= now();
    }


    /** Whether a player now holds one of the keys. */
    public boolean playing(Player player) {
        for (int i = 0; i < 6; i++)
            if (player.getUUID().equals(keeper[i]) && keptUntil[i] >= now()) return true;
        return false;
    }

    /** Checks the chanters and key holders of each pipe, runs the rising, and syncs the key mask. */
    private void keys(ServerLevel level, boolean fight) {
        OldestTuning.get();
        int mask = 0;
        for (int i = 0; i < 6; i++) {

            Mob chanter = null;
            if (chanters[i] != null) {
                Entity e = level.getEntity(chanters[i]);
                if (e instanceof Mob m && m.isAlive()) chanter = m;
                // a dead chanter, or a missing one once the fight has run past its first 100 ticks,
                // counts as lost
                else if (e != null || (fight && tickCount >= 100)) {
                    chanters[i] = null;
                    if (fight) chanterCut(level, i, wasHome[i], wasPlaying[i]);
                    wasHome[i] = false;
                    wasPlaying[i] = false;
                } else if (tickCount >= 100 && tickCount % 200 == 0) chanters[i] = null;
            }
            if (chanter != null && SkyKin.playing(chanter)) mask |= 1 << i;

            if (chanter instanceof ChanterEntity ce) ce.setKey(i);

            // These are recorded after the loss check so that the next tick's check sees this
            // tick's state.
            wasHome[i] = chanter != null && !defense.away(i);
            wasPlaying[i] = wasHome[i] && SkyKin.playing(chanter);

            if (keptBy(i)) {
                var p = level.getServer().getPlayerList().getPlayer(keeper[i]);
                // A holder keeps the key only while online, alive, in this level, within 6 blocks
                // of the key's centre (36 = 6²) and not engulfed.
                var here = p != null && p.isAlive() && p.level() == level
                        && p.distanceToSqr(Vec3.atCenterOf(keyPos(i))) <= 36.0
                        && !SkyKin.engulfed(p);
                if (here) mask |= 1 << (6 + i);
                else keeper[i] = null;
            }
            if (rising[i] != 0) {
                mask |= 1 << (12 + i);
                if (rising[i] > 0) rising[i]--;
                // When the countdown ends, a chanter already home finishes the rising. A held key
                // parks the pipe at -1, which is never decremented. Otherwise the chanter steps
                // out.
                if (rising[i] <= 0) {
                    if (keptBy(i) || chanter != null) {
                        // a chanter already here ends the rising; a held key makes it wait
                        rising[i] = chanter != null ? 0 : -1;
                    } else {
                        rising[i] = 0;
                        stepOut(level, i);
                    }
                }
                if (rising[i] > 0 && rising[i] % 6 == 0) pipeMotes(level, i);
            }
        }
        // The key mask is only written when it changes.
        if (mask != keysMask()) entityData.set(DATA_KEYS, mask);

        // once a second, restart the rising of waiting pipes whose key is no longer held
        if (fight && tickCount % 20 == 0) {
            for (int i = 0; i < 6; i++) {
                // Setting 1 rather than the full rise lets the next tick's countdown reach 0 and
                // step the chanter out at once, unless the key is taken again.
                if (rising[i] < 0 && !keptBy(i)) rising[i] = 1;
            }
        }
    }

    private void stepOut(ServerLevel level, int i) {
        BlockPos c = WhorlLayout.centre(copy);
        Vec3 from = new Vec3(c.getX() + RoundTemplate.PIPE[i][0] + 0.5, c.getY() + 0,
                c.getZ() + RoundTemplate.PIPE[i][1] + 0.5);

        // out of the pipe, headed for its post
        BlockPos post = postPos(i);
        Mob m = SkyKin.chanter(level, from, post, 180.0f, this);
        // If no chanter spawns, the slot stays empty. The caller has already set rising to 0, so
        // the pipe is left idle.
        if (m == null) return;
        chanters[i] = m.getUUID();

        // extra health for a larger fight
        AttributeInstance health = m.getAttribute(Attributes.MAX_HEALTH);
        if (health != null) {
            double more = OldestTuning.get().chanterHealth() * (fighting - 1);
            health.removeModifier(ATTENDANT);
            // ADD_MULTIPLIED_BASE gives a maximum of base × (1 + more). With chanterHealth 0.5 and
            // fighting 3, more is 1.0 and the health doubles; with fighting 1 nothing is added.
            // The old modifier is removed first so repeated step-outs never stack it.
            if (more > 0) {
                health.addPermanentModifier(new AttributeModifier(ATTENDANT, more,
                        AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
            }
            // The health is topped up after the modifier, or the chanter would start below its new
            // maximum.
            m.setHealth(m.getMaxHealth());
        }
        level.playSound(null, from.x, from.y + 1, from.z, OldestSounds.PIPE_STEP.get(),
                SoundSource.HOSTILE, 4.0f, 0.9f + random.nextFloat() * 0.2f);
    }

    /** Settles a lost chanter: one away from its post raises the rise less than one killed at home. */
    private void chanterCut(ServerLevel level, int i, boolean home, boolean playing) {
        OldestTuning t = OldestTuning.get();
        // A chanter lost away from its post adds chanterAway and never breaks its voice.
        if (!home) {
            riseNow += t.chanterAway();
            for (var p : participants.near())
                if (once(p, "cut_away"))
                    p.displayClientMessage(say("message.binding.oldest.cut_away"), true);
            return;
        }
        riseNow += t.chanterKilled();
        // a chanter killed while playing chokes off its voice
        if (playing) voiceBreaks(level, i, true);

        for (var p : participants.near())
            if (once(p, "cut"))
                p.displayClientMessage(say("message.binding.oldest.cut"), true);
    }

    /** Plays the break of pipe i's voice at its current note, choked or leaving, to players nearby. */
    void voiceBreaks(ServerLevel level, int i, boolean choked) {
        int m = movement();
        // The music position counts from musicAt only from movement 2 on; earlier movements count
        // from tick 0.
        int note = Chant.note(m, i, Chant.position(now(), m >= 2 ? musicAt() : 0L));
        int shot = Chant.shot(m, i);
        BlockPos c = WhorlLayout.centre(copy);
        double x = c.getX() + RoundTemplate.PIPE[i][0] + 0.5;
        double y = c.getY() + 8;
        double z = c.getZ() + RoundTemplate.PIPE[i][1] + 0.5;
        var sound = (choked ? OldestSounds.CHANT_CHOKE : OldestSounds.CHANT_LEAVE).get(shot);
        float pitch = Chant.pitch(m, i, note);
        // One seed is shared by every packet, so all listeners hear the same variant of the sound.
        long seed = level.random.nextLong();

        Vec3 mid = centre();
        for (ServerPlayer p : level.players())
            if (p.position().distanceToSqr(mid) < 200 * 200)
                p.connection.send(new net.minecraft.network.protocol.game.ClientboundSoundPacket(
                        sound, SoundSource.RECORDS, x, y, z, 1.0f, pitch, seed));
    }

    /** Whether this pipe's chanter is alive and playing. */
    boolean chanterPlaying(ServerLevel level, int i) {
        Mob m = chanterAt(level, i);
        return m != null && SkyKin.playing(m);
    }

    /** Where pipe i's foot is in this copy. */
    BlockPos footPos(int i) {
        return WhorlLayout.centre(copy()).offset(RoundTemplate.FOOT[i][0], 0, RoundTemplate.FOOT[i][1]);
    }

    /** The fight's size; chanter health scales with it. */
    int fighting() {
        return fighting;
    }

    /** Tells a player something once, or once per {@code gap} when a gap is given. */
    boolean tell(ServerPlayer p, String what, long gap) {
        return gap <= 0L ? once(p, what) : once(p, what, gap);
    }

    /** Where key i is in this copy. */
    public BlockPos keyPos(int i) {
        return WhorlLayout.centre(copy()).offset(RoundTemplate.KEY[i][0], 0, RoundTemplate.KEY[i][1]);
    }

    /** Where chanter i stands to play in this copy. */
    public BlockPos postPos(int i) {
        return WhorlLayout.centre(copy()).offset(RoundTemplate.POST[i][0], 0, RoundTemplate.POST[i][1]);
    }

    /** Motes climbing pipe i as it rises. */
    private void pipeMotes(ServerLevel level, int i) {
        BlockPos c = WhorlLayout.centre(copy);
        double x = c.getX() + RoundTemplate.PIPE[i][0] + 0.5;
        double z = c.getZ() + RoundTemplate.PIPE[i][1] + 0.5;
        // The motes climb 0.5 a tick with the rising. For example, riseTicks 40 with 28 left puts
        // them 12 ticks up, at 2 + 6 = 8 above the centre.
        double y = c.getY() + 2.0 + (OldestTuning.get().riseTicks() - rising[i]) * 0.5;
        fx(level, OldestParticles.MOTE.get(), x, y, z, 6, 0.9, 0.3, 0.9, 0.03);
    }

    /** A player takes key i for a few ticks; a player holds at most one key at a time. */
    boolean play(ServerPlayer player, int i) {
        if (mode() != 2 && mode() != 1) {
            player.displayClientMessage(say("message.binding.oldest.keys_idle"), true);
            return false;
        }
        if (!(level() instanceof ServerLevel level)) return false;
        if (SkyKin.engulfed(player)) return false;

        // the pipe's own chanter at its post has the key
        Mob chanter = chanterAt(level, i);
        // The pipe's own chanter within 2 blocks of its post (4 = 2²) keeps the key from players.
        if (chanter != null && chanter.distanceToSqr(Vec3.atBottomCenterOf(postPos(i))) < 4.0) {
            player.displayClientMessage(say("message.binding.oldest.keys_taken"), true);
            return false;
        }
        if (keeper[i] != null && keptUntil[i] >= now() && !keeper[i].equals(player.getUUID())) {
            player.displayClientMessage(say("message.binding.oldest.keys_held"), true);
            return false;
        }
        // Taking this key releases any other key the same player held.
        for (int k = 0; k < 6; k++)
            if (k != i && player.getUUID().equals(keeper[k])) keeper[k] = null;

        boolean fresh = !player.getUUID().equals(keeper[i]) || keptUntil[i] < now();
        keeper[i] = player.getUUID();
        // A key lapses 6 ticks after the last play, so holding it means playing again within that
        // window.
        keptUntil[i] = now() + 6L;
        if (fresh && once(player, "keys"))
            player.displayClientMessage(say("message.binding.oldest.keys_first"), true);
        participants.hurtBy(player);
        return true;
    }

    /** Has a player take key i and hold it for the given number of ticks. */
    public boolean forcePlay(ServerPlayer player, int i, int ticks) {
        if (!play(player, i)) return false;
        // This overrides the 6-tick window that play just set.
        keptUntil[i] = now() + ticks;
        return true;
    }

    /** Sends pipe i's chanter after a target, during the fight. */
    public boolean forceDefend(int i, ServerPlayer target) {
        return level() instanceof ServerLevel level && mode() == 2
                && defense.forceSend(level, i, target);
    }

    /** Calls every defending chanter back. */
    public void recallDefenders() {
        if (level() instanceof ServerLevel level) defense.recallAll(level);
    }

    /** Sets the number of chanters. */
    public void forceChanters(int n) {
        if (level() instanceof ServerLevel level) {
            for (int i = 0; i < 6; i++) {
                Mob c = chanterAt(level, i);
                if (i < n) {
                    if (c == null) stepOut(level, i);
                } else if (c != null) {
                    // Dismissed chanters are cleared without chanterCut, so the rise does not
                    // move.
                    SkyKin.dismiss(c);
                    chanters[i] = null;
                }
                // Every pipe's rising is cancelled, including those of chanters just stepped out.
                rising[i] = 0;
            }
        }
    }

    private void seetheBegin(ServerLevel level) {
        // the mark: a random player holding a key, else the nearest eligible player
        ServerPlayer mark = null;
        java.util.List<ServerPlayer> keepers = new java.util.ArrayList<>();
        for (var p : participants.near()) if (playing(p) && Participants.eligible(p)) keepers.add(p);
        if (!keepers.isEmpty()) mark = keepers.get(random.nextInt(keepers.size()));
        else {
            double best = Double.MAX_VALUE;
            for (var p : participants.near()) {
                if (!Participants.eligible(p)) continue;
                double d = p.distanceToSqr(centre());
                if (d < best) {
                    best = d;
                    mark = p;
                }
            }
        }
        if (mark == null) return;

        seetheMark = mark.getUUID();
        seetheLeft = OldestTuning.get().seetheTicks();
        // the direction it boils from, fixed now and carried in the sync
        Vec3 c = centre();
        // An angle of 0 points toward -z and grows toward +x. A mark due +x from the centre gives
        // π/2, and boilPoint turns that back into a point on the +x side.
        float theta = (float) Math.atan2(mark.getX() - c.x, -(mark.getZ() - c.z));
        entityData.set(DATA_SEETHE, theta);
        entityData.set(DATA_SEETHE_AT, now());
        Vec3 at = boilPoint(theta);
        level.playSound(null, at.x, at.y, at.z, OldestSounds.SEETHE.get(),
                SoundSource.HOSTILE, 6.0f, 0.9f + random.nextFloat() * 0.2f);
    }

    /** The point on the body's surface, 7 above its centre, in the given direction. */
    private Vec3 boilPoint(float theta) {
        Vec3 b = bodyCentre(0f);
        double r = radius(0f);
        double up = 7;
        // For example, a radius of 25 gives a flat reach of sqrt(625 - 49) = 24. The inner value
        // is held at no less than 1, so a body of radius 7 or less still gives a point 1 out.
        double flatR = Math.sqrt(Math.max(1, r * r - up * up));
        return new Vec3(b.x + Math.sin(theta) * flatR, b.y + up, b.z - Math.cos(theta) * flatR);
    }

    private void seethe(ServerLevel level) {
        if (seetheLeft < 0) return;
        Vec3 at = boilPoint(seetheTheta());
        if (seetheLeft % 4 == 0)
            fx(level, OldestParticles.MOTE.get(), at.x, at.y, at.z, 4, 0.8, 0.8, 0.8, 0.02);
        // Motes rise every 4 ticks while the count runs down. Reaching 0 ends the seethe, and
        // -1000 in the sync marks that no seethe is under way.
        if (--seetheLeft > 0) return;
        seetheLeft = -1;
        entityData.set(DATA_SEETHE_AT, -1000L);

        // the welter only comes loose during the fight
        if (mode() != 2) return;

        ServerPlayer mark = seetheMark == null ? null
                : level.getServer().getPlayerList().getPlayer(seetheMark);
        // A mark that has left the level, or is no longer among the nearby participants, is
        // dropped, and the welter is spawned with no mark.
        if (mark != null && (mark.level() != level || !participants.near().contains(mark))) mark = null;

        // spawned a little out from the surface
        Vec3 out = outward(at).scale(2.2);
        Mob w = SkyKin.welter(level, at.add(out), mark, this);
        if (w != null) welters.add(w.getUUID());

        level.playSound(null, at.x, at.y, at.z, OldestSounds.TEAR_LOOSE.get(), SoundSource.HOSTILE, 6f, 1f);
        fx(level, OldestParticles.MOTE.get(), at.x, at.y, at.z, 30, 1.5, 1.5, 1.5, 0.12);
    }

    private int liveWelters(ServerLevel level) {
        welters.removeIf(id -> {
            Entity found = level.getEntity(id);
            // Ids the level no longer finds are pruned along with dead ones.
            return !(found instanceof net.minecraft.world.entity.LivingEntity l) || !l.isAlive();
        });
        return welters.size();
    }

    /** Starts a seethe now, if the fight is on and none is under way. */
    public void forceWelter() {
        if (level() instanceof ServerLevel level && mode() == 2 && seetheLeft < 0)
            seetheBegin(level);
    }

    // Brings strays back: chanters that wander too far go back to their pipe, welters back inside the rim.
    private void upkeep(ServerLevel level) {
        Vec3 c = centre();
        for (int i = 0; i < 6; i++) {
            Mob m = chanterAt(level, i);
            if (m != null) {
                // A chanter more than 48 flat, more than 8 below or more than 40 above the centre
                // is put back at the foot of its own pipe.
                if (flat(m.position()) > 48.0 || m.getY() < c.y - 8 || m.getY() > c.y + 40) {
                    BlockPos wc = WhorlLayout.centre(copy);
                    m.teleportTo(wc.getX() + RoundTemplate.PIPE[i][0] + 0.5, wc.getY(),
                            wc.getZ() + RoundTemplate.PIPE[i][1] + 0.5);
                }
            }
        }

        liveWelters(level);
        for (var id : welters) {
            if (level.getEntity(id) instanceof Mob w) {
                double r = flat(w.position());
                // A welter past 47 flat is moved in along outward of its position, scaled by 40,
                // and keeps its height.
                if (r > 47.0) {
                    Vec3 in = outward(w.position()).scale(40.0);
                    w.teleportTo(c.x + in.x, w.getY(), c.z + in.z);
                }
            }
        }
    }
}
