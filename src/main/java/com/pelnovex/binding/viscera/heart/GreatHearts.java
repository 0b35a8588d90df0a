package com.pelnovex.binding.viscera.heart;

import com.pelnovex.binding.viscera.flesh.VisceraBlocks;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The great heart's 3x3x3 body. The great heart block is the core (index 13, the centre);
 * everything around it wears {@link GreatHeartShellBlock}. Each part's outline is the whole body's
 * box, placed relative to that part.
 */
public final class GreatHearts {
    /** Blocks in the body (27). */
    public static final int PARTS = 27;
    /** The core's index: the middle slot on every axis. */
    public static final int CORE = 13;

    /** Fraction of a full swing a mainhand strike needs to land; below this the hit does nothing. */
    private static final float MIN_CHARGE = 0.9F;

    /** Mainhand damage multiplier per weapon class. */
    private static final float AXE = 2.5F;
    private static final float PICKAXE = 3.5F;
    private static final float SWORD = 1.5F;

    /**
     * One outline per part index, built once at class load; outline() returns the same instance on
     * every call.
     */
    private static final VoxelShape[] OUTLINES = new VoxelShape[PARTS];

    static {
        for (int part = 0; part < PARTS; part++) {
            // Index layout: x varies fastest, then y, then z. Part 5 gives dx 2, dy 1, dz 0. The
            // core, part 13, gives 1, 1, 1, so its box runs from -1 to 2 on every axis.
            int dx = part % 3;
            int dy = (part / 3) % 3;
            int dz = part / 9;
            // The whole body's box, expressed relative to this part.
            OUTLINES[part] = Shapes.box(-dx, -dy, -dz, 3 - dx, 3 - dy, 3 - dz);
        }
    }

    private GreatHearts() {
    }

    public static VoxelShape outline(int part) {
        // part must be 0 to 26; any other value throws from the array access.
        return OUTLINES[part];
    }

    /** The world position of a part, given the core. */
    public static BlockPos partPos(BlockPos core, int part) {
        // Offsets run from -1 to 1 on each axis. Part 0 sits at core plus (-1, -1, -1), part 26 at
        // core plus (1, 1, 1), and part 13 at the core itself.
        return core.offset(part % 3 - 1, (part / 3) % 3 - 1, part / 9 - 1);
    }

    /** The core position, from any part's position inside a body (the inverse of {@link #partPos}). */
    public static BlockPos corePos(BlockPos pos, int part) {
        // corePos(partPos(core, p), p) returns core for every p. For part 0 at pos, the core is
        // pos plus (1, 1, 1).
        return pos.offset(1 - part % 3, 1 - (part / 3) % 3, 1 - part / 9);
    }

    public static BlockState partState(int part) {
        // Only shells carry PART. heartAt works out the core from a shell's state, so the index
        // stored here decides which core a shell points to.
        return part == CORE
                ? HeartBlocks.GREAT_HEART.get().defaultBlockState()
                : HeartBlocks.GREAT_HEART_SHELL.get().defaultBlockState().setValue(GreatHeartShellBlock.PART, part);
    }

