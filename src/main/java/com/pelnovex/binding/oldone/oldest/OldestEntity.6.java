package com.pelnovex.binding.oldone.oldest;
import com.pelnovex.binding.backofsky.WhorlCopies;
import com.pelnovex.binding.backofsky.WhorlLayout;
import com.pelnovex.binding.oldone.Participants;
import com.pelnovex.binding.oldone.oldest.client.OldestMesh;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public class OldestEntity extends Monster {

    private static final EntityDataAccessor<Vector3f> DATA_GAZE_AT =
            SynchedEntityData.defineId(OldestEntity.class, EntityDataSerializers.VECTOR3);

    private final Participants participants = new Participants(48.0, 600);

    private int copy = -1;

    private float pendingFall;

    private float spin;

    private int fighting = 1;

    /** Mooring angles in degrees, and which of them are standing. */
    private final float[] mooringAt = new float[3];
    private final boolean[] mooringUp = new boolean[3];

    private byte strike = 0;
    private int strikeAge;
    /** Where the quake's debris lands. */
    private final List<Vec3> marks = new ArrayList<>();
    private int gazeIn = -1;
    private float sweepFrom;
    private float sweepAt;
    private int sweepDir = 1;
    private final Set<UUID> swept = new HashSet<>();
    /** The gaze target and the point the beam aims at. */
    @Nullable
    private UUID gazeTarget;
    private Vec3 gazeAim = Vec3.ZERO;

    /** Centre angles of the dropped ring sections. */
    private final float[] dropped = new float[3];
    private int droppedN;
    private int droppedLeft;
    private boolean sectionsDown;
    private int gazeEye;

    private void sweepTick(ServerLevel level) {
        OldestTuning t = OldestTuning.get();
        int tell = t.sweepTell();
        int time = t.sweepTime();
        Vec3 c = centre();
        if (strikeAge < tell) {
            // The tell: motes rising off the ring along the starting angle.
            if (strikeAge % 4 == 0) {
                double a = Math.toRadians(sweepFrom);
                for (double rr = 27.0; rr < 46.0; rr += 2.5) {
                    fx(level, OldestParticles.MOTE.get(),
                            c.x + Math.sin(a) * rr, c.y + 0.2, c.z - Math.cos(a) * rr, 1, 0.1, 0.3, 0.1, 0.02);
                }
            }
            return;
        }
        if (strikeAge == tell) {
            Vec3 b = bodyCentre(0);
            level.playSound(null, b.x, b.y + 8, b.z, OldestSounds.SWEEP.get(), SoundSource.HOSTILE, 16.0F, 1);
        }
        float f = Math.min(1, (strikeAge - tell) / (float) time);
        float prev = sweepAt;
        // A sweep covers 240 degrees in total. With a time of 60, 30 ticks past the tell, f is 0.5
        // and the line stands 120 degrees from sweepFrom.
        sweepAt = sweepFrom + sweepDir * 240F * f;
        // The arc covered since the last tick runs from its lower end upward by span, whichever
        // way the sweep turns.
        float from = sweepDir > 0 ? prev : sweepAt;
        float span = Math.abs(sweepAt - prev);
        for (ServerPlayer p : participants.near()) {
            // The swept set keeps any player from being struck twice in one sweep.
            if (!Participants.eligible(p) || swept.contains(p.getUUID()) || !onRing(p)) continue;
            if (playing(p)) continue;
            // The player's angle is measured from the low end of this tick's arc and wrapped into
            // 0 to 360, so arcs that cross 0 still match. For example, from 350 to a player at 2
            // gives 12. The 1.5 degrees of slack catches players just past the edge.
            float rel = Mth.positiveModulo(angleOf(p.position()) - from, 360);
            if (rel > span + 1.5F) continue;
            swept.add(p.getUUID());
            OldestDamage.deal(level, p, OldestDamage.SWEEP, this, t.sweepDamage());
            // Thrown outward and along the direction of the sweep.
            double a = Math.toRadians(sweepAt);
            // At angle a, ring points lie at (sin a, -cos a), so (cos a, sin a) is the tangent
            // there, turned by sweepDir to follow the sweep.
            Vec3 along = new Vec3(Math.cos(a), 0, Math.sin(a)).scale(sweepDir);
            throwPlayer(p, outward(p.position()).scale(0.8).add(along.scale(0.55)).add(0, 0.75, 0));
            fx(level, OldestParticles.MOTE.get(), p.getX(), p.getY() + 1, p.getZ(), 24, 0.6, 0.8, 0.6, 0.15);
            shake(level, p.position(), 0.7F, 8);
        }
        // Motes along the current sweep line.
        if (strikeAge % 2 == 0) {
            double a = Math.toRadians(sweepAt);
            for (double rr = 27.5; rr < 46.0; rr += 3) {
                fx(level, OldestParticles.MOTE.get(),
                        c.x + Math.sin(a) * rr, c.y + 0.4, c.z - Math.cos(a) * rr, 2, 0.3, 0.4, 0.3, 0.08);
            }
        }
        if (f >= 1) endStrike();
    }

    /** An eye's direction off the body centre, turned by the body's spin. */
    Vec3 greatEyeDir(int i) {
        double[] e = OldestMesh.greatEye(i);
        double sp = spin(0);
        double cs = Math.cos(sp), sn = Math.sin(sp);
        return new Vec3(e[0] * cs - e[2] * sn, e[1], e[0] * sn + e[2] * cs);
    }

    /** Where an eye opens: its pupil face, standing proud of the hull. */
    public Vec3 greatEyeFront(int i) {
        return bodyCentre(0).add(greatEyeDir(i).scale(radius(0) + 0.6));
    }

    /** Whether this eye can see a point: it must lie in front of the eye, not behind the body, and not be blocked. */
    boolean eyeSees(ServerLevel level, int i, Vec3 to) {
        Vec3 from = greatEyeFront(i);
        Vec3 n = greatEyeDir(i);
        Vec3 b = bodyCentre(0);
        Vec3 d = to.subtract(from);
        double len2 = d.lengthSqr();
        // A target within 0.01 blocks of the eye front counts as seen, which avoids normalizing a
        // zero vector.
        if (len2 < 1.0e-4) return true;
        // Targets more than about 78 degrees off the eye's facing (a cosine below 0.2) are out of
        // view.
        if (d.normalize().dot(n) < 0.2) return false;
        // This is the point on the eye-to-target segment closest to the body centre. If it falls
        // inside the body, less 0.6 of slack, the body itself blocks the view.
        double k = Mth.clamp(b.subtract(from).dot(d) / len2, 0, 1);
        double rad = radius(0) - 0.6;
        if (from.add(d.scale(k)).distanceToSqr(b) < rad * rad) return false;
        BlockHitResult hit = level.clip(new ClipContext(from, to,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        // A block hit within 0.6 of the target (0.36 squared) still counts as reaching it, so a
        // target resting against a surface stays visible.
        return hit.getType() == HitResult.Type.MISS || hit.getLocation().distanceToSqr(to) < 0.36;
    }

    private void gazeBegin(ServerLevel level) {
        // Random among the visible players and eyes; with none, try again later.
        ServerPlayer best = null;
        int bestEye = -1;
        double bestScore = -1;
        for (ServerPlayer p : participants.near()) {
            if (!Participants.eligible(p) || !inRound(p) || playing(p)) continue;
            for (int i = 0; i < 3; i++) {
                if (!eyeSees(level, i, p.getEyePosition())) continue;
                // Each visible player and eye pair gets a fresh random score, so the highest one
                // is a uniform pick among all visible pairs.
                double score = random.nextDouble();
                if (score > bestScore) { bestScore = score; best = p; bestEye = i; }
            }
        }
        if (best == null) { gazeIn = 200; return; }
        // The aim starts on the ground six blocks from the target, toward the eye.
        gazeTarget = best.getUUID();
        gazeEye = bestEye;
        Vec3 c = centre();
        Vec3 at = best.position();
        Vec3 from = greatEyeFront(bestEye);
        Vec3 in = new Vec3(from.x - at.x, 0, from.z - at.z);
        double l = in.length();
        // When the eye is almost straight overhead there is no horizontal direction, so the aim
        // starts on the target itself.
        gazeAim = l < 0.001 ? at : ground(level, at.x + in.x / l * 6, at.y + 1, at.z + in.z / l * 6);
        entityData.set(DATA_GAZE_AT, gazeAim.subtract(c).toVector3f());
        setStrike((byte) 3, bestEye);
        level.playSound(null, from.x, from.y, from.z, OldestSounds.GAZE_OPEN.get(), SoundSource.HOSTILE, 14, 1);
        best.displayClientMessage(warn("message.binding.oldest.gaze", ChatFormatting.LIGHT_PURPLE), true);
    }

    private void gazeTick(ServerLevel level) {
        OldestTuning t = OldestTuning.get();
        int open = t.gazeOpen();
        int aim = t.gazeAim();
        int stare = t.gazeStare();
        ServerPlayer target = gazeTarget == null ? null : level.getServer().getPlayerList().getPlayer(gazeTarget);
        if (target != null && (!target.isAlive() || target.level() != level || !Participants.eligible(target))) {
            target = null;
        }
        // While aiming and staring, the aim follows the target at a limited speed.
        if (target != null && strikeAge >= open && strikeAge < open + aim + stare) {
            Vec3 want = target.position().add(0, target.getBbHeight() * 0.55, 0);
            Vec3 d = want.subtract(gazeAim);
            // The aim moves at most 0.6 blocks a tick while aiming and 0.3 while staring, which is
            // what lets a moving target escape the beam.
            double most = strikeAge < open + aim ? 0.6 : 0.3;
            gazeAim = d.length() <= most ? want : gazeAim.add(d.normalize().scale(most));
            entityData.set(DATA_GAZE_AT, gazeAim.subtract(centre()).toVector3f());
        }
        Vec3 from = greatEyeFront(gazeEye);
        if (strikeAge == open + aim) level.playSound(null, from.x, from.y, from.z, OldestSounds.GAZE.get(), SoundSource.HOSTILE, 12.0F, 1);
        int into = strikeAge - open - aim;
        if (into >= 0 && into < stare) {
            Vec3 dir = gazeAim.subtract(from);
            if (dir.lengthSqr() > 1.0e-4) {
                dir = dir.normalize();
                BlockHitResult hit = level.clip(new ClipContext(from, from.add(dir.scale(140)),
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
                Vec3 end = hit.getType() == HitResult.Type.MISS ? from.add(dir.scale(140)) : hit.getLocation();
                if (into % 2 == 0) fx(level, ParticleTypes.END_ROD,
                        end.x, end.y + 0.1, end.z, 3, 0.25, 0.1, 0.25, 0.05);
                // Damage is checked every 10 ticks of the stare, not every tick.
                if (into % 10 == 0) {
                    Vec3 seg = end.subtract(from);
                    double len2 = seg.lengthSqr();
                    for (ServerPlayer p : participants.near()) {
                        if (!Participants.eligible(p) || playing(p)) continue;
                        Vec3 mid = p.position().add(0, p.getBbHeight() * 0.5, 0);
                        double k = Mth.clamp(mid.subtract(from).dot(seg) / len2, 0, 1);
                        // A player is hit when their mid-height point is within 1.1 blocks of the
                        // beam segment.
                        if (from.add(seg.scale(k)).distanceToSqr(mid) <= 1.1 * 1.1) {
                            // The eye must see the player as well, so the body or blocks can
                            // shield them even inside the beam.
                            if (!eyeSees(level, gazeEye, mid)) continue;
                            OldestDamage.deal(level, p, OldestDamage.GAZE, this, t.gazeDamage());
                            fx(level, ParticleTypes.END_ROD,
                                    mid.x, mid.y, mid.z, 6, 0.3, 0.4, 0.3, 0.05);
                        }
                    }
                }
            }
        }
        // The strike ends 16 ticks after the stare.
        if (strikeAge >= open + aim + stare + 16) endStrike();
    }

    /** A hit near the open eye during the gaze interrupts it. */
    private boolean blinded(ServerLevel level, @Nullable ServerPlayer by, Vec3 at) {
        OldestTuning t = OldestTuning.get();
        // Only an active gaze can be interrupted, and only before its stare has ended.
        if (strike != 3 || strikeAge >= t.gazeOpen() + t.gazeAim() + t.gazeStare()) return false;
        Vec3 e = bodyCentre(0).add(greatEyeDir(gazeEye).scale(radius(0)));
        double size = OldestMesh.greatEye(gazeEye)[3];
        // Only hits within the eye's own size plus 2.5 blocks of its surface interrupt the gaze.
        if (at.distanceTo(e) > size + 2.5) return false;
        endStrike();
        level.playSound(null, e.x, e.y, e.z, OldestSounds.CHOKE.get(), SoundSource.HOSTILE, 10, 1.3F);
        fx(level, ParticleTypes.END_ROD, e.x, e.y, e.z, 40, 1.5, 1.5, 1.5, 0.2);
        pendingFall += t.emberCalm() * 0.5F;
        setHit(greatEyeDir(gazeEye));
        for (ServerPlayer p : participants.near()) p.displayClientMessage(
                warn("message.binding.oldest.gaze_blind", ChatFormatting.GOLD), true);
        if (by != null) participants.hurtBy(by);
        return true;
    }

    private void quakeBegin(ServerLevel level) {
        OldestTuning t = OldestTuning.get();
        // Any sections still down are restored before new ones are picked.
        if (sectionsDown) raiseSections(level);
        // Up to three section angles, apart from each other and from standing moorings.
        float[] picked = new float[3];
        int n = 0;
        // The loop is capped at 400 tries, so fewer than three sections, or none, may be picked.
        // droppedN records how many.
        for (int tries = 0; n < 3 && tries < 400; tries++) {
            float a = random.nextFloat() * 360.0F;
            if (a < 45.0F || a > 315.0F || (a > 160.0F && a < 200.0F)) continue;
            boolean ok = true;
            for (int k = 0; k < n; k++) {
                // Sections stay at least 60 degrees apart and at least 18 degrees from any
                // standing mooring.
                if (Math.abs(Mth.wrapDegrees(a - picked[k])) < 60.0F) ok = false;
            }
            for (int i = 0; i < mooringUp.length; i++) {
                if (mooringUp[i] && Math.abs(Mth.wrapDegrees(a - mooringAt[i])) < 18.0F) ok = false;
            }
            if (ok) picked[n++] = a;
        }
        droppedN = n;
        // Only the first droppedN entries of dropped hold real angles.
        System.arraycopy(picked, 0, dropped, 0, 3);
        List<Vec3> secs = new ArrayList<>();
        // Each section angle travels in the x part of a Vec3.
        for (int k = 0; k < n; k++) secs.add(new Vec3(picked[k], 0, 0));
        setStrike((byte) 4, n);
        OldestStrikePayload.sendRaw(watching(level), (byte) 4, t.quakeTell(), secs);
        Vec3 c = centre();
        level.playSound(null, c.x, c.y + 4, c.z, OldestSounds.QUAKE_TELL.get(), SoundSource.HOSTILE, 16, 1);
        shake(level, c, 0.35F, 90);
        dust(level, 40);
        for (ServerPlayer p : participants.near()) {
            if (once(p, "quake")) {
                p.displayClientMessage(warn("message.binding.oldest.quake", ChatFormatting.GOLD), true);
            }
        }
    }

    private void quakeTick(ServerLevel level) {
        OldestTuning t = OldestTuning.get();
        int tell = t.quakeTell();
        Vec3 c = centre();
        if (strikeAge < tell && strikeAge % 3 == 0) {
            for (int k = 0; k < droppedN; k++) {
                // The tell marks each section with a jitter of ±9 degrees, over radii 26.5 to 32,
                // which is the band sectionCells removes.
                double a = Math.toRadians(dropped[k] + (random.nextDouble() - 0.5) * 18.0);
                double rr = 26.5 + random.nextDouble() * 5.5;
                fx(level, ParticleTypes.END_ROD, c.x + Math.sin(a) * rr, c.y + 0.1, c.z - Math.cos(a) * rr,
                        2, 0.3, 0.05, 0.3, 0.03);
                fx(level, new BlockParticleOption(ParticleTypes.BLOCK, Blocks.CALCITE.defaultBlockState()),
                        c.x + Math.sin(a) * rr, c.y + 0.1, c.z - Math.cos(a) * rr, 4, 0.4, 0.1, 0.4, 0.1);
            }
        }
        if (strikeAge == tell) {
            dropSections(level);
            level.playSound(null, c.x, c.y, c.z, OldestSounds.QUAKE.get(), SoundSource.HOSTILE, 18, 1);
            shake(level, c, 0.9F, 90);
            // Debris lands near each player in the round, plus some at random.
            marks.clear();
            for (ServerPlayer p : participants.near()) {
                if (!Participants.eligible(p) || !inRound(p)) continue;
                double a = random.nextDouble() * Math.PI * 2;
                double d = random.nextDouble() * 2;
                marks.add(ground(level, p.getX() + Math.sin(a) * d, p.getY() + 0.5, p.getZ() + Math.cos(a) * d));
            }
            // Extra random marks number 4 + 2 * fighting, so 6 when fighting is 1.
            for (int k = 0; k < 4 + 2 * fighting; k++) {
                double a = random.nextDouble() * Math.PI * 2;
                double rr = 16.5 + random.nextDouble() * 28.0;
                // Past radius 41.5, half of the marks are placed 7 above the centre instead of 1.
                boolean up = rr > 41.5 && random.nextBoolean();
                marks.add(ground(level, c.x + Math.sin(a) * rr, c.y + (up ? 7 : 1), c.z - Math.cos(a) * rr));
            }
            OldestStrikePayload.send(watching(level), (byte) 5, tell, marks, c);
        }
        // Falling dust shows between the tell and the impact at twice the tell.
        if (strikeAge > tell && strikeAge < 2 * tell && strikeAge % 3 == 0) {
            for (Vec3 m : marks) {
                fx(level, new BlockParticleOption(ParticleTypes.FALLING_DUST, Blocks.CALCITE.defaultBlockState()),
                        m.x, m.y + 12, m.z, 3, 0.4, 1.5, 0.4, 0);
            }
        }
        if (strikeAge == 2 * tell) {
            // If several marks overlap a player, they are hit only once.
            Set<UUID> hit = new HashSet<>();
            for (Vec3 m : marks) {
                fx(level, new BlockParticleOption(ParticleTypes.BLOCK, Blocks.POLISHED_DIORITE.defaultBlockState()),
                        m.x, m.y + 0.4, m.z, 30, 0.7, 0.4, 0.7, 0.2);
                level.playSound(null, m.x, m.y, m.z, OldestSounds.DEBRIS.get(), SoundSource.HOSTILE, 3,
                        0.85F + random.nextFloat() * 0.3F);
                for (ServerPlayer p : participants.near()) {
                    if (!Participants.eligible(p) || hit.contains(p.getUUID())) continue;
                    // The hit area is 1.9 blocks across the ground and 2.5 blocks up or down.
                    if (p.position().distanceToSqr(m.x, p.getY(), m.z) > 1.9 * 1.9) continue;
                    if (Math.abs(p.getY() - m.y) > 2.5) continue;
                    hit.add(p.getUUID());
                    OldestDamage.deal(level, p, OldestDamage.DEBRIS, this, t.debrisDamage());
                }
            }
        }
        // The strike ends 10 ticks after the debris lands.
        if (strikeAge >= 2 * tell + 10) endStrike();
    }

    /** The ring cells of the section centred on the given angle. */
    private List<int[]> sectionCells(float at) {
        List<int[]> out = new ArrayList<>();
        int rr = (int) Math.ceil(32.0);
        for (int dx = -rr; dx <= rr; dx++) {
            for (int dz = -rr; dz <= rr; dz++) {
                double r = RoundTemplate.r(dx, dz);
                // The ring band runs from just past radius 26.5 out to 32. Taking ±9 degrees of it
                // gives an 18-degree section.
                if (r <= 26.5 || r > 32.0) continue;
                if (Math.abs(Mth.wrapDegrees((float) RoundTemplate.theta(dx, dz) - at)) > 9.0F) continue;
                out.add(new int[]{dx, dz});
            }
        }
        return out;
    }

    private void dropSections(ServerLevel level) {
        RoundTemplate tpl = RoundTemplate.now();
        if (tpl == null) return;
        BlockPos c = WhorlLayout.centre(copy);
        for (int k = 0; k < droppedN; k++) {
            for (int[] cell : sectionCells(dropped[k])) {
                for (int dy = -3; dy <= -1; dy++) {
                    // Only cells where the template has a block (index 0 or more) are cleared,
                    // across the three layers under the floor.
                    if (tpl.blockAt(cell[0], dy, cell[1]) >= 0) {
                        level.setBlock(c.offset(cell[0], dy, cell[1]), Blocks.AIR.defaultBlockState(), 3);
                    }
                }
            }
        }
        // The ring counts as down only if at least one section was picked.
        sectionsDown = droppedN > 0;
        droppedLeft = OldestTuning.get().quakeDrop();
    }

    void raiseSections(ServerLevel level) {
        if (!sectionsDown) {
            droppedLeft = 0;
            return;
        }
        RoundTemplate tpl = RoundTemplate.now();
        // With no template nothing is restored, and sectionsDown stays true.
        if (tpl == null) return;
        BlockPos c = WhorlLayout.centre(copy);
        Vec3 cv = centre();
        WhorlCopies placed = WhorlCopies.get(level.getServer());
        WhorlCopies.Copy whorl = placed.get(copy);
        for (int k = 0; k < droppedN; k++) {
            float at = dropped[k];
            // Players standing in the gap are lifted back onto the floor.
            for (ServerPlayer p : level.players()) {
                double r = flat(p.position());
                double dy = p.getY() - cv.y;
                // The lift area is slightly wider than the removed cells (to 32.5 and ±10 degrees)
                // and covers feet between 0.5 and 3.5 below the floor.
                if (r <= 26.5 || r > 32.5 || dy < -3.5 || dy > -0.5) continue;
                if (Math.abs(Mth.wrapDegrees(angleOf(p.position()) - at)) > 10.0F) continue;
                p.teleportTo(p.getX(), cv.y + 0.05, p.getZ());
            }
            for (int[] cell : sectionCells(at)) {
                for (int dy = -3; dy <= -1; dy++) {
                    int i = tpl.blockAt(cell[0], dy, cell[1]);
                    if (i < 0) continue;
                    BlockPos pos = c.offset(cell[0], dy, cell[1]);
                    // A block a player placed in the gap is broken with its drops and dropped from
                    // the placed record before the template block replaces it.
                    if (whorl != null && whorl.placedByPlayer(pos)) {
                        level.destroyBlock(pos, true);
                        placed.unplaced(whorl, pos);
                    }
                    level.setBlock(pos, RoundPalette.state(tpl.part(i), tpl.variant(i)), 3);
                }
            }
        }
        level.playSound(null, cv.x, cv.y, cv.z, OldestSounds.QUAKE.get(), SoundSource.HOSTILE, 10, 1.35F);
        // Clearing these together keeps the next quake from restoring the same sections twice.
        sectionsDown = false;
        droppedN = 0;
        droppedLeft = 0;
    }

}
