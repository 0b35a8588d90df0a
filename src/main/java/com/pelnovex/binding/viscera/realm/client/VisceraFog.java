package com.pelnovex.binding.viscera.realm.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.pelnovex.binding.client.Immediate;
import com.pelnovex.binding.client.IrisCompat;

import java.util.Arrays;
import java.util.Random;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The Viscera mist, drawn as nested volumes around the eye rather than a screen veil.
 *
 * <p>Three parts: horizontal murk sheets in the abyss and under the ceiling, concentric
 * cube-sphere shells whose opacity follows a height-dependent density, and drifting
 * camera-facing wisps. All of them pulse with {@link VisceraPulse}.</p>
 */
public final class VisceraFog {
    private static final ResourceLocation WISP = texture("wisp");
    private static final ResourceLocation HAZE = texture("haze");

    /**
     * Shells and wisps share this type and the wisp texture; every shell vertex samples the single
     * fixed texel at (0.25, 0.25).
     */
    private static final RenderType SHELLS = fogType("viscera_fog", WISP);
    private static final RenderType MURK = fogType("viscera_murk", HAZE);

    /** Base fog density per block. */
    private static final float DENSITY = 0.016129032f;
    /** Extra density toward the bottom of the world. */
    private static final float ABYSS_THICKER = 0.5f;
    /**
     * Shell radii grow by 1.28 from 8 blocks: 8, 10.24, 13.1, 16.8 and so on. With a 240-block
     * reach that is 14 radii below 240 plus a last shell clamped to 240, so 15 shells of 96 quads
     * each.
     */
    private static final float WORLD_TOP = 191f, SHELL_FIRST = 8f, SHELL_GROWTH = 1.28f;

    /** Shell fog colour looking up / level / down. */
    private static final float[] FOG_UP = {0.22f, 0.028f, 0.042f}, FOG_MID = {0.3f, 0.04f, 0.05f}, FOG_DOWN = {0.4f, 0.075f, 0.05f};
    /**
     * Each cube face is split into N x N quads, so the sphere caches 6 x 25 = 150 directions.
     */
    private static final int N = 4;

    // --- the murk sheets ---------------------------------------------------------------------

    private static final float[] ABYSS_Y = {8f, 18f, 28f, 38f, 48f};
    /** Opacity of each abyss sheet, densest at the bottom. */
    private static final float[] ABYSS_A = {0.30f, 0.25f, 0.20f, 0.14f, 0.08f};
    private static final float[] CEIL_Y = {150f, 166f, 182f};
    private static final float[] CEIL_A = {0.10f, 0.12f, 0.14f};
    /**
     * Half-width of the square sheets; the rim term fades out the corners beyond it.
     */
    private static final float ABYSS_REACH = 192f, CEIL_REACH = 224f;
    /** Colour of the deepest abyss sheet; higher sheets blend toward the mid fog colour. */
    private static final float[] ABYSS_GLOW = {0.52f, 0.11f, 0.05f};
    /** Colour of the ceiling sheets. */
    private static final float[] CEIL_COL = {0.24f, 0.030f, 0.046f};
    /**
     * Blocks per murk texture repeat. The shells reuse it as blocks per second of beat delay.
     */
    private static final float MURK_SCALE = 90f;
    private static final int MURK_N = 8;

    // --- wisps ------------------------------------------------------------------------------

    private static final int WISPS = 24;
    /** Wisp colour before the beat glow. */
    private static final float[] WISP_COL = {0.46f, 0.09f, 0.08f};

    private static final Random RANDOM = new Random();

    // --- the cached sphere -------------------------------------------------------------------

    /** Unit directions of a cube-sphere: six faces of (N + 1) x (N + 1) points each. */
    private static final float[][][] SPHERE = sphere();