    /** Whether every part of a body cored here can go somewhere: replaceable and not underwater. */
    public static boolean fits(LevelReader level, BlockPos core) {
        for (int part = 0; part < PARTS; part++) {
            BlockPos p = partPos(core, part);
            BlockState state = level.getBlockState(p);
            // One blocked or fluid-filled spot among the 27 rejects the whole body.
            if (!state.canBeReplaced() || !state.getFluidState().isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /** Raises a whole heart at once, no animation. */
    public static void place(LevelAccessor level, BlockPos core, int flags) {
        for (int part = 0; part < PARTS; part++) {
            // Writes all 27 blocks without calling fits, so the caller must check first. The flags
            // go straight to setBlock.
            level.setBlock(partPos(core, part), partState(part), flags);
        }
    }

    /**
     * The heart from any part of its body: the core, or a shell part (found through its own block
     * state, which holds the offset). Null when the block is not part of a heart.
     */
    @Nullable
    public static GreatHeartBlockEntity heartAt(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        BlockPos core;
        if (state.is(HeartBlocks.GREAT_HEART.get())) {
            core = pos;
        } else if (state.is(HeartBlocks.GREAT_HEART_SHELL.get())) {
            core = GreatHeartShellBlock.core(pos, state);
        } else {
            return null;
        }
        // The block entity lives only at the core. If the computed core holds none, this returns
        // null even for a shell.
        return level.getBlockEntity(core) instanceof GreatHeartBlockEntity heart ? heart : null;
    }

    public static boolean isPart(BlockState state) {
        return state.is(HeartBlocks.GREAT_HEART.get()) || state.is(HeartBlocks.GREAT_HEART_SHELL.get());
    }

    /** A player's swing struck this block. Server-side; the damage is applied here. */
    public static void strike(ServerPlayer player, BlockPos pos, Direction face) {
        GreatHeartBlockEntity heart = heartAt(player.level(), pos);
        if (heart == null || player.isSpectator()) {
            return;
        }

        // Only a mostly-recharged swing hits; below MIN_CHARGE nothing happens.
        float charge = player.getAttackStrengthScale(0.5F);
        if (charge < MIN_CHARGE) {
            return;
        }

        ItemStack weapon = player.getMainHandItem();
        boolean hacking = weapon.is(ItemTags.AXES) || weapon.is(ItemTags.PICKAXES);
        // Example: attack damage 6, full charge and an axe give 6 x 1 x 2.5 = 15. A critical
        // raises that to 22.5.
        float damage = (float) player.getAttributeValue(Attributes.ATTACK_DAMAGE) * charge * toolBonus(weapon);

        // The same critical test vanilla applies, so leaping at the heart lands harder.
        boolean critical = player.fallDistance > 0.0F && !player.onGround() && !player.onClimbable()
                && !player.isInWater() && !player.isPassenger();
        if (critical) {
            damage *= 1.5F;
        }

        // A landed swing spends the recharge, wears the weapon and costs hunger.
        player.resetAttackStrengthTicker();
        // Creative players take no wear, and neither do items that can't be damaged.
        if (!player.getAbilities().instabuild && weapon.isDamageableItem()) {
            weapon.hurtAndBreak(1, player, EquipmentSlot.MAINHAND);
        }
        player.causeFoodExhaustion(0.1F);

        ServerLevel level = player.serverLevel();
        // 0.55 along the struck face's normal puts the particles just outside the block surface,
        // which lies at 0.5.
        double x = pos.getX() + 0.5 + face.getStepX() * 0.55;
        double y = pos.getY() + 0.5 + face.getStepY() * 0.55;
        double z = pos.getZ() + 0.5 + face.getStepZ() * 0.55;
        if (critical) {
            level.sendParticles(ParticleTypes.CRIT, x, y, z, 10, 0.3, 0.3, 0.3, 0.3);
        }
        if (hacking) {
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, VisceraBlocks.HEART_BLOCK.get().defaultBlockState()),
                    x, y, z, 14, 0.2, 0.2, 0.2, 0.15);
        }
        heart.hurtBy(player, damage, pos, face);
    }

    /**
     * The first match wins, so an item tagged both axe and pickaxe counts as an axe. Anything
     * unmatched, bare hand included, gets 1.
     */
    private static float toolBonus(ItemStack weapon) {
        if (weapon.is(ItemTags.AXES)) {
            return AXE;
        }
        if (weapon.is(ItemTags.PICKAXES)) {
            return PICKAXE;
        }
        if (weapon.is(ItemTags.SWORDS)) {
            return SWORD;
        }
        return 1.0F;
    }

    /**
     * A projectile struck the body. Only arrows shot by a player hurt it; everything else is spent
     * against its skin.
     */
    public static void shot(Level level, BlockPos pos, Direction face, Projectile projectile) {
        // Hits are resolved only on the server. Arrows with no owner, or with an owner that isn't
        // a player, do nothing here.
        if (level.isClientSide || !(projectile instanceof AbstractArrow arrow) || !(arrow.getOwner() instanceof ServerPlayer player)) {
            return;
        }
        GreatHeartBlockEntity heart = heartAt(level, pos);
        if (heart == null) {
            return;
        }
        // Vanilla's own arithmetic: speed times the arrow's base damage, rounded up, with a random
        // bonus of up to about half again on a critical.
        float speed = (float) arrow.getDeltaMovement().length();
        // Example: speed 3.0 times base damage 2.0 gives 6. The clamp holds the product between 0
        // and 100 before rounding up.
        int damage = Mth.ceil(Mth.clamp(speed * arrow.getBaseDamage(), 0.0D, 100.0D));
        if (arrow.isCritArrow()) {
            // The bound damage / 2 + 2 is at least 2, so nextInt never gets zero. At 6 damage the
            // bonus is 0 to 4.
            damage += level.random.nextInt(damage / 2 + 2);
        }
        heart.hurtBy(player, damage, pos, face);
    }
}
