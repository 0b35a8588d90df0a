package com.pelnovex.binding.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.pelnovex.binding.blood.Limbs;
import com.pelnovex.binding.blood.Organ;
import com.pelnovex.binding.blood.Organs;
import com.pelnovex.binding.registry.ModAttachments;
import com.pelnovex.binding.registry.ModSounds;

import net.minecraft.ChatFormatting;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.Slot;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;

/**
 * Client-side effects of a damaged body (first person view):
 * 
 *  - a lost eye darkens its half of the view (both lost, the whole view),
 *  - while the heart is gone, red veins spread over the view,
 *  - while the head is gone, a still face covers the screen with veins over it,
 *  - a heartbeat plays while the heart or the head is gone,
 *  - with a single lung, sprinting too long leaves the player out of breath,
 *  - without arms, the crafting result slot is marked as unusable.
 */
public final class BodyOverlay {

	private BodyOverlay() {}

	/** Texture drawn over the whole screen while headless. */
	private static final ResourceLocation HEADLESS = ResourceLocation.fromNamespaceAndPath(
			"binding", "textures/misc/headless.png");

	/**
	 * Client-only state shared by whichever local player exists; it is never reset when the player
	 * changes. heartbeatIn counts ticks down to the next beat.
	 */
	private static int heartbeatIn;
	private static int breath;
	private static int breathless; // > 0 - out of breath, cannot sprint

	// Cannot sprint: no lungs, a single lung while out of breath, or fewer than two legs.
	public static boolean cannotSprint(LocalPlayer player) {
		int lungs = Organs.count(player, Organ.Kind.LUNG);
		// && binds tighter than ||, so the breath rule only applies with exactly one lung; no
		// lungs or fewer than two legs block sprinting on their own.
		return lungs == 0 || lungs == 1 && breathless > 0 || Limbs.legs(player) < 2;
	}