    /**
     * Each face row holds its normal, then its u axis, then its v axis. Points are normal + u*U +
     * v*V for u, v in -1..1, stored at index i*(N+1)+j. Neighbouring faces yield the same points
     * along shared edges, so the shells close without gaps.
     */
    private static float[][][] sphere() {
        float[][] faces = {
                {1, 0, 0, 0, 0, 1, 0, 1, 0}, {-1, 0, 0, 0, 0, -1, 0, 1, 0},
                {0, 1, 0, 1, 0, 0, 0, 0, 1}, {0, -1, 0, 1, 0, 0, 0, 0, -1},
                {0, 0, 1, -1, 0, 0, 0, 1, 0}, {0, 0, -1, 1, 0, 0, 0, 1, 0}
        };
        float[][][] out = new float[6][(N + 1) * (N + 1)][];
        for (int f = 0; f < 6; f++) {
            float[] a = faces[f];
            for (int i = 0; i <= N; i++) for (int j = 0; j <= N; j++) {
                float u = -1 + 2f * i / N, v = -1 + 2f * j / N;
                float x = a[0] + u * a[3] + v * a[6];
                float y = a[1] + u * a[4] + v * a[7];
                float z = a[2] + u * a[5] + v * a[8];
                // Normalising projects the cube point onto the unit sphere; a corner such as
                // (1,1,1) has length sqrt 3 before it.
                float l = Mth.sqrt(x * x + y * y + z * z);
                out[f][i * (N + 1) + j] = new float[]{x / l, y / l, z / l};
            }
        }
        return out;
    }

    private VisceraFog() {}

    private static ResourceLocation texture(String name) {
        return ResourceLocation.fromNamespaceAndPath("binding", "textures/environment/viscera/" + name + ".png");
    }

    private static RenderType fogType(String name, ResourceLocation texture) {
        // No depth write, so overlapping translucent sheets and shells don't hide one another. No
        // culling, because shells are seen from inside and sheets from both sides.
        return RenderType.create("binding_" + name, DefaultVertexFormat.BLOCK,
                VertexFormat.Mode.QUADS, 4096, false, true,
                RenderType.CompositeState.builder()
                        .setShaderState(RenderStateShard.RENDERTYPE_BEACON_BEAM_SHADER)
                        .setTextureState(new RenderStateShard.TextureStateShard(texture, true, false))
                        .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
                        .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                        .setCullState(RenderStateShard.NO_CULL)
                        .createCompositeState(false));
    }

    // --- density -----------------------------------------------------------------------------

    private static float density(float y) {
        // There is no fog outside 0..WORLD_TOP, so shell spans reaching past the floor or the top
        // add nothing.
        if (y > WORLD_TOP || y < 0f) return 0f;
        // Density rises to 1.5x toward y 10 and falls to 0.15x above y 178, taking smoothstep as 0
        // at its first edge and 1 at its second.
        return DENSITY * (1f + ABYSS_THICKER * VisceraSky.smoothstep(60f, 10f, y)) * (1f - 0.85f * VisceraSky.smoothstep(118f, 178f, y));
    }

    // ------------------------------------------------------------------------------------------

    static void render(Camera camera, float partialTick) {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        if (level == null) return;

        double now = VisceraClient.seconds(level, partialTick);
        VisceraPulse.advance(now); // before anything reads pulse this frame
        // Wrapping every two hours keeps the seconds small enough for float precision in the sin
        // and drift terms. The pattern jumps once per wrap.
        float t = (float) (now % 7200);
        boolean pack = IrisCompat.shadersInUse();
        Vec3 cam = camera.getPosition();

        MultiBufferSource.BufferSource buffers = Immediate.buffers();
        // The murk is flushed first, so shells and wisps blend over it. Since nothing writes
        // depth, batch order alone sets the layering.
        VertexConsumer vc = buffers.getBuffer(MURK);
        murk(vc, cam, t, pack);
        buffers.endBatch(MURK);

        vc = buffers.getBuffer(SHELLS);
        // Kept below the render distance, below the far plane and at most 240 blocks, so the
        // outermost shell is never clipped.
        float reach = Math.min(0.95f * minecraft.gameRenderer.getRenderDistance(),
                Math.min(240f, 0.9f * minecraft.gameRenderer.getDepthFar()));
        shells(vc, (float) cam.y, t, reach, pack);
        wisps(vc, camera, cam, partialTick, pack);
        buffers.endBatch(SHELLS);
    }

