/*
 * Holds one frame's pose for the dreamer mass as public mutable fields, with per-lesser arrays
 * sized by DreamerShape.LESSERS and per-arm arrays indexed 0 and 1. Callers fill the fields, set
 * the camera through withCam, then ask camUnder whether that camera sits below the waterline.
 */
package com.pelnovex.binding.oldone.dreamer.client;

import com.pelnovex.binding.oldone.dreamer.DreamerShape;

import net.minecraft.world.phys.Vec3;

/**
 * Per-frame pose data for the dreamer mass, its lesser bodies and its two arms.
 */
public final class MassPose {

    public static final int LESSERS = DreamerShape.LESSERS;

    // ---- the mass ----
    public double ox, floor, oz;
    public double water;           // waterline height
    public double time;
    public double breath;
    public int phase = 1;

    public boolean fine;

    public boolean pack;

    // ---- mode / action state ----
    public byte mode;
    public byte action;
    public float modeAge;
    public float actionAge;
    public float anger;
    public double up, reach, yaw, pitch, slump, sink;
    public float lid;
    public Vec3 gaze;
    public float flinch;

    // ---- per lesser body ----
    public final float[] lesserRisen = new float[LESSERS];
    public final float[] lesserSink = new float[LESSERS];
    public final float[] lesserLid = new float[LESSERS];
    public final float[] lesserFlinch = new float[LESSERS];
    public final Vec3[] lesserGaze = new Vec3[LESSERS];

    // ---- per arm ----
    public final Vec3[] grip = new Vec3[2];
    public final Vec3[] dir = new Vec3[2];
    public final Vec3[] palm = new Vec3[2];
    public final float[] curl = new float[2];
    public final float[] spread = new float[2];
    public final float[] armFlinch = new float[2];
    public final int[] act = new int[2];

    // ---- cuts and light levels ----
    public int cut;
    public int lastCut = -1;
    public float cutAge = 100f;
    public float cordBright = 1f;
    public int greatLight = 9;
    public int eyeLight = 12;
    public final int[] lesserLight = new int[LESSERS];
    public final int[] armLight = new int[2];

    /** The camera position for this frame. */
    public Vec3 cam = Vec3.ZERO;

    /**
     * Every lesser and arm light starts at 8, grips at the origin, directions along +z and palms
     * facing down; lesserGaze is not filled here, so its entries stay null until assigned.
     */
    public MassPose() {
        for (int i = 0; i < LESSERS; i++) lesserLight[i] = 8;
        armLight[0] = armLight[1] = 8;
        for (int s = 0; s < 2; s++) {
            grip[s] = Vec3.ZERO;
            dir[s] = new Vec3(0, 0, 1);
            palm[s] = new Vec3(0, -1, 0);
        }
    }

    /**
     * Strictly below: a camera exactly at the waterline counts as above.
     */
    public boolean camUnder() { return cam.y < water; }

    /**
     * Returns this so the call can be chained, as in pose.withCam(p).camUnder().
     */
    public MassPose withCam(Vec3 at) { this.cam = at; return this; }
}
