package com.pelnovex.binding.oldone.oldest;

import com.pelnovex.binding.BindingMod;
import com.pelnovex.binding.advancement.ModTriggers;
import com.pelnovex.binding.backofsky.BackOfSky;
import com.pelnovex.binding.backofsky.ThreefoldDoor;
import com.pelnovex.binding.backofsky.WhorlLayout;
import com.pelnovex.binding.backofsky.kin.SkyKin;
import com.pelnovex.binding.oldone.OldOne;
import com.pelnovex.binding.oldone.OldOneRecord;
import com.pelnovex.binding.oldone.OldOneRewards;
import com.pelnovex.binding.oldone.OldOneTitle;
import com.pelnovex.binding.oldone.Participants;
import com.pelnovex.binding.spoils.SpoilsDamage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public class OldestEntity extends Monster {

    private static final ResourceLocation RELICS =
            ResourceLocation.fromNamespaceAndPath("binding", "relics/whorl");

    private static final EntityDataAccessor<Long> DATA_SEETHE_AT =
            SynchedEntityData.defineId(OldestEntity.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Byte> DATA_RAW =
            SynchedEntityData.defineId(OldestEntity.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<org.joml.Vector3f> DATA_HIT =
            SynchedEntityData.defineId(OldestEntity.class, EntityDataSerializers.VECTOR3);
    private static final EntityDataAccessor<Long> DATA_HIT_AT =
            SynchedEntityData.defineId(OldestEntity.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Integer> DATA_KEYS =
            SynchedEntityData.defineId(OldestEntity.class, EntityDataSerializers.INT);

    private final ServerBossEvent bar =
            new ServerBossEvent(barName(1), BossEvent.BossBarColor.WHITE, BossEvent.BossBarOverlay.NOTCHED_20);
    private final ServerBossEvent sleepBar =
            new ServerBossEvent(sleepName(0), BossEvent.BossBarColor.WHITE, BossEvent.BossBarOverlay.NOTCHED_10);
    private final Participants participants = new Participants(48.0, 600);

    private int copy = -1;
    @Nullable
    private UUID opener;
    private final java.util.UUID[] setters = new java.util.UUID[3];

    private float sleep = 25.0F;
    private int starts;
    private boolean everStarted;
    private boolean woke;
    private float lostNow;
    private float stirNow;
    private byte reflex = 0;
    /** Damage felt on each of the six sectors. */
    private final float[] ache = new float[6];
    private int rawSector = -1;
    private int rawLeft;

    /** The six chanters, by station. */
    private final java.util.UUID[] chanters = new java.util.UUID[6];
    private final int[] rising = new int[6];
    private final java.util.UUID[] keeper = new java.util.UUID[6];
    private int seetheLeft = -1;
    /** Summoned kin still in the fight, so they can all be dismissed together. */
    private final List<java.util.UUID> welters = new ArrayList<>();
    private final ChanterDefense defense = new ChanterDefense(this);
    /** Living player count; scales the damage share. */
    private int fighting = 1;
    /** Everyone already paid out, so nobody is rewarded twice. */
    private final Set<java.util.UUID> rewarded = new HashSet<>();
    /** Last hit per source: the tick it landed and the damage it dealt (as float bits). */
    private final Map<java.util.UUID, long[]> struck = new HashMap<>();

    private void dismissAll(ServerLevel level, boolean chantersToo) {
        // The kin list is always cleared, even for entities that can no longer be found.
        for (java.util.UUID w : welters) {
            Entity e = level.getEntity(w);
            if (e != null) {
                SkyKin.dismiss(e);
            }
        }
        welters.clear();
        if (!chantersToo) {
            return;
        }
        for (int i = 0; i < 6; i++) {
            Mob m = chanterAt(level, i);
            if (m != null) {
                SkyKin.dismiss(m);
            }
            // Stations are emptied even when the chanter is gone, and all key bits are cleared
            // below.
            chanters[i] = null;
            rising[i] = 0;
            keeper[i] = null;
        }
        entityData.set(DATA_KEYS, 0);
    }

    // ---- damage and the meter ----

    @Override
    public boolean hurt(DamageSource source, float amount) {
        return hurtPart(null, source, amount);
    }

    /**
     * Every blow the whorl takes passes through here, whatever part it was
     * struck on, or none.
     */
    boolean hurtPart(@Nullable OldestPart part, DamageSource source, float amount) {
        // Nothing is dealt on the client or once the body is dead.
        if (level().isClientSide || !isAlive()) {
            return false;
        }
        // Sources that bypass invulnerability skip every gate and scaling below: their worth is
        // one, they are not capped and the repeat rule does not apply.
        boolean honor = source.is(DamageTypeTags.BYPASSES_INVULNERABILITY);
        Entity cause = source.getEntity();
        // Only mode 2 takes damage. In modes 0 and 1 a striking player also gets a message, which
        // "once" keeps to at most one every 60 ticks.
        if (mode() != 2 && !honor) {
            if ((mode() == 0 || mode() == 1) && cause instanceof ServerPlayer p && once(p, "asleep_hit", 60L)) {
                p.displayClientMessage(say("message.binding.oldest.asleep_hit"), true);
            }
            return false;
        }
        // Falling, drowning, suffocation, fire, lava, cramming and flying into walls never hurt
        // it.
        if (!honor && (source.is(DamageTypeTags.IS_FALL) || source.is(DamageTypeTags.IS_DROWNING)
                || source.is(DamageTypes.IN_WALL) || source.is(DamageTypeTags.IS_FIRE)
                || source.is(DamageTypes.LAVA) || source.is(DamageTypes.CRAMMING)
                || source.is(DamageTypes.FLY_INTO_WALL) || source.is(DamageTypes.DROWN))) {
            return false;
        }
        // Blows from its own kind, its chanters or its summoned kin are ignored.
        if (cause instanceof OldestEntity
                || (cause != null && isAttendant(cause.getUUID()))) {
            return false;
        }
        if (cause instanceof ServerPlayer p && playing(p) && !honor) {
            return false;
        }
        if (reflex == 9 && !honor) {
            return false;
        }
        if (!(level() instanceof ServerLevel level)) {
            return false;
        }
        OldestTuning tuning = OldestTuning.get();
        // The sector is taken from the part struck, then from where the direct entity stands, then
        // from where the cause stands. If it is -1, there is no raw bonus and no ache.
        int sector = part != null && part.sector >= 0 ? part.sector
                : source.getDirectEntity() != null ? sectorAt(source.getDirectEntity().position())
                : cause != null ? sectorAt(cause.position()) : -1;
        int b = band(sleep);
        float bandWorth = honor ? 1.0F
                : b == 0 ? tuning.deepWorth()
                : b == 1 ? tuning.restlessWorth()
                : sleep >= tuning.brinkAt() ? tuning.brinkWorth() : tuning.surfacingWorth();
        float worth = bandWorth;
        // A raw hit needs the raw sector while rawLeft > 0, landed on ring 0 or 1 or on no part at
        // all.
        boolean raw = !honor && sector >= 0 && sector == rawSector && rawLeft > 0
                && (part == null || part.ring == 0 || part.ring == 1);
        if (raw) {
            worth *= tuning.rawWorth();
        }
        // Each standing mooring holds back part of the blow.
        if (!honor) {
            // Standing moorings multiply together. If mooringHold were 0.5, two standing moorings
            // would leave a quarter of the worth.
            worth *= (float) Math.pow(tuning.mooringHold(), standingMoorings());
        }
        // Echo damage keeps its full amount, unscaled and uncapped. It still meets the repeat rule
        // and the health floor.
        boolean echo = !honor && source.is(SpoilsDamage.ECHO);
        float dealt;
        if (echo) {
            dealt = amount;
        } else {
            if (source.is(DamageTypeTags.IS_EXPLOSION)) {
                worth *= 0.5F;
            }
            // The divisor grows with the fighters. With share 0.5 and three fighting, it is 1 +
            // 0.5 * 2 = 2, so each blow is halved.
            dealt = amount * worth / (1.0F + tuning.share() * (fighting - 1));
            if (!honor) {
                dealt = Math.min(dealt, tuning.mostABlow());
            }
        }
        // Within ten ticks a repeat hit from the same source only deals what exceeds the last one.
        java.util.UUID hand = echo && source.getDirectEntity() != null ? source.getDirectEntity().getUUID()
                : cause != null ? cause.getUUID()
                : source.getDirectEntity() != null ? source.getDirectEntity().getUUID() : new java.util.UUID(0, 0);
        long[] last = struck.get(hand);
        long gt = now();
        // Example: 6 lands at tick t and 9 at t+4, so only 3 is dealt. A 5 at t+4 would deal
        // nothing and return false.
        if (last != null && gt - last[0] < 10 && !honor) {
            float before = Float.intBitsToFloat((int) last[1]);
            if (dealt <= before) {
                return false;
            }
            dealt -= before;
        }
        // The amount stored is the one after the reduction above. After a 3 is stored, a further 5
        // within ten ticks deals 2.
        struck.put(hand, new long[]{gt, Float.floatToIntBits(dealt)});
        // Old entries are pruned only once more than 64 sources are tracked, dropping those
        // unheard for over 40 ticks.
        if (struck.size() > 64) {
            struck.entrySet().removeIf(e -> gt - e.getValue()[0] > 40);
        }
        // Health never drops below one; reaching it starts the ending.
        dealt = Math.min(dealt, getHealth() - 1.0F);
        // With nothing left to deal at one health, the blow is refused but still starts the
        // ending.
        if (dealt <= 0.0F) {
            if (getHealth() <= 1.0F) {
                beginEnding(level);
            }
            return false;
        }
        float before = getHealth();
        // Vanilla hurt would swallow hits during its invulnerability window, so it is cleared
        // before and after. The repeat rule above plays that part instead.
        invulnerableTime = 0;
        boolean hurt = super.hurt(source, dealt);
        invulnerableTime = 0;
        if (!hurt) {
            return false;
        }
        // The loss is read from health, because super.hurt may take off a different amount than
        // dealt.
        float lost = Math.max(0.0F, before - getHealth());
        // This undoes the share divisor and applies stirShare instead. With share 0.5, stirShare
        // 0.25 and three fighting, 10 lost is felt as 10 * 2 / 1.5, about 13.3.
        float felt = lost
                * (1.0F + tuning.share() * (fighting - 1))
                / (1.0F + tuning.stirShare() * (fighting - 1));
        lostNow += felt;
        // Dividing by the band worth makes a deep-band blow stir as much as an unscaled one. The
        // 0.01 floor keeps a zero worth from dividing by zero.
        stirNow += felt / Math.max(0.01F, bandWorth);
        if (sector >= 0) {
            ache[sector] += felt;
        }
        if (cause instanceof ServerPlayer player) {
            participants.hurtBy(player);
            defense.struck(player);
        }
        Vec3 at = part == null
                ? source.getSourcePosition() != null ? source.getSourcePosition() : bodyCentre(0.0F)
                : part.getBoundingBox().getCenter();
        struckFx(level, at, raw, b);
        if (getHealth() <= 1.0F) {
            beginEnding(level);
        }
        return true;
    }

    boolean isAttendant(java.util.UUID id) {
        // Empty stations never match, since equals on null is false.
        for (java.util.UUID c : chanters) {
            if (id.equals(c)) {
                return true;
            }
        }
        return welters.contains(id);
    }

    private void struckFx(ServerLevel level, Vec3 at, boolean raw, int band) {
        Vec3 b = bodyCentre(0.0F);
        Vec3 d = at.subtract(b);
        // A hit at the centre has no direction to normalize, so the hit direction is left as it
        // was.
        if (d.lengthSqr() > 1.0E-4) {
            setHit(d.normalize());
        }
        SoundEvent sound = raw ? OldestSounds.HURT_RAW.get() : OldestSounds.HURT.get();
        float volume = band == 0 ? 2.2F : band == 1 ? 3.2F : 4.0F;
        level.playSound(null, at.x, at.y, at.z, sound, SoundSource.HOSTILE, volume,
                (band == 0 ? 0.8F : 0.95F) + random.nextFloat() * 0.15F);
        fx(level, OldestParticles.MOTE.get(), at.x, at.y, at.z, raw ? 14 : 6, 0.4, 0.4, 0.4, raw ? 0.12 : 0.05);
        if (raw) {
            fx(level, ParticleTypes.CRIT, at.x, at.y, at.z, 10, 0.4, 0.4, 0.4, 0.3);
        }
    }

    private void setHit(Vec3 dir) {
        entityData.set(DATA_HIT, new org.joml.Vector3f((float) dir.x, (float) dir.y, (float) dir.z));
        entityData.set(DATA_HIT_AT, now());
    }

    /** A point beyond the body's edge in the direction of a sector, one block above the centre. */
    Vec3 sidePoint(int s, double out) {
        Vec3 b = bodyCentre(0.0F);
        Vec3 d = sectorDir(s);
        double r = radius(0.0F) + out;
        return new Vec3(b.x + d.x * r, centre().y + 1.0, b.z + d.z * r);
    }

    // ---- the ending ----

    void beginEnding(ServerLevel level) {
        // Only a running fight can end. This keeps repeated calls at one health from restarting
        // the ending.
        if (mode() != 2) {
            return;
        }
        letGo(level);
        setHealth(1.0F);
        setMode((byte) 3);
        settleSpin();
        setReflex((byte) 0, 0);
        seetheLeft = -1;
        entityData.set(DATA_SEETHE_AT, -1000L);
        rawLeft = 0;
        rawSector = -1;
        entityData.set(DATA_RAW, (byte) -1);
        setBreath((byte) 5, radius(0.0F), radius(0.0F), 1);
        bar.removeAllPlayers();
        sleepBar.removeAllPlayers();
        // Only summoned kin go now. The chanters are stunned for 480 ticks and kept until the
        // ending dismisses them at age 480.
        dismissAll(level, false);
        for (int i = 0; i < 6; i++) {
            Mob m = chanterAt(level, i);
            if (m != null) {
                SkyKin.stun(m, 20 * 24);
            }
            keeper[i] = null;
            rising[i] = 0;
        }
        for (ServerPlayer p : watching(level)) {
            p.displayClientMessage(say("message.binding.oldest.still"), true);
        }
    }

    /** The descent, tick by tick, until the body is discarded. */
    private void ending(ServerLevel level) {
        int age = (int) modeAge(0.0F);
        Vec3 c = centre();
        // Every seven ticks one sector's key bits are cleared, in ENDING_ORDER.
        if (age <= 35 && age % 7 == 0) {
            int i = ENDING_ORDER[age / 7];
            entityData.set(DATA_KEYS, keysMask() & ~(1 << i) & ~(1 << (6 + i)) & ~(1 << (12 + i)));
        }
        if (age == 40) {
            RoundBuilder.openBowl(level, copy);
            setBreath((byte) 6, radius(0.0F), 16.2F, 70);
            level.playSound(null, c.x, c.y, c.z, OldestSounds.SINK.get(), SoundSource.HOSTILE, 14.0F, 1.0F);
            for (int r = 0; r < 2; r++) {
                ring(level, c.x, c.y - 2.9, c.z, 0.08 + r * 0.04, 22.0, 60 + r * 20);
            }
            for (ServerPlayer p : watching(level)) {
                p.displayClientMessage(say("message.binding.oldest.sinks"), true);
            }
        }
        if (age > 40 && age < 170 && age % 4 == 0) {
            dust(level, 6);
        }
        if (age == 100) {
            Vec3 e = greatEye(0.0F);
            level.playSound(null, e.x, e.y, e.z, OldestSounds.EYE.get(), SoundSource.HOSTILE, 14.0F, 1.0F);
        }
        if (age > 100 && age < 170 && age % 2 == 0) {
            Vec3 e = greatEye(0.0F);
            fx(level, OldestParticles.FLAKE.get(), e.x, e.y + 0.5, e.z, 3, 2.5, 0.4, 2.5, 0.0);
        }
        if (age == 110) {
            OldestMomentPayload.send(inCopy(level), 3, 70, 0);
        }
        // Rewards and records are settled at age 160, long before the body is discarded.
        if (age == 160) {
            finish(level);
        }
        // Motes rising from below across a disc of radius fifteen.
        if (age > 250 && age % 3 == 0) {
            for (int k = 0; k < 5; k++) {
                double a = random.nextDouble() * Math.PI * 2;
                double rr = Math.sqrt(random.nextDouble()) * 15.0;
                fx(level, OldestParticles.MOTE.get(),
                        c.x + Math.sin(a) * rr, c.y - 8.0, c.z - Math.cos(a) * rr,
                        0, 0.0, 0.25 + random.nextDouble() * 0.15, 0.0, 1.0);
            }
        }
        if (age == 250) {
            level.playSound(null, c.x, c.y - 4.0, c.z, OldestSounds.WIND.get(), SoundSource.HOSTILE, 8.0F, 1.0F);
        }
        // The chanters are dismissed, the copy is released and the body is discarded together.
        if (age >= 480) {
            dismissAll(level, true);
            RoundBuilder.hold(level, copy, false);
            discard();
        }
    }

    /** The order in which the sectors' keys are cleared during the ending. */
    private static final int[] ENDING_ORDER = {3, 2, 4, 1, 5, 0};

    /** The great eye: just under the top of the body. */
    public Vec3 greatEye(float partialTick) {
        return bodyCentre(partialTick).add(0.0, radius(partialTick) - 0.4, 0.0);
    }

    private void finish(ServerLevel level) {
        MinecraftServer server = level.getServer();
        List<ServerPlayer> everyone = inCopy(level);
        // Players within 68 blocks who are not in the copy also see the title.
        for (ServerPlayer p : within(level, 68.0)) {
            if (!everyone.contains(p)) {
                everyone.add(p);
            }
        }
        OldOneTitle.show(everyone, Component.translatable("entity.binding.oldest")
                        .withStyle(ChatFormatting.WHITE),
                Component.translatable("title.binding.oldest.won")
                        .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC), 20, 90, 40);
        for (ServerPlayer p : everyone) {
            p.displayClientMessage(say("message.binding.oldest.not_over"), false);
        }
        // Participants come first, then the setters, then the opener. Each is counted once, in
        // that order.
        Set<java.util.UUID> due = new LinkedHashSet<>(participants.all());
        for (java.util.UUID s : setters) {
            if (s != null) {
                due.add(s);
            }
        }
        if (opener != null) {
            due.add(opener);
        }
        OldestRecord record = OldestRecord.get(server);
        for (java.util.UUID id : due) {
            // Anyone already paid out is skipped, even if finish runs again.
            if (!rewarded.add(id)) {
                continue;
            }
            List<ItemStack> things = new ArrayList<>();
            things.add(new ItemStack(OldestItems.FALLEN_SCALE.get()));
            if (id.equals(opener)) {
                things.add(new ItemStack(OldestItems.HELD_BREATH.get()));
            }
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            // The win is recorded before the online check, so absent players are counted too.
            record.won(id, 1);
            // Players who are offline get their reward through rewardAbsent. If the fight never
            // started, the event is left on their record rather than fired.
            if (player == null) {
                OldOneRewards.rewardAbsent(server, id, OldOne.OLDEST, things, RELICS,
                        300, "oldest_let_it_lie");
                if (!everStarted) {
                    CompoundTag left = new CompoundTag();
                    ListTag events = new ListTag();
                    events.add(StringTag.valueOf("oldest_sound_asleep"));
                    left.put("events", events);
                    OldOneRecord.get(server).leaveFor(id, left);
                }
                continue;
            }
            OldOneRewards.reward(player, OldOne.OLDEST, things, RELICS,
                    300, "oldest_let_it_lie");
            if (!everStarted) {
                ModTriggers.fire(player, "oldest_sound_asleep");
            }
            player.displayClientMessage(say("message.binding.oldest.rewarded"), true);
        }
        OldestRecord.Round round = record.begin(copy);
        record.setState(round, OldestRecord.State.WON);
        ThreefoldDoor.fightOver(level, copy, true);
        BackOfSky.castOut(level, copy, 300);
        BindingMod.LOGGER.info("The Old One older than the stars was brought to nothing in copy {}: {} rewarded, {} starts",
                copy, due.size(), starts);
    }

    /** Starts the ending straight away, if the fight is on. */
    public void win() {
        if (level() instanceof ServerLevel level && mode() == 2) {
            beginEnding(level);
        }
    }

    /** Breaks off a waking or running fight and sends the Old One back to sleep. */
    public void withdraw(ServerLevel level) {
        // Only a waking (1) or running (2) fight can be withdrawn from.
        if (mode() != 2 && mode() != 1) {
            return;
        }
        letGo(level);
        woke = false;
        setMode((byte) 4);
        settleSpin();
        setReflex((byte) 0, 0);
        seetheLeft = -1;
        entityData.set(DATA_SEETHE_AT, -1000L);
        bar.removeAllPlayers();
        sleepBar.removeAllPlayers();
        // Unlike the ending, the chanters are dismissed at once.
        dismissAll(level, true);
        setBreath((byte) 6, radius(0.0F), OldestTuning.get().radiusRest(), 60);
        Vec3 b = bodyCentre(0.0F);
        level.playSound(null, b.x, b.y, b.z, OldestSounds.WITHDRAW.get(), SoundSource.HOSTILE, 12.0F, 1.0F);
        for (ServerPlayer p : watching(level)) {
            p.displayClientMessage(say("message.binding.oldest.sleeps_on"), false);
        }
    }

    /** Withdrawal: move the living nearby out to the forecourt, then settle. */
    private void withdrawing(ServerLevel level) {
        // The wait matches the 60-tick breath set in withdraw.
        if (modeAge(0.0F) < 60.0F) {
            return;
        }
        BlockPos out = outside(level);
        for (ServerPlayer p : List.copyOf(level.players())) {
            // 2209 is 47 squared. Dead players and those farther than 47 blocks are not moved.
            if (!p.isAlive() || p.distanceToSqr(centre()) > 2209.0) {
                continue;
            }
            p.teleportTo(level, out.getX() + 0.5 + (random.nextDouble() - 0.5) * 3.0,
                    out.getY(), out.getZ() + 0.5 + random.nextDouble() * 2.0, 180.0F, 0.0F);
        }
        ThreefoldDoor.fightOver(level, copy, false);
        settle(level);
    }

    private BlockPos outside(ServerLevel level) {
        BlockPos f = WhorlLayout.forecourt(copy);
        // This tries the forecourt and up to three blocks below it. It stands on the first height
        // with solid ground underneath, two blocks along +x.
        for (int dy = 0; dy >= -3; dy--) {
            BlockPos under = f.offset(0, dy - 1, 0);
            if (!level.getBlockState(under).getCollisionShape(level, under).isEmpty()) {
                return f.offset(2, dy, 0);
            }
        }
        // Without ground under the forecourt, players land 43 blocks south of the centre.
        return WhorlLayout.centre(copy).offset(0, 0, 43);
    }

}