    /**
     * Concentric shells from the eye, growing outward until they reach {@code reach}. Each
     * shell draws the fog between its inner and outer radius: alpha = 1 - e^(-span * density),
     * with the density averaged over both radii. Looking up and down tints the colour.
     */
    private static void shells(VertexConsumer vc, float camY, float t, float reach, boolean pack) {
        int row = N + 1;
        // Per-point scratch arrays, refilled for every face before its quads are emitted.
        float[] a = new float[row * row], r = new float[row * row], g = new float[row * row], b = new float[row * row];
        // The first shell spans from the eye out to 8 blocks.
        float prev = 0f, rad = SHELL_FIRST;
        // Ends once a shell has reached reach. rad is clamped to reach, so the last shell lies
        // exactly at it. A reach of zero or less draws nothing.
        for (int i = 0; prev < reach; i++) {
            float span = rad - prev;
            // A shell 90 blocks out lags the beat by one second.
            float beat = VisceraPulse.at(rad / MURK_SCALE); // a flush is a wave: it rolls shell by shell
            for (float[][] face : SPHERE) {
                for (int q = 0; q < face.length; q++) {
                    float[] d = face[q];
                    // Density at the inner and outer radius along this direction; only the height
                    // varies, through d[1].
                    float rho = 0.5f * (density(camY + d[1] * prev) + density(camY + d[1] * rad));
                    float drift = 1f + 0.16f * Mth.sin((d[0] * 0.8f + d[2] * 0.6f) * 3f + t * 0.11f + i)
                            * Mth.sin((d[1] * 0.9f - d[0] * 0.4f) * 2.4f - t * 0.07f + i * 2f);
                    // Beer-Lambert: a span of 8 at base density gives 1 - e^(-0.129), about 0.12.
                    // Drift changes it by up to 16 percent, phase-shifted per shell by i.
                    float alpha = Mth.clamp((1f - (float) Math.exp(-span * rho)) * drift * (1f + 0.1f * beat), 0f, 1f);
                    // The up and down ramps never overlap (d[1] above 0.05 versus below 0). Down
                    // is mixed last.
                    float up = VisceraSky.smoothstep(0.05f, 0.8f, d[1]), down = VisceraSky.smoothstep(0.0f, -0.55f, d[1]);
                    float glow = 1f + 0.22f * beat; // the whole fog brightens for a beat and fades back
                    a[q] = alpha;
                    r[q] = (mix(mix(FOG_MID[0], FOG_UP[0], up), FOG_DOWN[0], down)) * glow;
                    g[q] = (mix(mix(FOG_MID[1], FOG_UP[1], up), FOG_DOWN[1], down)) * glow;
                    b[q] = (mix(mix(FOG_MID[2], FOG_UP[2], up), FOG_DOWN[2], down)) * glow;
                }
                for (int x = 0; x < N; x++) for (int y = 0; y < N; y++) {
                    int q0 = x * row + y, q1 = (x + 1) * row + y, q2 = (x + 1) * row + y + 1, q3 = x * row + y + 1;
                    shellVertex(vc, face[q0], rad, r[q0], g[q0], b[q0], a[q0], pack);
                    shellVertex(vc, face[q1], rad, r[q1], g[q1], b[q1], a[q1], pack);
                    shellVertex(vc, face[q2], rad, r[q2], g[q2], b[q2], a[q2], pack);
                    shellVertex(vc, face[q3], rad, r[q3], g[q3], b[q3], a[q3], pack);
                }
            }
            prev = rad;
            rad = Math.min(rad * SHELL_GROWTH, reach);
        }
    }

    private static void shellVertex(VertexConsumer vc, float[] d, float rad, float r, float g, float b, float a, boolean pack) {
        vertex(vc, d[0] * rad, d[1] * rad, d[2] * rad, r, g, b, a, 0.25f, 0.25f, pack);
    }

