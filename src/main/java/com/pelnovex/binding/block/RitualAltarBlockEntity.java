/*
 * Runs an altar that holds up to five offerings and, once its celebrant starts it inside a
 * complete ring of eight sigils, lifts one of the celebrant's curses, passes a curse to a beast or
 * another player, or works a rite the ring spells. tryBegin checks the ring, curses and offerings
 * and records the ritual in fields. serverTick then drives tickRitual through a 300-tick timeline
 * of ignition, warping and climax, which ends in complete or collapse and then in finish. Once a
 * second the surrounding circle's tier is re-read. Offerings, progress, tier and roll are synced
 * to clients, where clientTick advances progress, animates the eye and streams motes.
 */
package com.pelnovex.binding.block;

import com.pelnovex.binding.advancement.ModTriggers;
import com.pelnovex.binding.binding.Binding;
import com.pelnovex.binding.binding.BindingEffects;
import com.pelnovex.binding.binding.Bindings;
import com.pelnovex.binding.binding.Curses;
import com.pelnovex.binding.blood.Organ;
import com.pelnovex.binding.blood.Organs;
import com.pelnovex.binding.client.RitualClient;
import com.pelnovex.binding.item.VoodooPuppetItem;
import com.pelnovex.binding.registry.ModBlockEntities;
import com.pelnovex.binding.registry.ModItems;
import com.pelnovex.binding.registry.ModParticles;
import com.pelnovex.binding.registry.ModSounds;
import com.pelnovex.binding.relic.RelicBond;
import com.pelnovex.binding.ritual.RitualRecipes;
import com.pelnovex.binding.ritual.RitualRing;
import com.pelnovex.binding.ritual.Sigil;
import com.pelnovex.binding.summon.Rite;
import com.pelnovex.binding.summon.Rites;
import com.pelnovex.binding.summon.RitualCircle;
import com.pelnovex.binding.summon.SummonComponents;
import com.pelnovex.binding.summon.SummonItems;
import com.pelnovex.binding.summon.SummonParticles;
import com.pelnovex.binding.summon.SummonSounds;
import com.pelnovex.binding.voodoo.PuppetLedger;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Containers;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Ritual state lives in fields set by begin or beginRite and cleared by finish. The sigil blocks
 * are re-read from the world through RitualRing each time they are checked, and only the needed
 * spelling and its start index are captured.
 */
public class RitualAltarBlockEntity extends BlockEntity {

    /** Timeline of the ritual, in ticks. */
    public static final int IGNITE_START = 10;
    /**
     * Ticks between one sigil lighting and the next. Sigils light at ticks 10, 20 … 80, giving
     * steps k = 0 to 7 for the eight ring positions.
     */
    public static final int IGNITE_STEP = 10;
    /**
     * Warping runs from tick 90 up to, but not including, CLIMAX. Ignition ends just before it,
     * with the eighth sigil at tick 80.
     */
    public static final int WARP_START = 90;
    /**
     * At tick 300 tickRitual calls complete instead of advancing, and offeringHeight reaches its
     * top.
     */
    public static final int CLIMAX = 300;

    /** Ticks at which a scream sounds during the warping. */
    private static final int[] SCREAMS = {112, 158, 197, 231, 262, 286};

    /**
     * Length of the roll after a hostile rite, counted down by one each tick on both server and
     * client.
     */
    private static final int ROLL_TICKS = 70;
    /**
     * tickAftermath decrements first and strikes when the count is a multiple of eight, so bolts
     * fall at 24, 16, 8 and 0: four in all.
     */
    private static final int AFTERMATH_TICKS = 32;

    /** Items on the altar, at most {@link #MAX_OFFERINGS}. */
    private final List<ItemStack> offerings = new ArrayList<>();
    /**
     * placeOffering refuses a sixth item, and loadAdditional stops reading at this count.
     */
    public static final int MAX_OFFERINGS = 5;
    /**
     * -1 means no ritual; otherwise it is ticks since the start, 0 to CLIMAX. The client advances
     * its own copy, and the server resends it every 20 ticks.
     */
    private int ritualTicks = -1;
    /**
     * UUID of the player who started the ritual. It is looked up each tick, and the ritual
     * collapses if that player is not online in this level.
     */
    @Nullable
    private UUID celebrant;
    /**
     * Id of the curse being lifted. It is null while a rite runs or while nothing runs.
     */
    @Nullable
    private String curseId;
    /** Level of the curse when the ritual began. */
    private int curseLevel = 1;
    /** The sigils the ring must keep spelling, captured when the ritual begins. */
    @Nullable
    private Sigil[] needed;
    /**
     * Ring index where the needed spelling begins. ignite lights (start + k) mod 8, and ringIntact
     * checks the spelling from here.
     */
    private int start;
    /** Who takes the curse instead: a beast's or a player's UUID; null for an ordinary lifting. */
    @Nullable
    private UUID scapegoat;
    /**
     * True for a puppet's player, false for a beast. It is read only while scapegoat is non-null,
     * so finish leaves it as it is.
     */
    private boolean scapegoatIsPerson;

    /** Set when the running ceremony is a rite rather than a curse lifting. */
    @Nullable
    private String riteId;
    /** The circle's tier, refreshed on the server and synced to the client. */
    private int tier = 1;
    /** Ticks left of the roll after a hostile rite; synced to the client. */
    private int rolled;
    /** Ticks left of lightning striking around the circle after a hostile rite. */
    private int aftermath;

