package com.pelnovex.binding.oldone.oldest;

import java.lang.reflect.Constructor;
import java.lang.reflect.RecordComponent;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Every tunable number of the Oldest's fight in one record. The fight reads it live through
 * {@link #get()}, so a lever changed by name with {@link #set} takes effect on the next read.
 */
public record OldestTuning(
        // ---- endurance ----
        float health,
        float share,
        float mostABlow,
        float sleepStart,
        float risePerHealth,
        // ---- summoning ----
        float chanterKilled,
        float chanterPlays,
        float playerPlays,
        float playerPlaysIII,
        // ---- the dead who come back ----
        float lullaby,
        float lullabyReach,
        // ---- load ----
        float settle,
        float restless,
        float surfacing,
        float deepWorth, float restlessWorth, float surfacingWorth, float rawWorth,
        float mend,
        float floor,
        float floorMost,
        // ---- breath intervals in ticks ----
        int inhaleDeep, int holdDeep, int exhaleDeep, int fullDeep,
        int inhaleRestless, int holdRestless, int exhaleRestless, int fullRestless,
        int inhaleSurfacing, int holdSurfacing, int exhaleSurfacing, int fullSurfacing,
        // ---- the breath's reach and force ----
        float ragged,
        float radiusIn, float radiusRest, float radiusOut,
        float swellDamage, float flinchDamage, float startDamage, float turnDamage,
        float markRestless, float markSurfacing, float rawMark,
        float twitchAt,
        float acheFades,
        // ---- the breath's beats ----
        int flinchTell, float flinchReach, float flinchHeight,
        int startTell, int turnEvery, int turnJitter, int turnTell, int turnRoll,
        int rawTicks,
        // ---- words ----
        int wordEvery, int wordJitter, float wordSleep, int wordGap, int wordTell,
        // ---- her restlessness ----
        int floatTicks, int driftTicks, int sleepTicks,
        int welterEvery, int welterEveryIII,
        int seetheTicks,
        int remanEvery1, int remanEvery2, int remanEvery3, int remanEvery4, int remanEvery5,
        int remanFew, int remanMany,
        int riseTicks,
        // ---- the chanter ----
        float chanterHealth, float movementII, float movementIII, float pullReach, float pullAccel, float pullMost,
        int alone, float chanterHold, float settleAbove, float riseBeforeSleep, float stirShare, float stirAt,
        float wakingAt,
        float brinkAt,
        float wideAt,
        float brinkWorth,
        float startRearm,
        int wokeTicks,
        float floorCreep,
        float through,
        // ---- domain ----
        int domainGrace,
        float domainUnder,
        float domainDecay,
        float domainStep,
        float domainMost,
        float bellCalm,
        int bellCool,
        float mooringHold,
        float mooringMost,
        int mooringRaw,
        // ---- embers ----
        float emberCalm, int emberCool,
        // ---- area ----
        int starfallEvery, int starfallJitter, int starfallTell,
        float starfallDamage, float starfallRadius,
        float emberChance,
        int sweepEvery, int sweepJitter, int sweepTell, int sweepTime,
        float sweepDamage,
        // ---- gaze ----
        int gazeEvery, int gazeJitter, int gazeOpen, int gazeAim, int gazeStare,
        float gazeDamage,
        // ---- abilities of the phases ----
        int quakeTell, int quakeDrop, float debrisDamage,
        int defendPerI, int defendPerII, int defendPerIII,
        float defendBlowsI, float defendBlowsII, float defendBlowsIII,
        int defendBaseI, int defendBaseII, int defendBaseIII, int defendMost,
        int defendKeep,
        int defendHeat,
        int defendStagger, int defendQuiet, int defendStuck,
        int defendAgain,
        float defendSpeed,
        int defendCool, int defendCoolJitter,
        float sourDamage, float sourRange, float sourHalfAngle, float sourThrow, float sourLift,
        float shriekDamage, float shriekRange,
        int reelTicks,
        float grabDamage, float grabReach, int grabHold, float grabFling, int grabStagger, int grabCool,
        float chanterAway,
        int reelGrace) {

    // Values are positional and must follow the record's component order exactly; a value slipped
    // one place shifts every lever after it.
    public static final OldestTuning DEFAULT = new OldestTuning(
            1000f, 1f, 60f, 25f, 0.30f,
            6f, 0.5f, 6f, 4f,
            15f, 32f,
            0.50f, 40f, 80f,
            0.25f, 0.8f, 1.5f, 2.5f,
            0.50f,
            40f, 70f,
            120, 40, 60, 40, 100, 30, 50, 30, 70, 24, 40, 20,
            0.15f,
            19f, 22f, 25.50f,
            18f, 17f, 11f, 6f,
            50f, 35f, 0.60f,
            0.667f,
            3f,
            30, 31f, 5f,
            40, 800, 100, 50, 60,
            300,
            360, 60, 60f, 200, 30,
            60, 60, 60,
            400, 320,
            40,
            1200, 600, 280, 260, 240,
            2, 3,
            40,
            0.10f, 0.7f, 0.35f, 4f, 0.025f, 0.2f,
            1200, 20f, 40f, 1f, 1f, 70f,
            85f,
            90f,
            95f,
            2f,
            80f,
            36,
            0.133f,
            0.72f,
            80,
            4f,
            0.35f,
            2f,
            10f,
            16f,
            900,
            0.8f,
            40f,
            160,
            10f, 80,
            560, 140, 32,
            18f, 3.2f,
            0.5f,
            900, 160, 40, 60,
            17f,
            640, 140, 24, 30, 60,
            3f,
            30, 800, 8.5f,
            1, 2, 3,
            6f, 4f, 3f,
            1, 2, 3, 4,
            2,
            200,
            12, 180, 160,
            300,
            0.8f,
            40, 20,
            4f, 6f, 30f, 0.90f, 0.45f,
            2f, 5f,
            30,
            3f, 2.8f, 50, 0.9f, 30, 160,
            0f,
            60);

    // Only ever replaced whole, never changed in place, so a caller holding an earlier get() keeps
    // the values it read.
    private static OldestTuning current = DEFAULT;

    public static OldestTuning get() { return current; }
    public static void reset() { current = DEFAULT; }

    /** {@code m} picks the I, II or III value; 3 and above use III. */
    public int defendPer(int m) {
        return m >= 3 ? defendPerIII : m == 2 ? defendPerII : defendPerI;
    }

    /** {@code m} picks the I, II or III value; 3 and above use III. */
    public float defendBlows(int m) {
        return m >= 3 ? defendBlowsIII : m == 2 ? defendBlowsII : defendBlowsI;
    }

    /**
     * The base for {@code m}, raised by one for every two fighters past the first, capped at
     * {@link #defendMost}.
     */
    public int defendCap(int m, int fighters) {
        final int base;
        if (m >= 3) base = defendBaseIII;
        else if (m == 2) base = defendBaseII;
        else base = defendBaseI;
        // Integer division adds one per two extra fighters: m=2 with 4 fighters gives 2 + 3/2 = 3,
        // under defendMost 4; m=3 with 5 fighters gives 3 + 2 = 5, capped to 4. Zero or one
        // fighter adds nothing.
        return Math.min(defendMost, base + Math.max(0, fighters - 1) / 2);
    }

    /** The remanEvery value for the number of present fighters, clamped to 1..5. */
    public int remanEvery(int fighters) {
        // Out-of-range counts are clamped first, so 0 or fewer use remanEvery1 and 6 or more use
        // remanEvery5.
        return switch (Math.max(1, Math.min(5, fighters))) {
            case 1 -> remanEvery1;
            case 2 -> remanEvery2;
            case 3 -> remanEvery3;
            case 4 -> remanEvery4;
            default -> remanEvery5;
        };
    }

    /** Name of all levers, in record order. */
    public static List<String> names() {
        List<String> out = new ArrayList<>();
        // Record components come back in declaration order, which is what keeps this list in
        // record order.
        for (RecordComponent c : OldestTuning.class.getRecordComponents()) out.add(c.getName());
        return out;
    }

    /** The value of a lever as text, or null if there is no lever of that name. */
    @Nullable
    public String value(String name) {
        try {
            for (RecordComponent c : OldestTuning.class.getRecordComponents())
                if (c.getName().equals(name)) return String.valueOf(c.getAccessor().invoke(this));
        } catch (ReflectiveOperationException ignored) {}
        // A reflective failure also ends here, so it cannot be told apart from an unknown name.
        return null;
    }

    /**
     * Sets a lever: replaces {@link #current} with a copy that has the named value changed, rounded for
     * int levers. False if the name does not exist.
     */
    public static boolean set(String name, double value) {
        // Static: it always copies from current, never from the instance it might be called
        // through, so earlier changes made by set are kept.
        RecordComponent[] parts = OldestTuning.class.getRecordComponents();
        Object[] args = new Object[parts.length];
        Class<?>[] types = new Class<?>[parts.length];
        boolean found = false;
        try {
            for (int i = 0; i < parts.length; i++) {
                types[i] = parts[i].getType();
                if (parts[i].getName().equals(name)) {
                    found = true;
                    // Math.round gives a long that is cast to int, and halves round up: 2.5
                    // becomes 3 and -2.5 becomes -2. Float levers are narrowed from double.
                    args[i] = types[i] == int.class
                            ? (Object) (int) Math.round(value) : (float) value;
                } else {
                    args[i] = parts[i].getAccessor().invoke(current);
                }
            }
            // An unknown name leaves current untouched.
            if (!found) return false;
            // The canonical constructor takes exactly the component types in record order, which
            // the loop has just filled in.
            Constructor<OldestTuning> make = OldestTuning.class.getDeclaredConstructor(types);
            current = make.newInstance(args);
            return true;
        } catch (ReflectiveOperationException e) {
            // Any reflective failure also leaves current as it was.
            return false;
        }
    }
}