    /** The murk sheets in the abyss and under the ceiling. Their u/v are world-anchored and
     *  drift slowly over time. */
    private static void murk(VertexConsumer vc, Vec3 cam, float t, boolean pack) {
        for (int k = 0; k < ABYSS_Y.length; k++) { // the lowest sheets glow the most
            // 0 for the deepest sheet, 1 for the top one.
            float f = k / (ABYSS_Y.length - 1f);
            // Sheets farther above or below the eye pulse later, with one second of delay per 80
            // blocks.
            float beat = VisceraPulse.at(Math.abs((float) cam.y - ABYSS_Y[k]) / 80f);
            float glow = 1f + 0.3f * beat * (1f - f); // deep sheets pulse, upper sheets barely
            sheet(vc, cam, ABYSS_Y[k], ABYSS_A[k], ABYSS_REACH, k, t,
                    mix(ABYSS_GLOW[0], FOG_MID[0], f) * glow, mix(ABYSS_GLOW[1], FOG_MID[1], f) * glow, mix(ABYSS_GLOW[2], FOG_MID[2], f) * glow, pack);
        }
        // Ceiling sheets continue k after the abyss sheets, so every sheet gets its own drift
        // speed and v offset.
        for (int k = 0; k < CEIL_Y.length; k++)
            sheet(vc, cam, CEIL_Y[k], CEIL_A[k], CEIL_REACH, ABYSS_Y.length + k, t, CEIL_COL[0], CEIL_COL[1], CEIL_COL[2], pack);
    }

    private static void sheet(VertexConsumer vc, Vec3 cam, float y, float alpha, float reach, int k,
                              float t, float r, float g, float b, boolean pack) {
        float near = VisceraSky.smoothstep(3f, 12f, Math.abs((float) cam.y - y)); // fade out when the eye is at the sheet
        // Within 3 blocks of the sheet it is skipped entirely; it is at full strength from 12
        // blocks.
        if (near <= 0f) return;
        float drift = t * (0.010f + 0.004f * k); // each sheet drifts at its own speed
        // The sheet follows the eye, but each vertex adds x / MURK_SCALE to u/v, so the texture
        // stays fixed to world position. Wrapping by 64, a whole number of repeats, keeps the
        // offset small.
        float u0 = (float) (cam.x / MURK_SCALE % 64) + drift;
        float v0 = (float) (cam.z / MURK_SCALE % 64) - drift * 0.6f + k * 0.37f;
        // Vertices are camera-relative; only the height differs.
        float ry = y - (float) cam.y;
        for (int i = 0; i < MURK_N; i++) for (int j = 0; j < MURK_N; j++) {
            sheetVertex(vc, i, j, ry, reach, alpha * near, u0, v0, r, g, b, pack);
            sheetVertex(vc, i + 1, j, ry, reach, alpha * near, u0, v0, r, g, b, pack);
            sheetVertex(vc, i + 1, j + 1, ry, reach, alpha * near, u0, v0, r, g, b, pack);
            sheetVertex(vc, i, j + 1, ry, reach, alpha * near, u0, v0, r, g, b, pack);
        }
    }

    private static void sheetVertex(VertexConsumer vc, int i, int j, float ry, float reach, float alpha,
                                    float u0, float v0, float r, float g, float b, boolean pack) {
        // With the abyss reach of 192, the 8 x 8 grid gives 48-block cells.
        float x = -reach + 2 * reach * i / MURK_N, z = -reach + 2 * reach * j / MURK_N;
        // Alpha is full inside 72 percent of reach and 0 at reach and beyond, so the square's
        // corners vanish and the sheet reads as a disc.
        float rim = VisceraSky.smoothstep(1.0f, 0.72f, Mth.sqrt(x * x + z * z) / reach); // nothing ends in a sharp edge
        vertex(vc, x, ry, z, r, g, b, alpha * rim, u0 + x / MURK_SCALE, v0 + z / MURK_SCALE, pack);
    }

