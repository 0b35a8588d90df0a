package com.pelnovex.binding.endoftimes;

import com.mojang.serialization.MapCodec;
import com.pelnovex.binding.advancement.ModTriggers;
import com.pelnovex.binding.oldone.OldOnes;
import com.pelnovex.binding.oldone.yog.KeyholeEntity;
import com.pelnovex.binding.registry.ModDimensions;
import com.pelnovex.binding.registry.ModItems;
import com.pelnovex.binding.registry.ModParticles;
import com.pelnovex.binding.viscera.flesh.FleshSounds;
import com.pelnovex.binding.viscera.heart.FleshRiftEntity;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * An eye socket. Holding use on it pulls the eye out over several stages; once it tears loose
 * the eye goes to the player and the socket stays empty until it is regrown.
 */
public class EyeSocketBlock extends HorizontalDirectionalBlock {

    public static final MapCodec<EyeSocketBlock> CODEC = simpleCodec(EyeSocketBlock::new);

    /** True while the eye still sits in the socket. */
    public static final BooleanProperty EYE = BooleanProperty.create("eye");
    /** How far out the eye has been pulled: 0 = seated, 3 = about to tear loose. */
    public static final IntegerProperty PULL = IntegerProperty.create("pull", 0, 3);

    /** Held ticks needed to pull an eye loose. */
    public static final int NEED = 50;
    /** Ticks without a pull before the eye slides back in by one stage. */
    private static final int RELAX = 40;
    /** Most ticks between two clicks that still count as one unbroken hold. */
    private static final int HELD = 8;

    /** Keys of the held socket in the player's persistent data. */
    private static final String HOLD_POS = "binding_socket_hold_pos";
    private static final String HOLD_AT = "binding_socket_hold_at";
    private static final String HOLD = "binding_socket_hold";

    /** When someone last tugged each socket, for {@link #RELAX}'s grace window. */
    private static final Map<GlobalPos, Long> LAST_PULLED = new HashMap<>();

