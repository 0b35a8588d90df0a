package com.pelnovex.binding.oldone.yog;

import com.pelnovex.binding.oldone.OldOneEntities;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * A false copy of a Yog-Sothoth. It mirrors the real one's facing and eyes, drifts around an anchor the real one
 * gives it, and vanishes once the real one is gone or leaves the gaze phase. Hitting it takes no damage; a player's
 * hit rewinds that player on the real one instead.
 */
public class YogEchoEntity extends YogBody {

    /**
     * Held only in memory; shouldBeSaved keeps echoes from being written at all.
     */
    @Nullable
    private YogSothothEntity real;
    private int which;

    public YogEchoEntity(EntityType<? extends YogEchoEntity> type, Level level) {
        super(type, level);
    }

    static YogEchoEntity echo(ServerLevel level, YogSothothEntity real, int which) {
        YogEchoEntity echo = new YogEchoEntity(OldOneEntities.YOG_ECHO.get(), level);
        echo.real = real;
        echo.which = which;
        echo.moveTo(real.getX(), real.getY(), real.getZ(), 0, 0);
        // Born is backdated by the real one's time(1.0F), cut to whole ticks.
        echo.setBorn(level.getGameTime() - (long) real.time(1.0F));
        // Mode 1 and phase 3 match what tick demands of the real one for the echo to stay.
        echo.setMode((byte) 1);
        echo.setPhase(3, true);
        echo.setFront(real.front());
        echo.setEyes(real.eyes());
        Vec3 heart = real.heart();
        if (heart != null) echo.setHeart(heart);
        echo.setHealth(echo.getMaxHealth());
        level.addFreshEntity(echo);
        return echo;
    }

    @Override public boolean isEcho() { return true; }
    int which() { return which; }

    @Override protected Vec3 source(float partialTick) { return centre(partialTick); }

    // ---------------------------------------------------------------------------------------------------------------
    // Movement.
    // ---------------------------------------------------------------------------------------------------------------

    @Override
    public void tick() {
        super.tick();
        // The client only runs the base tick; vanishing and the gaze run on the server.
        if (!(level() instanceof ServerLevel level)) return;

        YogSothothEntity host = real;
        // Any of these ends the echo at once, with its flash.
        if (host == null || host.isRemoved() || host.mode() != 1 || host.phase() < 3) {
            vanish();
            return;
        }

        tickGaze(level);
    }

    /** Takes the real one's facing and eases toward its anchor plus a drift. */
    void follow(YogSothothEntity real) {
        this.real = real;
        setFront(real.front());

        // The drift: small sinusoids at different rates around the anchor.
        double t = time(1.0F);

        Vec3 anchor = real.echoAnchor(which);
        // The drift spans ±2.2 blocks across and ±1.2 up and down. The unequal rates keep the path
        // from repeating soon.
        Vec3 want = anchor.add(
            Math.sin(t * 0.011) * 2.2, Math.sin(t * 0.017 + 1.0) * 1.2,
            Math.cos(t * 0.013) * 2.2);
        // settle into the new place rather than snapping to it
        Vec3 c = centre();
        // Closes 6% of the gap per call; a 10-block gap becomes 9.4.
        Vec3 to = c.add(want.subtract(c).scale(0.06));
        // setPos takes the feet, so half the box height comes off the target centre.
        setPos(to.x, to.y - getBbHeight() * 0.5, to.z);
    }

    void mirrorEyes(int mask) {
        setEyes(mask);
    }

    /** A flash and a burst of end rod particles, then gone. */
    void vanish() {
        if (level() instanceof ServerLevel level) {
            Vec3 c = centre();
            level.sendParticles(ParticleTypes.FLASH, c.x, c.y, c.z, 1, 0, 0, 0, 0);
            level.sendParticles(ParticleTypes.END_ROD, c.x, c.y, c.z, 60, 4, 4, 4, 0.2);
        }
        discard();
    }

    // ---------------------------------------------------------------------------------------------------------------
    // Being attacked - which never deals damage.
    // ---------------------------------------------------------------------------------------------------------------

    @Override
    boolean hurtPart(@Nullable YogPart part, DamageSource source, float amount) {
        if (level().isClientSide) return false;
        YogSothothEntity real = this.real;
        if (real == null) return false;

        // A player's direct hit or a projectile the player owns rewinds that player.
        Entity by = source.getEntity();
        // Any projectile counts as the direct hit, as long as its source entity is a player.
        if (by instanceof ServerPlayer player
                && (source.getDirectEntity() == player || source.getDirectEntity() instanceof Projectile)) {
            real.rewindAlone(player);
            Vec3 at = part == null ? centre() : part.getBoundingBox().getCenter();
            ((ServerLevel) level()).sendParticles(ParticleTypes.REVERSE_PORTAL, at.x, at.y, at.z,
                30, 0.8, 0.8, 0.8, 0.3);
        }
        // Never reports a hit, so the echo takes no damage, whoever strikes.
        return false;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // A whole-body hit has no part, so the particles appear at the centre.
        return hurtPart(null, source, amount);
    }

    @Override
    public boolean shouldBeSaved() {
        return false;
    }
}