	public static void onClientTick(ClientTickEvent.Post event) {
		Minecraft mc = Minecraft.getInstance();
		LocalPlayer player = mc.player;
		// Paused ticks are skipped, so the timers below and the heartbeat stand still while
		// paused.
		if (player == null || mc.isPaused()) {
			return;
		}

		// Both timers are read before this tick's decrement, so everything below sees the value
		// from the start of the tick.
		int heart = Organs.heartless(player);
		int head = Limbs.headless(player);
		if (heart > 0) {
			player.setData(ModAttachments.HEARTLESS, heart - 1);
		}
		if (head > 0) {
			player.setData(ModAttachments.HEADLESS, head - 1);
		}

		// A heartbeat is heard while the heart or the head is gone; as time runs
		// out it slows down and gets quieter and lower.
		if (heart > 0 || head > 0) {
			// Threat rises as the timer runs down, using whichever timer is closer to zero. For
			// example, 300 ticks left gives 1 - 300/1200 = 0.75.
			float threat = Math.max(
					heart > 0 ? 1 - heart / 1200.0F : 0,
					head > 0 ? 1 - head / 1200.0F : 0);

			if (--heartbeatIn <= 0) {
				// Threat 0 gives a beat every 16 ticks. Threat 1 gives 55 ticks plus a random
				// 0..14. Volume falls from 1.0 to 0.7 and pitch from 0.9 to 0.5.
				heartbeatIn = (int) Mth.lerp(threat, 16, 55)
						+ player.getRandom().nextInt(1 + (int) (threat * 14));
				mc.getSoundManager().play(SimpleSoundInstance.forUI(ModSounds.HEARTBEAT.get(),
						0.9F - 0.4F * threat, 1.0F - 0.3F * threat));
			}
		}

		// Out of breath: with a single lung, sprinting too long stops the sprint
		// and leaves the player breathless for a while.
		if (Organs.count(player, Organ.Kind.LUNG) == 1) {
			if (breathless > 0) {
				breathless--;
			} else if (player.isSprinting()) {
				// After 91 sprinting ticks in a row the sprint is cut and sprinting is blocked for
				// 70 ticks; the breath count then starts from zero.
				if (++breath > 90) {
					breath = 0;
					breathless = 70;
					player.setSprinting(false);
					player.displayClientMessage(Component.translatable("message.binding.out_of_breath")
							.withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC), true);
				}
			} else {
				// Not sprinting recovers 2 ticks of breath per tick, without going below zero.
				breath = Math.max(0, breath - 2);
			}
		} else {
			// Any lung count other than one clears the state, so gaining or losing a lung never
			// leaves the player stuck breathless.
			breath = 0;
			breathless = 0;
		}
	}

	/**
	 * Draws the wound overlays over the world view.
	 */
	public static void render(GuiGraphics g, DeltaTracker delta) {
		Minecraft mc = Minecraft.getInstance();
		LocalPlayer player = mc.player;
		if (player == null || (Organs.missing(player) == 0 && Limbs.missing(player) == 0)) {
			return;
		}

		int w = g.guiWidth();
		int h = g.guiHeight();

		// This branch returns, so eye darkness and heart veins are never drawn over the face.
		if (Limbs.isHeadless(player)) {
			float threat = Mth.clamp(
					1 - Limbs.headless(player) / 1200.0F, 0, 1);
			float time = (player.tickCount + delta.getGameTimeDeltaPartialTick(false)) / 20.0F;
			// Scaling time slows the beat, down to half speed at threat 1.
			float beat = GlitchOverlay.heartbeat(time * (1.0F - 0.5F * threat));

			// The still face over the whole screen, pulsing veins on top of it.
			g.flush();
			RenderSystem.enableBlend();
			RenderSystem.defaultBlendFunc();

			g.setColor(1.0F, 1.0F, 1.0F, 0.9F + 0.08F * threat);
			g.blit(HEADLESS, 0, 0, w, h, 0, 0, 256, 256, 256, 256);

			// Frames 0..3 step every quarter of threat; the clamp keeps threat 1 on frame 3
			// instead of a fifth frame.
			int frame = Mth.clamp((int) (threat * 4), 0, 3);
			g.setColor(0.55F, 0.05F, 0.05F, (0.3F + 0.6F * threat) * (0.8F + 0.2F * beat));
			// The vein texture is 320x720: four 320x180 frames stacked vertically.
			g.blit(GlitchOverlay.VEINS, 0, 0, w, h, 0, frame * 180, 320, 180, 320, 720);

			// The color and blend are shared state and must be restored for the rest of the GUI.
			g.setColor(1, 1, 1, 1);
			RenderSystem.disableBlend();
			return;
		}

		if (Organs.missing(player) == 0) {
			return;
		}

		// A lost eye darkens its own half of the view, fading out towards the
		// center. Both lost - the entire view at once.
		boolean leftGone = !Organs.has(player, Organ.LEFT_EYE);
		boolean rightGone = !Organs.has(player, Organ.RIGHT_EYE);

		if (leftGone && rightGone) {
			// Alpha 0xF8 leaves the view nearly, but not fully, black.
			g.fill(0, 0, w, h, 0xF8000000);
		} else if (leftGone || rightGone) {
			// Solid black stops 28 px short of the center, and a 56 px gradient crosses it. Alpha
			// goes from about 252 on the dark side to about 2 on the far side.
			int band = 28;
			int center = w / 2;
			int fromX = leftGone ? 0 : center + band;
			int toX = leftGone ? center - band : w;

			g.fill(fromX, 0, toX, h, 0xFF000000);
			for (int i = 0; i < band * 2; i++) {
				int alpha = (int) (255 * (1.0F - (i + 0.5F) / (band * 2)));
				// The gradient columns run outward from the dark side: left gone fades toward the
				// right, right gone fades toward the left.
				int px = leftGone ? center - band + i : center + band - 1 - i;
				g.fill(px, 0, px + 1, h, alpha << 24);
			}
		}

		// Heartless: red veins spread over the view as time runs out.
		int heart = Organs.heartless(player);
		if (heart > 0) {
			float threat = 1 - heart / 1200.0F;
			float time = (player.tickCount + delta.getGameTimeDeltaPartialTick(false)) / 20.0F;
			float beat = GlitchOverlay.heartbeat(time * (1.0F - 0.5F * threat));

			// The vein texture has 4 frames, advancing with the threat.
			float alpha = Mth.clamp(0.25F + 0.75F * threat, 0, 1) * (0.8F + 0.2F * beat);
			int frame = Mth.clamp((int) (threat * 4), 0, 3);

			g.flush();
			RenderSystem.enableBlend();
			RenderSystem.defaultBlendFunc();

			g.setColor(0.55F, 0.05F, 0.05F, alpha);
			g.blit(GlitchOverlay.VEINS, 0, 0, w, h, 0, frame * 180, 320, 180, 320, 720);

			g.setColor(1, 1, 1, 1);
			RenderSystem.disableBlend();
		}
	}

	/** No arms: the crafting result slot is crossed out, with a tooltip on hover. */
	public static void onScreenRender(ScreenEvent.Render.Post event) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.player == null || Limbs.arms(mc.player) > 0
				|| !(event.getScreen() instanceof AbstractContainerScreen<?> screen)) {
			return;
		}
		// Slot 0 is the crafting result in both the player inventory and the crafting table.
		if (!(screen.getMenu() instanceof InventoryMenu) && !(screen.getMenu() instanceof CraftingMenu)) {
			return;
		}
		if (screen instanceof CreativeModeInventoryScreen) {
			return;
		}

		Slot result = screen.getMenu().getSlot(0);
		GuiGraphics g = event.getGuiGraphics();
		int x = screen.getGuiLeft() + result.x;
		int y = screen.getGuiTop() + result.y;

		g.pose().pushPose();
		// The mark is lifted in depth so it draws over the item rendered in the slot.
		g.pose().translate(0, 0, 300);
		g.fill(x, y, x + 16, y + 16, 0x90300008);
		for (int i = 0; i < 16; i++) {
			// One pixel per row along each diagonal draws an X over the 16x16 slot.
			g.fill(x + i, y + i, x + i + 1, y + i + 1, 0xFFC02020);
			g.fill(x + 15 - i, y + i, x + 16 - i, y + i + 1, 0xFFC02020);
		}
		g.pose().popPose();

		// The hover range is half-open, matching the 16 px slot exactly.
		if (event.getMouseX() >= x && event.getMouseX() < x + 16
				&& event.getMouseY() >= y && event.getMouseY() < y + 16) {
			g.renderTooltip(mc.font, Component.translatable("message.binding.no_hands_craft")
					.withStyle(ChatFormatting.GRAY), event.getMouseX(), event.getMouseY());
		}
	}
}
