package com.pelnovex.binding.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.pelnovex.binding.blood.Limb;
import com.pelnovex.binding.blood.Limbs;
import com.pelnovex.binding.blood.Organ;
import com.pelnovex.binding.blood.Organs;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RenderArmEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;

/**
 * Rendering of the body: torn limbs, the missing head and glowing eldritch
 * organs. A torn arm is not drawn in first person - see {@link #onRenderArm}
 * and {@link #onRenderHand}.
 */
public final class BodyRender {

	private BodyRender() {}

	private static final ResourceLocation STUMP = ResourceLocation.fromNamespaceAndPath(
			"binding", "textures/entity/stump.png");
	private static final ResourceLocation GLOW = ResourceLocation.fromNamespaceAndPath(
			"binding", "textures/entity/eldritch_glow.png");

	/** Vertical scale of a torn arm. */
	public static final float ARM_STUMP = 0.5F;
	/** Vertical scale of a torn leg. */
	public static final float LEG_STUMP = 0.4F;
	/** Near-zero scale for a missing head. */
	public static final float GONE = 0.001F;

	/** The player being drawn now - for the armor passes, see {@link #hideArmor}. */
	@Nullable
	private static Player drawing;

	/**
	 * Shrinks torn limbs and hides a missing head on the player model.
	 */
	public static void onRenderPlayerPre(RenderPlayerEvent.Pre event) {
		PlayerModel<AbstractClientPlayer> model = event.getRenderer().getModel();
		// The model is shared by every player, so scales left over from the previous player are
		// cleared before this one is set up.
		reset(model);
		Player player = event.getEntity();
		drawing = player;

		if (Limbs.missing(player) == 0) {
			return;
		}

		// A missing head is hidden and scaled down to nothing.
		if (Limbs.isHeadless(player)) {
			model.head.visible = false;
			model.hat.visible = false;
			scale(model.head, GONE, GONE, GONE);
		}
		if (!Limbs.has(player, Limb.RIGHT_ARM)) {
			// Only the y scale is shortened, so the stump keeps its width.
			model.rightArm.yScale = ARM_STUMP;
		}
		if (!Limbs.has(player, Limb.LEFT_ARM)) {
			model.leftArm.yScale = ARM_STUMP;
		}
		if (!Limbs.has(player, Limb.RIGHT_LEG)) {
			model.rightLeg.yScale = LEG_STUMP;
		}
		if (!Limbs.has(player, Limb.LEFT_LEG)) {
			model.leftLeg.yScale = LEG_STUMP;
		}
	}

	/** The model is shared between the bodies - returning everything back. */
	public static void onRenderPlayerPost(RenderPlayerEvent.Post event) {
		reset(event.getRenderer().getModel());
		drawing = null;
	}

	public static void onRenderArm(RenderArmEvent event) {
		if (!Limbs.has(event.getPlayer(), limb(event.getArm()))) {
			event.setCanceled(true);
		}
	}

	/** First person: the hand with a torn arm does not appear at all. */
	public static void onRenderHand(RenderHandEvent event) {
		Player player = Minecraft.getInstance().player;
		if (player == null) {
			return;
		}

		// The off hand is drawn on the side opposite the main arm, so left-handed players map
		// correctly.
		HumanoidArm arm = event.getHand() == InteractionHand.MAIN_HAND
				? player.getMainArm()
				: player.getMainArm().getOpposite();
		if (!Limbs.has(player, limb(arm))) {
			event.setCanceled(true);
		}
	}

	public static void onAddLayers(EntityRenderersEvent.AddLayers event) {
		for (PlayerSkin.Model skin : event.getSkins()) {
			EntityRenderer<? extends Player> renderer = event.getSkin(skin);
			if (renderer instanceof PlayerRenderer player) {
				player.addLayer(new BodyLayer(player));
			}
		}
	}

	/** Whether the arm is torn: players by their limbs, other entities via {@link TornLimbsClient}. */
	public static boolean armMissing(LivingEntity entity, HumanoidArm arm) {
		return entity instanceof Player player
				? !Limbs.has(player, limb(arm))
				: TornLimbsClient.armTorn(entity, arm);
	}

