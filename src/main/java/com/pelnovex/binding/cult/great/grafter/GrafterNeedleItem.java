/*
 * Implements the needle's right-click: use ray-casts up to REACH blocks for a living target,
 * onInteract catches a direct click on an entity, and both hand over to stitch. stitch first
 * refuses a player too low on health, then takes one of three branches (self, friend or enemy). It
 * ends by charging COSTS health through the PRICE damage type, showing blood, starting the
 * cooldown and counting the use. A use that stitch declines costs nothing and starts no cooldown.
 * The item also carries fixed main-hand attack modifiers so it can be swung as a weapon.
 */
package com.pelnovex.binding.cult.great.grafter;

import com.pelnovex.binding.fleshtier.FleshEffects;
import com.pelnovex.binding.registry.ModEffects;
import com.pelnovex.binding.registry.ModParticles;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * The Grafter's needle. Used on nothing while sneaking, it closes the user's own wounds; on a friend (players, own pets, villagers,
 * iron golems, allies) it closes their wounds and heals them; on anything else that is not too big it stitches the target to the ground
 * for a while. Every use costs the user blood, unless in creative.
 */
public class GrafterNeedleItem extends Item {
    /**
     * Block distance of the look ray in looked.
     */
    public static final double REACH = 8.0;
    /**
     * Cooldown in ticks after each completed stitch: 80 ticks is 4 seconds at 20 ticks a second.
     */
    public static final int COOLDOWN = 80;
    /**
     * Health given to a friend after their wounds are closed: 6 points, three hearts.
     */
    public static final float HEALS = 6.0F;
    /**
     * Health paid per use, also used in the guard: the user needs more than COSTS + 0.5, so 2.5
     * health is refused and 3.0 is allowed.
     */
    public static final float COSTS = 2.0F;
    public static final ResourceKey<DamageType> PRICE = ResourceKey.create(Registries.DAMAGE_TYPE,
            ResourceLocation.fromNamespaceAndPath("binding", "grafter_needle"));

    public GrafterNeedleItem(Properties properties) {
        // The attack modifiers are fixed into the properties here, so every needle stack carries
        // them as its default attributes.
        super(properties.attributes(attributes()));
    }

    /**
     * Both modifiers use the base ids with ADD_VALUE in the main hand: a player with base attack
     * damage 1 and speed 4 swings for 4 damage at 2.2 attacks a second.
     */
    private static ItemAttributeModifiers attributes() {
        return ItemAttributeModifiers.builder()
                .add(Attributes.ATTACK_DAMAGE, new AttributeModifier(BASE_ATTACK_DAMAGE_ID, 3.0, AttributeModifier.Operation.ADD_VALUE),
                        EquipmentSlotGroup.MAINHAND)
                .add(Attributes.ATTACK_SPEED, new AttributeModifier(BASE_ATTACK_SPEED_ID, -1.8, AttributeModifier.Operation.ADD_VALUE),
                        EquipmentSlotGroup.MAINHAND).build();
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        LivingEntity target = looked(player);
        // Sneaking with nothing in the ray leaves target null, which stitch treats as
        // self-mending; a target in the ray is used whether or not the player is sneaking.
        if (target == null && !player.isShiftKeyDown()) {
            return InteractionResultHolder.pass(stack); // looking at nothing: let the needle be used as a weapon
        }
        if (level instanceof ServerLevel server) {
            // The server's answer follows stitch: fail when it declined, in which case nothing was
            // paid.
            return stitch(server, player, target) ? InteractionResultHolder.consume(stack) : InteractionResultHolder.fail(stack);
        }
        // The client does not run stitch, so it reports success and leaves the outcome to the
        // server.
        return InteractionResultHolder.success(stack);
    }