    // --- wisps ------------------------------------------------------------------------------

    private static final float[] wx = new float[WISPS], wy = new float[WISPS], wz = new float[WISPS];
    private static final float[] wvx = new float[WISPS], wvy = new float[WISPS], wvz = new float[WISPS];
    private static final float[] size = new float[WISPS], peak = new float[WISPS];
    private static final int[] age = new int[WISPS], life = new int[WISPS], sprite = new int[WISPS];

    /**
     * Called once per game tick, so ages, lives and velocities are per tick.
     */
    static void tick(ClientLevel level, Vec3 eye) {
        for (int i = 0; i < WISPS; i++) {
            // A slot is free while age >= life. A free slot respawns on about one tick in six, and
            // a failed spawn leaves it free.
            if (age[i] < life[i]) {
                age[i]++;
                wx[i] += wvx[i];
                wy[i] += wvy[i];
                wz[i] += wvz[i];
                // Horizontal distance only; 6400 is 80 blocks squared.
                float dx = wx[i] - (float) eye.x, dz = wz[i] - (float) eye.z;
                // Wisps that stray too far or drift into a block start fading out.
                if (dx * dx + dz * dz > 6400f || !level.getBlockState(BlockPos.containing(wx[i], wy[i], wz[i])).isAir()) {
                    // Skips to the last 40 ticks. max keeps a wisp that is already fading from
                    // being set back.
                    age[i] = Math.max(age[i], life[i] - 40);
                }
            } else if (RANDOM.nextInt(6) == 0) spawn(level, eye, i);
        }
    }

    private static void spawn(ClientLevel level, Vec3 eye, int i) {
        // Spawns in a ring 10 to 64 blocks out, from 26 below to 10 above the eye, with half-size
        // 4 to 10.
        float ang = RANDOM.nextFloat() * Mth.TWO_PI, dist = 10f + RANDOM.nextFloat() * 54f;
        float x = (float) eye.x + Mth.cos(ang) * dist, z = (float) eye.z + Mth.sin(ang) * dist;
        float y = (float) eye.y - 26f + RANDOM.nextFloat() * 36f;
        float s = 4f + RANDOM.nextFloat() * 6f;
        // Probes the centre plus six points: 0.6 size out sideways and 0.4 size up and down. Any
        // non-air block cancels the spawn.
        int[][] probe = {{0, 0, 0}, {1, 0, 0}, {-1, 0, 0}, {0, 0, 1}, {0, 0, -1}, {0, 1, 0}, {0, -1, 0}};
        for (int[] p : probe) {
            if (!level.getBlockState(BlockPos.containing(x + p[0] * s * 0.6f, y + p[1] * s * 0.4f, z + p[2] * s * 0.6f)).isAir())
                return; // too close to a solid block: skip this spawn
        }
        wx[i] = x;
        wy[i] = y;
        wz[i] = z;
        // Horizontal speed is 0.015 to 0.045 blocks per tick. Vertical speed is -0.0024 to
        // +0.0036, a slight rise.
        float drift = 0.015f + RANDOM.nextFloat() * 0.030f, head = RANDOM.nextFloat() * Mth.TWO_PI;
        wvx[i] = Mth.cos(head) * drift;
        wvz[i] = Mth.sin(head) * drift;
        wvy[i] = (RANDOM.nextFloat() - 0.4f) * 0.006f;
        size[i] = s;
        peak[i] = 0.16f + RANDOM.nextFloat() * 0.16f;
        age[i] = 0;
        // Lives 400 to 799 ticks; the sprite picks one quadrant of a 2 x 2 atlas.
        life[i] = 400 + RANDOM.nextInt(400);
        sprite[i] = RANDOM.nextInt(4);
    }

    static void clear() {
        // Setting age = life = 0 marks every slot free; stale positions are never read while a
        // slot is free.
        Arrays.fill(age, 0);
        Arrays.fill(life, 0);
    }

