// Stand-in for Minecraft's EntitySelector: a parsed @s/@p/@a/@e/@r/@n selector, name or UUID, resolved against the server.
package net.minecraft.commands.arguments.selector;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import javax.annotation.Nullable;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class EntitySelector {
    public static final SimpleCommandExceptionType NO_ENTITIES =
            new SimpleCommandExceptionType(new LiteralMessage("No entity was found"));
    public static final SimpleCommandExceptionType NO_PLAYERS =
            new SimpleCommandExceptionType(new LiteralMessage("No player was found"));
    private static final Random RANDOM = new Random();

    /** The selector's kind: 's', 'p', 'a', 'e', 'r', 'n', or 0 for a name or UUID. */
    private final char kind;
    @Nullable
    private final String playerName;
    @Nullable
    private final UUID uuid;
    @Nullable
    private final ResourceLocation type;
    private final int limit;
    private final double maxDistance;

    public EntitySelector(char kind, @Nullable String playerName, @Nullable UUID uuid, @Nullable ResourceLocation type,
                          int limit, double maxDistance) {
        this.kind = kind;
        this.playerName = playerName;
        this.uuid = uuid;
        this.type = type;
        this.limit = limit;
        this.maxDistance = maxDistance;
    }

    /** Whether the selector may stand for a player argument (@s counts: it is checked when resolved). */
    public boolean isPlayersOnly() {
        return kind == 'p' || kind == 'a' || kind == 'r' || kind == 's' || kind == 0 && uuid == null
                || type != null && type.equals(ResourceLocation.withDefaultNamespace("player"));
    }

    public int getMaxResults() {
        return limit;
    }

    /**
     * No permission check runs before resolving; Minecraft throws when a source below permission
     * level 2 uses an @ selector.
     */
    public List<? extends Entity> findEntities(CommandSourceStack source) {
        List<Entity> found = new ArrayList<>();
        Vec3 origin = source.getPosition();
        if (kind == 0) {
            if (uuid != null) {
                for (ServerLevel level : source.getServer().getAllLevels()) {
                    for (Entity e : level.getAllEntities()) {
                        if (uuid.equals(e.getUUID())) {
                            found.add(e);
                        }
                    }
                }
            } else {
                ServerPlayer player = source.getServer().getPlayerList().getPlayerByName(playerName);
                if (player != null) {
                    found.add(player);
                }
            }
            return found;
        }
        if (kind == 's') {
            Entity self = source.getEntity();
            if (self != null && matches(self, origin)) {
                found.add(self);
            }
            return found;
        }
        if (kind == 'p' || kind == 'a' || kind == 'r') {
            for (ServerPlayer player : source.getServer().getPlayerList().getPlayers()) {
                // A distance limit does not restrict @a or @r to the source's level here, so
                // players in other levels at nearby coordinates still match; Minecraft searches
                // only the source's level once a distance is given.
                if (matches(player, origin) && (kind != 'p' || player.level() == source.getLevel())) {
                    found.add(player);
                }
            }
        } else {
            for (ServerLevel level : source.getServer().getAllLevels()) {
                for (Entity e : level.getAllEntities()) {
                    if (e.isAlive() && matches(e, origin) && (maxDistance == Double.MAX_VALUE || level == source.getLevel())) {
                        found.add(e);
                    }
                }
            }
        }
        if (kind == 'p' || kind == 'n') {
            found.sort(Comparator.comparingDouble(e -> e.distanceToSqr(origin)));
        } else if (kind == 'r') {
            java.util.Collections.shuffle(found, RANDOM);
        }
        return found.size() > limit ? new ArrayList<>(found.subList(0, limit)) : found;
    }

    private boolean matches(Entity entity, Vec3 origin) {
        if (type != null && !type.equals(BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()))) {
            return false;
        }
        return maxDistance == Double.MAX_VALUE || entity.distanceToSqr(origin) <= maxDistance * maxDistance;
    }

    public Entity findSingleEntity(CommandSourceStack source) throws CommandSyntaxException {
        List<? extends Entity> entities = findEntities(source);
        if (entities.isEmpty()) {
            throw NO_ENTITIES.create();
        }
        if (entities.size() > 1) {
            throw new SimpleCommandExceptionType(new LiteralMessage(
                    "Only one entity is allowed, but the provided selector allows more than one")).create();
        }
        return entities.get(0);
    }

    public List<ServerPlayer> findPlayers(CommandSourceStack source) {
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity e : findEntities(source)) {
            if (e instanceof ServerPlayer player) {
                players.add(player);
            }
        }
        return players;
    }

    public ServerPlayer findSinglePlayer(CommandSourceStack source) throws CommandSyntaxException {
        List<ServerPlayer> players = findPlayers(source);
        if (players.size() != 1) {
            throw NO_PLAYERS.create();
        }
        return players.get(0);
    }
}
