// Stand-in for brigadier's FloatArgumentType: a float argument with optional bounds.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;

/**
 * Unlike brigadier's FloatArgumentType, this class has no getMinimum or getMaximum and keeps the
 * empty default getExamples; parsing and its bound checks match the library's.
 */
public class FloatArgumentType implements ArgumentType<Float> {
    private static final DynamicCommandExceptionType TOO_LOW = new DynamicCommandExceptionType(
            v -> new LiteralMessage("Float must not be less than " + ((float[]) v)[0] + ", found " + ((float[]) v)[1]));
    private static final DynamicCommandExceptionType TOO_HIGH = new DynamicCommandExceptionType(
            v -> new LiteralMessage("Float must not be more than " + ((float[]) v)[0] + ", found " + ((float[]) v)[1]));

    private final float minimum;
    private final float maximum;

    private FloatArgumentType(float minimum, float maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public static FloatArgumentType floatArg() {
        return floatArg(-Float.MAX_VALUE);
    }

    public static FloatArgumentType floatArg(float min) {
        return floatArg(min, Float.MAX_VALUE);
    }

    public static FloatArgumentType floatArg(float min, float max) {
        return new FloatArgumentType(min, max);
    }

    public static float getFloat(CommandContext<?> context, String name) {
        return context.getArgument(name, Float.class);
    }

    @Override
    public Float parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        float result = reader.readFloat();
        if (result < minimum) {
            reader.setCursor(start);
            throw TOO_LOW.createWithContext(reader, new float[]{minimum, result});
        }
        if (result > maximum) {
            reader.setCursor(start);
            throw TOO_HIGH.createWithContext(reader, new float[]{maximum, result});
        }
        return result;
    }
}