    private static void wisps(VertexConsumer vc, Camera camera, Vec3 cam, float partialTick, boolean pack) {
        // Camera-aligned sprites.
        Vector3f left = camera.getLeftVector(), up = camera.getUpVector();
        float beat = VisceraPulse.beat();
        for (int i = 0; i < WISPS; i++) {
            if (age[i] >= life[i]) continue;
            float a = age[i] + partialTick;
            // Fades in over the first 80 ticks and out over the last 80.
            float fade = Math.min(1f, Math.min(a / 80f, (life[i] - a) / 80f));
            float x = wx[i] + wvx[i] * partialTick - (float) cam.x;
            float y = wy[i] + wvy[i] * partialTick - (float) cam.y;
            float z = wz[i] + wvz[i] * partialTick - (float) cam.z;
            // Fades wisps that come within 10 blocks of the eye; they are gone at 3.
            float near = VisceraSky.smoothstep(3f, 10f, Mth.sqrt(x * x + y * y + z * z));
            float alpha = peak[i] * Math.max(0f, fade) * near;
            if (alpha <= 0.002f) continue;
            float s = size[i];
            float glow = 1f + 0.15f * beat; // wisps brighten slightly on each beat

            // Column sprite % 2 and row sprite / 2 of the 2 x 2 atlas.
            float u0 = (sprite[i] % 2) * 0.5f, v0 = (sprite[i] / 2) * 0.5f;
            float lx = left.x() * s, ly = left.y() * s, lz = left.z() * s;
            float ux = up.x() * s, uy = up.y() * s, uz = up.z() * s;
            float cr = WISP_COL[0] * glow, cg = WISP_COL[1] * glow, cb = WISP_COL[2] * glow;
            // left and up scaled by s put each corner s blocks from the centre, so a wisp is 2s
            // wide and always faces the camera.
            vertex(vc, x + lx + ux, y + ly + uy, z + lz + uz, cr, cg, cb, alpha, u0, v0, pack);
            vertex(vc, x + lx - ux, y + ly - uy, z + lz - uz, cr, cg, cb, alpha, u0, v0 + 0.5f, pack);
            vertex(vc, x - lx - ux, y - ly - uy, z - lz - uz, cr, cg, cb, alpha, u0 + 0.5f, v0 + 0.5f, pack);
            vertex(vc, x - lx + ux, y - ly + uy, z - lz + uz, cr, cg, cb, alpha, u0 + 0.5f, v0, pack);
        }
    }

    // --- vertices ----------------------------------------------------------------------------

    /**
     * Emits one fully lit vertex. With a shader pack active the colour is pre-compensated
     * by {@link #forPack} and the alpha is squared.
     */
    private static void vertex(VertexConsumer vc, float x, float y, float z, float r, float g, float b,
                               float a, float u, float v, boolean pack) {
        if (pack) {
            r = forPack(r);
            g = forPack(g);
            b = forPack(b);
            // Squaring thins the fog under a pack: 0.5 becomes 0.25.
            a = a * a;
        }
        vc.addVertex(x, y, z).setColor(Mth.clamp(r, 0f, 1f), Mth.clamp(g, 0f, 1f),
                Mth.clamp(b, 0f, 1f), Mth.clamp(a, 0f, 1f))
                .setUv(u, v).setLight(15 << 20 | 15 << 4).setNormal(0f, 1f, 0f);
    }

    /**
     * Maps an intended displayed colour channel to the value to write under a shader pack,
     * undoing its tone mapping approximately (gamma 2.2, shoulder capped at 0.985, scale 4).
     */
    private static float forPack(float shown) {
        // The 0.985 cap keeps 1 - y*y above zero. As examples, 0.5 maps to about 0.14, and 1 maps
        // to about 0.63, the highest value written.
        float y = Math.min(0.985f, (float) Math.pow(Math.max(shown, 0f), 2.2));
        float linear = y / (4f * Mth.sqrt(1f - y * y));
        return (float) Math.pow(linear / 4f, 1 / 2.2);
    }

    private static float mix(float a, float b, float t) {
        // t is not clamped.
        return a + (b - a) * t;
    }
}
