// Stand-in for Minecraft's ShapedRecipe: a crafting recipe whose ingredients lie in a pattern, anywhere in the grid and mirrored.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ShapedRecipe implements CraftingRecipe {
    final String group;
    final CraftingBookCategory category;
    final List<String> pattern;
    final Map<String, Ingredient> key;
    final ItemStack result;
    private final int width;
    private final int height;
    /** The pattern's cells row by row, an empty ingredient where the pattern has a space. */
    private final NonNullList<Ingredient> ingredients;

    public ShapedRecipe(String group, CraftingBookCategory category, List<String> pattern, Map<String, Ingredient> key, ItemStack result) {
        this.group = group;
        this.category = category;
        this.pattern = pattern;
        this.key = key;
        this.result = result;
        this.height = pattern.size();
        // Uses the pattern as written, including blank edge rows and columns. Minecraft trims
        // those first, so here a pattern with a blank border needs a larger grid.
        this.width = pattern.isEmpty() ? 0 : pattern.get(0).length();
        this.ingredients = NonNullList.withSize(width * height, Ingredient.EMPTY);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                String symbol = pattern.get(y).substring(x, x + 1);
                // Only an undefined symbol is rejected here. Minecraft also rejects a key that
                // defines a symbol the pattern never uses.
                if (!symbol.equals(" ") && !key.containsKey(symbol)) {
                    throw new IllegalArgumentException("Pattern references symbol '" + symbol + "' but it's not defined in the key");
                }
                ingredients.set(x + y * width, symbol.equals(" ") ? Ingredient.EMPTY : key.get(symbol));
            }
        }
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        return RecipeSerializer.SHAPED_RECIPE;
    }

    @Override
    public String getGroup() {
        return group;
    }

    @Override
    public CraftingBookCategory category() {
        return category;
    }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries) {
        return result;
    }

    @Override
    public NonNullList<Ingredient> getIngredients() {
        return ingredients;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** The pattern matches at some place in the grid, as drawn or mirrored, and every cell outside it is empty. */
    @Override
    public boolean matches(CraftingInput input, Level level) {
        for (int dx = 0; dx + width <= input.width(); dx++) {
            for (int dy = 0; dy + height <= input.height(); dy++) {
                if (matchesAt(input, dx, dy, false) || matchesAt(input, dx, dy, true)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean matchesAt(CraftingInput input, int dx, int dy, boolean mirrored) {
        for (int y = 0; y < input.height(); y++) {
            for (int x = 0; x < input.width(); x++) {
                int px = x - dx;
                int py = y - dy;
                Ingredient ingredient = Ingredient.EMPTY;
                if (px >= 0 && px < width && py >= 0 && py < height) {
                    ingredient = ingredients.get((mirrored ? width - 1 - px : px) + py * width);
                }
                if (!ingredient.test(input.getItem(x, y))) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public ItemStack assemble(CraftingInput input, HolderLookup.Provider registries) {
        return result.copy();
    }

    @Override
    public boolean canCraftInDimensions(int width, int height) {
        return width >= this.width && height >= this.height;
    }

    /** One to three rows of one to three symbols, all of one width. */
    private static DataResult<List<String>> checkedPattern(List<String> pattern) {
        if (pattern.isEmpty() || pattern.size() > 3 || pattern.get(0).isEmpty() || pattern.get(0).length() > 3) {
            return DataResult.error(() -> "Pattern must have 1 to 3 rows of 1 to 3 symbols: " + pattern);
        }
        for (String row : pattern) {
            if (row.length() != pattern.get(0).length()) {
                return DataResult.error(() -> "Pattern rows must be the same width: " + pattern);
            }
        }
        return DataResult.success(pattern);
    }

    /** Each key is one symbol other than the space, which stands for an empty cell. */
    private static DataResult<Map<String, Ingredient>> checkedKey(Map<String, Ingredient> key) {
        for (String symbol : key.keySet()) {
            if (symbol.length() != 1 || symbol.equals(" ")) {
                return DataResult.error(() -> "Invalid key entry: '" + symbol + "' is not a single symbol");
            }
        }
        return DataResult.success(key);
    }

    /** Reads and writes shaped recipes: group, category, pattern, key and result. */
    public static class Serializer implements RecipeSerializer<ShapedRecipe> {
        private static final MapCodec<ShapedRecipe> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.STRING.optionalFieldOf("group", "").forGetter(r -> r.group),
                CraftingBookCategory.CODEC.optionalFieldOf("category", CraftingBookCategory.MISC).forGetter(r -> r.category),
                Codec.STRING.listOf().flatXmap(ShapedRecipe::checkedPattern, DataResult::success).fieldOf("pattern").forGetter(r -> r.pattern),
                Codec.unboundedMap(Codec.STRING, Ingredient.CODEC).flatXmap(ShapedRecipe::checkedKey, DataResult::success).fieldOf("key").forGetter(r -> r.key),
                ItemStack.CODEC.fieldOf("result").forGetter(r -> r.result)
        ).apply(i, ShapedRecipe::new));
        /**
         * Sends the pattern rows and the key with its symbols. Minecraft sends the width, the
         * height and one ingredient per cell, so the bytes differ.
         */
        private static final StreamCodec<RegistryFriendlyByteBuf, ShapedRecipe> STREAM_CODEC = StreamCodec.of(
                (buf, r) -> {
                    ByteBufCodecs.STRING_UTF8.encode(buf, r.group);
                    buf.writeEnum(r.category);
                    ByteBufCodecs.VAR_INT.encode(buf, r.pattern.size());
                    for (String row : r.pattern) {
                        ByteBufCodecs.STRING_UTF8.encode(buf, row);
                    }
                    ByteBufCodecs.VAR_INT.encode(buf, r.key.size());
                    for (Map.Entry<String, Ingredient> e : r.key.entrySet()) {
                        ByteBufCodecs.STRING_UTF8.encode(buf, e.getKey());
                        Ingredient.CONTENTS_STREAM_CODEC.encode(buf, e.getValue());
                    }
                    ItemStack.STREAM_CODEC.encode(buf, r.result);
                },
                buf -> {
                    String group = ByteBufCodecs.STRING_UTF8.decode(buf);
                    CraftingBookCategory category = buf.readEnum(CraftingBookCategory.class);
                    int rows = ByteBufCodecs.VAR_INT.decode(buf);
                    List<String> pattern = new ArrayList<>();
                    for (int j = 0; j < rows; j++) {
                        pattern.add(ByteBufCodecs.STRING_UTF8.decode(buf));
                    }
                    int symbols = ByteBufCodecs.VAR_INT.decode(buf);
                    Map<String, Ingredient> key = new LinkedHashMap<>();
                    for (int j = 0; j < symbols; j++) {
                        key.put(ByteBufCodecs.STRING_UTF8.decode(buf), Ingredient.CONTENTS_STREAM_CODEC.decode(buf));
                    }
                    return new ShapedRecipe(group, category, pattern, key, ItemStack.STREAM_CODEC.decode(buf));
                });

        @Override
        public MapCodec<ShapedRecipe> codec() {
            return CODEC;
        }

        @Override
        public StreamCodec<RegistryFriendlyByteBuf, ShapedRecipe> streamCodec() {
            return STREAM_CODEC;
        }
    }
}
