// Stand-in for Minecraft's FastColor: packing and mixing of ARGB colours in ints.
package net.minecraft.util;

public final class FastColor {
    private FastColor() {
    }

    /** Colours as 0xAARRGGBB. */
    public static final class ARGB32 {
        private ARGB32() {
        }

        public static int alpha(int c) {
            return c >>> 24;
        }

        public static int red(int c) {
            return c >> 16 & 255;
        }

        public static int green(int c) {
            return c >> 8 & 255;
        }

        public static int blue(int c) {
            return c & 255;
        }

        public static int color(int a, int r, int g, int b) {
            return a << 24 | r << 16 | g << 8 | b;
        }

        public static int color(int r, int g, int b) {
            return color(255, r, g, b);
        }

        public static int color(int a, int rgb) {
            return a << 24 | rgb & 0xFFFFFF;
        }

        public static int multiply(int a, int b) {
            return color(alpha(a) * alpha(b) / 255, red(a) * red(b) / 255, green(a) * green(b) / 255, blue(a) * blue(b) / 255);
        }

        public static int lerp(float delta, int from, int to) {
            return color(Mth.lerpInt(delta, alpha(from), alpha(to)), Mth.lerpInt(delta, red(from), red(to)),
                    Mth.lerpInt(delta, green(from), green(to)), Mth.lerpInt(delta, blue(from), blue(to)));
        }

        public static int opaque(int c) {
            return c | 0xFF000000;
        }

        public static int transparent(int c) {
            return c & 0x00FFFFFF;
        }

        public static int colorFromFloat(float a, float r, float g, float b) {
            return color(as8(a), as8(r), as8(g), as8(b));
        }

        private static int as8(float v) {
            return Mth.floor(v * 255.0F);
        }
    }

    /** Colours as 0xAABBGGRR. */
    public static final class ABGR32 {
        private ABGR32() {
        }

        public static int color(int a, int b, int g, int r) {
            return a << 24 | b << 16 | g << 8 | r;
        }

        public static int fromArgb32(int argb) {
            return argb & 0xFF00FF00 | (argb & 0xFF0000) >> 16 | (argb & 0xFF) << 16;
        }
    }
}
