// Stand-in host part for JEI: finds the @JeiPlugin classes, runs their registration with recording registrations, prints it.
package mezz.jei.api.standin;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.builder.IRecipeSlotBuilder;
import mezz.jei.api.gui.builder.ITooltipBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.ingredient.IRecipeSlotRichTooltipCallback;
import mezz.jei.api.gui.ingredient.IRecipeSlotView;
import mezz.jei.api.gui.inputs.IJeiInputHandler;
import mezz.jei.api.gui.placement.HorizontalAlignment;
import mezz.jei.api.gui.placement.IPlaceable;
import mezz.jei.api.gui.widgets.IRecipeExtrasBuilder;
import mezz.jei.api.gui.widgets.IRecipeWidget;
import mezz.jei.api.gui.widgets.ITextWidget;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.ingredients.subtypes.ISubtypeInterpreter;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;
import mezz.jei.api.registration.ISubtypeRegistration;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class JeiRunner {
    private JeiRunner() {
    }

    public static void main(String[] args) throws IOException {
        run(System.out);
    }

    /** Finds every @JeiPlugin class on the class path, runs it and prints what it registered. */
    public static void run(PrintStream out) throws IOException {
        List<Class<?>> plugins = findPlugins();
        out.println("[jei] found " + plugins.size() + " plugin(s)");
        for (Class<?> type : plugins) {
            Recorder recorder = new Recorder();
            IModPlugin plugin;
            try {
                var ctor = type.getDeclaredConstructor();
                ctor.setAccessible(true);
                plugin = (IModPlugin) ctor.newInstance();
            } catch (ReflectiveOperationException | RuntimeException e) {
                out.println("[jei] " + type.getName() + ": cannot construct: " + e);
                continue;
            }
            out.println("[jei] plugin " + plugin.getPluginUid() + " (" + type.getName() + ")");
            step(out, "registerItemSubtypes", () -> plugin.registerItemSubtypes(recorder));
            step(out, "registerCategories", () -> plugin.registerCategories(recorder));
            step(out, "registerRecipes", () -> plugin.registerRecipes(recorder));
            step(out, "registerRecipeCatalysts", () -> plugin.registerRecipeCatalysts(recorder));
            recorder.print(out);
        }
    }

    private static void step(PrintStream out, String name, Runnable step) {
        try {
            step.run();
        } catch (RuntimeException e) {
            out.println("[jei]   " + name + " failed: " + e);
        }
    }

    private static List<Class<?>> findPlugins() throws IOException {
        byte[] marker = ("L" + JeiPlugin.class.getName().replace('.', '/') + ";").getBytes(StandardCharsets.UTF_8);
        List<Class<?>> found = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            Path root = Path.of(entry);
            if (Files.isDirectory(root)) {
                scan(root, marker, found);
            } else if (entry.endsWith(".jar") && Files.isRegularFile(root)) {
                try (FileSystem jar = FileSystems.newFileSystem(URI.create("jar:" + root.toUri()), Map.of())) {
                    scan(jar.getPath("/"), marker, found);
                }
            }
        }
        return found;
    }

    private static void scan(Path root, byte[] marker, List<Class<?>> found) throws IOException {
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".class"))::iterator) {
                if (!contains(Files.readAllBytes(file), marker)) {
                    continue;
                }
                String name = root.relativize(file).toString().replace(File.separatorChar, '.').replace('/', '.')
                        .replaceAll("\\.class$", "");
                try {
                    Class<?> type = Class.forName(name, false, JeiRunner.class.getClassLoader());
                    if (type.isAnnotationPresent(JeiPlugin.class) && IModPlugin.class.isAssignableFrom(type)) {
                        found.add(type);
                    }
                } catch (ClassNotFoundException | LinkageError e) {
                    // not loadable here; skipped
                }
            }
        }
    }

    private static boolean contains(byte[] data, byte[] marker) {
        outer:
        for (int i = 0; i + marker.length <= data.length; i++) {
            for (int j = 0; j < marker.length; j++) {
                if (data[i + j] != marker[j]) {
                    continue outer;
                }
            }
            return true;
        }
        return false;
    }

    static String name(ItemStack stack) {
        return stack.isEmpty() ? "empty" : stack.getCount() + "x " + BuiltInRegistries.ITEM.getKey(stack.getItem());
    }

    /** Records everything a plugin registers. */
    private static final class Recorder implements ISubtypeRegistration, IRecipeCategoryRegistration,
            IRecipeRegistration, IRecipeCatalystRegistration, IJeiHelpers, IGuiHelper {
        private final List<Item> subtypes = new ArrayList<>();
        private final List<IRecipeCategory<?>> categories = new ArrayList<>();
        private final Map<RecipeType<?>, List<?>> recipes = new LinkedHashMap<>();
        private final Map<ItemStack, Integer> info = new LinkedHashMap<>();
        private final List<String> catalysts = new ArrayList<>();

        /**
         * Only the item is kept. The interpreter is never asked for subtype data, so stacks are
         * not told apart as they would be in JEI.
         */
        @Override
        public void registerSubtypeInterpreter(Item item, ISubtypeInterpreter<ItemStack> interpreter) {
            subtypes.add(item);
        }

        @Override
        public void addRecipeCategories(IRecipeCategory<?>... recipeCategories) {
            categories.addAll(List.of(recipeCategories));
        }

        @Override
        public <T> void addRecipes(RecipeType<T> recipeType, List<T> list) {
            @SuppressWarnings("unchecked")
            List<T> existing = (List<T>) recipes.computeIfAbsent(recipeType, k -> new ArrayList<T>());
            existing.addAll(list);
        }

        @Override
        public void addItemStackInfo(ItemStack stack, Component... descriptionComponents) {
            // Keeps only how many components were given, not their text, which JEI would show on
            // the item's info page.
            info.put(stack, descriptionComponents.length);
        }

        @Override
        public void addItemStackInfo(List<ItemStack> stacks, Component... descriptionComponents) {
            for (ItemStack stack : stacks) {
                addItemStackInfo(stack, descriptionComponents);
            }
        }

        @Override
        public void addRecipeCatalyst(ItemStack catalyst, RecipeType<?>... recipeTypes) {
            for (RecipeType<?> type : recipeTypes) {
                catalysts.add(name(catalyst) + " -> " + type.getUid());
            }
        }

        @Override
        public IJeiHelpers getJeiHelpers() {
            return this;
        }

        @Override
        public IGuiHelper getGuiHelper() {
            return this;
        }

        @Override
        public IDrawable createDrawableItemStack(ItemStack stack) {
            return new IDrawable() {
                @Override
                public int getWidth() {
                    return 16;
                }

                @Override
                public int getHeight() {
                    return 16;
                }

                @Override
                public void draw(GuiGraphics guiGraphics, int xOffset, int yOffset) {
                    guiGraphics.renderItem(stack, xOffset, yOffset);
                }

                @Override
                public String toString() {
                    return name(stack);
                }
            };
        }

        void print(PrintStream out) {
            if (!subtypes.isEmpty()) {
                out.println("[jei]   subtype interpreters: " + subtypes.stream()
                        .map(i -> String.valueOf(BuiltInRegistries.ITEM.getKey(i))).toList());
            }
            for (IRecipeCategory<?> category : categories) {
                out.println("[jei]   category " + category.getRecipeType().getUid() + " \""
                        + category.getTitle().getString() + "\" " + category.getWidth() + "x" + category.getHeight()
                        + ", icon " + category.getIcon());
            }
            for (Map.Entry<RecipeType<?>, List<?>> e : recipes.entrySet()) {
                String layout = layOut(e.getKey(), e.getValue());
                out.println("[jei]   recipes " + e.getKey().getUid() + ": " + e.getValue().size() + layout);
            }
            if (!info.isEmpty()) {
                out.println("[jei]   info pages: " + info.size() + " (" + info.entrySet().stream()
                        .map(e -> name(e.getKey()) + ": " + e.getValue() + " line(s)").limit(3).toList()
                        + (info.size() > 3 ? " ..." : "") + ")");
            }
            for (String catalyst : catalysts) {
                out.println("[jei]   catalyst " + catalyst);
            }
        }

        /** Lays every recipe out with its category, if one was registered for the type; sums what was placed. */
        @SuppressWarnings("unchecked")
        private <T> String layOut(RecipeType<?> type, List<?> list) {
            IRecipeCategory<T> category = null;
            for (IRecipeCategory<?> c : categories) {
                if (c.getRecipeType().equals(type)) {
                    category = (IRecipeCategory<T>) c;
                }
            }
            if (category == null) {
                return " (no category)";
            }
            Layout layout = new Layout();
            try {
                for (Object recipe : list) {
                    category.setRecipe(layout, (T) recipe, IFocusGroup.EMPTY);
                    category.createRecipeExtras(layout, (T) recipe, IFocusGroup.EMPTY);
                }
            } catch (RuntimeException ex) {
                return ", layout failed: " + ex;
            }
            return ", laid out: " + layout.slots.size() + " slot(s), " + layout.stacks + " stack(s), "
                    + layout.texts + " text(s), " + layout.widgets + " widget(s)";
        }
    }

    /** Records the slots, texts and widgets of recipe layouts. */
    private static final class Layout implements IRecipeLayoutBuilder, IRecipeExtrasBuilder {
        final List<Slot> slots = new ArrayList<>();
        int stacks;
        int texts;
        int widgets;

        @Override
        public IRecipeSlotBuilder addSlot(RecipeIngredientRole role, int x, int y) {
            Slot slot = new Slot(this, role, x, y);
            slots.add(slot);
            return slot;
        }

        @Override
        public IPlaceable<?> addRecipeArrowWidget() {
            widgets++;
            return new Text();
        }

        @Override
        public IPlaceable<?> addRecipePlusSignWidget() {
            widgets++;
            return new Text();
        }

        @Override
        public ITextWidget addText(FormattedText text, int maxWidth, int maxHeight) {
            texts++;
            return new Text();
        }

        @Override
        public ITextWidget addText(List<FormattedText> text, int maxWidth, int maxHeight) {
            texts += text.size();
            return new Text();
        }

        @Override
        public void addWidget(IRecipeWidget widget) {
            widgets++;
        }

        /**
         * Input handlers are dropped and not counted, while JEI keeps them so they can receive
         * clicks and keys inside the recipe.
         */
        @Override
        public void addInputHandler(IJeiInputHandler inputHandler) {
        }
    }

    /**
     * Unlike JEI's slot builder, setStandardSlotBackground, setOutputSlotBackground and
     * setSlotName record nothing here, so a layout prints the same with or without them.
     */
    private static final class Slot implements IRecipeSlotBuilder, IRecipeSlotView {
        private final Layout layout;
        private final RecipeIngredientRole role;
        private int x;
        private int y;
        private final List<ItemStack> stacks = new ArrayList<>();
        private final List<IRecipeSlotRichTooltipCallback> tooltips = new ArrayList<>();

        Slot(Layout layout, RecipeIngredientRole role, int x, int y) {
            this.layout = layout;
            this.role = role;
            this.x = x;
            this.y = y;
        }

        @Override
        public IRecipeSlotBuilder addItemStack(ItemStack stack) {
            stacks.add(stack);
            layout.stacks++;
            return this;
        }

        @Override
        public IRecipeSlotBuilder addItemStacks(List<ItemStack> list) {
            list.forEach(this::addItemStack);
            return this;
        }

        @Override
        public IRecipeSlotBuilder setStandardSlotBackground() {
            return this;
        }

        @Override
        public IRecipeSlotBuilder setOutputSlotBackground() {
            return this;
        }

        @Override
        public IRecipeSlotBuilder addRichTooltipCallback(IRecipeSlotRichTooltipCallback callback) {
            tooltips.add(callback);
            return this;
        }

        @Override
        public IRecipeSlotBuilder setSlotName(String name) {
            return this;
        }

        @Override
        public IRecipeSlotBuilder setPosition(int x, int y) {
            this.x = x;
            this.y = y;
            return this;
        }

        @Override
        public int getX() {
            return x;
        }

        @Override
        public int getY() {
            return y;
        }

        @Override
        public RecipeIngredientRole getRole() {
            return role;
        }

        @Override
        public List<ItemStack> getItemStacks() {
            return stacks;
        }

        /** The tooltip lines the callbacks add. */
        List<FormattedText> tooltip() {
            List<FormattedText> lines = new ArrayList<>();
            ITooltipBuilder builder = new ITooltipBuilder() {
                @Override
                public void add(FormattedText line) {
                    lines.add(line);
                }

                @Override
                public void addAll(Collection<? extends FormattedText> more) {
                    lines.addAll(more);
                }
            };
            tooltips.forEach(t -> t.onRichTooltip(this, builder));
            return lines;
        }
    }

    /**
     * Alignment, color, shadow and line spacing are all dropped. Arrow and plus-sign widgets come
     * back as this same type instead of JEI's own widgets.
     */
    private static final class Text implements ITextWidget {
        private int x;
        private int y;

        @Override
        public ITextWidget setPosition(int x, int y) {
            this.x = x;
            this.y = y;
            return this;
        }

        @Override
        public int getX() {
            return x;
        }

        @Override
        public int getY() {
            return y;
        }

        @Override
        public ITextWidget setTextAlignment(HorizontalAlignment alignment) {
            return this;
        }

        @Override
        public ITextWidget setColor(int color) {
            return this;
        }

        @Override
        public ITextWidget setShadow(boolean shadow) {
            return this;
        }

        @Override
        public ITextWidget setLineSpacing(int spacing) {
            return this;
        }
    }
}