    public EyeSocketBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(EYE, true)
                .setValue(PULL, 0));
    }

    @Override
    protected MapCodec<? extends EyeSocketBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, EYE, PULL);
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The front face turns toward the player who placed it, so face() puts effects on the side
        // they see.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    /**
     * Turning a gate key in the socket hands off to OldOnes, along with the socket's eyeball
     * when in the End of Times.
     */
    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        // Any other item falls through to the bare-hand pull in useWithoutItem.
        if (!OldOnes.isGateKey(stack)) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        if (level instanceof ServerLevel server && player instanceof ServerPlayer serverPlayer) {
            VoidTerrain.Eyeball eyeball = null;
            // Outside the End of Times no eyeball is looked up, and turnKey gets null.
            if (level.dimension() == ModDimensions.END_OF_TIMES) {
                eyeball = VoidTerrain.eyeballOfSocket(pos, VoidTerrain.seed(server.getSeed()));
            }
            OldOnes.turnKey(server, eyeball, pos, serverPlayer, stack);
        }
        return ItemInteractionResult.sidedSuccess(level.isClientSide);
    }

    /**
     * Regrow every loaded, ripped socket of an eyeball back into a whole eye, and clear the
     * eyeball's rip record.
     */
    public static void regrow(ServerLevel level, VoidTerrain.Eyeball eyeball) {
        // Unloaded sockets are skipped and keep their state, while the rip record below is cleared
        // for the whole eyeball regardless.
        for (BlockPos socket : eyeball.sockets()) {
            if (!level.isLoaded(socket)) {
                continue;
            }
            BlockState state = level.getBlockState(socket);
            // A position that no longer holds a socket, or a socket that still has its eye, is
            // left alone.
            if (state.getBlock() instanceof EyeSocketBlock && !state.getValue(EYE)) {
                level.setBlock(socket, state.setValue(EYE, true).setValue(PULL, 0), Block.UPDATE_ALL);
            }
        }
        EyeballData.get(level).mend(eyeball.key());
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        if (!state.getValue(EYE)) {
            return InteractionResult.PASS; // an empty socket
        }
        if (level instanceof ServerLevel server && player instanceof ServerPlayer serverPlayer) {
            CompoundTag data = player.getPersistentData();
            long now = level.getGameTime();
            int pull = state.getValue(PULL);

            /* Tearing is a hold: clicks on THIS socket no more than HELD ticks apart add up.
               The held-so-far total rides on the player's persistent data. */
            boolean held = data.getLong(HOLD_POS) == pos.asLong() && now - data.getLong(HOLD_AT) <= HELD;
            /* A fresh hold starts from the stage the eye is already pulled to. */
            int stretch = held ? (int) (now - data.getLong(HOLD_AT)) : pull * NEED / 4 + 1;
            // A fresh hold starts at the floor of the current stage: pull 0, 1, 2, 3 gives 1, 13,
            // 26, 38, and each maps back to that same stage below. While held, each click adds the
            // ticks since the previous click, so a steady hold from a seated eye reaches NEED
            // about 49 ticks after it began. A gap over HELD ticks, or a click on another socket,
            // restarts from the floor.
            int holding = held ? data.getInt(HOLD) + stretch : stretch;
            // These are stored before the NEED check so the next click can tell whether it
            // continues this hold.
            data.putLong(HOLD_POS, pos.asLong());
            data.putLong(HOLD_AT, now);
            data.putInt(HOLD, holding);
            /* Each click tugs the eye again; the relax tick only runs once the tugging stops. */
            LAST_PULLED.put(GlobalPos.of(level.dimension(), pos), now);

            // Clearing the hold keys makes the next click, on this socket once regrown or on any
            // other, start a fresh hold.
            if (holding >= NEED) {
                data.remove(HOLD_POS);
                data.remove(HOLD_AT);
                data.remove(HOLD);
                rip(server, pos, state, serverPlayer);
                return InteractionResult.CONSUME;
            }
            // With NEED 50, holding 0–12 is stage 0, 13–24 is 1, 25–37 is 2 and 38–49 is 3.
            int target = Math.min(3, holding * 4 / NEED);
            // Clicks only ever raise the stage. Lowering happens only in tick().
            if (target > pull) {
                Vec3 face = face(pos, state);
                level.setBlock(pos, state.setValue(PULL, target), Block.UPDATE_ALL);
                level.playSound(null, face.x, face.y, face.z, FleshSounds.FLESH_BREAK.get(),
                        SoundSource.BLOCKS, 0.6F + 0.2F * target, 0.5F + 0.1F * target);
                level.playSound(null, face.x, face.y, face.z, SoundEvents.WARDEN_HEARTBEAT,
                        SoundSource.BLOCKS, 0.5F + 0.25F * target, 0.8F + 0.1F * target);
                server.sendParticles(ModParticles.BLOOD.get(), face.x, face.y, face.z,
                        4 + target * 4, 0.15, 0.15, 0.15, 0.1);
                // The message key suffix runs 0 to 2 for stages 1 to 3.
                player.displayClientMessage(Component.translatable("message.binding.eye_socket.pull." + (target - 1))
                        .withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC), true);
                /* Nobody pulling: the eye slides back in under its own tension. */
                level.scheduleTick(pos, this, RELAX);
            } else if (!held && pull == 0) {
                /* A fresh hold on a seated eye tells the player to keep holding. */
                player.displayClientMessage(Component.translatable("message.binding.eye_socket.hold")
                        .withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC), true);
            }
            return InteractionResult.CONSUME;
        }
        return InteractionResult.CONSUME;
    }

    /** The eye tears loose: it goes to the player, the socket empties, and the void answers. */
    private void rip(ServerLevel level, BlockPos pos, BlockState state, ServerPlayer player) {
        Vec3 face = face(pos, state);
        // Clearing EYE makes a pending relax tick drop this socket's LAST_PULLED entry.
        level.setBlock(pos, state.setValue(EYE, false).setValue(PULL, 0), Block.UPDATE_ALL);

        ItemStack eye = new ItemStack(ModItems.ELDRITCH_EYE.get());
        // With a full inventory, the eye drops at the player instead.
        if (!player.getInventory().add(eye)) {
            player.drop(eye, false);
        }

        level.playSound(null, face.x, face.y, face.z, FleshSounds.FLESH_BREAK.get(),
                SoundSource.BLOCKS, 1.0F, 0.6F);
        level.sendParticles(ModParticles.BLOOD.get(), face.x, face.y, face.z, 60, 0.35, 0.35, 0.35, 0.35);
        level.sendParticles(ParticleTypes.REVERSE_PORTAL, face.x, face.y, face.z, 50, 0.4, 0.4, 0.4, 0.6);
        player.displayClientMessage(Component.translatable("message.binding.eye_socket.ripped")
                .withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD), true);
        // The trigger fires in every dimension, before the End of Times check.
        ModTriggers.fire(player, "rip_eye");

        /* Only sockets in the End of Times belong to an eyeball. */
        if (level.dimension() != ModDimensions.END_OF_TIMES) {
            return;
        }
        // This is null when the position is no socket of any eyeball.
        VoidTerrain.Eyeball eyeball = VoidTerrain.eyeballOfSocket(pos, VoidTerrain.seed(level.getSeed()));
        if (eyeball == null) {
            return;
        }
        int socket = eyeball.sockets().indexOf(pos);
        // indexOf gives -1 for a position missing from the list. Then nothing is recorded, but the
        // rift below still opens.
        if (socket >= 0) {
            EyeballData.get(level).rip(eyeball.key(), socket);
        }

        /* The Keyhole shows once the eyeball has no eyes left. */
        if (!EyeballData.get(level).hasEyes(eyeball.key())) {
            // Only sockets 0–2 count, so this runs again on every later rip once those three are
            // gone.
            KeyholeEntity.show(level, eyeball);
        }

        for (ServerPlayer inside : level.players()) {
            // The ripper already got their own message. Only other players inside the eyeball feel
            // the shudder.
            if (inside == player || !eyeball.holds(inside.position())) {
                continue;
            }
            inside.displayClientMessage(Component.translatable("message.binding.eye_socket.shudder")
                    .withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC), true);
        }

        // The rift opens on every rip of an eyeball's socket, not only the last.
        FleshRiftEntity.openVoid(level, eyeball.riftSpot(), player);
    }

    /** Let go: the eye slides back in under its own tension, RELAX ticks per step. */
    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        int pull = state.getValue(PULL);
        GlobalPos key = GlobalPos.of(level.dimension(), pos);
        // Nothing is left to relax. Dropping the entry keeps the static map from holding old
        // sockets.
        if (pull <= 0 || !state.getValue(EYE)) {
            LAST_PULLED.remove(key);
            return;
        }
        long now = level.getGameTime();
        // The map lives only in memory. With no entry, as after a restart, since is the whole game
        // time and the eye relaxes at once.
        long since = now - LAST_PULLED.getOrDefault(key, 0L);
        if (since < RELAX) {
            // For example, a pull 15 ticks ago means waiting 25 more ticks before checking again.
            level.scheduleTick(pos, this, (int) (RELAX - since)); // a pull landed meanwhile
            return;
        }
        // The eye drops one stage per RELAX ticks, so a stage-3 eye is fully seated 120 ticks
        // after the last pull.
        level.setBlock(pos, state.setValue(PULL, pull - 1), Block.UPDATE_ALL);
        Vec3 face = face(pos, state);
        level.playSound(null, face.x, face.y, face.z, SoundEvents.HONEY_BLOCK_SLIDE,
                SoundSource.BLOCKS, 0.6F, 0.4F);
        if (pull > 1) {
            level.scheduleTick(pos, this, RELAX);
        } else {
            LAST_PULLED.remove(key);
        }
    }

    /** Centre of the block, just proud of its front face. */
    private static Vec3 face(BlockPos pos, BlockState state) {
        Direction facing = state.getValue(FACING);
        // Offsetting 0.55 from the centre puts the point 0.05 outside the face. With FACING NORTH,
        // z shifts by −0.55.
        return Vec3.atCenterOf(pos).add(facing.getStepX() * 0.55, 0.0, facing.getStepZ() * 0.55);
    }

    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        if (!state.getValue(EYE)) {
            return;
        }
        Vec3 face = face(pos, state);
        if (random.nextInt(6) == 0) {
            level.addParticle(ParticleTypes.REVERSE_PORTAL,
                    face.x + (random.nextDouble() - 0.5) * 0.4,
                    face.y + (random.nextDouble() - 0.5) * 0.4,
                    face.z + (random.nextDouble() - 0.5) * 0.4, 0, 0, 0);
        }
        int pull = state.getValue(PULL);
        // Bleeding quickens with the stage: 1 in 3 at pull 1, 1 in 2 at pull 2, and every call at
        // pull 3. PULL must stay at most 3, or nextInt gets a bound of zero or less.
        if (pull > 0 && random.nextInt(4 - pull) == 0) {
            level.addParticle(ModParticles.BLOOD_DRIP.get(),
                    face.x + (random.nextDouble() - 0.5) * 0.3, face.y - 0.3,
                    face.z + (random.nextDouble() - 0.5) * 0.3, 0, 0, 0);
        }
    }
}
