package com.pelnovex.binding;

import java.util.ArrayList;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import org.junit.jupiter.api.extension.BeforeEachCallback;
import org.junit.jupiter.api.extension.ExtensionContext;
import top.theillusivec4.curios.api.CuriosApi;

/**
 * Before each test, puts the shared player back as a fresh login would find it: in the overworld on
 * its floor, in survival, healed and fed, with empty hands and curio slots and the first hotbar slot selected, no experience, no effects, no fire, no
 * launch still sparing its next fall, no cooldowns, not crouching, mining, riding or in a menu, and none of the mod's data or advancement progress on it, so that no test depends on what another left. Registered for every test through the extension service file.
 */
public final class FreshPlayer implements BeforeEachCallback {
    @Override
    public void beforeEach(ExtensionContext context) {
        // Before the server's first start the player is fresh already, and a test that never
        // starts it (the client's, in a JVM of its own) loads nothing here.
        if (!TestServer.started()) {
            return;
        }
        ServerPlayer player = TestServer.get().player();
        player.teleportTo(TestServer.get().server().overworld(), 0.5, -60, 0.5, 0f, 0f);
        player.setGameMode(GameType.SURVIVAL);
        player.getInventory().clearContent();
        IItemHandler curios = CuriosApi.getCuriosInventory(player).orElseThrow().getEquippedCurios();
        for (int i = 0; i < curios.getSlots(); i++) {
            curios.extractItem(i, 1, false);
        }
        player.getInventory().selected = 0;
        player.removeAllEffects();
        player.setHealth(player.getMaxHealth());
        player.getFoodData().setFoodLevel(20);
        player.giveExperienceLevels(-player.experienceLevel);
        player.experienceProgress = 0;
        player.clearFire();
        player.setDeltaMovement(Vec3.ZERO);
        player.fallDistance = 0;
        player.currentImpulseImpactPos = null;
        player.setIgnoreFallDamageFromCurrentImpulse(false);
        player.invulnerableTime = 0;
        player.hurtTime = 0;
        player.stopUsingItem();
        player.stopRiding();
        player.closeContainer();
        player.setShiftKeyDown(false);
        player.gameMode.abortDestroyBlock();
        BuiltInRegistries.ITEM.forEach(player.getCooldowns()::removeCooldown);
        NeoForgeRegistries.ATTACHMENT_TYPES.forEach(player::removeData);
        for (String key : new ArrayList<>(player.getPersistentData().getAllKeys())) {
            player.getPersistentData().remove(key);
        }
        for (AdvancementHolder advancement : player.server.getAdvancements().getAllAdvancements()) {
            AdvancementProgress progress = player.getAdvancements().getOrStartProgress(advancement);
            advancement.value().criteria().keySet().forEach(progress::revokeProgress);
        }
    }
}
