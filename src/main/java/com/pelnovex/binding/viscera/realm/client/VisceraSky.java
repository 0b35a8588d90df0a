package com.pelnovex.binding.viscera.realm.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.pelnovex.binding.client.IrisCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.material.FogType;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * The viscera sky. Everything is drawn with {@code POSITION_TEX_COLOR} on a sphere around the camera: a hull, tendrils,
 * a rare hand, one eye, four ribs and the vessels between them, all beating with the one heart {@link VisceraPulse}
 * owns.
 *
 * <p>
 * {@code textures/environment/viscera/} holds three sheets. {@code vault.png} is six square walls laid out 3x2 (+X,
 * -X, +Y, -Y, +Z, -Z). {@code sky_parts.png} holds the eye, the hands and a plain texel for vertex-coloured shapes.
 * {@code rib.png} is the bone sheet. Dark shapes are drawn with a darkening blend, light ones additively.
 * </p>
 */
public final class VisceraSky {
    private static final ResourceLocation VAULT = texture("vault");
    private static final ResourceLocation PARTS = texture("sky_parts");
    private static final ResourceLocation RIB = texture("rib");

    /** Radius of the sky sphere in blocks. */
    private static final float R = 100f;

    /** Dimming applied to the sky while a shader pack is in use. */
    private static final float PACK_SCALE = 0.85f;

    private static final Random RANDOM = new Random();

    /** How far the beat pushes the sky outward above the horizon. */
    private static final float FLEX = 0.05f;

    private VisceraSky() {
    }

    private static ResourceLocation texture(String name) {
        return ResourceLocation.fromNamespaceAndPath("binding", "textures/environment/viscera/" + name + ".png");
    }

    /**
     * @return always true; nothing is drawn while blindness/darkness or a fluid owns the screen.
     */
    public static boolean render(ClientLevel level, float partialTick, Matrix4f frustumMatrix, Camera camera) {
        if (camera.getEntity() instanceof LivingEntity le
                && (le.hasEffect(MobEffects.BLINDNESS) || le.hasEffect(MobEffects.DARKNESS))) {
            return true;
        }
        if (camera.getFluidInCamera() != FogType.NONE) {
            return true;
        }

        // The dimension's own clock, wrapped every two hours to keep float precision.
        double seconds = VisceraClient.seconds(level, partialTick);
        VisceraPulse.advance(seconds);
        // Periods that divide 7200 run on unbroken across the wrap, such as the 32 s blink and the
        // 96 s tendril. The 190 s hand windows and the 83 s and 121 s tendrils restart there.
        // updateEye sees t go back and takes dt as 0.
        float t = (float) (seconds % 7_200.0);
        float beat = VisceraPulse.beat();
        float s = IrisCompat.shadersInUse() ? PACK_SCALE : 1f;

        // The eye watches where the camera looks.
        Vector3f look = camera.getLookVector();
        // Updated before any drawing, so the eye uses this frame's gaze.
        updateEye(t, look.x(), look.y(), look.z());

        // Only the frustum matrix, with no camera translation, so the sphere is centred on the
        // camera.
        PoseStack pose = new PoseStack();
        pose.mulPose(frustumMatrix);
        Matrix4f m = pose.last().pose();

        // Depth writes off: nothing drawn here leaves depth behind.
        RenderSystem.depthMask(false);
        // With culling off, quad winding does not matter anywhere in this class.
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::getPositionTexColorShader);

        // The hull, opaque: blending off.
        RenderSystem.disableBlend();
        RenderSystem.setShaderTexture(0, VAULT);
        BufferBuilder b = begin();
        vault(b, m, beat, t, s);
        draw(b);

        RenderSystem.enableBlend();

        // The tendrils and the hand's shadow darken the hull.
        RenderSystem.setShaderTexture(0, PARTS);
        // Darkening runs before the additive passes over the same area, so the light parts are
        // never dimmed by it.
        darken();
        b = begin();
        tendrils(b, m, t);
        hand(b, m, t, true, s);
        draw(b);

        // The hand's rim is light, then the eye.
        add();
        b = begin();
        hand(b, m, t, false, s);
        draw(b);
        eye(m, t, beat, s);

        // Every rib's points computed once, shared by the shadows and the bones.
        RibRow[][] ribs = new RibRow[RIB_C.length][];
        for (int k = 0; k < ribs.length; k++) {
            ribs[k] = ribRows(k, beat);
        }

        // The bones' shadows.
        darken();
        b = begin();
        ribShadows(b, m, ribs, beat);
        draw(b);

        // The bones, additive.
        RenderSystem.setShaderTexture(0, RIB);
        add();
        b = begin();
        ribBones(b, m, ribs, beat, s);
        draw(b);

        // The vessels' walls, darkening.
        Drawn[] vessels = new Drawn[VEINS.size()];
        for (int i = 0; i < vessels.length; i++) {
            vessels[i] = drawn(VEINS.get(i), beat);
        }
        // The vessels sample the plain texel on PARTS, so the sheet must be rebound after the rib
        // pass.
        RenderSystem.setShaderTexture(0, PARTS);
        darken();
        b = begin();
        veinWalls(b, m, vessels);
        draw(b);