    public RitualAltarBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.RITUAL_ALTAR.get(), pos, state);
    }

    public List<ItemStack> getOfferings() {
        // Returns the live list itself, so changes made through it skip the sync that
        // placeOffering and takeOffering do.
        return offerings;
    }

    public boolean isRunning() {
        // Running means any non-negative ritualTicks, including tick 0 as set by begin.
        return ritualTicks >= 0;
    }

    public int getRitualTicks() {
        return ritualTicks;
    }

    public int getTier() {
        // loadAdditional sets tier to 0 when the tag lacks a Tier entry, as disk saves do, so
        // callers still see at least 1 until refreshCircle reads the circle.
        return Math.max(1, tier);
    }

    public int getRolled() {
        return rolled;
    }

    // ---- placing the offering --------------------------------------------------

    public void placeOffering(Player player, ItemStack stack) {
        // Refuses while a ritual runs, when the altar is full, or when a scapegoat would share the
        // altar; otherwise it takes exactly one item from the player's stack.
        if (isRunning()) {
            tell(player, "ritual.binding.busy");
            return;
        }
        if (offerings.size() >= MAX_OFFERINGS) {
            tell(player, "ritual.binding.offering_full");
            return;
        }
        // A scapegoat must lie alone on the altar.
        if (!offerings.isEmpty() && (isScapegoat(stack) || isScapegoat(offerings.get(0)))) {
            // Reached when the altar is non-empty and either the new item or the first offering is
            // a scapegoat. A scapegoat only enters an empty altar and blocks any item after it, so
            // it can only sit at index 0, and checking offerings.get(0) suffices.
            tell(player, "ritual.binding.scapegoat_alone");
            return;
        }
        // Stores a one-item copy before consume shrinks the player's stack, so the altar keeps its
        // own item.
        offerings.add(stack.copyWithCount(1));
        stack.consume(1, player);
        // Pitch rises 0.05 for each offering now held: 0.85 for the first, 1.05 for the fifth.
        level.playSound(null, worldPosition, ModSounds.HARVEST_SQUELCH.get(), SoundSource.BLOCKS,
                0.8f, 0.8f + offerings.size() * 0.05f);
        sync();
    }

    /** Game time of the last knock, to pace repeated knocks. */
    private long lastKnock = -100;

    /** Takes the last offering back, at most once every ten ticks. */
    public void knockOffering(ServerPlayer player) {
        // lastKnock starts at -100, so the first knock passes at any game time. A later knock
        // within ten ticks, e.g. at tick 105 after one at tick 100, returns doing nothing.
        long now = level.getGameTime();
        if (now - lastKnock < 10) return;
        lastKnock = now;
        // takeOffering still refuses during a ritual; the pacing only limits how often it is
        // tried.
        takeOffering(player);
    }

    public boolean takeOffering(ServerPlayer player) {
        if (isRunning()) {
            tell(player, "ritual.binding.busy");
            return false;
        }
        if (offerings.isEmpty()) return false;
        // Removes from the end, so offerings come back last in, first out.
        ItemStack given = offerings.remove(offerings.size() - 1);
        // A full inventory makes add return false, and the item is then dropped at the player.
        if (!player.getInventory().add(given)) player.drop(given, false);
        level.playSound(null, worldPosition, ModSounds.HARVEST_SQUELCH.get(), SoundSource.BLOCKS,
                0.6f, 1.15f);
        sync();
        return true;
    }

    // ---- starting ---------------------------------------------------------------

    /** Tries to start a rite or a curse lifting from the ring and the offerings. */
    public void tryBegin(ServerPlayer player) {
        // Checks run in a fixed order, each ending with a message: busy altar, player outside the
        // ring, no ring or a partial ring, then the rite path, then the curse path.
        if (isRunning()) {
            tell(player, "ritual.binding.busy");
            return;
        }
        // Checked here with 0, while tickRitual checks 0.6 on every tick of the ritual.
        if (!RitualRing.inside(player, worldPosition, 0)) {
            tell(player, "ritual.binding.stand_inside");
            return;
        }
        Sigil[] ring = RitualRing.read(level, worldPosition);
        int missing = RitualRing.missing(ring);
        // All eight positions missing counts as no ring at all. Between 1 and 7 missing reports
        // the count.
        if (missing == 8) {
            tell(player, "ritual.binding.no_ring");
            return;
        }
        if (missing > 0) {
            tell(player, Component.translatable("ritual.binding.ring_incomplete", missing));
            return;
        }

        // Rites and curses are spelled from the world seed, and the same seed goes to every
        // spelling lookup below so they agree.
        long seed = ((ServerLevel) level).getSeed();
        // A ring that spells a rite starts that rite.
        Rites.Match rite = Rites.spelledBy(ring, seed);
        // A ring that spells a rite takes precedence over both the player's curses and what the
        // offerings point to.
        if (rite != null) {
            tryBeginRite(player, rite);
            return;
        }

        // Curse ids the player carries. Even when this list is empty, a misdirected rite is
        // reported below before no_curse.
        List<String> curses = Curses.get(player);

        // How far the ring is from the rite the offerings point to.
        Rite meant = Rites.offeredFor(offerings);
        // Number of sigils by which the ring differs from the offered rite's spelling. It is 0
        // when no rite is offered, but it is then unused, since meantForACurse is only reached
        // with a non-null meant.
        int riteWrong = meant == null
                ? 0
                : RitualRing.fewestWrong(ring, meant.spelling(seed));
        // The offerings point to a rite and nothing points to a curse: report the rite's error.
        if (meant != null && !meantForACurse(player, curses, ring, seed, riteWrong)) {
            // A rite marked atHeart is refused here just as when the ring spells it.
            if (meant.atHeart()) { refuseForHeart(player, meant); return; }
            level.playSound(null, worldPosition, ModSounds.RITUAL_FAIL.get(), SoundSource.BLOCKS,
                    0.7f, 1.3f);
            // The exact count of wrong sigils is shown only if the player knows the rite's
            // spelling; otherwise the message only says the sigils are wrong.
            tell(player, knowsSpelling(player, meant)
                    ? Component.translatable("ritual.binding.rite.wrong_sigils", riteWrong, meant.name())
                    : Component.translatable("ritual.binding.rite.wrong_sigils_unknown", meant.name()));
            return;
        }
        // Reached when no rite is offered or when a curse outranks the offered rite.
        if (curses.isEmpty()) {
            tell(player, "ritual.binding.no_curse");
            return;
        }

        // Search state: match is the first liftable curse the ring spells, closest is the liftable
        // curse with the fewest wrong sigils, and flesh records that an unliftable curse was
        // skipped.
        Binding match = null;
        Binding closest = null;
        Sigil[] matchNeeded = null;
        int matchStart = -1;
        // Starts at 9, one above the ring's eight sigils. A curse replaces closest only with
        // strictly fewer wrong sigils, so ties keep the earlier curse.
        int closestWrong = 9;
        boolean flesh = false;
        // Curses are tried in the order Curses.get returns, and the first spelled liftable curse
        // ends the loop.
        for (String id : curses) {
            Binding curse = Bindings.byId(id);
            // Unknown ids are skipped rather than failing the attempt.
            if (curse == null) continue;
            Sigil[] wanted = RitualRecipes.sigilsFor(seed, curse);
            // Ring index where the curse's spelling starts, or negative when the ring does not
            // spell it.
            int at = RitualRing.matchStart(ring, wanted);

            if (!RitualRecipes.liftable(curse)) {
                // This curse cannot be lifted by ritual; say so if the ring spells it.
                if (at >= 0) {
                    // An unliftable curse the ring spells ends the attempt at once, even if a
                    // later curse would match.
                    level.playSound(null, worldPosition, ModSounds.RITUAL_FAIL.get(), SoundSource.BLOCKS, 0.7f, 0.8f);
                    tell(player, "ritual.binding.flesh_curse");
                    return;
                }
                // Remembered so the failure message below can name the flesh curse when no
                // liftable curse was scored.
                flesh = true;
                continue;
            }
            // matchNeeded and matchStart go to begin, so ringIntact later checks exactly this
            // spelling at this position.
            if (at >= 0) { match = curse; matchNeeded = wanted; matchStart = at; break; }
            int wrong = RitualRing.fewestWrong(ring, wanted);
            if (wrong < closestWrong) { closestWrong = wrong; closest = curse; }
        }
        if (match == null) {
            // Pitch drops to 0.8 only when an unliftable curse is the sole reason; otherwise it is
            // 1.3.
            level.playSound(null, worldPosition, ModSounds.RITUAL_FAIL.get(), SoundSource.BLOCKS, 0.7f,
                    flesh && closest == null ? 0.8f : 1.3f);
            if (closest != null) {
                tell(player, Component.translatable("ritual.binding.wrong_sigils", closestWrong, closest.name()));
            } else {
                // With no liftable curse scored, flesh picks between the flesh message and
                // no_curse; a player whose ids are all unknown gets no_curse.
                tell(player, flesh ? "ritual.binding.flesh_curse" : "ritual.binding.no_curse");
            }
            return;
        }
        // Read now for the organ recipe; begin reads it again into curseLevel.
        int matchLevel = Curses.level(player, match);

        // A lone scapegoat takes the curse instead of an organ offering.
        if (offerings.size() == 1 && isScapegoat(offerings.get(0))) {
            // The scapegoat path skips the organ recipe entirely, and beginScapegoat runs its own
            // checks and may still refuse.
            beginScapegoat(player, match, matchNeeded, matchStart, offerings.get(0));
            return;
        }

        // The organs asked for depend on both the curse and its current level.
        List<Organ.Kind> wanted = RitualRecipes.organsFor(match, matchLevel);
        Component wantedText = RitualRecipes.describe(wanted);

        if (offerings.isEmpty()) {
            tell(player, Component.translatable("ritual.binding.need_offering", wantedText, match.name(matchLevel)));
            return;
        }
        // offeringsMatch decides whether the altar's items pay for the curse. The singular or
        // plural key follows how many organs are wanted.
        if (!RitualRecipes.offeringsMatch(offerings, wanted)) {
            tell(player, Component.translatable(wanted.size() > 1
                            ? "ritual.binding.wrong_offerings" : "ritual.binding.wrong_offering",
                    RitualRecipes.describeStacks(offerings), wantedText));
            return;
        }
        // All checks passed, so the spelling and start index found above become the running
        // ritual's needed and start.
        begin(player, match, matchNeeded, matchStart);
    }

    /** A straw doll, or a voodoo puppet bound to a player. */
    public static boolean isScapegoat(ItemStack stack) {
        // A puppet without an owner id counts as an ordinary item, not a scapegoat.
        return stack.is(ModItems.STRAW_DOLL.get())
                || (stack.is(ModItems.VOODOO_PUPPET.get()) && VoodooPuppetItem.ownerId(stack) != null);
    }

    /** The nearest living entity inside the ring that is neither a player nor an armor stand. */
    @Nullable
    private LivingEntity beastInRing(ServerLevel level) {
        LivingEntity best = null;
        double bestDist = Double.MAX_VALUE;
        // Searches a box 9 wide, 7 tall and 9 deep around the altar block, then keeps only
        // entities RitualRing counts as inside.
        for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class, new AABB(worldPosition).inflate(4, 3, 4))) {
            // Players and armor stands are never taken as the beast.
            if (entity instanceof Player || entity instanceof ArmorStand) continue;
            if (!entity.isAlive() || !RitualRing.inside(entity, worldPosition, 0)) continue;
            double d = entity.distanceToSqr(Vec3.atCenterOf(worldPosition));
            // Strict less-than keeps the first of equally near entities.
            if (d < bestDist) { bestDist = d; best = entity; }
        }
        return best;
    }

    /** Starts a lifting that passes the curse to a beast (straw doll) or a player (puppet). */
    private void beginScapegoat(ServerPlayer player, Binding curse, Sigil[] wanted, int firstSpot,
                                ItemStack goat) {
        ServerLevel serverLevel = (ServerLevel) level;
        // The straw doll needs a beast in the ring now, and the puppet needs its owner online.
        // Either way the scapegoat fields are set before begin, which leaves them untouched.
        if (goat.is(ModItems.STRAW_DOLL.get())) {
            // Eldritch curses cannot be passed to a beast.
            if (curse.eldritch()) {
                tell(player, Component.translatable("ritual.binding.scapegoat_eldritch", curse.name()));
                return;
            }
            LivingEntity beast = beastInRing(serverLevel);
            if (beast == null) { tell(player, "ritual.binding.scapegoat_no_beast"); return; }
            // Only the UUID is kept; scapegoatHere and passCurse look the beast up again each
            // time.
            scapegoat = beast.getUUID();
            scapegoatIsPerson = false;
        } else {
            UUID person = VoodooPuppetItem.ownerId(goat);
            String name = VoodooPuppetItem.ownerName(goat);
            // The celebrant cannot pass a curse to their own puppet.
            if (player.getUUID().equals(person)) { tell(player, "ritual.binding.scapegoat_self"); return; }
            // The owner must be online now, and scapegoatHere repeats this check every five ticks
            // while the ritual runs.
            if (person == null || serverLevel.getServer().getPlayerList().getPlayer(person) == null) {
                // An owner with no stored name is shown as a question mark.
                tell(player, Component.translatable("ritual.binding.scapegoat_away", name == null ? "?" : name));
                return;
            }
            scapegoat = person;
            scapegoatIsPerson = true;
        }
        // begin sets up the ritual and sends its usual opening line; the scapegoat note follows it
        // in chat.
        begin(player, curse, wanted, firstSpot);
        player.displayClientMessage(Component.translatable("ritual.binding.begin_scapegoat")
                .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC), false);
    }

    /** Whether the scapegoat player is still online, or the beast still alive in the ring. */
    private boolean scapegoatHere(ServerLevel level) {
        if (scapegoat == null) return true; // not a scapegoat rite
        if (scapegoatIsPerson) {
            return level.getServer().getPlayerList().getPlayer(scapegoat) != null;
        }
        // A beast must be alive, found in this level, and inside the ring with argument 1, where
        // beastInRing passed 0.
        return level.getEntity(scapegoat) instanceof LivingEntity beast
                && beast.isAlive() && RitualRing.inside(beast, worldPosition, 1);
    }

    /**
     * Passes the curse to the scapegoat and lifts it from the player.
     *
     * @return whether the curse was passed on
     */
    private boolean passCurse(ServerLevel level, ServerPlayer player, Binding curse) {
        // The curse goes to the target first, and it is lifted from the celebrant only if
        // BindingEffects.apply succeeds. A refusal leaves the celebrant cursed, and complete then
        // collapses the ritual.
        if (scapegoatIsPerson) {
            ServerPlayer target = level.getServer().getPlayerList().getPlayer(scapegoat);
            if (target == null || !BindingEffects.apply(target, curse, curseLevel)) return false;
            target.displayClientMessage(Component.translatable("ritual.binding.scapegoat_felt")
                    .withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC), false);
            Curses.lift(player, curse);
            // The offered puppet is struck from the ledger.
            UUID puppetId = offerings.isEmpty() ? null : VoodooPuppetItem.puppetId(offerings.get(0), false);
            // offerings still holds the puppet at this point, because burst, which clears them,
            // runs only after passCurse succeeds.
            if (puppetId != null) PuppetLedger.get(level.getServer()).forget(puppetId);
            // curseLevel is the level captured at begin, so the message names the same level that
            // was applied.
            player.displayClientMessage(Component.translatable("ritual.binding.scapegoat_person",
                            curse.name(curseLevel), target.getGameProfile().getName())
                    .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD), false);
            return true;
        }

        // The beast carries the curse's effects for good.
        if (level.getEntity(scapegoat) instanceof LivingEntity beast) {
            // Each of the curse's effects is applied with duration -1, which the game treats as
            // infinite, and with the amplifier for the captured level. The boolean arguments make
            // it non-ambient, with particles and an icon.
            for (int i = 0; i < curse.effects().size(); i++) {
                Binding.Spec spec = curse.effects().get(i);
                beast.addEffect(new MobEffectInstance(spec.effect(), -1,
                        curse.amplifier(i, curseLevel), false, true, true));
            }
            // Mark the beast with the curse it carries, and keep it from despawning.
            beast.getPersistentData().putString("binding_scapegoat", curse.id());
            if (beast instanceof Mob mob) mob.setPersistenceRequired();
            // Both particle bursts rise from 60% of the beast's height.
            level.sendParticles(ParticleTypes.SCULK_SOUL, beast.getX(), beast.getY() + beast.getBbHeight() * 0.6,
                    beast.getZ(), 16, 0.3, 0.4, 0.3, 0.03);
            level.sendParticles(ModParticles.BLOOD.get(), beast.getX(), beast.getY() + beast.getBbHeight() * 0.6,
                    beast.getZ(), 30, 0.3, 0.3, 0.3, 0.2);
            level.playSound(null, beast.getX(), beast.getY(), beast.getZ(), ModSounds.RITUAL_SCREAM.get(),
                    SoundSource.NEUTRAL, 1.2f, 1.2f);
            // As with a person, the curse leaves the celebrant only after the beast carries it.
            Curses.lift(player, curse);
            player.displayClientMessage(Component.translatable("ritual.binding.scapegoat_beast", curse.name(), beast.getDisplayName())
                    .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD), false);
            return true;
        }
        // A beast no longer found in this level leaves the curse where it was.
        return false;
    }

    /**
     * Whether the player carries the rite's page with its spelling, or, for Severance,
     * is bound to a relic.
     */
    private static boolean knowsSpelling(ServerPlayer player, Rite rite) {
        // A relic bond counts only for Severance; every other rite needs its page.
        if (rite == Rites.SEVERANCE && !RelicBond.bound(player).isEmpty()) return true;
        // Scans the main inventory, then the offhand. Armor slots do not count.
        for (ItemStack stack : player.getInventory().items) {
            // The page must name this rite's id and carry a spelling component; a page for the
            // rite without a spelling does not count.
            if (stack.is(SummonItems.FORBIDDEN_PAGE.get())
                    && rite.id().equals(stack.get(SummonComponents.PAGE.get()))
                    && stack.has(SummonComponents.SPELLING.get())) return true;
        }
        for (ItemStack stack : player.getInventory().offhand) {
            if (stack.is(SummonItems.FORBIDDEN_PAGE.get())
                    && rite.id().equals(stack.get(SummonComponents.PAGE.get()))
                    && stack.has(SummonComponents.SPELLING.get())) return true;
        }
        return false;
    }

    /**
     * Whether the ring or the offerings point to one of the player's curses rather
     * than to the rite: the ring spells a curse, or a liftable curse is nearer than
     * the rite or matches the offerings.
     */
    private boolean meantForACurse(ServerPlayer player, List<String> curses, Sigil[] ring,
                                   long seed, int riteWrong) {
        // Example: with riteWrong 3, a curse whose spelling is 2 sigils off counts as meant, while
        // one 3 or more off counts only if the offerings match its organs.
        for (String id : curses) {
            Binding curse = Bindings.byId(id);
            if (curse == null) continue;
            Sigil[] wanted = RitualRecipes.sigilsFor(seed, curse);
            // A spelled curse counts even when it cannot be lifted, so tryBegin can go on to
            // report it as a flesh curse.
            if (RitualRing.matchStart(ring, wanted) >= 0) return true;
            if (!RitualRecipes.liftable(curse)) continue;
            if (RitualRing.fewestWrong(ring, wanted) >= riteWrong
                    && !RitualRecipes.offeringsMatch(offerings,
                    RitualRecipes.organsFor(curse, Curses.level(player, curse)))) continue;
            return true;
        }
        return false;
    }

    /** Checks the circle, the offerings and the rite's readiness, then starts the rite. */
    private void tryBeginRite(ServerPlayer player, Rites.Match match) {
        // Checks in order: heart, circle tier, empty offerings, wrong offerings, readiness. The
        // first failure ends with a message.
        Rite rite = match.rite();
        if (rite.atHeart()) { refuseForHeart(player, rite); return; }
        // Without a reading of the circle, fall back to the last known tier.
        int circle = RitualCircle.computeTier(level, worldPosition);
        // A negative reading falls back to getTier, which is at least 1.
        if (circle < 0) circle = getTier();
        // Example: a rite of tier 3 in a tier 2 circle is refused with the name of the tier it
        // needs.
        if (circle < rite.tier()) {
            level.playSound(null, worldPosition, ModSounds.RITUAL_FAIL.get(), SoundSource.BLOCKS, 0.7f, 1.1f);
            tell(player, Component.translatable("ritual.binding.rite.weak", rite.name(), RitualCircle.name(rite.tier())));
            return;
        }
        if (offerings.isEmpty()) {
            tell(player, Component.translatable("ritual.binding.rite.need_offering", rite.name(), rite.describeOfferings()));
            return;
        }
        if (!rite.accepts(offerings)) {
            tell(player, Component.translatable("ritual.binding.rite.wrong_offering",
                    RitualRecipes.describeStacks(offerings), rite.name(), rite.describeOfferings()));
            return;
        }
        // completeRite tests ready again at the climax, so passing here does not guarantee passing
        // there.
        if (!rite.ready().test(player)) {
            level.playSound(null, worldPosition, ModSounds.RITUAL_FAIL.get(), SoundSource.BLOCKS, 0.7f, 0.9f);
            // Failure text is looked up by rite id, so each rite needs its own fails key.
            tell(player, Component.translatable("rite.binding." + rite.id() + ".fails"));
            return;
        }
        beginRite(player, rite, match.needed(), match.start());
    }

    private void refuseForHeart(ServerPlayer player, Rite rite) {
        // Quiet, high fail sound and a grey chat line, unlike the red action-bar text that tell
        // sends.
        level.playSound(null, worldPosition, ModSounds.RITUAL_FAIL.get(), SoundSource.BLOCKS, 0.5f, 1.4f);
        player.displayClientMessage(Component.translatable("ritual.binding.rite.at_heart", rite.name())
                .withStyle(ChatFormatting.GRAY), false);
    }

    private void beginRite(ServerPlayer player, Rite rite, Sigil[] wanted, int firstSpot) {
        // Mirrors begin but clears the curse fields, so complete sees riteId and routes to
        // completeRite.
        celebrant = player.getUUID();
        riteId = rite.id();
        curseId = null;
        curseLevel = 1;
        needed = wanted;
        start = firstSpot;
        ritualTicks = 0;
        setActive(true);
        // Calling rites use their own start sound, and hostile rites play it lower, at 0.85.
        level.playSound(null, worldPosition,
                rite.calling() ? SummonSounds.CALL.get() : ModSounds.RITUAL_BEGIN.get(),
                SoundSource.BLOCKS, 2.5f, rite.hostile() ? 0.85f : 1.0f);
        player.displayClientMessage(Component.translatable("rite.binding." + rite.id() + ".begin")
                .withStyle(rite.colour(), ChatFormatting.ITALIC), false);
        sync();
    }

    /** Whether the circle is still strong enough for the running rite. */
    private boolean circleHolds(ServerLevel level) {
        // A rite id that no longer resolves counts as a failing circle, which collapses the
        // ritual.
        Rite rite = Rites.byId(riteId);
        if (rite == null) return false;
        int circle = RitualCircle.computeTier(level, worldPosition);
        // An unreadable circle, giving a negative tier, counts as holding.
        return circle < 0 || circle >= rite.tier();
    }

    /** Works the rite at the climax, or collapses if it cannot. */
    private void completeRite(ServerLevel level, ServerPlayer player) {
        // Runs at tick CLIMAX in place of the curse outcome.
        Rite rite = Rites.byId(riteId);
        if (rite == null) {
            collapse(level, player, "ritual.binding.collapse.gone");
            return;
        }
        // ready is rechecked first, and work runs only when it passes. A false return from work
        // also collapses with the rite's fails key.
        if (!rite.ready().test(player) || !rite.work(level, worldPosition, player)) {
            collapse(level, player, "rite.binding." + rite.id() + ".fails");
            return;
        }
        // burst clears the offerings and removes the ring's sigils for every completed rite.
        burst(level, rite.calling() ? SummonSounds.ANSWER.get() : ModSounds.RITUAL_END.get());
        if (rite.hostile()) {
            // A hostile rite leaves lightning striking around the circle for a while.
            rolled = ROLL_TICKS;
            // aftermath stays on the server and drives tickAftermath, while rolled reaches clients
            // through the sync in finish.
            aftermath = AFTERMATH_TICKS;
            player.displayClientMessage(Component.translatable("rite.binding." + rite.id() + ".answer")
                    .withStyle(ChatFormatting.DARK_RED), false);
        }
        if (rite.calling()) {
            // Only calling rites fire the summon_answered trigger.
            ModTriggers.fire(player, "summon_answered");
        }
        // finish runs after rolled is set, so its sync carries the roll to clients.
        finish();
    }

    /** Every eight ticks, strikes at a skull, an obelisk or a sigil of the circle. */
    private void tickAftermath(ServerLevel level) {
        // Decrements before testing, so the call that brings aftermath to 0 still strikes.
        aftermath--;
        if (aftermath % 8 != 0) return;
        RandomSource random = level.random;
        BlockPos at;
        // Tier 3 picks obelisks or skulls with even odds, tier 2 always picks skulls, and tier 1
        // picks a random sigil position.
        if (getTier() >= 2) {
            List<BlockPos> parts = getTier() >= 3 && random.nextBoolean()
                    ? RitualCircle.OBELISKS : RitualCircle.SKULLS;
            // Offsets in these lists are relative to the altar.
            at = worldPosition.offset(parts.get(random.nextInt(parts.size())));
        } else {
            // When sigilAt returns null, anySigil strikes the altar itself.
            at = anySigil(level, random);
        }
        strike(level, at);
    }

    /** Re-reads the circle's tier, updates its parts and announces any change. */
    private void refreshCircle(ServerLevel level) {
        // Runs once a second from serverTick.
        int now = RitualCircle.computeTier(level, worldPosition);
        if (now < 0) return;                       // no reading: keep the current tier

        // updateActive is called on every successful reading, even when the tier is unchanged.
        RitualCircle.updateActive(level, worldPosition, now);
        if (now == tier) return;

        int before = tier;
        tier = now;
        // Synced so clients get the new tier before the effects play.
        sync();

        // before is 0 after a load from disk, so the first reading after a reload sets the tier
        // without any announcement.
        if (before > 0) circleChanged(level, before, now);
    }

    private void circleChanged(ServerLevel level, int before, int now) {
        // A drop plays a low fail sound and smokes only the parts whose tier lies above now and at
        // most before; e.g. 3 to 1 smokes the tier 2 and tier 3 parts.
        if (now < before) {
            level.playSound(null, worldPosition, ModSounds.RITUAL_FAIL.get(),
                    SoundSource.BLOCKS, 0.8f, 0.6f);
            for (RitualCircle.Part part : RitualCircle.PARTS) {
                if (part.tier() <= now || part.tier() > before) continue;
                BlockPos pos = worldPosition.offset(part.offset());
                level.sendParticles(ParticleTypes.SMOKE,
                        pos.getX() + 0.5, pos.getY() + 0.8, pos.getZ() + 0.5, 8, 0.2, 0.3, 0.2, 0.01);
            }
            return;
        }

        // Each threshold crossed plays its effect, so a jump from 1 to 3 plays both the skull and
        // the obelisk effects.
        if (before < 2 && now >= 2) {
            level.playSound(null, worldPosition, SummonSounds.KINDLE.get(),
                    SoundSource.BLOCKS, 1.6f, 1.0f);
            for (BlockPos offset : RitualCircle.SKULLS) {
                BlockPos pos = worldPosition.offset(offset);
                level.sendParticles(SummonParticles.SKULL_FLAME.get(),
                        pos.getX() + 0.5, pos.getY() + 0.7, pos.getZ() + 0.5, 12, 0.2, 0.25, 0.2, 0.02);
            }
        }
        if (before < 3 && now >= 3) {
            level.playSound(null, worldPosition, SummonSounds.WAKE.get(),
                    SoundSource.BLOCKS, 1.8f, 1.0f);
            for (BlockPos offset : RitualCircle.OBELISKS) {
                BlockPos pos = worldPosition.offset(offset);
                level.sendParticles(ParticleTypes.REVERSE_PORTAL,
                        pos.getX() + 0.5, pos.getY() + 1.4, pos.getZ() + 0.5, 30, 0.25, 0.5, 0.25, 0.05);
            }
        }

        // Only rises reach this message, which goes to the action bar of every player in a
        // 33-block box around the altar.
        Component message = Component.translatable("message.binding.summon.circle_woke",
                RitualCircle.name(now)).withStyle(ChatFormatting.GRAY);
        for (ServerPlayer player : level.getEntitiesOfClass(
                ServerPlayer.class, new AABB(worldPosition).inflate(16))) {
            player.displayClientMessage(message, true);
            // Every tier reached, not only the highest.
            for (int t = 2; t <= now; t++) ModTriggers.fire(player, "summon_circle_" + t);
        }
    }

    /** Tells the player the circle's tier and what the next tier still needs. */
    public void inspect(ServerPlayer player) {
        // Same fallback as tryBeginRite when the circle cannot be read.
        int now = RitualCircle.computeTier(level, worldPosition);
        if (now < 0) now = getTier();

        MutableComponent text = Component.translatable("message.binding.summon.circle_is",
                RitualCircle.name(now));
        // Next-tier hints are given only below tier 3.
        if (now < 3) {
            int next = now + 1;
            // The next-tier text takes what is already present and the parts that tier needs as
            // its two arguments.
            text.append(" ").append(Component.translatable("message.binding.summon.circle_next." + next,
                    RitualCircle.present(level, worldPosition, next), RitualCircle.partsOf(next)));
        }
        player.displayClientMessage(text.withStyle(ChatFormatting.GRAY), true);
    }

    /**
     * Starts a curse lifting. Any scapegoat fields were set by beginScapegoat beforehand and are
     * left untouched.
     */
    private void begin(ServerPlayer player, Binding curse, Sigil[] wanted, int firstSpot) {
        celebrant = player.getUUID();
        riteId = null;
        curseId = curse.id();
        // Captured so complete can tell whether the curse grew during the ritual.
        curseLevel = Curses.level(player, curse);
        needed = wanted;
        start = firstSpot;
        ritualTicks = 0;
        setActive(true);
        level.playSound(null, worldPosition, ModSounds.RITUAL_BEGIN.get(),
                SoundSource.BLOCKS, 2.5f, curse.eldritch() ? 0.8f : 1.0f);
        player.displayClientMessage(Component.translatable(
                        curse.eldritch() ? "ritual.binding.begin_eldritch" : "ritual.binding.begin", curse.name(Curses.level(player, curse)))
                .withStyle(curse.eldritch() ? ChatFormatting.DARK_GREEN : ChatFormatting.DARK_RED, ChatFormatting.ITALIC), false);
        sync();
    }

    // ---- the ritual ------------------------------------------------------------

    /** Drops the offerings and, if a ritual was running, breaks it off. */
    public void onBroken() {
        // Every offering drops just above the altar's centre before the list is cleared, whether
        // or not a ritual runs.
        for (ItemStack stack : offerings) {
            Containers.dropItemStack(level, worldPosition.getX() + 0.5, worldPosition.getY() + 1,
                    worldPosition.getZ() + 0.5, stack);
        }
        offerings.clear();
        RitualCircle.updateActive(level, worldPosition, 0);
        // Ring cleanup and the collapse message apply only to a running ritual on the server.
        // Unlike collapse, this path does not call finish; it only resets ritualTicks.
        if (isRunning() && level instanceof ServerLevel serverLevel) {
            unlightRing(serverLevel);
            serverLevel.playSound(null, worldPosition, ModSounds.RITUAL_FAIL.get(), SoundSource.BLOCKS, 1.6f, 0.9f);
            ServerPlayer player = celebrant == null ? null
                    : serverLevel.getServer().getPlayerList().getPlayer(celebrant);
            if (player != null) {
                player.displayClientMessage(Component.translatable("ritual.binding.collapse.altar")
                        .withStyle(ChatFormatting.DARK_RED), false);
            }
        }
        ritualTicks = -1;
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, RitualAltarBlockEntity altar) {
        ServerLevel serverLevel = (ServerLevel) level;
        // A running ritual ticks first; the aftermath, the roll and the circle refresh follow on
        // every tick regardless.
        if (altar.ritualTicks >= 0) {
            altar.tickRitual(serverLevel);
        } else if (state.getValue(RitualAltarBlock.ACTIVE)) {
            // Lit without a ritual running: put the light out.
            altar.unlightRing(serverLevel);
            // Covers an altar left lit with no ritual, such as after a reload, since ritual
            // progress is not part of the disk save.
            altar.setActive(false);
        }
        if (altar.aftermath > 0) altar.tickAftermath(serverLevel);
        // The server counts rolled down too, so its value matches the client's at the next sync.
        if (altar.rolled > 0) altar.rolled--;

        // Once a second, staggered by position.
        if (Math.floorMod(level.getGameTime() + pos.asLong(), 20L) == 0) {
            // floorMod keeps the result in 0 to 19 even when pos.asLong() is negative, so each
            // altar refreshes on one fixed phase of every 20 ticks.
            altar.refreshCircle(serverLevel);
        }
    }

    private void tickRitual(ServerLevel level) {
        // player is null when the celebrant is offline.
        ServerPlayer player = celebrant == null ? null
                : level.getServer().getPlayerList().getPlayer(celebrant);
        // Collapsing with a null player sends no chat message. An empty altar, e.g. after the
        // block was broken, also ends the ritual.
        if (player == null || !player.isAlive() || player.level() != level || offerings.isEmpty()) {
            collapse(level, null, "ritual.binding.collapse.gone");
            return;
        }
        // Checked on every tick, unlike the ring, scapegoat and circle checks below.
        if (!RitualRing.inside(player, worldPosition, 0.6)) {
            collapse(level, player, "ritual.binding.collapse.left");
            return;
        }
        // The ring, the scapegoat and the circle are checked every five ticks.
        if (ritualTicks % 5 == 0 && !ringIntact(level)) {
            // Checked on ticks 0, 5, 10 and so on, so a disturbed sigil is noticed within five
            // ticks.
            collapse(level, player, "ritual.binding.collapse.broken");
            return;
        }
        if (ritualTicks % 5 == 0 && !scapegoatHere(level)) {
            // The message names which kind of scapegoat was lost.
            collapse(level, player, scapegoatIsPerson
                    ? "ritual.binding.collapse.scapegoat_gone" : "ritual.binding.collapse.beast");
            return;
        }
        // Only rites depend on the circle's tier; curse liftings skip this check.
        if (ritualTicks % 5 == 0 && riteId != null && !circleHolds(level)) {
            collapse(level, player, "ritual.binding.collapse.circle");
            return;
        }

        int t = ritualTicks;
        RandomSource random = level.random;

        // One sigil lights every IGNITE_STEP ticks until the warping starts.
        if (t >= IGNITE_START && t < WARP_START && (t - IGNITE_START) % IGNITE_STEP == 0) {
            // Ticks 10, 20 … 80 give k = 0 … 7, one step for each of the eight sigils.
            ignite(level, (t - IGNITE_START) / IGNITE_STEP);
        }

        if (t >= WARP_START && t < CLIMAX) {
            // Lightning strikes a random sigil on ticks 102, 137, 172, 207, 242 and 277.
            if ((t - WARP_START) % 35 == 12) strike(level, anySigil(level, random));
            // Screams play only on the ticks listed in SCREAMS.
            for (int scream : SCREAMS) if (scream == t) scream(level, random);
            // Whispers play on ticks 110, 155, 200, 245 and 290, at a pitch between 0.7 and 0.9.
            if ((t - WARP_START) % 45 == 20) level.playSound(null, worldPosition,
                    ModSounds.END_OF_TIMES_WHISPERS.get(), SoundSource.BLOCKS,
                    1.4f, 0.7f + random.nextFloat() * 0.2f);

            // The heartbeat quickens toward the climax.
            int beat = t < 170 ? 18 : t < 240 ? 12 : 8;
            // Beats fall every 18 ticks below 170 (108, 126, 144, 162), every 12 up to 239 (180 …
            // 228), then every 8 (240 … 296). playNotifySound plays them to the celebrant alone.
            if (t % beat == 0) {
                player.playNotifySound(ModSounds.HEARTBEAT.get(), SoundSource.PLAYERS, 1.0f, 1.0f);
            }

            // Blood drips from the rising offering.
            if (t % 3 == 0) {
                // Drips fall every third tick, 0.15 below the offering's current height.
                level.sendParticles(ModParticles.BLOOD_DRIP.get(),
                        worldPosition.getX() + 0.5, worldPosition.getY() + offeringHeight(t) - 0.15,
                        worldPosition.getZ() + 0.5, 1, 0.06, 0.02, 0.06, 0);
            }
        }

        // complete returns without incrementing and always ends in finish or collapse, so
        // ritualTicks becomes -1.
        if (t >= CLIMAX) {
            complete(level, player);
            return;
        }

        ritualTicks++;
        // Between these syncs clientTick adds one per tick, and the sync every 20 ticks keeps the
        // client's count from drifting.
        if (ritualTicks % 20 == 0) sync();
    }

    // ---- the hovering offering ---------------------------------------------------

    /**
     * Height of the offering above the altar, rising from 1.3 to 2.3 along a
     * smoothstep curve until the climax.
     *
     * @param ritualTicks ritual progress in ticks; negative when no ritual runs
     */
    public static float offeringHeight(float ritualTicks) {
        // With no ritual, the offering rests at 1.3.
        if (ritualTicks < 0) return 1.3f;
        // p runs from 0 to 1 over CLIMAX ticks and is capped, so ticks past the climax stay at
        // 2.3.
        float p = Math.min(1.0f, ritualTicks / (float) CLIMAX);
        // Smoothstep 3p² − 2p³: at tick 75, p = 0.25 and eased = 0.15625, giving height 1.456; at
        // tick 150 it is 1.8.
        float eased = p * p * (3.0f - 2.0f * p);
        return 1.3f + 1.0f * eased;
    }

    // ---- the effects -------------------------------------------------------------

    private boolean ringIntact(Level level) {
        // A null needed counts as broken. Otherwise the ring, re-read now, must have zero wrong
        // sigils against needed from start.
        return needed != null && RitualRing.wrong(RitualRing.read(level, worldPosition), needed, start) == 0;
    }

    /** Step k of the ignition: the (start+k)-th sigil lights. */
    private void ignite(ServerLevel level, int k) {
        // Wraps past index 7, so with start 5, steps 0 to 7 light 5, 6, 7, 0, 1, 2, 3 and 4.
        BlockPos pos = RitualRing.sigilAt(level, worldPosition, (start + k) % 8);
        // A position with no sigil is skipped.
        if (pos == null) return;
        BlockState state = level.getBlockState(pos);
        // Flag 3 updates neighbours and sends the change to clients.
        level.setBlock(pos, state.setValue(SigilBlock.LIT, true), 3);
        // Pitch rises 0.07 per step, from 0.75 for the first sigil to 1.24 for the eighth.
        level.playSound(null, pos, ModSounds.SIGIL_IGNITE.get(),
                SoundSource.BLOCKS, 1.3f, 0.75f + k * 0.07f);
        level.sendParticles(ModParticles.BLOOD.get(),
                pos.getX() + 0.5, pos.getY() + 0.1, pos.getZ() + 0.5, 14, 0.15, 0.05, 0.15, 0.12);
    }

    private BlockPos anySigil(Level level, RandomSource random) {
        BlockPos pos = RitualRing.sigilAt(level, worldPosition, random.nextInt(8));
        // Falls back to the altar's position when that ring index has no sigil.
        return pos != null ? pos : worldPosition;
    }

    /** Visual-only lightning at the block. */
    private static void strike(ServerLevel level, BlockPos at) {
        LightningBolt bolt = EntityType.LIGHTNING_BOLT.create(level);
        // When create returns null, nothing strikes.
        if (bolt == null) return;
        bolt.moveTo(Vec3.atBottomCenterOf(at));
        // Visual-only bolts do no damage and start no fires.
        bolt.setVisualOnly(true);
        level.addFreshEntity(bolt);
    }

    /** A scream from a random point 4.5 to 7.5 blocks around the altar. */
    private void scream(ServerLevel level, RandomSource random) {
        // The angle is uniform over a full turn and the distance is 4.5 to 7.5, offset from the
        // altar's centre at 1.5 above it.
        double angle = random.nextDouble() * Math.PI * 2.0;
        double dist = 4.5 + random.nextDouble() * 3.0;
        level.playSound(null,
                worldPosition.getX() + 0.5 + Math.cos(angle) * dist,
                worldPosition.getY() + 1.5,
                worldPosition.getZ() + 0.5 + Math.sin(angle) * dist,
                ModSounds.RITUAL_SCREAM.get(), SoundSource.BLOCKS, 2.4f, 0.85f + random.nextFloat() * 0.3f);
    }

    // ---- the climax and its outcomes -----------------------------------------------

    private void complete(ServerLevel level, ServerPlayer player) {
        // Rites take their own path; everything below is a curse lifting or a scapegoat ritual.
        if (riteId != null) { completeRite(level, player); return; }
        // curseId may name a curse that no longer resolves; curse is then null, and each step
        // below allows for that.
        Binding curse = Bindings.byId(curseId);

        // The curse grew while the ritual ran: the offering no longer pays for it.
        if (curse != null && Curses.level(player, curse) > curseLevel) {
            // Example: begun at level 2 and now at level 3, the ritual collapses, and the
            // offerings stay on the altar.
            collapse(level, player, "ritual.binding.curse_grew");
            return;
        }

        boolean scapegoatRite = scapegoat != null;
        // A scapegoat ritual with an unknown curse or a failed pass collapses before burst, so the
        // doll or puppet stays on the altar.
        if (scapegoatRite && (curse == null || !passCurse(level, player, curse))) {
            collapse(level, player,
                    scapegoatIsPerson ? "ritual.binding.collapse.warded" : "ritual.binding.collapse.beast");
            return;
        }

        // Reached only on success; burst consumes the offerings and burns out the ring.
        burst(level, ModSounds.RITUAL_END.get());

        if (scapegoatRite) {
            // Scapegoat liftings skip the title, the lift_curse trigger and organ growth.
            ModTriggers.fire(player, "scapegoat");
            finish();
            return;
        }

        // The lifting.
        List<Organ.Kind> given = curse == null ? List.of() : RitualRecipes.organsFor(curse, curseLevel);

        // Curses.lift reports whether it removed the curse; only then do the trigger, the chat
        // line and the title play.
        if (curse != null && Curses.lift(player, curse)) {
            ModTriggers.fire(player, "lift_curse");
            player.displayClientMessage(Component.translatable("ritual.binding.lifted",
                            curse.name()).withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD), false);
            // Title timings are in ticks: 10 fade in, 70 stay, 30 fade out. The subtitle is sent
            // before the title text so it is in place when the title shows.
            player.connection.send(new ClientboundSetTitlesAnimationPacket(10, 70, 30));
            player.connection.send(new ClientboundSetSubtitleTextPacket(
                    Component.translatable("ritual.binding.lifted.subtitle", curse.name())
                            .withStyle(ChatFormatting.GRAY)));
            player.connection.send(new ClientboundSetTitleTextPacket(
                    Component.translatable("ritual.binding.lifted.title")
                            .withStyle(ChatFormatting.DARK_RED)));
        }

        // Each offered organ may grow back eldritch.
        for (Organ.Kind kind : given) grow(level, player, kind);
        // given was computed before lifting, from curseLevel, so it lists the organs that were
        // offered. Growth runs for each one whether or not lift removed the curse.
        finish();
    }

    private void burst(ServerLevel level, SoundEvent end) {
        double x = worldPosition.getX() + 0.5;
        double z = worldPosition.getZ() + 0.5;
        // The burst happens at the offering's top height, as reached at the climax.
        double y = worldPosition.getY() + offeringHeight(CLIMAX);
        level.sendParticles(ModParticles.BLOOD.get(), x, y, z, 180, 0.25, 0.25, 0.25, 0.5);
        level.playSound(null, worldPosition, ModSounds.BLOOD_BURST.get(),
                SoundSource.BLOCKS, 1.6f, 0.8f);
        level.playSound(null, worldPosition, end, SoundSource.BLOCKS, 3.5f, 1.0f);
        strike(level, worldPosition);

        // The offering is consumed.
        offerings.clear();

        // The ring burns itself out.
        for (int i = 0; i < 8; i++) {
            // All eight sigil blocks are removed, so a new ritual needs the ring rebuilt.
            BlockPos pos = RitualRing.sigilAt(level, worldPosition, i);
            if (pos != null) {
                level.removeBlock(pos, false);
                level.sendParticles(ParticleTypes.LARGE_SMOKE,
                        pos.getX() + 0.5, pos.getY() + 0.2, pos.getZ() + 0.5, 6,
                        0.2, 0.05, 0.2, 0.01);
            }
        }
    }

    private void grow(ServerLevel level, ServerPlayer player, Organ.Kind kind) {
        Organ grown = Organs.makeEldritch(player, kind);
        // A null result skips the trigger, effects and messages.
        if (grown == null) return;
        ModTriggers.fire(player, "eldritch_organ");
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                ModSounds.ELDRITCH_GROW.get(), SoundSource.PLAYERS, 1.2f, 1.0f);
        // With count 0, sendParticles treats the three offsets as a direction scaled by the last
        // argument. Each mote therefore flies out sideways at 0.8 to 1.6, with vertical speed
        // −0.36 to 0.84.
        for (int i = 0; i < 24; i++) {
            double angle = level.random.nextDouble() * Math.PI * 2.0;
            double r = 0.8 + level.random.nextDouble() * 0.8;
            level.sendParticles(ModParticles.RITUAL_MOTE.get(), player.getX(), player.getY() + 1.1, player.getZ(),
                    0, Math.cos(angle) * r, (level.random.nextDouble() - 0.3) * 1.2, Math.sin(angle) * r, 1.0);
        }
        // Two lines are sent: the grown organ's name, then the gift text for that organ kind.
        player.displayClientMessage(Component.translatable("ritual.binding.eldritch",
                Component.translatable("organ.binding.eldritch", Component.translatable(grown.nameKey())))
                .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC), false);
        player.displayClientMessage(Component.translatable(
                Organ.eldritchGiftKey(kind)).withStyle(ChatFormatting.LIGHT_PURPLE), false);
    }

    // ---- collapse ------------------------------------------------------------------

    private void collapse(ServerLevel level, @Nullable ServerPlayer player, String reasonKey) {
        // Unlights the sigils without removing them and keeps the offerings, so the ring and altar
        // stay as they were for another try.
        unlightRing(level);
        level.playSound(null, worldPosition, ModSounds.RITUAL_FAIL.get(), SoundSource.BLOCKS, 1.8f, 1.0f);
        level.sendParticles(ParticleTypes.LARGE_SMOKE,
                worldPosition.getX() + 0.5, worldPosition.getY() + 1.1, worldPosition.getZ() + 0.5,
                12, 0.3, 0.2, 0.3, 0.02);
        // player is null when the celebrant is gone, and then no reason is shown.
        if (player != null) {
            player.displayClientMessage(Component.translatable(reasonKey)
                    .withStyle(ChatFormatting.DARK_RED), false);
        }
        finish();
    }

    private void finish() {
        // Clears the ritual fields but not curseLevel, start, scapegoatIsPerson or offerings. The
        // next begin overwrites the first two, and scapegoatIsPerson is only read while a
        // scapegoat is set.
        ritualTicks = -1;
        celebrant = null;
        curseId = null;
        riteId = null;
        needed = null;
        scapegoat = null;
        // setActive and sync together turn the altar off for clients.
        setActive(false);
        sync();
    }

    private void unlightRing(ServerLevel level) {
        for (int i = 0; i < 8; i++) {
            BlockPos pos = RitualRing.sigilAt(level, worldPosition, i);
            if (pos != null) {
                BlockState state = level.getBlockState(pos);
                // Only lit sigils are written, so unlit ones cause no block update.
                if (state.getValue(SigilBlock.LIT)) {
                    level.setBlock(pos, state.setValue(SigilBlock.LIT, false), 3);
                }
            }
        }
    }

    private void setActive(boolean on) {
        BlockState state = getBlockState();
        // The property must exist and differ, so repeated calls change nothing, and a state
        // without ACTIVE is left alone.
        if (level != null && state.hasProperty(RitualAltarBlock.ACTIVE)
                && state.getValue(RitualAltarBlock.ACTIVE) != on) {
            level.setBlock(worldPosition, state.setValue(RitualAltarBlock.ACTIVE, on), 3);
        }
    }

    private static void tell(Player player, String key) {
        tell(player, Component.translatable(key));
    }

    private static void tell(Player player, Component message) {
        // copy leaves the caller's component unstyled, and true sends the message to the action
        // bar rather than chat.
        player.displayClientMessage(message.copy().withStyle(ChatFormatting.DARK_RED), true);
    }

    // ---- the altar's eye (client) ------------------------------------------------

    /** Client ticks since the altar loaded. */
    public int clientTicks;

    /** Where the eye is looking, -1 to 1 on each axis. */
    public float lookX, lookY;
    /** Where it was looking last tick, for interpolation. */
    public float prevLookX, prevLookY;
    /** Where the eye is moving to. */
    private float targetX, targetY;
    /** Ticks until it picks a new target. */
    private int nextGlance;
    /** Ticks until the next blink. */
    private int blinkIn = 60;
    /** Ticks left of the current blink. */
    public int blinking;

    /**
     * Runs on the client: it counts its own ticks, mirrors the roll countdown, advances
     * ritualTicks between server syncs, and registers the altar with RitualClient only while a
     * ritual runs.
     */
    public static void clientTick(Level level, BlockPos pos, BlockState state, RitualAltarBlockEntity altar) {
        altar.clientTicks++;
        if (altar.rolled > 0) altar.rolled--;
        if (altar.ritualTicks >= 0) {
            altar.ritualTicks++;
            RitualClient.track(altar);
            altar.streamMotes(level);
        } else {
            RitualClient.untrack(altar);
        }
        altar.watch(level);
    }

    /**
     * Moves the eye: every so often it picks a new target, usually the nearest
     * player within 14 blocks, otherwise a random spot; it blinks while idle.
     */
    private void watch(Level level) {
        // The previous look is saved first so rendering can interpolate between ticks.
        prevLookX = lookX;
        prevLookY = lookY;

        Direction facing = getBlockState().getValue(RitualAltarBlock.FACING);
        Player nearest = level.getNearestPlayer(
                worldPosition.getX() + 0.5, worldPosition.getY() + 0.5, worldPosition.getZ() + 0.5,
                14, false);

        // Pre-decrement: a new target is chosen when the countdown reaches 0, and the countdown
        // then resets to 15 to 54 ticks.
        if (--nextGlance <= 0) {
            nextGlance = 15 + level.random.nextInt(40);

            // During a ritual the nearest player is always chosen; otherwise that player is chosen
            // 75% of the time, and otherwise a random spot.
            if (nearest != null && (isRunning() || level.random.nextFloat() < 0.75f)) {
                // Toward the player, relative to the altar's facing.
                Vec3 to = nearest.getEyePosition().subtract(Vec3.atCenterOf(worldPosition));
                // right is the facing direction turned a quarter to the side, so the dot product
                // measures sideways offset in the altar's own frame.
                Vec3 right = new Vec3(-facing.getStepZ(), 0, facing.getStepX());
                double len = Math.max(0.5, to.length());
                // Example: facing north, a player 4 blocks east at eye level gives 4/4 × 1.6 =
                // 1.6, clamped to 1. len is at least 0.5, so a player at the altar never divides
                // by a near-zero length.
                targetX = (float) Math.max(-1, Math.min(1, to.dot(right) / len * 1.6));
                // Vertical uses the raw y offset; a player 1 block up and 4 blocks away gives
                // about 0.39.
                targetY = (float) Math.max(-1, Math.min(1, to.y / len * 1.6));
            } else {
                targetX = level.random.nextFloat() * 2 - 1;
                targetY = level.random.nextFloat() * 1.2f - 0.6f;
            }
        }
        // During a ritual it keeps looking back at the nearest player.
        if (nearest != null && isRunning()) nextGlance = Math.min(nextGlance, 4);

        // Ease toward the target.
        lookX += (targetX - lookX) * 0.3f;
        // Each tick closes 30% of the remaining gap, so after 5 ticks about 83% of a jump is
        // covered.
        lookY += (targetY - lookY) * 0.3f;

        if (blinking > 0) blinking--;
        else if (!isRunning() && --blinkIn <= 0) {
            // A blink lasts 4 ticks, and the next comes 50 to 159 ticks later. No new blink starts
            // while a ritual runs.
            blinking = 4;
            blinkIn = 50 + level.random.nextInt(110);
        }
    }

    /** Client: motes flowing from the offering toward each lit sigil. */
    private void streamMotes(Level level) {
        // With no offerings there is nothing to stream from.
        if (offerings.isEmpty()) return;
        double ox = worldPosition.getX() + 0.5;
        double oy = worldPosition.getY() + offeringHeight(ritualTicks);
        double oz = worldPosition.getZ() + 0.5;
        for (int i = 0; i < 8; i++) {
            // Each lit sigil gets a mote with a one-in-three chance per tick.
            if (level.random.nextInt(3) != 0) continue;
            BlockPos pos = RitualRing.sigilAt(level, worldPosition, i);
            if (pos == null || !level.getBlockState(pos).getValue(SigilBlock.LIT)) continue;
            double sx = pos.getX() + 0.2 + level.random.nextDouble() * 0.6;
            double sy = pos.getY() + 0.1;
            double sz = pos.getZ() + 0.2 + level.random.nextDouble() * 0.6;
            // The three trailing arguments carry the offset from the offering to a random point on
            // the sigil.
            level.addParticle(ModParticles.RITUAL_MOTE.get(), ox, oy, oz, sx - ox, sy - oy, sz - oz);
        }
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        // Only the client tracks altars in RitualClient, so only the client untracks them.
        if (level != null && level.isClientSide) {
            RitualClient.untrack(this);
        }
    }

    // ---- persistence ---------------------------------------------------------------

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // Only offerings are written to disk; ritual progress, tier and roll are added by
        // getUpdateTag for clients alone.
        if (!offerings.isEmpty()) {
            ListTag list = new ListTag();
            for (ItemStack stack : offerings) list.add(stack.save(registries));
            tag.put("Offerings", list);
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        offerings.clear();
        if (tag.contains("Offerings")) {
            // 10 is the NBT compound tag type. Entries beyond MAX_OFFERINGS and empty stacks are
            // dropped.
            ListTag list = tag.getList("Offerings", 10);
            for (int i = 0; i < list.size() && offerings.size() < MAX_OFFERINGS; i++) {
                ItemStack stack = ItemStack.parseOptional(registries, list.getCompound(i));
                if (!stack.isEmpty()) offerings.add(stack);
            }
        } else if (tag.contains("Offering")) {
            // Older saves kept a single offering.
            ItemStack stack = ItemStack.parseOptional(registries, tag.getCompound("Offering"));
            if (!stack.isEmpty()) offerings.add(stack);
        }
        // Disk saves lack Ritual, so an altar loaded from disk starts with no ritual, while
        // updates from the server carry the current progress.
        ritualTicks = tag.contains("Ritual") ? tag.getInt("Ritual") : -1;
        // A missing Tier gives 0, which getTier raises to 1 and refreshCircle treats as having no
        // prior tier.
        tier = tag.contains("Tier") ? tag.getInt("Tier") : 0;
        // getInt returns 0 when Rolled is absent, as it is whenever getUpdateTag saw a roll of 0.
        rolled = tag.getInt("Rolled");
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        // Starts from the offerings and adds the fields only clients need.
        saveAdditional(tag, registries);
        tag.putInt("Ritual", ritualTicks);
        tag.putInt("Tier", tier);
        if (rolled > 0) tag.putInt("Rolled", rolled);
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // The packet carries the contents of getUpdateTag, which the client reads back through
        // loadAdditional.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    private void sync() {
        // setChanged marks the data for saving, and flag 2 on sendBlockUpdated sends the update
        // packet to clients. On the client only setChanged runs.
        setChanged();
        if (level != null && !level.isClientSide) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
        }
    }
}
