// Stand-in for Minecraft's WorldCoordinates: three coordinates, each absolute or ~relative, or three ^local ones.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

public class WorldCoordinates implements Coordinates {
    public static final SimpleCommandExceptionType ERROR_NOT_COMPLETE =
            new SimpleCommandExceptionType(new LiteralMessage("Incomplete (expected 3 coordinates)"));
    public static final SimpleCommandExceptionType ERROR_EXPECTED_INT =
            new SimpleCommandExceptionType(new LiteralMessage("Expected integer"));
    public static final SimpleCommandExceptionType ERROR_MIXED_TYPE = new SimpleCommandExceptionType(
            new LiteralMessage("Cannot mix world & local coordinates (everything must either use ^ or not)"));

    private final boolean local;
    private final double[] values;
    private final boolean[] relative;

    private WorldCoordinates(boolean local, double[] values, boolean[] relative) {
        this.local = local;
        this.values = values;
        this.relative = relative;
    }

    @Override
    public Vec3 getPosition(CommandSourceStack source) {
        // Local (^) coordinates are measured from the source's plain position here; Minecraft
        // measures them from the source's anchor (feet or eyes), so they differ after the anchor
        // is set to eyes.
        Vec3 origin = source.getPosition();
        if (!local) {
            return new Vec3(relative[0] ? origin.x + values[0] : values[0],
                    relative[1] ? origin.y + values[1] : values[1],
                    relative[2] ? origin.z + values[2] : values[2]);
        }
        Vec2 rotation = source.getRotation();
        double yaw = Math.toRadians(rotation.y + 90.0F);
        double pitch = Math.toRadians(-rotation.x);
        double pitchUp = Math.toRadians(-rotation.x + 90.0F);
        Vec3 forward = new Vec3(Math.cos(yaw) * Math.cos(pitch), Math.sin(pitch), Math.sin(yaw) * Math.cos(pitch));
        Vec3 up = new Vec3(Math.cos(yaw) * Math.cos(pitchUp), Math.sin(pitchUp), Math.sin(yaw) * Math.cos(pitchUp));
        Vec3 left = forward.cross(up).scale(-1.0D);
        double x = forward.x * values[2] + up.x * values[1] + left.x * values[0];
        double y = forward.y * values[2] + up.y * values[1] + left.y * values[0];
        double z = forward.z * values[2] + up.z * values[1] + left.z * values[0];
        return new Vec3(origin.x + x, origin.y + y, origin.z + z);
    }

    /**
     * Reads three coordinates. Integer coordinates are block positions; with {@code centerCorrect} an absolute x or z
     * without a decimal point is moved to the block's centre.
     */
    public static WorldCoordinates parse(StringReader reader, boolean integersOnly, boolean centerCorrect)
            throws CommandSyntaxException {
        int start = reader.getCursor();
        boolean local = reader.canRead() && reader.peek() == '^';
        double[] values = new double[3];
        boolean[] relative = new boolean[3];
        for (int i = 0; i < 3; i++) {
            if (i > 0) {
                if (!reader.canRead() || reader.peek() != ' ') {
                    reader.setCursor(start);
                    throw ERROR_NOT_COMPLETE.createWithContext(reader);
                }
                reader.skip();
            }
            boolean isLocal = reader.canRead() && reader.peek() == '^';
            if (isLocal != local) {
                reader.setCursor(start);
                throw ERROR_MIXED_TYPE.createWithContext(reader);
            }
            if (reader.canRead() && (reader.peek() == '~' || reader.peek() == '^')) {
                reader.skip();
                relative[i] = true;
                values[i] = reader.canRead() && reader.peek() != ' ' ? reader.readDouble() : 0.0D;
            } else {
                int at = reader.getCursor();
                if (integersOnly) {
                    values[i] = reader.readInt();
                } else {
                    values[i] = reader.readDouble();
                    String text = reader.getString().substring(at, reader.getCursor());
                    if (centerCorrect && i != 1 && !text.contains(".")) {
                        values[i] += 0.5D;
                    }
                }
            }
        }
        return new WorldCoordinates(local, values, relative);
    }
}
