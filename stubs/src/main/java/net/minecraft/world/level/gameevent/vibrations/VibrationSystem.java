// Stand-in for Minecraft's VibrationSystem: hearing game events as vibrations that travel to the listener and then arrive.
package net.minecraft.world.level.gameevent.vibrations;

import java.util.Optional;
import java.util.UUID;
import javax.annotation.Nullable;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.GameEventTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.gameevent.GameEventListener;
import net.minecraft.world.level.gameevent.PositionSource;
import net.minecraft.world.phys.Vec3;

public interface VibrationSystem {
    Data getVibrationData();

    User getVibrationUser();

    /** One vibration on its way: what made it, where, how far it travels, and who caused it. */
    record Info(ResourceLocation event, Vec3 pos, float distance, Optional<UUID> source) {
    }

    /** The vibration on its way to a listener, and the ticks until it arrives. */
    final class Data {
        public static final Codec<Data> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.STRING.optionalFieldOf("event").forGetter(d -> Optional.ofNullable(d.current).map(i -> i.event().toString())),
                Codec.DOUBLE.listOf().optionalFieldOf("pos").forGetter(d -> Optional.ofNullable(d.current)
                        .map(i -> java.util.List.of(i.pos().x, i.pos().y, i.pos().z))),
                Codec.FLOAT.optionalFieldOf("distance", 0.0F).forGetter(d -> d.current == null ? 0.0F : d.current.distance()),
                Codec.STRING.optionalFieldOf("source").forGetter(d -> Optional.ofNullable(d.current)
                        .flatMap(Info::source).map(UUID::toString)),
                Codec.INT.optionalFieldOf("event_delay", 0).forGetter(d -> d.travelTimeInTicks))
                .apply(instance, Data::decoded));

        @Nullable
        private Info current;
        private int travelTimeInTicks;

        public Data() {
        }

        private static Data decoded(Optional<String> event, Optional<java.util.List<Double>> pos, Float distance,
                Optional<String> source, Integer delay) {
            Data data = new Data();
            if (event.isPresent() && pos.isPresent() && pos.get().size() == 3) {
                java.util.List<Double> p = pos.get();
                data.current = new Info(ResourceLocation.parse(event.get()), new Vec3(p.get(0), p.get(1), p.get(2)), distance,
                        source.map(UUID::fromString));
                data.travelTimeInTicks = delay;
            }
            return data;
        }

        @Nullable
        public Info getCurrentVibration() {
            return current;
        }

        public void setCurrentVibration(@Nullable Info info) {
            this.current = info;
        }

        public int getTravelTimeInTicks() {
            return travelTimeInTicks;
        }

        public void setTravelTimeInTicks(int ticks) {
            this.travelTimeInTicks = ticks;
        }

        public void decrementTravelTime() {
            travelTimeInTicks = Math.max(0, travelTimeInTicks - 1);
        }
    }

    /** What a hearing thing says about itself and does when a vibration arrives. */
    interface User {
        int getListenerRadius();

        PositionSource getPositionSource();

        boolean canReceiveVibration(ServerLevel level, BlockPos pos, Holder<GameEvent> event, GameEvent.Context context);

        void onReceiveVibration(ServerLevel level, BlockPos pos, Holder<GameEvent> event, @Nullable Entity source,
                @Nullable Entity projectileOwner, float distance);

        default TagKey<GameEvent> getListenableEvents() {
            return GameEventTags.VIBRATIONS;
        }

        default boolean canTriggerAvoidVibration() {
            return false;
        }

        default boolean requiresAdjacentChunksToBeTicking() {
            return false;
        }

        default int calculateTravelTimeInTicks(float distance) {
            return (int) Math.floor(distance);
        }

        default void onDataChanged() {
        }
    }

    /** The listener a vibration system hands its level: takes a heard event as the vibration on its way. */
    class Listener implements GameEventListener {
        private final VibrationSystem system;

        public Listener(VibrationSystem system) {
            this.system = system;
        }

        @Override
        public PositionSource getListenerSource() {
            return system.getVibrationUser().getPositionSource();
        }

        @Override
        public int getListenerRadius() {
            return system.getVibrationUser().getListenerRadius();
        }

        @Override
        public boolean handleGameEvent(ServerLevel level, Holder<GameEvent> event, GameEvent.Context context, Vec3 origin) {
            Data data = system.getVibrationData();
            User user = system.getVibrationUser();
            if (data.getCurrentVibration() != null || !event.is(user.getListenableEvents())) {
                return false;
            }
            // A cause that steps carefully makes no vibration of the kinds that sneaking hides.
            if (context.sourceEntity() != null && context.sourceEntity().isSteppingCarefully()
                    && event.is(GameEventTags.IGNORE_VIBRATIONS_SNEAKING)) {
                return false;
            }
            Optional<Vec3> at = user.getPositionSource().getPosition(level);
            if (at.isEmpty()) {
                return false;
            }
            // Unlike the game, which drops a vibration when a vibration-dampening block such as
            // wool lies between origin and listener, this stub checks for no such block.
            if (!user.canReceiveVibration(level, BlockPos.containing(origin), event, context)) {
                return false;
            }
            float distance = (float) Math.sqrt(origin.distanceToSqr(at.get()));
            ResourceLocation id = BuiltInRegistries.GAME_EVENT.getKey(event.value());
            Optional<UUID> source = Optional.ofNullable(context.sourceEntity()).map(Entity::getUUID);
            // The event becomes the current vibration at once and no vibration particle is sent,
            // whereas the game collects candidates and picks one on a later tick.
            data.setCurrentVibration(new Info(id, origin, distance, source));
            data.setTravelTimeInTicks(user.calculateTravelTimeInTicks(distance));
            user.onDataChanged();
            return true;
        }
    }

    /** Counts a vibration's travel down and hands it to the user on arrival. */
    interface Ticker {
        static void tick(Level level, Data data, User user) {
            if (!(level instanceof ServerLevel server)) {
                return;
            }
            Info info = data.getCurrentVibration();
            if (info == null) {
                return;
            }
            data.decrementTravelTime();
            if (data.getTravelTimeInTicks() > 0) {
                return;
            }
            // requiresAdjacentChunksToBeTicking is never consulted here, though the game checks it
            // before delivering a vibration.
            data.setCurrentVibration(null);
            GameEvent event = BuiltInRegistries.GAME_EVENT.get(info.event());
            Entity source = info.source().map(server::getEntity).orElse(null);
            if (event != null) {
                // The cause is also passed as the projectile owner, whereas the game stores a
                // separate owner id with each vibration.
                user.onReceiveVibration(server, BlockPos.containing(info.pos()), BuiltInRegistries.GAME_EVENT.wrapAsHolder(event),
                        source, source, info.distance());
            }
            user.onDataChanged();
        }
    }
}