	/**
	 * Armor over the torn limb dangles in the air: a torn leg does not take the
	 * boots, a torn head does not take the helmet.
	 */
	public static void hideArmor(HumanoidModel<?> model, EquipmentSlot slot) {
		// Outside a player render this is null and the armor is left untouched.
		Player player = drawing;
		if (player == null || Limbs.missing(player) == 0) {
			return;
		}

		if (slot == EquipmentSlot.HEAD && Limbs.isHeadless(player)) {
			model.head.visible = false;
			model.hat.visible = false;
		} else if (slot == EquipmentSlot.FEET) {
			if (!Limbs.has(player, Limb.RIGHT_LEG)) {
				model.rightLeg.visible = false;
			}
			if (!Limbs.has(player, Limb.LEFT_LEG)) {
				model.leftLeg.visible = false;
			}
		}
	}

	private static Limb limb(HumanoidArm arm) {
		return arm == HumanoidArm.RIGHT ? Limb.RIGHT_ARM : Limb.LEFT_ARM;
	}

	private static void reset(PlayerModel<?> model) {
		for (ModelPart part : new ModelPart[] {
				model.head, model.hat,
				model.rightArm, model.leftArm, model.rightLeg, model.leftLeg,
				model.rightSleeve, model.leftSleeve, model.rightPants, model.leftPants }) {
			scale(part, 1, 1, 1);
		}
	}

	private static void scale(ModelPart part, float x, float y, float z) {
		part.xScale = x;
		part.yScale = y;
		part.zScale = z;
	}

	/**
	 * Draws the stump caps of torn limbs and the open neck, and the emissive
	 * glow of eldritch eyes and heart.
	 */
	private static final class BodyLayer
			extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

		BodyLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
			super(parent);
		}

		@Override
		public void render(PoseStack pose, MultiBufferSource buffers, int light,
				AbstractClientPlayer player, float limbSwing, float limbSwingAmount,
				float partialTick, float bob, float yRot, float xRot) {
			if (player.isInvisible()) {
				return; // nothing to show on an invisible player
			}

			int missing = Limbs.missing(player);
			int eldritch = Organs.eldritch(player);
			if (missing == 0 && eldritch == 0) {
				return;
			}

			PlayerModel<AbstractClientPlayer> model = getParentModel();
			// The hurt-flash overlay is passed along so the caps flash red together with the body.
			int overlay = LivingEntityRenderer.getOverlayCoords(player, 0);
			boolean chest = !player.getItemBySlot(EquipmentSlot.CHEST).isEmpty();

			// Stump caps for the torn limbs.
			if (missing != 0) {
				VertexConsumer buffer = buffers.getBuffer(
						RenderType.entityCutoutNoCull(STUMP));

				boolean slim = player.getSkin().model() == PlayerSkin.Model.SLIM;
				boolean pants = !player.getItemBySlot(EquipmentSlot.LEGS).isEmpty();
				// Slim arms are 3 px wide and classic arms 4 px. The right arm box starts 3 px
				// left of its pivot, or 2 px for slim.
				float armWidth = slim ? 3 : 4;

				// The caps grow further out when armor covers the limb, so they
				// show over it.
				if (!Limbs.has(player, Limb.RIGHT_ARM)) {
					// y is the lower end of the limb box in unscaled pixels. translateAndRotate
					// applies the stump scale, so the cap lands on the shortened end. Inflate 1.05
					// clears a chestplate sleeve; 0.55 clears leggings.
					cut(pose, buffer, model.rightArm, slim ? -2 : -3, armWidth, 10, chest ? 1.05F : 0.3F, light, overlay);
				}
				if (!Limbs.has(player, Limb.LEFT_ARM)) {
					cut(pose, buffer, model.leftArm, -1, armWidth, 10, chest ? 1.05F : 0.3F, light, overlay);
				}
				if (!Limbs.has(player, Limb.RIGHT_LEG)) {
					cut(pose, buffer, model.rightLeg, -2, 4, 12, pants ? 0.55F : 0.3F, light, overlay);
				}
				if (!Limbs.has(player, Limb.LEFT_LEG)) {
					cut(pose, buffer, model.leftLeg, -2, 4, 12, pants ? 0.55F : 0.3F, light, overlay);
				}

				// A missing head leaves an open neck on top of the body.
				if (Limbs.isHeadless(player)) {
					neck(pose, buffer, model.body, chest, light, overlay);
				}
			}

			if (eldritch != 0) {
				VertexConsumer buffer = buffers.getBuffer(
						RenderType.entityTranslucentEmissive(GLOW));

				// The glow breathes in its own rhythm for every player.
				float time = bob + player.getId() * 7.3F;

				if (!Limbs.isHeadless(player)) { // eyes only glow while the head is there
					boolean helmet = !player.getItemBySlot(EquipmentSlot.HEAD).isEmpty();
					// Pulse swings between 0.6 and 1.0.
					float pulse = 0.8F + 0.2F * Mth.sin(time * 0.15F);
					if (Organs.isEldritch(player, Organ.RIGHT_EYE)) {
						eye(pose, buffer, model.head, 0, helmet, pulse);
					}
					if (Organs.isEldritch(player, Organ.LEFT_EYE)) {
						eye(pose, buffer, model.head, 4, helmet, pulse);
					}
				}

				if (Organs.isEldritch(player, Organ.HEART)) {
					float beat = GlitchOverlay.heartbeat(time / 20);
					heart(pose, buffer, model.body, chest, 0.35F + 0.65F * beat);
				}
			}
		}

		/**
		 * A stump cap: the cut face at the end of the limb and a band of flesh
		 * around it.
		 */
		private static void cut(PoseStack pose, VertexConsumer buffer, ModelPart part,
				float x, float width, float y, float inflate, int light, int overlay) {
			pose.pushPose();
			part.translateAndRotate(pose);

			float top = y + inflate;
			float left = x - inflate;
			float right = x + width + inflate;
			float front = -2 - inflate;
			float back = 2 + inflate;

			// UVs run from 0 to 1 across the whole stump texture.
			float bone0 = 0.0F, bone1 = 0.5F; // the quarter of the atlas with the cut face

			// The cut face over the end of the limb.
			quad(pose, buffer,
					left, top, front, right, top, front, right, top, back, left, top, back,
					bone0, bone0, bone1, bone1, 0, 1, 0, light, overlay, 0xFFFFFFFF);

			// The band: four sides, slightly outside the cut face.
			float band0 = 0.5F, band1 = 0.6375F; // the rows of the atlas with the band
			float inset = 0.02F;
			// The band reaches 2.2 px back up the limb from the cut face.
			float ring0 = top - 2.2F;

			// The 0.02 px offset keeps the band's faces from lying in the same plane as the limb
			// or armor faces beneath it.
			float l = left - inset, r = right + inset;
			float f = front - inset, b = back + inset;

			quad(pose, buffer, l, ring0, f, r, ring0, f, r, top, f, l, top, f,
					0, band0, 0.25F, band1, 0, 0, -1, light, overlay, 0xFFFFFFFF);
			quad(pose, buffer, r, ring0, b, l, ring0, b, l, top, b, r, top, b,
					0.25F, band0, 0.5F, band1, 0, 0, 1, light, overlay, 0xFFFFFFFF);
			quad(pose, buffer, l, ring0, b, l, ring0, f, l, top, f, l, top, b,
					0.5F, band0, 0.75F, band1, -1, 0, 0, light, overlay, 0xFFFFFFFF);
			quad(pose, buffer, r, ring0, f, r, ring0, b, r, top, b, r, top, f,
					0.75F, band0, 1, band1, 1, 0, 0, light, overlay, 0xFFFFFFFF);

			pose.popPose();
		}

		/**
		 * The open neck of a headless player: a cut face on top of the body with
		 * a short wall around it.
		 */
		private static void neck(PoseStack pose, VertexConsumer buffer, ModelPart part,
				boolean chest, int light, int overlay) {
			pose.pushPose();
			part.translateAndRotate(pose);

			float top = chest ? -2.3F : -1.6F;
			float base = 0.2F; // lower edge of the wall
			float l = -2, r = 2, f = -2, b = 2; // the neck is 4x4, like a leg

			quad(pose, buffer, l, top, b, r, top, b, r, top, f, l, top, f,
					0.5F, 0, 1, 0.5F, 0, -1, 0, light, overlay, 0xFFFFFFFF);

			// The wall's v span is one sixteenth per pixel of height. With a chestplate the wall
			// is 0.2 + 2.3 = 2.5 px tall, so v runs from 0.5 to 0.65625.
			float ring = 0.5F + (base - top) / 16;
			quad(pose, buffer, l, top, f, r, top, f, r, base, f, l, base, f,
					0, 0.5F, 0.25F, ring, 0, 0, -1, light, overlay, 0xFFFFFFFF);
			quad(pose, buffer, r, top, b, l, top, b, l, base, b, r, base, b,
					0.25F, 0.5F, 0.5F, ring, 0, 0, 1, light, overlay, 0xFFFFFFFF);
			quad(pose, buffer, l, top, b, l, top, f, l, base, f, l, base, b,
					0.5F, 0.5F, 0.75F, ring, -1, 0, 0, light, overlay, 0xFFFFFFFF);
			quad(pose, buffer, r, top, f, r, top, b, r, base, b, r, base, f,
					0.75F, 0.5F, 1, ring, 1, 0, 0, light, overlay, 0xFFFFFFFF);

			pose.popPose();
		}

		/**
		 * A glowing eye: a full-bright quad on the face that follows the head.
		 *
		 * @param column horizontal offset on the face in pixels (0 - right eye, 4 - left eye)
		 * @param helmet pushes the quad out and scales it up to sit over a helmet
		 */
		private static void eye(PoseStack pose, VertexConsumer buffer, ModelPart head,
				int column, boolean helmet, float pulse) {
			pose.pushPose();
			head.translateAndRotate(pose);

			float inflate = helmet ? 1.25F : 1;
			float left = helmet ? -5 : -4;
			float top = helmet ? -9 : -8;
			// The face is at z = -4, and a helmet sits 1 px further out. The extra 0.04 or 0.06
			// keeps the quad in front of them.
			float front = helmet ? -5.06F : -4.04F;

			float x0 = left + column * inflate, x1 = x0 + 4 * inflate;
			// Without a helmet the right eye covers x -4..0, y -5..-2: a 4x3 area three rows below
			// the top of the head.
			float y0 = top + 3 * inflate, y1 = y0 + 3 * inflate;

			// For example, pulse 0.8 gives alpha 204, combined with white RGB.
			int alpha = (int) (255 * pulse) << 24;
			quad(pose, buffer,
					x0, y0, front, x1, y0, front, x1, y1, front, x0, y1, front,
					0, 0, 0.25F, 0.1875F, 0, 0, -1, 0xF000F0, OverlayTexture.NO_OVERLAY, 0xFFFFFF | alpha);

			pose.popPose();
		}

		/**
		 * A glowing heart on the chest, pushed out further over a chestplate.
		 */
		private static void heart(PoseStack pose, VertexConsumer buffer, ModelPart body,
				boolean chest, float pulse) {
			pose.pushPose();
			body.translateAndRotate(pose);

			// The body front is at z = -2, so the quad sits just in front of the bare chest, or in
			// front of the inflated chestplate.
			float front = chest ? -3.07F : -2.3F;
			float x0 = -0.5F, x1 = 3.5F;
			float y0 = 1.5F, y1 = 5.5F;
			float s0 = 0.25F, s1 = 0.5F; // second quarter of the top row
			float t0 = 0.0F, t1 = 0.25F;

			int alpha = (int) (255 * pulse) << 24;
			quad(pose, buffer,
					x0, y0, front, x1, y0, front, x1, y1, front, x0, y1, front,
					s0, t0, s1, t1, 0, 0, -1, 0xF000F0, OverlayTexture.NO_OVERLAY, 0xFFFFFF | alpha);

			pose.popPose();
		}

		/** A quad in model pixels over the UV rectangle, facing (nx, ny, nz) in model space. */
		private static void quad(PoseStack pose, VertexConsumer buffer,
				float x0, float y0, float z0, float x1, float y1, float z1,
				float x2, float y2, float z2, float x3, float y3, float z3,
				float u0, float v0, float u1, float v1, float nx, float ny, float nz,
				int light, int overlay, int color) {
			PoseStack.Pose last = pose.last();
			// The first two vertices take v0 and the last two v1; u alternates u0, u1, u1, u0, so
			// vertices go around the rectangle in order.
			vertex(last, buffer, x0, y0, z0, u0, v0, nx, ny, nz, light, overlay, color);
			vertex(last, buffer, x1, y1, z1, u1, v0, nx, ny, nz, light, overlay, color);
			vertex(last, buffer, x2, y2, z2, u1, v1, nx, ny, nz, light, overlay, color);
			vertex(last, buffer, x3, y3, z3, u0, v1, nx, ny, nz, light, overlay, color);
		}

		private static void vertex(PoseStack.Pose pose, VertexConsumer buffer,
				float x, float y, float z, float u, float v, float nx, float ny, float nz,
				int light, int overlay, int color) {
			// Dividing by 16 converts model pixels into the block units the pose works in.
			buffer.addVertex(pose, x / 16, y / 16, z / 16)
					.setColor(color)
					.setUv(u, v)
					.setOverlay(overlay)
					.setLight(light)
					.setNormal(pose, nx, ny, nz);
		}
	}
}
