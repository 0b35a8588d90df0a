/*
 * Builds and animates the sinker's model. createBodyLayer defines the part tree and texture
 * layout, and the constructor looks those parts up by name into fields and arrays. Each frame,
 * setupAnim resets every part to its layer pose, derives a speed factor and a per-entity time, and
 * hands them to pose. pose sets a state-specific pose and then always applies the tail, fin, body
 * and neck sway. The reach helper blends both arms and their fingers toward a target and is shared
 * by several states.
 */
package com.pelnovex.binding.deep.kin.client;

import com.pelnovex.binding.deep.kin.SinkerEntity;

import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * The sinker: an eel-like body with two three-fingered arms and a four-segment
 * tail ending in a fin. Each entity state drives its own pose; the tail
 * undulation runs on top of every state.
 */
public class SinkerModel extends HierarchicalModel<SinkerEntity> {

	/**
	 * Key for this model's layer definition; the renderer passes it to bakeLayer to build the
	 * ModelPart tree.
	 */
	public static final ModelLayerLocation LAYER =
		new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("binding", "sinker"), "main");

	/**
	 * Number of tail segments; the constructor walk, the tail array and the undulation loop all
	 * rely on it matching the four tailN parts defined in createBodyLayer.
	 */
	private static final int TAIL = 4;

	private final ModelPart root;
	private final ModelPart body, neck, head, jaw, tailFin;
	/**
	 * Limb arrays are indexed 0 for the left side and 1 for the right; fingers[s][k] holds finger
	 * k of side s, with k from 0 to 2.
	 */
	private final ModelPart[] arms = new ModelPart[2];
	private final ModelPart[] forearms = new ModelPart[2];
	private final ModelPart[] hands = new ModelPart[2];
	private final ModelPart[][] fingers = new ModelPart[2][3];
	private final ModelPart[] tail = new ModelPart[TAIL];

	public SinkerModel(ModelPart root) {
		this.root = root;
		this.body = root.getChild("body");
		this.neck = body.getChild("neck");
		this.head = neck.getChild("head");
		this.jaw = head.getChild("jaw");

		// Child names are built from these prefixes, so they must match the names used in
		// createBodyLayer character for character.
		String[] sides = {"left", "right"};
		for (int s = 0; s < 2; s++) {
			this.arms[s] = body.getChild(sides[s] + "_arm");
			this.forearms[s] = arms[s].getChild(sides[s] + "_forearm");
			this.hands[s] = forearms[s].getChild(sides[s] + "_hand");
			for (int k = 0; k < 3; k++) this.fingers[s][k] = hands[s].getChild(sides[s] + "_finger" + k);
		}
		// Each tail segment is a child of the one before it, so p walks down the chain; after the
		// loop it points at tail3, which owns the fin.
		ModelPart p = body;
		for (int i = 0; i < TAIL; i++) {
			p = p.getChild("tail" + i);
			this.tail[i] = p;
		}
		this.tailFin = p.getChild("tail_fin");
	}

	/**
	 * Pivots put each child at its parent's far end: the forearm sits 6.5 down a 7-long arm, the
	 * hand sits 7 down the forearm, and each tail segment sits 7 behind the previous 7-long one.
	 * The fin sits 6 behind the 6-long tail3. The 64 by 64 size passed at the end is the UV space
	 * that all texOffs values refer to.
	 */
	public static LayerDefinition createBodyLayer() {
		MeshDefinition mesh = new MeshDefinition();
		PartDefinition root = mesh.getRoot();

		PartDefinition body = root.addOrReplaceChild("body", CubeListBuilder.create()
				.texOffs(0, 0).addBox(-3.0F, -2.5F, -4.0F, 6.0F, 5.0F, 8.0F)  // torso
				.texOffs(20, 13).addBox(-0.5F, -4.5F, -3.0F, 1.0F, 2.0F, 7.0F), // dorsal ridge
			PartPose.offset(0.0F, 20.0F, 0.0F));

		PartDefinition neck = body.addOrReplaceChild("neck", CubeListBuilder.create()
				.texOffs(0, 40).addBox(-2.0F, -2.0F, -3.0F, 4.0F, 4.0F, 3.0F),
			PartPose.offset(0.0F, -0.5F, -4.0F));

		PartDefinition head = neck.addOrReplaceChild("head", CubeListBuilder.create()
				.texOffs(20, 22).addBox(-2.5F, -2.5F, -6.0F, 5.0F, 3.0F, 6.0F) // angular skull
				.texOffs(0, 47).addBox(-2.0F, -3.0F, -4.0F, 4.0F, 1.0F, 3.0F)  // crest
				// Upper teeth: a front row, then a row along each side.
				.texOffs(16, 23).addBox(-2.0F, 0.5F, -5.6F, 0.6F, 1.0F, 0.6F)
				.texOffs(16, 23).addBox(-0.8F, 0.5F, -5.6F, 0.6F, 1.0F, 0.6F)
				.texOffs(16, 23).addBox(0.4F,  0.5F, -5.6F, 0.6F, 1.0F, 0.6F)
				.texOffs(16, 23).addBox(1.6F,  0.5F, -5.6F, 0.6F, 1.0F, 0.6F)
				.texOffs(16, 23).addBox(-2.4F, 0.5F, -4.5F, 0.6F, 1.0F, 0.6F)
				.texOffs(16, 23).addBox(-2.4F, 0.5F, -3.1F, 0.6F, 1.0F, 0.6F)
				.texOffs(16, 23).addBox(-2.4F, 0.5F, -1.7F, 0.6F, 1.0F, 0.6F)
				.texOffs(16, 23).addBox(1.8F,  0.5F, -4.5F, 0.6F, 1.0F, 0.6F)
				.texOffs(16, 23).addBox(1.8F,  0.5F, -3.1F, 0.6F, 1.0F, 0.6F)
				.texOffs(16, 23).addBox(1.8F,  0.5F, -1.7F, 0.6F, 1.0F, 0.6F),
			PartPose.offset(0.0F, 0.0F, -3.0F));

		head.addOrReplaceChild("jaw", CubeListBuilder.create()
				.texOffs(32, 31).addBox(-2.5F, 0.0F, -5.5F, 5.0F, 1.5F, 5.5F)
				.texOffs(16, 23).addBox(-1.9F, -1.0F, -5.2F, 0.6F, 1.0F, 0.6F)
				.texOffs(16, 23).addBox(-0.7F, -1.0F, -5.2F, 0.6F, 1.0F, 0.6F)
				.texOffs(16, 23).addBox(0.5F,  -1.0F, -5.2F, 0.6F, 1.0F, 0.6F)
				.texOffs(16, 23).addBox(1.7F,  -1.0F, -5.2F, 0.6F, 1.0F, 0.6F),
			PartPose.offsetAndRotation(0.0F, 0.5F, -0.5F, 0.1F, 0.0F, 0.0F));

		// Arms: shoulder, forearm, hand and three fingers on each side.
		PartDefinition leftArm = body.addOrReplaceChild("left_arm", CubeListBuilder.create()
				.texOffs(0, 23).addBox(-0.75F, -0.75F, -0.75F, 1.5F, 7.0F, 1.5F),
			PartPose.offsetAndRotation(3.0F, -0.5F, -2.5F, 1.35F, 0.0F, -0.12F));
		PartDefinition leftForearm = leftArm.addOrReplaceChild("left_forearm", CubeListBuilder.create()
				.texOffs(8, 23).addBox(-0.6F, 0.0F, -0.6F, 1.2F, 7.0F, 1.2F),
			PartPose.offsetAndRotation(0.0F, 6.5F, 0.0F, -0.25F, 0.0F, 0.0F));
		PartDefinition leftHand = leftForearm.addOrReplaceChild("left_hand", CubeListBuilder.create()
				.texOffs(58, 22).addBox(-1.0F, 0.0F, -0.5F, 2.0F, 1.5F, 1.0F),
			PartPose.offset(0.0F, 7.0F, 0.0F));
		leftHand.addOrReplaceChild("left_finger0", CubeListBuilder.create()
				.texOffs(36, 12).addBox(-0.3F, 0.0F, -0.3F, 0.6F, 3.5F, 0.6F),
			PartPose.offsetAndRotation(-0.7F, 1.5F, 0.0F, 0.0F, 0.0F, -0.18F));
		leftHand.addOrReplaceChild("left_finger1", CubeListBuilder.create()
				.texOffs(36, 12).addBox(-0.3F, 0.0F, -0.3F, 0.6F, 3.5F, 0.6F),
			PartPose.offset(0.0F, 1.5F, 0.0F));
		leftHand.addOrReplaceChild("left_finger2", CubeListBuilder.create()
				.texOffs(36, 12).addBox(-0.3F, 0.0F, -0.3F, 0.6F, 3.5F, 0.6F),
			PartPose.offsetAndRotation(0.7F, 1.5F, 0.0F, 0.0F, 0.0F, 0.18F));

		// Mirrors the left arm: the x offset and the shoulder's z tilt change sign, and the arm
		// uses its own texture offsets.
		PartDefinition rightArm = body.addOrReplaceChild("right_arm", CubeListBuilder.create()
				.texOffs(16, 31).addBox(-0.75F, -0.75F, -0.75F, 1.5F, 7.0F, 1.5F),
			PartPose.offsetAndRotation(-3.0F, -0.5F, -2.5F, 1.35F, 0.0F, 0.12F));
		PartDefinition rightForearm = rightArm.addOrReplaceChild("right_forearm", CubeListBuilder.create()
				.texOffs(24, 31).addBox(-0.6F, 0.0F, -0.6F, 1.2F, 7.0F, 1.2F),
			PartPose.offsetAndRotation(0.0F, 6.5F, 0.0F, -0.25F, 0.0F, 0.0F));
		PartDefinition rightHand = rightForearm.addOrReplaceChild("right_hand", CubeListBuilder.create()
				.texOffs(58, 25).addBox(-1.0F, 0.0F, -0.5F, 2.0F, 1.5F, 1.0F),
			PartPose.offset(0.0F, 7.0F, 0.0F));
		rightHand.addOrReplaceChild("right_finger0", CubeListBuilder.create()
				.texOffs(36, 17).addBox(-0.3F, 0.0F, -0.3F, 0.6F, 3.5F, 0.6F),
			PartPose.offsetAndRotation(-0.7F, 1.5F, 0.0F, 0.0F, 0.0F, -0.18F));
		rightHand.addOrReplaceChild("right_finger1", CubeListBuilder.create()
				.texOffs(36, 17).addBox(-0.3F, 0.0F, -0.3F, 0.6F, 3.5F, 0.6F),
			PartPose.offset(0.0F, 1.5F, 0.0F));
		rightHand.addOrReplaceChild("right_finger2", CubeListBuilder.create()
				.texOffs(36, 17).addBox(-0.3F, 0.0F, -0.3F, 0.6F, 3.5F, 0.6F),
			PartPose.offsetAndRotation(0.7F, 1.5F, 0.0F, 0.0F, 0.0F, 0.18F));

		// Tail: four tapering segments, each with its own dorsal strip, ending in a fin.
		PartDefinition tail0 = body.addOrReplaceChild("tail0", CubeListBuilder.create()
				.texOffs(40, 0).addBox(-2.5F, -2.0F, 0.0F, 5.0F, 4.0F, 7.0F)
				.texOffs(0, 32).addBox(-0.5F, -3.5F, 0.5F, 1.0F, 1.5F, 6.0F),
			PartPose.offset(0.0F, 0.3F, 4.0F));
		PartDefinition tail1 = tail0.addOrReplaceChild("tail1", CubeListBuilder.create()
				.texOffs(40, 11).addBox(-2.0F, -1.75F, 0.0F, 4.0F, 3.5F, 7.0F)
				.texOffs(32, 39).addBox(-0.5F, -3.25F, 0.5F, 1.0F, 1.5F, 6.0F),
			PartPose.offset(0.0F, 0.0F, 7.0F));
		PartDefinition tail2 = tail1.addOrReplaceChild("tail2", CubeListBuilder.create()
				.texOffs(0, 13).addBox(-1.5F, -1.5F, 0.0F, 3.0F, 3.0F, 7.0F)
				.texOffs(46, 39).addBox(-0.5F, -3.0F, 0.5F, 1.0F, 1.5F, 6.0F),
			PartPose.offset(0.0F, 0.0F, 7.0F));
		PartDefinition tail3 = tail2.addOrReplaceChild("tail3", CubeListBuilder.create()
				.texOffs(42, 22).addBox(-1.0F, -1.2F, 0.0F, 2.0F, 2.4F, 6.0F)
				.texOffs(14, 40).addBox(-0.5F, -2.7F, 0.5F, 1.0F, 1.5F, 5.0F),
			PartPose.offset(0.0F, 0.0F, 7.0F));
		tail3.addOrReplaceChild("tail_fin", CubeListBuilder.create()
				.texOffs(28, 0).addBox(-0.5F, -3.5F, -0.5F, 1.0F, 7.0F, 5.0F),
			PartPose.offset(0.0F, 0.0F, 6.0F));

		return LayerDefinition.create(mesh, 64, 64);
	}

	@Override
	public ModelPart root() { return root; }

	@Override
	public void setupAnim(SinkerEntity sinker, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
		// Parts are reset first because pose adds to some values with += and -=, such as jaw.xRot,
		// body.y and the state-4 arm sway; without the reset these would accumulate frame after
		// frame.
		root().getAllParts().forEach(ModelPart::resetPose);
		// Fraction of the current tick: ageInTicks 120.25 with tickCount 120 gives 0.25, which
		// stateTicks uses for smooth timing between ticks.
		float partial = ageInTicks - sinker.tickCount;
		// A movement of 0.1 blocks per tick gives 0.6; anything of 1/6 block or more is capped at
		// 1.
		float speed = (float) Math.min(1.0, sinker.getDeltaMovement().length() * 6.0);
		// Offsetting age by the entity id times 3 gives each sinker its own wave phase, so
		// neighbours don't move in lockstep.
		pose(sinker.state(), sinker.stateTicks(partial), ageInTicks + sinker.getId() * 3.0F, speed);
	}

	/**
	 * Smoothstep on a clamped input: 0 and 1 map to themselves with zero slope, 0.25 gives 0.15625
	 * and 0.5 gives 0.5, so state blends start and stop gently.
	 */
	private static float ease(float s) {
		s = Mth.clamp(s, 0.0F, 1.0F);
		return s * s * (3.0F - 2.0F * s);
	}

	/**
	 * Speed 0 gives rate 0.18 and amp 0.35, and speed 1 gives 0.40 and 1.0. States may override
	 * rate and amp, and thrash scales only the tail and fin swing, not the body sway.
	 */
	public void pose(byte state, float t, float age, float speed) {
		float rate = 0.18F + 0.22F * speed;
		float amp = 0.35F + 0.65F * speed;
		float thrash = 1.0F;

		switch (state) {
			case 1 -> {
				// Rears up over 14 ticks, arms reaching and the jaw opening.
				float k = ease(t / 14.0F);
				body.xRot = -0.95F * k;
				body.y -= 6.0F * k;
				head.xRot = 0.45F * k;
				jaw.xRot += 0.45F * k + 0.08F * Mth.sin(age * 1.3F) * k;
				reach(k, -1.45F, 0.95F, -0.5F, 1.0F, age);
				tail[0].xRot = 0.65F * k;
				amp *= 0.6F;
			}
			case 2 -> {
				// Blends from the reared pose into a forward thrust over 3 ticks.
				float k = ease(t / 3.0F);
				body.xRot = Mth.lerp(k, -0.95F, -0.35F);
				body.y -= Mth.lerp(k, 6.0F, 4.0F);
				body.z -= 5.0F * k;
				head.xRot = Mth.lerp(k, 0.45F, 0.1F);
				jaw.xRot += Mth.lerp(k, 0.45F, 0.70F);
				// The last argument runs from 1 to 0 as k rises, so the fingers close from spread
				// to curled during the thrust.
				reach(1.0F, Mth.lerp(k, -1.45F, -0.90F), Mth.lerp(k, 0.95F, 0.25F),
					Mth.lerp(k, -0.5F, -0.2F), 1.0F - k, age);
				tail[0].xRot = 0.65F;
			}
			case 3 -> {
				// A fixed pose with no time blend, so entering this state snaps into it. rate 0.6
				// and amp 1.2 replace the speed-based values for a fast, wide tail beat.
				body.xRot = 0.45F;
				body.y += 1.5F;
				reach(1.0F, -0.35F, 0.12F, -0.30F, 0.0F, age);
				jaw.xRot += 0.30F + 0.25F * Mth.sin(age * 0.9F);
				rate = 0.6F;
				amp = 1.2F;
			}
			case 4 -> {
				body.xRot = -0.45F;
				body.y -= 7.0F;
				body.z -= 3.0F;
				head.xRot = 0.35F;
				reach(1.0F, -1.3F, 1.05F, -0.15F, 0.6F, age);
				// The π offset puts the two arms in opposite phase, one swinging up while the
				// other swings down, on top of the reach target.
				for (int s = 0; s < 2; s++) arms[s].xRot += 0.30F * Mth.sin(age * 0.8F + s * (float) Math.PI);
				jaw.xRot += 0.35F + 0.15F * Mth.sin(age * 0.5F);
				rate = 0.35F;
				thrash = 1.4F;
			}
			case 5 -> {
				// Builds up over 9 ticks with the neck stretching, then releases over 4.
				float k = t < 9.0F ? ease(t / 9.0F) : 1.0F - ease((t - 9.0F) / 4.0F);
				body.xRot = -0.70F * k;
				body.y -= 5.0F * k;
				// During release the head turns by 0.5 times the released fraction, reaching 0.5
				// at t=13.
				head.xRot = -0.35F * k + (t >= 9.0F ? 0.5F * (1.0F - k) : 0.0F);
				neck.yScale = 1.0F + 0.35F * k;
				neck.xScale = 1.0F + 0.25F * k;
				// Both branches give 0.2 at t=9; during release the jaw opens further, to 1.1 at
				// t=13.
				jaw.xRot += t >= 9.0F ? 0.90F * (1.0F - k) + 0.2F : 0.2F * k;
				tail[0].xRot = 0.5F * k;
			}
			case 6 -> {
				// Rolls the body up to 0.5 radians each way. reach is called with k 0.6, so the
				// arms move only 60% of the way to their targets.
				body.zRot = Mth.sin(age * 0.45F) * 0.5F;
				reach(0.6F, 0.4F, 1.1F, 0.0F, 0.5F, age);
				jaw.xRot += 0.4F + 0.2F * Mth.sin(age * 0.7F);
				rate = 0.5F;
				thrash = 1.6F;
			}
			default -> {
				// Idle drift: a gentle wave in each dangling limb.
				for (int s = 0; s < 2; s++) {
					float side = s == 0 ? 1.0F : -1.0F;
					arms[s].zRot += side * 0.05F * Mth.sin(age * rate + s);
					forearms[s].xRot += 0.08F * Mth.sin(age * rate - 1.0F + s);
				}
				jaw.xRot += 0.05F * Mth.sin(age * 0.1F);
			}
		}

		// Trailing undulation down the tail, applied in every state.
		for (int i = 0; i < TAIL; i++) {
			// Each segment lags the previous one by 0.9 radians of phase, and its amplitude grows
			// 0.1, 0.17, 0.24, 0.31. With amp 1 and thrash 1.6, segment 3 swings up to about 0.50
			// radians.
			tail[i].yRot = Mth.sin(age * rate - i * 0.9F) * (0.1F + 0.07F * i) * amp * thrash;
		}
		// The phase 3.6 is 4 × 0.9, so the fin continues the per-segment lag as a fifth link.
		tailFin.yRot = Mth.sin(age * rate - 3.6F) * 0.30F * amp * thrash;
		body.yRot = Mth.sin(age * rate + 0.9F) * 0.06F * amp;
		neck.yRot = -body.yRot * 0.8F;   // counter-sway against the body
	}

	/** Reach both arms toward a pose; fingers spread (open=1) or curl (open=0). */
	private void reach(float k, float raise, float spread, float bend, float open, float age) {
		// k weights the blend from each part's current rotation (the layer pose, or whatever the
		// state set first) to the target: 1 overwrites it, 0.6 moves 60% of the way. The side sign
		// mirrors spread between the two arms.
		for (int s = 0; s < 2; s++) {
			float side = s == 0 ? 1.0F : -1.0F;
			arms[s].xRot = Mth.lerp(k, arms[s].xRot, raise);
			arms[s].zRot = Mth.lerp(k, arms[s].zRot, -side * spread);
			forearms[s].xRot = Mth.lerp(k, forearms[s].xRot, bend);
			for (int f = 0; f < 3; f++) {
				// With open 1 the three fingers fan to zRot -0.5, 0 and 0.5; with open 0 they
				// close to 0 and bend to xRot -0.9. A small 0.06 flutter is added in either case.
				fingers[s][f].zRot = Mth.lerp(k, fingers[s][f].zRot, (f - 1) * 0.5F * open);
				fingers[s][f].xRot = Mth.lerp(k, fingers[s][f].xRot, -0.9F * (1.0F - open) + 0.06F * Mth.sin(age * 0.6F + f));
			}
		}
	}

}
