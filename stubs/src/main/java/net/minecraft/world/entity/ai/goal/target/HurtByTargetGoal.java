// Stand-in for Minecraft's HurtByTargetGoal: targets whatever last hurt the mob, optionally alerting its kin.
package net.minecraft.world.entity.ai.goal.target;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.phys.AABB;

public class HurtByTargetGoal extends TargetGoal {
    private static final TargetingConditions HURT_BY_TARGETING = TargetingConditions.forCombat().ignoreLineOfSight()
            .ignoreInvisibilityTesting();
    private boolean alertSameType;
    private int timestamp;
    private final Class<?>[] toIgnoreDamage;
    @Nullable
    private Class<?>[] toIgnoreAlert;

    public HurtByTargetGoal(PathfinderMob mob, Class<?>... toIgnoreDamage) {
        super(mob, true);
        this.toIgnoreDamage = toIgnoreDamage;
        setFlags(EnumSet.of(Flag.TARGET));
    }

    @Override
    public boolean canUse() {
        int stamp = mob.getLastHurtByMobTimestamp();
        LivingEntity attacker = mob.getLastHurtByMob();
        // This stub has no check on the universal-anger game rule, which in Minecraft makes this
        // goal ignore attacks from players.
        if (stamp == timestamp || attacker == null) return false;
        for (Class<?> ignored : toIgnoreDamage) {
            if (ignored.isAssignableFrom(attacker.getClass())) return false;
        }
        return canAttack(attacker, HURT_BY_TARGETING);
    }

    public HurtByTargetGoal setAlertOthers(Class<?>... toIgnoreAlert) {
        this.alertSameType = true;
        this.toIgnoreAlert = toIgnoreAlert;
        return this;
    }

    @Override
    public void start() {
        mob.setTarget(mob.getLastHurtByMob());
        this.targetMob = mob.getTarget();
        this.timestamp = mob.getLastHurtByMobTimestamp();
        this.unseenMemoryTicks = 300;
        if (alertSameType) alertOthers();
        super.start();
    }

    protected void alertOthers() {
        double distance = getFollowDistance();
        net.minecraft.world.phys.Vec3 at = mob.position();
        AABB area = new AABB(at.x, at.y, at.z, at.x + 1.0, at.y + 1.0, at.z + 1.0).inflate(distance, 10.0, distance);
        for (Mob other : mob.level().getEntitiesOfClass(mob.getClass(), area, e -> true)) {
            // This stub lacks Minecraft's check that a tamable mob alerts only kin with the same
            // owner.
            if (mob == other || other.getTarget() != null || mob.getLastHurtByMob() == null
                    || other.isAlliedTo(mob.getLastHurtByMob())) {
                continue;
            }
            boolean ignore = false;
            if (toIgnoreAlert != null) {
                for (Class<?> c : toIgnoreAlert) {
                    if (other.getClass() == c) ignore = true;
                }
            }
            if (!ignore) alertOther(other, mob.getLastHurtByMob());
        }
    }

    protected void alertOther(Mob mob, LivingEntity target) { mob.setTarget(target); }
}