        // The blood, additive, last.
        add();
        b = begin();
        veinBlood(b, m, vessels, s);
        draw(b);

        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
        RenderSystem.enableCull();
        RenderSystem.depthMask(true);
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        return true;
    }

    /**
     * Every shape adds its vertices in groups of four.
     */
    private static BufferBuilder begin() {
        return Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
    }

    private static void draw(BufferBuilder b) {
        // build() can return null when nothing was added, for example when every tendril has
        // withered and no hand is rising.
        MeshData mesh = b.build();
        if (mesh != null) {
            BufferUploader.drawWithShader(mesh);
        }
    }

    // Multiplies the destination by one minus the source colour: the brighter the vertex, the darker what is behind it.
    private static void darken() {
        // For a vertex value d, what is behind keeps 1 - d. A tendril core of 0.55 leaves 45%, 1
        // turns it black and 0 leaves it as it is.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.ZERO, GlStateManager.DestFactor.ONE_MINUS_SRC_COLOR);
    }

    private static void add() {
        // Adds onto what is there, so it must come after any darkening over the same place.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE);
    }

    // -- the breathing ---------------------------------------------------------------------------------------------

    /**
     * The breathing. Firstly it <em>flexes</em> the sphere: everything above the horizon is pushed outward by
     * {@code FLEX * beat}, scaled by height. Secondly it releases a wave: a crest spreads from {@link #WAVE_FROM} with
     * each beat and fades as it travels, the previous beat's wave still running behind it.
     */
    private static final float[] WAVE_FROM = dir(200f, 8f);
    private static final float WAVE_SPEED = 1.25f; // rad/s

    private static final float WAVE_WIDTH = 0.17f; // rad

    /** pushes a sphere point outward with the beat, more the higher it sits, and puts it back on the sphere */
    private static float[] flex(float[] p, float beat) {
        // k is 0 at and below the horizon, so that line never moves, and the zenith stays put
        // because its x and z are 0. At beat 1, (0.6, 0.8, 0) becomes about (0.615, 0.789, 0).
        float k = FLEX * beat * Math.max(p[1], 0f);
        return unit(p[0] + p[0] * k, p[1], p[2] + p[2] * k);
    }

    private static float wave(float[] p) {
        // Rounding can push the dot of two unit vectors past 1, which would make acos NaN.
        float th = (float) Math.acos(Mth.clamp(dot(p, WAVE_FROM), -1f, 1f));
        return Math.min(1f, waveFront(th, VisceraPulse.age()) + waveFront(th, VisceraPulse.prevAge()));
    }

    /** a gaussian front at angle {@code age * WAVE_SPEED}, fading as it ages */
    private static float waveFront(float th, float age) {
        float x = (th - age * WAVE_SPEED) / WAVE_WIDTH;
        // At age 0 the front sits on WAVE_FROM at full strength. At age 1 s it has travelled 1.25
        // rad and peaks at e^-0.8 ≈ 0.45.
        return (float) (Math.exp(-x * x) * Math.exp(-age * 0.8));
    }

    // -- the vault: six cube faces pushed onto the sphere ----------------------------------------------------------

    /** Per face: centre, the axis along {@code a}, the axis along {@code c}. */
    private static final float[][] FACES = {
        {1, 0, 0, 0, 0, 1,  0, -1, 0}, {-1, 0, 0, 0, 0, -1, 0, -1, 0},
        {0, 1, 0, 1, 0, 0,  0, 0, 1}, {0, -1, 0, 1, 0, 0,  0, 0, -1},
        {0, 0, 1, -1, 0, 0, 0, -1, 0}, {0, 0, -1, 1, 0, 0, 0, -1, 0}
    };

    /** Six 512 px walls in a 3x2 atlas, each with a 2 px gutter on every side. */
    private static final int FACE_PX = 512;
    private static final int GUTTER = 2;
    /**
     * A cell is 516 px, the atlas 1548 x 1032. A face spans col*516+2 to col*516+514.
     */
    private static final int CELL = FACE_PX + 2 * GUTTER;

    /** How finely each face is cut. */
    private static final int VAULT_N = 12;
    private static final float ATLAS_W = 3 * CELL, ATLAS_H = 2 * CELL;

    /** the hull's resting brightness */
    private static final float VAULT_REST = 0.7f;

    private static void vault(BufferBuilder b, Matrix4f m, float beat, float t, float s) {
        final int n = VAULT_N;
        // Reused for every face. Each face overwrites all 169 entries before its quads read them.
        float[][] pos = new float[(n + 1) * (n + 1)][];
        float[] u = new float[pos.length], v = new float[pos.length];
        float[] cr = new float[pos.length], cg = new float[pos.length], cb = new float[pos.length];

        for (int f = 0; f < 6; f++) {
            float[] fa = FACES[f];
            // Faces 0 to 2 (+X, -X, +Y) fill the top row, 3 to 5 the bottom row.
            int col = f % 3, row = f / 3;
            for (int i = 0; i <= n; i++) {
                for (int j = 0; j <= n; j++) {
                    float a = -1 + 2f * i / n, c = -1 + 2f * j / n;
                    // The point on the cube face, pushed out onto the unit sphere.
                    float[] p = unit(fa[0] + a * fa[3] + c * fa[6], fa[1] + a * fa[4] + c * fa[7], fa[2] + a * fa[5] + c * fa[8]);
                    int q = i * (n + 1) + j;
                    pos[q] = flex(p, beat);

                    // the face's cell in the atlas, inside its gutter
                    u[q] = (col * CELL + GUTTER + (a + 1) * 0.5f * FACE_PX) / ATLAS_W;
                    v[q] = (row * CELL + GUTTER + (c + 1) * 0.5f * FACE_PX) / ATLAS_H;

                    // darker low down, with a slow shimmer over time
                    float lift = 0.30f + 0.70f * smoothstep(-0.3f, 0.55f, p[1]);
                    // A product of two sines stays in -1..1, so shimmer stays within 0.86..1.
                    float shimmer = 0.93f + 0.07f * Mth.sin(3.1f * (p[0] * 0.8f + p[2] * 0.6f) + 0.37f * t) * Mth.sin(2.3f * (p[1] * 0.7f - p[2] * 0.7f) - 0.29f * t);

                    float w = wave(p);

                    // the beat and the wave both redden the hull
                    float base = VAULT_REST * lift * shimmer * s;
                    // At beat 1 with a full wave, red would reach base * 1.64; the cap holds it at
                    // 1.
                    cr[q] = Math.min(1f, base * (1f + 0.24f * beat + 0.40f * w));
                    cg[q] = Math.min(1f, base * (1f + 0.10f * beat + 0.18f * w));
                    cb[q] = Math.min(1f, base * (1f + 0.08f * beat + 0.12f * w));
                }
            }

            for (int i = 0; i < n; i++) {
                for (int j = 0; j < n; j++) {
                    vaultVertex(b, m, i * (n + 1) + j, pos, u, v, cr, cg, cb);
                    vaultVertex(b, m, (i + 1) * (n + 1) + j, pos, u, v, cr, cg, cb);
                    vaultVertex(b, m, (i + 1) * (n + 1) + j + 1, pos, u, v, cr, cg, cb);
                    vaultVertex(b, m, i * (n + 1) + j + 1, pos, u, v, cr, cg, cb);
                }
            }
        }
    }

    private static void vaultVertex(BufferBuilder b, Matrix4f m, int q, float[][] pos, float[] u, float[] v, float[] r, float[] g, float[] bl) {
        b.addVertex(m, pos[q][0] * R, pos[q][1] * R, pos[q][2] * R).setUv(u[q], v[q]).setColor(r[q], g[q], bl[q], 1f);
    }

    // -- the sheet: flat rects; regions stay fractions, never pixels ------------------------------------------------

    // The atlas is 1024x640: u = x/1024, v = y/640.
    private static final float PW = 1024f, PH = 640f;
    private static final float[] SOCK_M = region(0, 0, 512, 256), SOCK_A = region(512, 0, 512, 256);
    private static final float[] SCLERA = region(0, 256, 256, 128);
    private static final float[] IRIS_M = region(256, 256, 128, 128), IRIS_A = region(384, 256, 128, 128);
    private static final float[] PUPIL = region(512, 256, 64, 128);
    private static final float[] GLINT = region(576, 256, 32, 32);
    private static final float[] HAND_SOFT = region(0, 384, 256, 256), HAND_SHARP = region(256, 384, 256, 256), HAND_RIM = region(512, 384, 256, 256);

    /**
     * The texel at u={@value #WHITE_U}, v={@value #WHITE_V}, outside every region. Every vertex-coloured shape samples
     * here, so its colour comes from the vertices alone.
     */
    private static final float WHITE_U = 584f / PW, WHITE_V = 328f / PH;

    private static float[] region(int x, int y, int w, int h) {
        return new float[] {x / PW, y / PH, (x + w) / PW, (y + h) / PH};
    }

    /** a vertex on the sphere coloured by its vertex colour alone */
    private static void flat(BufferBuilder b, Matrix4f m, float[] p, float r, float g, float bl) {
        b.addVertex(m, p[0] * R, p[1] * R, p[2] * R).setUv(WHITE_U, WHITE_V).setColor(r, g, bl, 1f);
    }

    /** a rectangle centred on {@code c}, spanned by {@code xa} and {@code ya}, projected onto the sphere, over region {@code uv} */
    private static void quad(BufferBuilder b, Matrix4f m, float[] c, float[] xa, float[] ya, float hw, float hh, float[] uv, float r, float g, float bl) {
        // The +hh corners take the region's top edge, uv[1].
        corner(b, m, c, xa, ya, -hw, hh, uv[0], uv[1], r, g, bl);
        corner(b, m, c, xa, ya, -hw, -hh, uv[0], uv[3], r, g, bl);
        corner(b, m, c, xa, ya, hw, -hh, uv[2], uv[3], r, g, bl);
        corner(b, m, c, xa, ya, hw, hh, uv[2], uv[1], r, g, bl);
    }

    private static void corner(BufferBuilder b, Matrix4f m, float[] c, float[] xa, float[] ya, float x, float y, float u, float v, float r, float g, float bl) {
        float[] p = unit(c[0] + xa[0] * x + ya[0] * y, c[1] + xa[1] * x + ya[1] * y, c[2] + xa[2] * x + ya[2] * y);
        b.addVertex(m, p[0] * R, p[1] * R, p[2] * R).setUv(u, v).setColor(r, g, bl, 1f);
    }

    // -- tendrils: tapering strands that grow out, reach, and wither -------------------------------------------------

    /** azimuth and elevation of the root (deg), heading (deg), length and width (rad), reach, period (s), phase (s) */
    private static final float[][] TENDRILS = {{40, 20, 35, 0.95f, 0.075f, 1.35f, 96, 0}, {230, 25, -40, 0.80f, 0.060f, 1.20f, 83, 31}, {140, 15, 10, 1.10f, 0.090f, 1.50f, 121, 70}};
    private static final int TENDRIL_SEG = 28;
    private static final float TENDRIL_DARK = 0.55f;

    /** x = -1..1 across the tendril, y = darkness: dark along the middle, clear at the edges */
    private static final float[][] TENDRIL_PROFILE = {{-1f, 0f}, {-0.45f, 0.75f}, {0f, 1f}, {0.45f, 0.75f}, {1f, 0f}};

    private static void tendrils(BufferBuilder b, Matrix4f m, float t) {
        for (float[] td : TENDRILS) {
            // The tendril grows and fades over the first 80% of its cycle. Tendril 0 (96 s) shows
            // for 76.8 s and is gone for 19.2 s.
            float f = ((t + td[7]) / td[6]) % 1f;
            if (f > 0.8f) {
                continue; // withered
            }
            float g = f / 0.8f;
            float fade = (float) Math.pow(Mth.sin(Mth.PI * g), 0.6);

            float[] start = dir(td[0], td[1]);
            float[] head0 = rotateAbout(tangentToward(start, 0f, 1f, 0f), start, td[2] * Mth.DEG_TO_RAD);
            float[] across = unit(cross(start, head0));
            // head runs from length to length + reach as g goes from 0 to 1. The tail (head -
            // length) therefore moves from the root out to reach; for tendril 0 that is 0 to 1.35
            // rad.
            float length = td[3], width = td[4], head = td[5] * g + length;

            float[][] pts = new float[TENDRIL_SEG + 1][];
            float[] ws = new float[TENDRIL_SEG + 1];
            for (int i = 0; i <= TENDRIL_SEG; i++) {
                float s = i / (float) TENDRIL_SEG;
                // s 0 is the head and s 1 the tail. ang is measured from start along the great
                // circle through start and head0.
                float ang = head - s * length;
                float ca = Mth.cos(ang), sa = Mth.sin(ang);
                // a sideways lash, stronger toward the tail
                float off = 0.10f * Mth.sin(7f * s * length - t * 0.9f + td[7]) * (0.3f + s);
                pts[i] = unit(start[0] * ca + head0[0] * sa + across[0] * off,
                    start[1] * ca + head0[1] * sa + across[1] * off,
                    start[2] * ca + head0[2] * sa + across[2] * off);
                // thin at both ends, widest past the middle
                ws[i] = width * Mth.sin(Mth.PI * Math.min(1f, (float) Math.pow(s, 0.8) * 1.02f)) + 0.004f;
            }

            float[][] sides = sides(pts);
            float core = TENDRIL_DARK * fade;
            for (int i = 0; i < TENDRIL_SEG; i++) {
                for (int k = 0; k < TENDRIL_PROFILE.length - 1; k++) {
                    float x0 = TENDRIL_PROFILE[k][0], d0 = TENDRIL_PROFILE[k][1] * core;
                    float x1 = TENDRIL_PROFILE[k + 1][0], d1 = TENDRIL_PROFILE[k + 1][1] * core;
                    // Four strips across the strand, darkest on the middle line and 0 at the
                    // edges, so the edges leave the hull untouched.
                    flat(b, m, offset(pts[i], sides[i], x0 * ws[i]), d0, d0, d0);
                    flat(b, m, offset(pts[i], sides[i], x1 * ws[i]), d1, d1, d1);
                    flat(b, m, offset(pts[i + 1], sides[i + 1], x1 * ws[i + 1]), d1, d1, d1);
                    flat(b, m, offset(pts[i + 1], sides[i + 1], x0 * ws[i + 1]), d0, d0, d0);
                }
            }
        }
    }

    // -- ribs: bands of bone arching across the sky ----------------------------------------------------------------

    /**
     * Each rib is an arch: the circle cut from the sphere by a plane at {@code c} along {@link #RIB_AXIS}, swept from
     * {@link #RIB_FROM} over the sky to the other side.
     */
    private static final float[] RIB_AXIS = {Mth.cos(0.43633232f), 0f, Mth.sin(0.43633232f)};
    private static final float[] RIB_ACROSS = {-Mth.sin(0.43633232f), 0f, Mth.cos(0.43633232f)};

    /** where each arch sits along the axis, and its width */
    private static final float[] RIB_C = {-0.580f, -0.215f, 0.215f, 0.580f};
    private static final float[] RIB_W = {0.135f, 0.150f, 0.150f, 0.135f};
    private static final int RIB_SEG = 32;
    private static final float RIB_FROM = -0.32f;

    /** the shadow's cross-section, in bone half-widths */
    private static final float[] RIB_SHADOW = {-1.45f, -1f, -0.8f, 0.8f, 1f, 1.45f};
    /** the bone's cross-section, in half-widths: where its shading is sampled */
    private static final float[] RIB_BONE =
        {-1f, -0.82f, -0.55f, -0.2f, 0.15f, 0.30f, 0.42f, 0.6f, 0.8f, 1f};

    /** A fixed seed, so the veins come out the same every time. */
    private static final long VEIN_SEED = 0x5EEDBEEFL;
    private static final float VEIN_STEP = 0.03f;
    private static final float BLOOD_SPEED = 0.9f;
    private static final int TRUNKS = 6;

    /** surface point on arch {@code c} at angle {@code th} */
    private static float[] ribPoint(float c, float th) {
        // c must stay within -1..1 or rho is NaN. At beat 1, ribRows puts the outer arch at 0.58 *
        // 1.035 ≈ 0.60.
        float rho = Mth.sqrt(1f - c * c), ct = Mth.cos(th), st = Mth.sin(th);
        return new float[] {c * RIB_AXIS[0] + rho * ct * RIB_ACROSS[0], rho * st,
            c * RIB_AXIS[2] + rho * ct * RIB_ACROSS[2]};
    }

    /** unit tangent along the arch: dP/dth */
    private static float[] ribTangent(float c, float th) {
        // A central difference over ±0.01 rad.
        float[] a = ribPoint(c, th + 0.01f), z = ribPoint(c, th - 0.01f);
        return unit(a[0] - z[0], a[1] - z[1], a[2] - z[2]);
    }

    /** one row across a rib: centre, sideways direction, width, brightness and fraction along the arch */
    private record RibRow(float[] p, float[] side, float w, float lum, float f) {}

    private static RibRow[] ribRows(int k, float beat) {
        // the ribs spread apart with the beat
        float c = RIB_C[k] * (1f + 0.035f * beat);
        RibRow[] rows = new RibRow[RIB_SEG + 1];
        for (int s = 0; s <= RIB_SEG; s++) {
            float f = s / (float) RIB_SEG;
            // 3.7815928 is pi + 0.64, so th runs from RIB_FROM to pi - RIB_FROM, and each arch
            // dips 0.32 rad below the horizon at both ends.
            float th = RIB_FROM + 3.7815928f * f;
            float[] p = ribPoint(c, th);
            // Perpendicular to both the surface normal p and the arch, so it points across the
            // rib.
            float[] side = unit(cross(p, ribTangent(c, th)));
            // tapering along the arch, with a slight waver
            float w = RIB_W[k] * (1.16f - 0.32f * f) * (1f + 0.07f * Mth.sin(f * 17f + k * 2.1f));
            // 0.22 low down, rising to 1 high up, before the beat and wave boost.
            float lum = (0.22f + 0.78f * smoothstep(-0.25f, 0.55f, p[1])) * (1f + 0.1f * beat + 0.3f * wave(p));
            rows[s] = new RibRow(p, side, w, lum, f);
        }
        return rows;
    }

    /** the point {@code x} half-widths across the row, flexed with the beat */
    private static float[] ribAt(RibRow row, float x, float beat) {
        // w is a full width, so x = ±1 reaches the edges.
        return flex(offset(row.p(), row.side(), x * row.w() * 0.5f), beat);
    }

    /** the shadow's darkness at {@code x}: full under the bone, falling off past its edges */
    private static float ribDark(float x) {
        float ax = Math.abs(x);
        // Continuous: 1 up to |x| 0.8, 0.45 at 1, then linear toward 0 at 1.45. RIB_SHADOW's outer
        // points sit at ±1.45 and get 0.
        if (ax >= 1.44f) {
            return 0f;
        }
        if (ax >= 1f) {
            return 0.45f * (1.45f - ax) / 0.45f;
        }
        if (ax >= 0.8f) {
            return 0.45f + 0.55f * (1f - ax) / 0.2f;
        }
        return 1f;
    }

    private static void ribShadows(BufferBuilder b, Matrix4f m, RibRow[][] ribs, float beat) {
        for (RibRow[] rows : ribs) {
            for (int s = 0; s < RIB_SEG; s++) {
                for (int j = 0; j < RIB_SHADOW.length - 1; j++) {
                    float x0 = RIB_SHADOW[j], x1 = RIB_SHADOW[j + 1];
                    float d0 = ribDark(x0), d1 = ribDark(x1);
                    flat(b, m, ribAt(rows[s], x0, beat), d0, d0, d0);
                    flat(b, m, ribAt(rows[s], x1, beat), d1, d1, d1);
                    flat(b, m, ribAt(rows[s + 1], x1, beat), d1, d1, d1);
                    flat(b, m, ribAt(rows[s + 1], x0, beat), d0, d0, d0);
                }
            }
        }
    }

    /** the bone's round shading across its width, brightest just off centre and black at the edges */
    private static float ribShade(float x) {
        // Peaks at x 0.12. RIB_BONE's end points at ±1 are black. At -0.82 the curve is already 0,
        // so the left edge darkens sooner.
        if (Math.abs(x) >= 0.99f) {
            return 0f;
        }
        float c = x - 0.12f;
        return (float) Math.pow(Math.max(0f, 1f - c * c * 1.15f), 1.5);
    }

    private static void ribBones(BufferBuilder b, Matrix4f m, RibRow[][] ribs, float beat, float k) {
        for (RibRow[] rows : ribs) {
            for (int s = 0; s < RIB_SEG; s++) {
                for (int j = 0; j < RIB_BONE.length - 1; j++) {
                    bone(b, m, rows[s], RIB_BONE[j], beat, k);
                    bone(b, m, rows[s], RIB_BONE[j + 1], beat, k);
                    bone(b, m, rows[s + 1], RIB_BONE[j + 1], beat, k);
                    bone(b, m, rows[s + 1], RIB_BONE[j], beat, k);
                }
            }
        }
    }

    private static void bone(BufferBuilder b, Matrix4f m, RibRow row, float x, float beat, float k) {
        float sh = ribShade(x);
        // a wet highlight along one side of the bone
        float wet = (float) Math.exp(-Math.pow((x - 0.34f) / 0.1f, 2.0)) * 0.16f;
        float lum = row.lum() * k;
        float r = (0.045f + 0.4f * sh + wet) * lum;
        float g = (0.006f + 0.23f * (float) Math.pow(sh, 1.4) + wet * 0.6f) * lum;
        float bl = (0.01f + 0.19f * (float) Math.pow(sh, 1.5) + wet * 0.55f) * lum;
        float[] p = ribAt(row, x, beat);
        // u runs 0..1 across the bone and v 0..9 along the arch.
        b.addVertex(m, p[0] * R, p[1] * R, p[2] * R).setUv((x + 1f) * 0.5f, row.f() * 9f)
            .setColor(Math.min(1f, r), Math.min(1f, g), Math.min(1f, bl), 1f);
    }

    // -- veins --------------------------------------------------------------------------------------------------------

    /** A grown vessel: its points, widths, arc length along it, and its branching depth. */
    private record Vessel(float[][] pts, float[] w, float[] s, int depth) {}

    /** per-step chance of a branch, by depth */
    private static final float[] BRANCH_CHANCE = {0.16f, 0.10f};
    /** a branch's base step count and random extra, by depth */
    private static final int[][] BRANCH_STEPS = {{9, 7}, {4, 5}};

    /** vessel wall cross-section: x across, y darkness */
    private static final float[][] WALL = {{-1f, 0f}, {0f, 1f}, {1f, 0f}};

    /** blood cross-section: nothing at the rim, full at the axis */
    private static final float[][] BLOOD = {{-1f, 0f}, {-0.3f, 0.45f}, {0f, 1f}, {0.3f, 0.45f}, {1f, 0f}};

    /**
     * Static fields initialise in text order. buildVeins reads RIB_C, BRANCH_CHANCE and
     * BRANCH_STEPS, and ribPoint reads RIB_AXIS and RIB_ACROSS, so these arrays must stay declared
     * above this line or they are still null here.
     */
    private static final List<Vessel> VEINS = buildVeins();

    /** where the eye sits, in rib coordinates, and its half width and half height */
    private static final float EYE_C = 0.03f;
    private static final float EYE_TH = 1.02f;
    private static final float EYE_HW = 0.4f;
    private static final float EYE_HH = 0.112f;

    private static List<Vessel> buildVeins() {
        List<Vessel> out = new ArrayList<>();
        // Every draw from rng shapes everything grown after it, so adding, removing or reordering
        // one call changes every later vessel.
        Random rng = new Random(VEIN_SEED);
        // free trunks rising from just below the horizon, spread around it
        for (int i = 0; i < TRUNKS; i++) {
            // Trunk i starts within the first 60% of its sixth of the circle, so no two trunks
            // share a slot.
            float az = Mth.TWO_PI * (i + rng.nextFloat() * 0.6f) / TRUNKS;
            // Elevation -0.16 to -0.10 rad.
            float el = -0.16f + rng.nextFloat() * 0.06f;
            float[] p = {Mth.cos(el) * Mth.cos(az), Mth.sin(el), Mth.cos(el) * Mth.sin(az)};
            float[] t = rotateAbout(tangentToward(p, 0f, 1f, 0f), p, (rng.nextFloat() - 0.5f) * 0.7f);
            // Start width 0.038 to 0.048, with 38 to 47 steps.
            grow(out, rng, p, t, 0.038f + 0.010f * rng.nextFloat(), 0f, 0, 38 + rng.nextInt(10));
        }
        // one vessel along the gap between each pair of ribs
        for (int k = 0; k < RIB_C.length - 1; k++) {
            float c = (RIB_C[k] + RIB_C[k + 1]) * 0.5f;
            float th = RIB_FROM + 0.05f;
            // 122 steps of 0.03 rad span 3.66 rad, from -0.27 to 3.39, inside the arch's sweep,
            // which ends at 3.46.
            int n = 122;
            List<float[]> pts = new ArrayList<>();
            float w = 0.024f, s = 0f;
            float[] ws = new float[n + 1], ss = new float[n + 1];
            for (int i = 0; i <= n; i++) {
                float thi = th + i * VEIN_STEP;
                // The centreline wanders ±0.022 about the middle of the gap.
                float[] q = ribPoint(c + 0.022f * Mth.sin(i * 0.23f + k * 1.7f), thi);
                pts.add(q);
                ws[i] = w;
                ss[i] = s;
                // side branches off the main vessel
                if (i > 2 && i < n - 2 && rng.nextFloat() < 0.06f) {
                    float side = rng.nextBoolean() ? 1f : -1f;
                    float[] tb = rotateAbout(ribTangent(c, thi), q, side * (1f + rng.nextFloat() * 0.5f));
                    grow(out, rng, q, tb, w * (0.55f + rng.nextFloat() * 0.2f), s, 1, 5 + rng.nextInt(6));
                }
                s += VEIN_STEP;
            }
            out.add(new Vessel(pts.toArray(new float[0][]), ws, ss, 0));
        }
        return out;
    }

    /** walks a vessel over the sphere with a wandering heading, tapering, and branching into deeper vessels */
    private static void grow(List<Vessel> out, Random rng, float[] p, float[] t, float w, float s, int depth, int steps) {
        float[][] pts = new float[steps + 1][];
        float[] ws = new float[steps + 1], ss = new float[steps + 1];
        pts[0] = p;
        ws[0] = w;
        ss[0] = s;
        float turn = 0f;
        // deeper branches wander more
        float wiggle = 0.9f + 0.6f * depth;
        for (int i = 1; i <= steps; i++) {
            turn = turn * 0.72f + (rng.nextFloat() - 0.5f) * wiggle;
            // turn keeps 72% of itself each step, so the heading bends smoothly; deeper vessels
            // get larger kicks.
            t = rotateAbout(t, p, turn * VEIN_STEP * 5f);
            // trunks lean upward, along the surface
            if (depth == 0) {
                float[] up = tangentToward(p, 0f, 1f, 0f);
                t = unit(t[0] + up[0] * 0.08f, t[1] + up[1] * 0.08f, t[2] + up[2] * 0.08f);
            }
            // Step along the heading, then back onto the sphere. Strip the heading's radial part
            // so t stays tangent at the new p for the next rotateAbout.
            p = unit(p[0] + t[0] * VEIN_STEP, p[1] + t[1] * VEIN_STEP, p[2] + t[2] * VEIN_STEP);
            float d = dot(t, p);
            t = unit(t[0] - p[0] * d, t[1] - p[1] * d, t[2] - p[2] * d);
            // After 40 trunk steps the width is 0.985^40 ≈ 0.55 of its start. A 10-step branch
            // keeps 0.955^10 ≈ 0.63.
            w *= depth == 0 ? 0.985f : 0.955f;
            s += VEIN_STEP;
            pts[i] = p;
            ws[i] = w;
            ss[i] = s;
            // BRANCH_CHANCE and BRANCH_STEPS hold two entries, so depth must stay below 2 here.
            // This also caps recursion at depth 2.
            if (depth < 2 && i > 2 && rng.nextFloat() < BRANCH_CHANCE[depth]) {
                float side = rng.nextBoolean() ? 1f : -1f;
                float[] tb = rotateAbout(t, p, side * (0.5f + rng.nextFloat() * 0.6f));
                // Depth 0 spawns branches of 9 to 15 steps, depth 1 spawns 4 to 8. A branch starts
                // at the parent's arc length s, so its swell timing continues from the parent's.
                grow(out, rng, p, tb, w * (0.50f + rng.nextFloat() * 0.18f), s, depth + 1, BRANCH_STEPS[depth][0] + rng.nextInt(BRANCH_STEPS[depth][1]));
            }
        }
        // A vessel is added after all of its branches, so branches precede their parent in the
        // list.
        out.add(new Vessel(pts, ws, ss, depth));
    }

    /** a vessel as drawn this frame: points, sideways directions, widths, swell and calibre */
    private record Drawn(float[][] q, float[][] side, float[] w, float[] swell, float[] calibre, int depth) {}

    private static Drawn drawn(Vessel v, float beat) {
        // every other point, and always the last
        int total = v.pts().length;
        // Keeps the even indices, plus the last index when it is odd. With total 7 it keeps
        // 0,2,4,6 (n 4); with total 6 it keeps 0,2,4,5 (n 4).
        int n = (total + 1) / 2 + ((total - 1) % 2 == 0 ? 0 : 1);
        int[] keep = new int[n];
        int j = 0;
        for (int i = 0; i < total; i += 2) {
            keep[j++] = i;
        }
        // When the last index is even, this rewrites the value already there.
        keep[n - 1] = total - 1;
        float[][] q = new float[n][];
        for (int i = 0; i < n; i++) {
            q[i] = flex(v.pts()[keep[i]], beat);
        }

        float[] w = new float[n], swell = new float[n], calibre = new float[n];
        for (int i = 0; i < n; i++) {
            int j1 = keep[i];
            // the pulse travels along the vessel, plus the wave
            swell[i] = Math.min(1f, VisceraPulse.at(v.s()[j1] / BLOOD_SPEED) + 0.6f * wave(q[i]));
            // narrowing over the last two points to the tip
            float tip = Math.min(1f, (n - 1 - i) / 2f + 0.15f);
            w[i] = v.w()[j1] * (1f + 0.5f * swell[i]) * tip;
            // thinner vessels carry dimmer blood
            calibre[i] = Math.min(1f, (float) Math.pow(v.w()[j1] / 0.035f, 0.8));
        }
        return new Drawn(q, sides(q), w, swell, calibre, v.depth());
    }

    /** The vessels' dark walls, lighter for deeper branches. */
    private static void veinWalls(BufferBuilder b, Matrix4f m, Drawn[] vessels) {
        for (Drawn d : vessels) {
            // 0.80 at depth 0, 0.70 at depth 1, 0.60 at depth 2.
            float wall = 0.80f - 0.10f * d.depth();
            for (int i = 0; i < d.q().length - 1; i++) {
                for (int k = 0; k < WALL.length - 1; k++) {
                    wallVertex(b, m, d, i, WALL[k], wall);
                    wallVertex(b, m, d, i, WALL[k + 1], wall);
                    wallVertex(b, m, d, i + 1, WALL[k + 1], wall);
                    wallVertex(b, m, d, i + 1, WALL[k], wall);
                }
            }
        }
    }

    private static void wallVertex(BufferBuilder b, Matrix4f m, Drawn d, int i, float[] prof, float wall) {
        float k = wall * prof[1];
        // Under the darkening blend, red loses least (0.85k against k), which tints the wall red.
        // Walls span 0.75 of the width, blood 0.95.
        flat(b, m, offset(d.q()[i], d.side()[i], prof[0] * d.w()[i] * 0.75f), k * 0.85f, k, k * 0.90f);
    }

    /** The blood inside, brighter where the pulse swells it. */
    private static void veinBlood(BufferBuilder b, Matrix4f m, Drawn[] vessels, float k) {
        for (Drawn d : vessels) {
            for (int i = 0; i < d.q().length - 1; i++) {
                for (int j = 0; j < BLOOD.length - 1; j++) {
                    bloodVertex(b, m, d, i, BLOOD[j], k);
                    bloodVertex(b, m, d, i, BLOOD[j + 1], k);
                    bloodVertex(b, m, d, i + 1, BLOOD[j + 1], k);
                    bloodVertex(b, m, d, i + 1, BLOOD[j], k);
                }
            }
        }
    }

    private static void bloodVertex(BufferBuilder b, Matrix4f m, Drawn d, int i, float[] prof, float k) {
        float e = d.calibre()[i] * prof[1] * k;
        float s = d.swell()[i];
        flat(b, m, offset(d.q()[i], d.side()[i], prof[0] * d.w()[i] * 0.95f), Math.min(1f, (0.26f + 0.64f * s) * e), Math.min(1f, (0.014f + 0.13f * s) * e), Math.min(1f, (0.018f + 0.06f * s) * e));
    }

    // -- the eye ---------------------------------------------------------------------------------------------------

    /** the eye's centre and its sideways and upward axes on the sky */
    private static final float[] EYE = ribPoint(EYE_C, EYE_TH);
    private static final float[] EYE_X = ribTangent(EYE_C, EYE_TH);
    private static final float[] EYE_Y;

    /** the dot product meaning "looking at it": within about 14 deg of the eye */
    private static final float EYE_NOTICE = 0.97f;

    private static float gazeX, gazeY, aimX, aimY, dilate, stare;

    private static float lastT = Float.NaN, nextGlance;

    /** A hand rises in some windows of {@code HAND_EVERY} seconds, for {@code HAND_LASTS} seconds, with chance {@code HAND_CHANCE}. */
    static final float HAND_EVERY = 190f;
    static final float HAND_LASTS = 7f;
    private static final float HAND_CHANCE = 0.70f;

    /** a hand called on demand: its start time, or NaN for none, and where it rises */
    private static float calledAt = Float.NaN;
    private static float[] calledTo;

    static {
        // the eye's up axis, flipped to point skyward
        float[] y = unit(cross(EYE, EYE_X));
        // The lid bands are laid from positive y downward, so this axis must point skyward for the
        // lid to close from above.
        EYE_Y = y[1] < 0f ? new float[] {-y[0], -y[1], -y[2]} : y;
    }

    /**
     * Tracks whether the camera is looking at the eye. A held stare centres the gaze, dilates the pupil and excites
     * the pulse; otherwise the eye glances about at random.
     */
    private static void updateEye(float t, float lx, float ly, float lz) {
        // dt is 0 on the first frame and whenever t steps back, and at most 0.25 s after a stall,
        // so a pause cannot snap the eye.
        float dt = Float.isNaN(lastT) || t < lastT ? 0f : Math.min(0.25f, t - lastT);
        lastT = t;

        boolean looked = lx * EYE[0] + ly * EYE[1] + lz * EYE[2] > EYE_NOTICE;
        // stare fills after 0.8 s of looking and drains over 5 s.
        stare = looked ? Math.min(1f, stare + dt / 0.8f) : Math.max(0f, stare - dt / 5f);

        // it stares back or it looks about, never both at once
        if (stare > 0.6f) {
            aimX = 0f;
            aimY = 0f;
            VisceraPulse.excite(stare);
        } else if (t >= nextGlance || t < nextGlance - 10f) {
            // also re-rolls when the clock has jumped back, so the gaze never freezes
            aimX = (RANDOM.nextFloat() * 2f - 1f) * 0.9f;
            aimY = (RANDOM.nextFloat() * 2f - 1f) * 0.8f;
            // The next glance comes 1.5 to 5 s later.
            nextGlance = t + 1.5f + RANDOM.nextFloat() * 3.5f;
        }
        // the glance is quick; dilation follows attention more slowly
        float quick = Math.min(1f, dt * 6f);
        gazeX += (aimX - gazeX) * quick;
        gazeY += (aimY - gazeY) * quick;
        dilate += ((stare > 0.6f ? 1f : 0.12f) - dilate) * Math.min(1f, dt * 2f);
    }

    /**
     * A blink once every 32 s at a hashed moment: it closes over 0.55 s, stays shut 0.3 s and opens over 1.05 s.
     */
    private static float blink(float t) {
        long k = (long) Math.floor(t / 32f);
        // Hashed per 32 s window. h in 0..1 puts the blink start 4 to 28 s into the window, so the
        // 1.9 s blink ends by 29.9 s and never runs into the next window.
        float h = (k * 2654435761L & 0xFFFFL) / 65535f;
        float x = t - (k * 32f + 4f + h * 24f);
        if (x < 0f || x > 1.9f) {
            return 0f;
        }
        if (x < 0.55f) {
            return smoothstep(0f, 0.55f, x);
        }
        if (x < 0.85f) {
            return 1f;
        }
        return 1f - smoothstep(0.85f, 1.9f, x);
    }

    private static void eye(Matrix4f m, float t, float beat, float k) {
        float glow = (0.46f + 0.16f * beat) * k;

        // the iris centre, moved by the gaze
        float[] ic = {EYE[0] + EYE_X[0] * gazeX * EYE_HW * 0.42f + EYE_Y[0] * gazeY * EYE_HH * 0.30f,
            EYE[1] + EYE_X[1] * gazeX * EYE_HW * 0.42f + EYE_Y[1] * gazeY * EYE_HH * 0.30f,
            EYE[2] + EYE_X[2] * gazeX * EYE_HW * 0.42f + EYE_Y[2] * gazeY * EYE_HH * 0.30f};
        // 0.11424 is EYE_HH * 1.02, written out.
        float ir = 0.11424f;

        // the white, glowing with the beat
        add();
        BufferBuilder b = begin();
        quad(b, m, EYE, EYE_X, EYE_Y, EYE_HW, EYE_HH, SCLERA, glow, glow, glow);
        draw(b);

        // the iris: its dark part, then its glow
        darken();
        b = begin();
        quad(b, m, ic, EYE_X, EYE_Y, ir, ir, IRIS_M, 1f, 1f, 1f);
        draw(b);
        add();
        b = begin();
        quad(b, m, ic, EYE_X, EYE_Y, ir, ir, IRIS_A, glow, glow, glow);
        draw(b);

        // the pupil, a dark slit that widens with attention
        darken();
        b = begin();
        // The pupil's half width runs from 0.16 to 0.50 of ir with dilation.
        quad(b, m, ic, EYE_X, EYE_Y, ir * (0.16f + 0.34f * dilate), ir * 0.86f, PUPIL, 1f, 1f, 1f);
        draw(b);

        // a fixed glint, up and to one side
        add();
        b = begin();
        float[] gc = {EYE[0] - EYE_X[0] * 0.30f * EYE_HW + EYE_Y[0] * 0.38f * EYE_HH,
            EYE[1] - EYE_X[1] * 0.30f * EYE_HW + EYE_Y[1] * 0.38f * EYE_HH,
            EYE[2] - EYE_X[2] * 0.30f * EYE_HW + EYE_Y[2] * 0.38f * EYE_HH};
        quad(b, m, gc, EYE_X, EYE_Y, 0.022f, 0.022f, GLINT, 0.55f * k, 0.50f * k, 0.50f * k);
        draw(b);

        // the lid: bands closing the eye top-down on the blink curve, darkening, then a faint red edge
        float shut = blink(t);
        if (shut > 0f) {
            // top is EYE_HH * 1.05 and rim is EYE_HH * 0.12. At shut 0, edge equals top and the
            // band is empty. At shut 1, edge reaches -1.15 * EYE_HH, past the eye's lower border.
            float top = 0.1176f;
            float edge = EYE_HH * (1.05f - 2.2f * shut);
            float rim = 0.01344f;
            darken();
            b = begin();
            lidBand(b, m, top, edge + rim, 1f, 1f, 1f, 1f, 1f, 1f);
            lidBand(b, m, edge + rim, edge, 1f, 1f, 1f, 0f, 0f, 0f);
            draw(b);
            add();
            b = begin();
            lidBand(b, m, top, edge + rim, 0.10f * k, 0.016f * k, 0.022f * k, 0.10f * k, 0.016f * k, 0.022f * k);
            lidBand(b, m, edge + rim, edge, 0.16f * k, 0.030f * k, 0.035f * k, 0f, 0f, 0f);
            draw(b);
        }

        // the socket around it all: its shadow, then its light
        darken();
        b = begin();
        // 0.2912 is EYE_HH * 2.6. The half width is 0.72.
        quad(b, m, EYE, EYE_X, EYE_Y, EYE_HW * 1.8f, 0.2912f, SOCK_M, 1f, 1f, 1f);
        draw(b);
        add();
        b = begin();
        quad(b, m, EYE, EYE_X, EYE_Y, EYE_HW * 1.8f, 0.2912f, SOCK_A, k, k, k);
        draw(b);
    }

    /** one band of the lid from height {@code y0} to {@code y1}, shaded from the first colour to the second */
    private static void lidBand(BufferBuilder b, Matrix4f m, float y0, float y1, float r0, float g0, float b0, float r1, float g1, float b1) {
        // 0.42 is EYE_HW * 1.05, so the lid overhangs the white at both sides.
        float hw = 0.42f;
        lidVertex(b, m, -hw, y0, r0, g0, b0);
        lidVertex(b, m, -hw, y1, r1, g1, b1);
        lidVertex(b, m, hw, y1, r1, g1, b1);
        lidVertex(b, m, hw, y0, r0, g0, b0);
    }

    private static void lidVertex(BufferBuilder b, Matrix4f m, float x, float y, float r, float g, float bl) {
        flat(b, m, unit(EYE[0] + EYE_X[0] * x + EYE_Y[0] * y, EYE[1] + EYE_X[1] * x + EYE_Y[1] * y, EYE[2] + EYE_X[2] * x + EYE_Y[2] * y), r, g, bl);
    }

    // -- the hand --------------------------------------------------------------------------------------------------

    /** a hash of window {@code k} into 0..1, a different one for each salt */
    private static float hash(long k, int salt) {
        long h = k * -7046029254386353131L + salt * -4417276706812531889L;
        h ^= h >>> 29;
        h *= -4658895280553007687L;
        h ^= h >>> 32;
        // The low 24 bits scaled, so both 0 and 1 can occur.
        return (h & 0xFFFFFFL) / 16777215f;
    }

    /** the start time of window k's hand, or NaN when this window has none */
    static float handStart(long k) {
        // About 70% of windows get a hand.
        if (hash(k, 1) > HAND_CHANCE) {
            return Float.NaN;
        }
        // The start lies 15 to 168 s into the window, so the 7 s hand ends by 175 s, inside its
        // window. handNow and hand only ever look at the current window.
        return k * HAND_EVERY + 15f + hash(k, 2) * (HAND_EVERY - HAND_LASTS - 30f);
    }

    /** how far the hand is pressed in, {@code x} seconds after it starts: in, held, out */
    private static float press(float x) {
        // In over 2.5 s, held for 2 s, out over 2.5 s.
        if (x <= 0f || x >= HAND_LASTS) {
            return 0f;
        }
        if (x < 2.5f) {
            return smoothstep(0f, 2.5f, x);
        }
        if (x < HAND_LASTS - 2.5f) {
            return 1f;
        }
        return 1f - smoothstep(HAND_LASTS - 2.5f, HAND_LASTS, x);
    }

    static float handNow(float t) {
        // A called hand overrides the window's own until its press ends, then the schedule
        // resumes.
        if (!Float.isNaN(calledAt) && press(t - calledAt) > 0f) {
            return press(t - calledAt);
        }
        long k = (long) Math.floor(t / HAND_EVERY);
        float start = handStart(k);
        return Float.isNaN(start) ? 0f : press(t - start);
    }

    /** calls a hand now, high in the sky at the given azimuth */
    static void callHand(float t, float azimuth) {
        calledAt = t;
        calledTo = dir(azimuth, 60f);
        // True within 0.70 rad of the eye (dot above cos 0.70 ≈ 0.76).
        if (dot(calledTo, EYE) > Mth.cos(0.70f)) {
            calledTo = dir(azimuth + 70f, 60f); // moved aside so it does not cover the eye
        }
    }

    /**
     * Picks the called hand while it presses, else the window's own; handNow repeats this choice.
     */
    private static void hand(BufferBuilder b, Matrix4f m, float t, boolean shadow, float k) {
        float start;
        float[] c;
        if (!Float.isNaN(calledAt) && press(t - calledAt) > 0f) {
            start = calledAt;
            c = calledTo;
        } else {
            long win = (long) Math.floor(t / HAND_EVERY);
            start = handStart(win);
            if (Float.isNaN(start) || press(t - start) <= 0f) {
                return;
            }
            // a hashed spot high in the sky, turned round if it would cover the eye
            float az = hash(win, 3) * 360f;
            // Elevation 52 to 75°.
            float el = 52f + hash(win, 4) * 23f;
            c = dir(az, el);
            if (dot(c, EYE) > Mth.cos(0.70f)) {
                c = dir(az + 180f, el);
            }
        }
        float p = press(t - start);

        float[] ya = tangentToward(c, 0f, 1f, 0f), xa = unit(cross(ya, c));
        // the hand comes into focus as it presses in
        float focus = smoothstep(0.25f, 1f, p);
        // a slight flexing of the grip once in focus
        float grip = 1f + 0.03f * Mth.sin((t - start) * 3.1f) * focus;
        // The hand shrinks from 1.12 to 1 of its size as it presses in. Its half width goes from
        // 0.58 to 0.52 before the grip.
        float hw = 0.52f * (1.12f - 0.12f * p) * grip, hh = 0.58f * (1.12f - 0.12f * p);

        // Shifted down by a tenth of the half height.
        float[] cc = offset(c, ya, -hh * 0.10f);

        if (shadow) {
            // a soft shadow fading into a sharp one as it focuses
            float soft = 0.70f * p * (1f - focus), sharp = 0.95f * p * focus;
            quad(b, m, cc, xa, ya, hw * 1.08f, hh * 1.08f, HAND_SOFT, soft, soft, soft);
            quad(b, m, cc, xa, ya, hw, hh, HAND_SHARP, sharp, sharp, sharp);
        } else {
            // the lit rim, only once in focus
            float rim = p * focus * k;
            quad(b, m, cc, xa, ya, hw, hh, HAND_RIM, rim, rim, rim);
        }
    }

    private static float[] dir(float azDeg, float elDeg) {
        float az = azDeg * Mth.DEG_TO_RAD, el = elDeg * Mth.DEG_TO_RAD;
        return new float[] {Mth.cos(el) * Mth.cos(az), Mth.sin(el), Mth.cos(el) * Mth.sin(az)};
    }

    // -- small vector maths ------------------------------------------------------------------------------------------

    private static float[] unit(float x, float y, float z) {
        float l = Mth.sqrt(x * x + y * y + z * z);
        // A zero-length input yields straight up instead of NaN.
        return l < 1e-7f ? new float[] {0f, 1f, 0f} : new float[] {x / l, y / l, z / l};
    }

    private static float[] unit(float[] a) {
        return unit(a[0], a[1], a[2]);
    }

    private static float dot(float[] a, float[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }

    private static float[] cross(float[] a, float[] b) {
        return new float[] {a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
    }

    private static float[] tangentToward(float[] p, float x, float y, float z) {
        float d = p[0] * x + p[1] * y + p[2] * z;
        float tx = x - p[0] * d, ty = y - p[1] * d, tz = z - p[2] * d;
        // A p parallel to the target has no tangent toward it, so this falls back to the direction
        // across +X.
        if (tx * tx + ty * ty + tz * tz < 1e-10f) {
            return unit(cross(p, new float[] {1f, 0f, 0f}));
        }
        return unit(tx, ty, tz);
    }

    /**
     * This rotation holds only for t perpendicular to a unit p; otherwise t's length changes.
     * Every caller passes a tangent.
     */
    private static float[] rotateAbout(float[] t, float[] p, float ang) {
        float[] c = cross(p, t);
        float ca = Mth.cos(ang), sa = Mth.sin(ang);
        return new float[] {t[0] * ca + c[0] * sa, t[1] * ca + c[1] * sa, t[2] * ca + c[2] * sa};
    }

    private static float[] offset(float[] p, float[] d, float by) {
        return unit(p[0] + d[0] * by, p[1] + d[1] * by, p[2] + d[2] * by);
    }

    private static float[][] sides(float[][] pts) {
        int n = pts.length;
        float[][] out = new float[n][];
        for (int i = 0; i < n; i++) {
            // A central difference; the end points use their one neighbour.
            float[] a = pts[Math.max(0, i - 1)], z = pts[Math.min(n - 1, i + 1)];
            out[i] = unit(cross(pts[i], unit(z[0] - a[0], z[1] - a[1], z[2] - a[2])));
        }
        return out;
    }

    static float smoothstep(float e0, float e1, float x) {
        // x outside e0..e1 clamps to 0 or 1.
        float t = Mth.clamp((x - e0) / (e1 - e0), 0f, 1f);
        return t * t * (3f - 2f * t);
    }
}
