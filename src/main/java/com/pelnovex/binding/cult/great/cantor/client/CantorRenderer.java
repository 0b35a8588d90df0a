/*
 * Draws the Cantor mob: the body model with its skin, then a tide disc under it when the entity
 * reports a positive tide surface, plus a layer of full-bright glow passes for the lure, throat
 * and eyes. The static lureGlow and throatGlow turn the entity's current action, action time,
 * listen pose and death time into a 0–1 strength, and the Lights layer turns each strength into a
 * grey tint on the eyes-type glow texture. Glow passes work by toggling skipDraw on the shared
 * model parts, so each pass must restore them before returning.
 */
package com.pelnovex.binding.cult.great.cantor.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.pelnovex.binding.cult.great.cantor.CantorEntity;
import com.pelnovex.binding.oldone.client.Glow;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FastColor;
import net.minecraft.util.Mth;

public class CantorRenderer extends MobRenderer<CantorEntity, CantorModel> {
	private static final ResourceLocation SKIN = ResourceLocation.fromNamespaceAndPath(
			"binding", "textures/entity/cantor/cantor.png");
	/**
	 * Eyes-type render type, so every glow pass draws additively and ignores world light.
	 */
	private static final RenderType GLOW = RenderType.eyes(ResourceLocation.fromNamespaceAndPath(
			"binding", "textures/entity/cantor/cantor_glow.png"));

	public CantorRenderer(EntityRendererProvider.Context context) {
		// The last argument is the shadow radius.
		super(context, new CantorModel(context.bakeLayer(CantorModel.LAYER)), 1.3F);
		addLayer(new Lights(this));
	}

	@Override
	public ResourceLocation getTextureLocation(CantorEntity entity) {
		return SKIN;
	}

	@Override
	public void render(CantorEntity entity, float entityYaw, float partialTick,
					   PoseStack pose, MultiBufferSource buffers, int light) {
		// Body and layers first; the tide disc is drawn after in the same pose, using a time of
		// tickCount plus partialTick and the entity id as seed so separate Cantors ripple out of
		// phase.
		super.render(entity, entityYaw, partialTick, pose, buffers, light);
		float surface = entity.tideSurface();
		if (surface > 0) {
			TideSurface.draw(pose, buffers, entity.tideReach(), surface,
					entity.tickCount + partialTick, 1.0F, entity.getId());
		}
	}

	@Override
	protected void setupRotations(CantorEntity entity, PoseStack pose, float bob,
								  float bodyYaw, float partialTick, float scale) {
		// While dying, only the yaw turn is applied and the inherited rotations are skipped, so
		// the usual dying topple never happens.
		if (entity.deathTime > 0) {
			pose.mulPose(Axis.YP.rotationDegrees(180.0F - bodyYaw));
		} else {
			super.setupRotations(entity, pose, bob, bodyYaw, partialTick, scale);
		}
	}

	public static float lureGlow(CantorEntity entity, float partialTick, float t) {
		// Idle level pulses between 0.54 and 0.70.
		float base = 0.62F + 0.08F * Mth.sin(t * 0.09F);
		float a = entity.actionTime(partialTick);
		// For action 5 the blend rises over the first 20 ticks and falls over ticks 70–80; at a =
		// 10 it is 0.5 * 1 = 0.5, halfway from the idle level to a fast 0.8–1.0 flicker.
		if (entity.action() == 5) {
			float end = 70.0F;
			float up = Mth.clamp(a / 20.0F, 0.0F, 1.0F)
					* (1.0F - Mth.clamp((a - end) / 10.0F, 0.0F, 1.0F));
			base = Mth.lerp(up, base, 0.9F + 0.1F * Mth.sin(a * 0.6F));
		} else if (entity.action() == 1) {
			base = Mth.lerp(Mth.clamp(a / 10.0F, 0.0F, 1.0F)
					* (1.0F - Mth.clamp((a - 24.0F) / 12.0F, 0.0F, 1.0F)), base, 1.0F);
		}
		// A listen pose of 1 cuts the glow to 45%.
		base *= 1.0F - 0.55F * entity.listenPose(partialTick);
		if (entity.deathTime > 0) {
			// Fades linearly to zero over the first 30 death ticks.
			base *= 1.0F - Mth.clamp((entity.deathTime + partialTick) / 30.0F, 0.0F, 1.0F);
		}
		return Mth.clamp(base, 0.0F, 1.0F);
	}

	public static float throatGlow(CantorEntity entity, float partialTick, float t) {
		// Verse count is held at no less than 1 before it reaches the swell curve.
		float swell = CantorModel.swell(entity.action(), entity.actionTime(partialTick),
				Math.max(1, entity.verses()), t);
		// Swell at or below 0.12 gives no glow; 0.92 or more gives full glow.
		return Mth.clamp((swell - 0.12F) * 1.25F, 0.0F, 1.0F);
	}

	/**
	 * Renders the lure, the throat and the eyes as separate full-bright glow passes over the body model,
	 * hiding every part except the ones each pass shows.
	 */
	private static final class Lights extends RenderLayer<CantorEntity, CantorModel> {
		Lights(RenderLayerParent<CantorEntity, CantorModel> parent) {
			super(parent);
		}

		@Override
		public void render(PoseStack pose, MultiBufferSource buffers, int light, CantorEntity entity,
						   float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
						   float netHeadYaw, float headPitch) {
			// Invisible Cantors draw no glow at all.
			if (entity.isInvisible()) {
				return;
			}
			CantorModel model = getParentModel();
			pass(pose, buffers, model, lureGlow(entity, partialTick, ageInTicks), model.lure());
			float throat = throatGlow(entity, partialTick, ageInTicks);
			// Below this the throat pass is not even attempted; pass itself also drops anything at
			// or under 0.005.
			if (throat > 0.01F) {
				pass(pose, buffers, model, throat, model.throat());
			}
			// Eyes go dark once death starts, otherwise they pulse between 0.24 and 0.32.
			float eyes = entity.deathTime > 0
					? 0.0F : 0.28F + 0.04F * Mth.sin(ageInTicks * 0.13F);
			pass(pose, buffers, model, eyes, model.eyes());
		}

		private void pass(PoseStack pose, MultiBufferSource buffers, CantorModel model,
						  float strength, ModelPart... only) {
			if (strength <= 0.005F) {
				return;
			}
			// With Glow.pack() on, the strength is remapped by Glow.forPack before it becomes a
			// colour.
			float shown = Glow.pack() ? Glow.forPack(strength) : strength;
			// The strength becomes a grey level, e.g. 0.5 gives 127.
			int c = (int) (Mth.clamp(shown, 0.0F, 1.0F) * 255);
			// Hide every part, then reveal only the requested ones, so one draw of the whole model
			// renders just those parts.
			model.root().getAllParts().forEach(p -> p.skipDraw = true);
			for (ModelPart part : only) {
				part.skipDraw = false;
			}
			model.renderToBuffer(pose, buffers.getBuffer(GLOW), LightTexture.FULL_BRIGHT,
					OverlayTexture.NO_OVERLAY, FastColor.ARGB32.color(255, c, c, c));
			// Unhide everything again; the model is shared, so leaving parts hidden would drop
			// them from later body and glow draws.
			model.root().getAllParts().forEach(p -> p.skipDraw = false);
		}
	}
}
