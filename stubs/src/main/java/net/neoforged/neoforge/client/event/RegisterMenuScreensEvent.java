// Stand-in for NeoForge's RegisterMenuScreensEvent: collects which screen opens for each menu type.
package net.neoforged.neoforge.client.event;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterMenuScreensEvent extends Event implements IModBusEvent {
    /**
     * Builds the screen of a menu. (Its result is only bounded by Screen, so that a plain lambda can be inferred;
     * the screens the mod builds are menu screens.)
     */
    @FunctionalInterface
    public interface ScreenConstructor<M extends AbstractContainerMenu, U extends Screen> {
        U create(M menu, Inventory inventory, Component title);
    }

    private final Map<MenuType<?>, ScreenConstructor<?, ?>> screens = new LinkedHashMap<>();

    public RegisterMenuScreensEvent() {
    }

    /** Keeps the constructor and registers it with the client's MenuScreens. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public <M extends AbstractContainerMenu, U extends Screen> void register(MenuType<? extends M> menuType,
                                                                           ScreenConstructor<M, U> screenConstructor) {
        if (screens.containsKey(menuType)) {
            throw new IllegalStateException("Duplicate attempt to register a screen for " + menuType);
        }
        screens.put(menuType, screenConstructor);
        MenuScreens.ScreenConstructor raw = (menu, inventory, title) -> screenConstructor.create((M) menu, inventory, title);
        MenuScreens.register((MenuType) menuType, raw);
    }

    public Map<MenuType<?>, ScreenConstructor<?, ?>> getScreens() {
        return Collections.unmodifiableMap(screens);
    }
}