    /**
     * Handles a right-click aimed straight at an entity. The target must pass stitchable and the
     * needle must be off cooldown; both are checked here because this path does not go through
     * use.
     */
    public static void onInteract(PlayerInteractEvent.EntityInteract event) {
        Player player = event.getEntity();
        if (event.getItemStack().getItem() instanceof GrafterNeedleItem needle
                && event.getTarget() instanceof LivingEntity target && stitchable(target, player)
                && !player.getCooldowns().isOnCooldown(needle)) {
            if (player.level() instanceof ServerLevel server) {
                // The result of stitch is not used, so even a declined stitch ends the click here.
                needle.stitch(server, player, target);
            }
            event.setCancellationResult(InteractionResult.SUCCESS);
            // Cancelling with a SUCCESS result ends the interaction, so the target's own
            // right-click handling, such as trading, does not run; the client cancels too, which
            // keeps both sides in step.
            event.setCanceled(true);
        }
    }

    /** Mends the player, mends a friend, or stitches an enemy to the ground. Returns whether anything happened (false leaves no cooldown). */
    private boolean stitch(ServerLevel server, Player player, @Nullable LivingEntity target) {
        // Stitching costs blood, and a player with too little health left is told so instead of paying it.
        if (!player.isCreative() && player.getHealth() <= COSTS + 0.5F) {
            player.displayClientMessage(Component.translatable("message.binding.grafter_needle.no_flesh")
                    .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC), true);
            return false;
        }
        if (target == null) {
            // No target: close the player's own wounds.
            closeWounds(player);
            // Self-mending draws no thread, so the sound and sinew particles are placed here at
            // 60% of the player's height.
            server.playSound(null, player.getX(), player.getY(0.6), player.getZ(), GrafterSounds.NEEDLE_USE.get(), SoundSource.PLAYERS, 1.0F, 1.1F);
            server.sendParticles(GrafterEntity.SINEW, player.getX(), player.getY(0.6), player.getZ(), 8, 0.25, 0.3, 0.25, 0.01);
        } else if (friend(player, target)) {
            // Wounds are closed first, then heal adds HEALS up to the target's maximum health.
            closeWounds(target);
            target.heal(HEALS);
            thread(server, player, target);
            server.sendParticles(ParticleTypes.HEART, target.getX(), target.getY(1.0) + 0.2, target.getZ(), 3, 0.3, 0.2, 0.3, 0.0);
            // Only a player target gets the stitched_by notice, which names the user.
            if (target instanceof ServerPlayer other) {
                other.displayClientMessage(Component.translatable("message.binding.grafter_needle.stitched_by", player.getDisplayName())
                        .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC), true);
            }
        } else {
            // Bosses, the GREATS tag and anything wider than 2 or taller than 3.2 blocks are
            // refused before any thread or payment, so a refusal costs nothing.
            if (target.getType().is(Tags.EntityTypes.BOSSES)
                    || target.getType().is(GrafterEntity.GREATS)
                    || target.getBbWidth() > 2.0F || target.getBbHeight() > 3.2F) {
                player.displayClientMessage(Component.translatable("message.binding.grafter_needle.too_big")
                        .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC), true);
                return false;
            }
            thread(server, player, target);
            SinewThread.free(server, target);
            // Tie the enemy to the ground where it stands, for 60 ticks.
            server.addFreshEntity(SinewThread.stitchToGround(server, player, target, 60));
        }
        // Payment comes after the effect, so only a completed stitch is charged; it is dealt as
        // damage of type PRICE caused by the player.
        if (!player.isCreative()) {
            player.hurt(server.damageSources().source(PRICE, player), COSTS);
        }
        server.sendParticles(ModParticles.BLOOD.get(), player.getX(), player.getY(0.6), player.getZ(), 6, 0.2, 0.2, 0.2, 0.05);
        // The cooldown is keyed to the item, so every needle the player holds waits the same 80
        // ticks.
        player.getCooldowns().addCooldown(this, COOLDOWN);
        player.awardStat(Stats.ITEM_USED.get(this));
        return true;
    }

    /**
     * Shared filter for the look ray and for onInteract: a living entity that is not a spectator,
     * not an armour stand and not the user.
     */
    private static boolean stitchable(Entity e, Player player) {
        return e instanceof LivingEntity l && l.isAlive() && !(l instanceof ArmorStand) && !e.isSpectator()
                && e != player;
    }

    /**
     * Any player counts as a friend, as do entities owned by the user, every villager or wandering
     * trader, every iron golem, and anything the game treats as allied, such as a team mate.
     */
    private static boolean friend(Player player, LivingEntity target) {
        if (target instanceof Player) {
            return true;
        }
        if (target instanceof OwnableEntity owned && player.getUUID().equals(owned.getOwnerUUID())) {
            return true;
        }
        return target instanceof AbstractVillager
                || target instanceof IronGolem
                || target.isAlliedTo(player);
    }

    /**
     * Stops bleeding, and removes flayed when it is finite and has 600 ticks or less left.
     */
    private static void closeWounds(LivingEntity who) {
        who.removeEffect(ModEffects.BLEEDING);
        MobEffectInstance flayed = who.getEffect(FleshEffects.FLAYED);
        // 600 ticks is 30 seconds; a longer or infinite flayed effect stays.
        if (flayed != null && !flayed.isInfiniteDuration() && flayed.getDuration() <= 600) {
            who.removeEffect(FleshEffects.FLAYED);
        }
    }

    /**
     * Sinew particles along a sagging line from the player to the target's middle.
     */
    private static void thread(ServerLevel level, Player player, LivingEntity target) {
        // The thread starts 0.4 below the eyes and ends at 55% of the target's height.
        Vec3 from = player.getEyePosition().subtract(0.0, 0.4, 0.0);
        Vec3 at = target.position().add(0.0, target.getBbHeight() * 0.55, 0.0);
        // About 2.5 particles per block with at least 4 steps: a 6-block gap gives 15 steps and 16
        // particles.
        int steps = (int) Math.max(4, from.distanceTo(at) * 2.5);
        for (int i = 0; i <= steps; i++) {
            Vec3 p = from.lerp(at, i / (double) steps);
            // The sine of the step fraction makes the sag 0 at both ends and 0.25 in the middle.
            double sag = Math.sin(Math.PI * i / steps) * 0.25;
            level.sendParticles(GrafterEntity.SINEW, p.x, p.y - sag, p.z, 1, 0.0, 0.0, 0.0, 0.0);
        }
        level.playSound(null, target.getX(), target.getY(0.5), target.getZ(), GrafterSounds.NEEDLE_USE.get(), SoundSource.PLAYERS, 1.1F, 1.0F);
    }

    @Nullable
    private static LivingEntity looked(Player player) {
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getViewVector(1.0F);
        Vec3 end = eye.add(look.scale(REACH));
        // The ray is first clipped against block colliders, ignoring fluids, so an entity behind a
        // wall cannot be picked.
        HitResult wall = player.level().clip(new ClipContext(eye, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        if (wall.getType() != HitResult.Type.MISS) {
            end = wall.getLocation();
        }
        // Entities are searched in the ray's box grown by 1, with each hitbox grown by 0.3 and
        // filtered by stitchable; the closest hit is returned.
        EntityHitResult hit = ProjectileUtil.getEntityHitResult(
                player.level(), player, eye, end, new AABB(eye, end).inflate(1.0), e -> stitchable(e, player), 0.3F);
        return hit != null && hit.getEntity() instanceof LivingEntity l ? l : null;
    }

    @Override
    public boolean isEnchantable(ItemStack stack) {
        // The needle takes no enchantments.
        return false;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        // Five fixed tooltip lines from translation keys, the same for every stack and flag.
        tooltip.add(Component.translatable("relic.binding.kind.artifact").withStyle(ChatFormatting.DARK_AQUA));
        tooltip.add(Component.translatable("item.binding.grafter_needle.gift1").withStyle(ChatFormatting.BLUE));
        tooltip.add(Component.translatable("item.binding.grafter_needle.gift2").withStyle(ChatFormatting.BLUE));
        tooltip.add(Component.translatable("item.binding.grafter_needle.price1").withStyle(ChatFormatting.RED));
        tooltip.add(Component.translatable("item.binding.grafter_needle.lore")
                .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
    }
}
