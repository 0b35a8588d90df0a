package com.pelnovex.binding.compat;

import com.pelnovex.binding.BindingMod;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.living.LivingEvent;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * The only class that touches Curios.
 *
 * <p>This class never names a Curios type, and every call goes through reflection.
 * When Curios is missing, {@link #isLoaded()} is false and the lookups here turn
 * into no-ops.
 *
 * <p>If a lookup fails at runtime, the failure is caught here, logged, and the
 * integration turns itself off.
 */
public final class CuriosCompat {

    private static final String API = "top.theillusivec4.curios.api.CuriosApi";
    private static final String HANDLER = "top.theillusivec4.curios.api.type.capability.ICuriosItemHandler";
    private static final String CAN_UNEQUIP = "top.theillusivec4.curios.api.event.CurioCanUnequipEvent";
    private static final String RENDERER = "top.theillusivec4.curios.api.client.ICurioRenderer";
    private static final String RENDERERS = "top.theillusivec4.curios.api.client.CuriosRendererRegistry";

    /**
     * Null means not yet checked. Once set, the value stays for the rest of the run, and disable()
     * can only turn it to false.
     */
    private static Boolean loaded;

    // Filled in on first use.
    private static Method getInventory;    // CuriosApi.getCuriosInventory(LivingEntity) -> Optional
    private static Method findFirstCurio;  // ICuriosItemHandler.findFirstCurio(Item) -> Optional<SlotResult>
    private static Method slotResultStack; // SlotResult.stack() -> ItemStack
    private static Method getEquippedCurios;
    private static Method slotEntity;      // SlotContext.entity() -> LivingEntity

    private static boolean guardFailed;

    private CuriosCompat() {
    }

    /** Whether Curios is present. Every other method no-ops if this is false. */
    public static boolean isLoaded() {
        if (loaded == null) {
            // ModList.get() can be null this early. If so, false is cached and Curios stays off
            // even if it loads later.
            loaded = ModList.get() != null && ModList.get().isLoaded("curios");
        }
        return loaded;
    }

    /** Whether an entity is wearing an item in any of their Curios slots. */
    public static boolean isEquipped(LivingEntity entity, Item item) {
        return findEquipped(entity, item) != null;
    }

    /** The item an entity is wearing in some slot, or null if they aren't wearing it. */
    public static @Nullable ItemStack findEquipped(LivingEntity entity, Item item) {
        if (!isLoaded()) return null;

        try {
            Object inventory = inventory(entity);
            if (inventory == null) return null;

            if (findFirstCurio == null) {
                // Resolved lazily, so Curios classes are only loaded once Curios is known to be
                // present.
                findFirstCurio = Class.forName(HANDLER).getMethod("findFirstCurio", Item.class);
            }

            Optional<?> result = (Optional<?>) findFirstCurio.invoke(inventory, item);
            // An empty result means the item isn't worn.
            if (result.isEmpty()) return null;

            Object slotResult = result.get();
            if (slotResultStack == null) {
                // Looked up on the runtime class of the first result, then reused for all later
                // results.
                slotResultStack = slotResult.getClass().getMethod("stack");
            }
            return (ItemStack) slotResultStack.invoke(slotResult);
        } catch (ReflectiveOperationException | ClassCastException e) {
            disable(e);
            return null;
        }
    }

    /** Everything an entity is wearing, in every slot. */
    public static List<ItemStack> equipped(LivingEntity entity) {
        if (!isLoaded()) return List.of();

        try {
            Object inventory = inventory(entity);
            if (inventory == null) return List.of();

            if (getEquippedCurios == null) {
                getEquippedCurios = Class.forName(HANDLER).getMethod("getEquippedCurios");
            }

            // If the handler isn't an IItemHandler, the ClassCastException disables the
            // integration.
            IItemHandler slots = (IItemHandler) getEquippedCurios.invoke(inventory);
            List<ItemStack> worn = new ArrayList<>();
            for (int i = 0; i < slots.getSlots(); i++) {
                ItemStack stack = slots.getStackInSlot(i);
                // Only filled slots are kept. Five slots with two items give a list of two.
                if (!stack.isEmpty()) worn.add(stack);
            }
            return worn;
        } catch (ReflectiveOperationException | ClassCastException e) {
            disable(e);
            return List.of();
        }
    }

    /**
     * Refuse Curios unequips of any stack the given test says no to.
     *
     * @param refuse given the entity and the stack being unequipped; true blocks it
     */
    public static void guardUnequip(BiPredicate<LivingEntity, ItemStack> refuse) {
        if (!isLoaded()) return;

        try {
            Class<?> type = Class.forName(CAN_UNEQUIP);
            Method getStack = type.getMethod("getStack");
            Method setResult = type.getMethod("setUnequipResult", TriState.class);

            // asSubclass throws ClassCastException if the event isn't a LivingEvent, which the
            // outer catch handles.
            listen(type.asSubclass(LivingEvent.class), (LivingEvent e) -> {
                // This flag is separate from loaded. A broken guard stays registered but does
                // nothing, while the other lookups keep working.
                if (guardFailed) return;

                try {
                    if (refuse.test(e.getEntity(), (ItemStack) getStack.invoke(e))) {
                        // Only refusals are written. Otherwise the result is left as it was, so
                        // other listeners' decisions stand.
                        setResult.invoke(e, TriState.FALSE);
                    }
                } catch (ReflectiveOperationException | ClassCastException err) {
                    // A broken guard turns itself off instead of failing on every unequip.
                    guardFailed = true;
                    BindingMod.LOGGER.warn("Curios unequip guard failed, turning it off: {}",
                            err.toString());
                }
            });
        } catch (ReflectiveOperationException | ClassCastException e) {
            // A failure here only means no guard is installed. The rest of the integration stays
            // on.
            BindingMod.LOGGER.warn("Couldn't listen for Curios unequips: {}", e.toString());
        }
    }

    /**
     * Give Curios a renderer for an item.
     *
     * @param render called with Curios' render arguments
     */
    public static void renderCurio(Item item, Consumer<Object[]> render) {
        if (!isLoaded()) return;

        try {
            Class<?> type = Class.forName(RENDERER);

            // Proxy for ICurioRenderer that forwards render calls.
            Object renderer = Proxy.newProxyInstance(type.getClassLoader(),
                    new Class<?>[]{ type },
                    (proxy, method, args) -> switch (method.getName()) {
                        case "render" -> { render.accept(args); yield null; }
                        // Identity hash and equality let the proxy behave like a plain object as a
                        // map key.
                        case "hashCode" -> System.identityHashCode(proxy);
                        case "equals" -> proxy == args[0];
                        case "toString" -> "binding curio renderer for " + item;
                        // Any other interface method gets null.
                        default -> null;
                    });

            // Always hands back the same proxy instance.
            Supplier<Object> supplier = () -> renderer;
            Class.forName(RENDERERS)
                    .getMethod("register", Item.class, Supplier.class)
                    .invoke(null, item, supplier);
        } catch (ReflectiveOperationException | IllegalArgumentException e) {
            // Not fatal; the item just gets no renderer.
            BindingMod.LOGGER.warn("Couldn't give Curios a renderer for {}: {}", item, e.toString());
        }
    }

    /**
     * The entity wearing whatever a slot context is talking about.
     */
    public static @Nullable LivingEntity wearer(Object slotContext) {
        try {
            if (slotEntity == null) {
                // The method is taken from the first context's class and reused. Unlike the other
                // lookups, this one neither checks isLoaded() nor disables the integration on
                // failure. It just returns null.
                slotEntity = slotContext.getClass().getMethod("entity");
            }
            return (LivingEntity) slotEntity.invoke(slotContext);
        } catch (ReflectiveOperationException | ClassCastException e) {
            return null;
        }
    }

    /**
     * Subscribe to an event class that is only known at runtime.
     */
    private static <T extends LivingEvent> void listen(Class<T> type, Consumer<LivingEvent> action) {
        // The false argument means cancelled events never reach the listener.
        NeoForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, type, action::accept);
    }

    private static @Nullable Object inventory(LivingEntity entity) throws ReflectiveOperationException {
        if (getInventory == null) {
            getInventory = Class.forName(API).getMethod("getCuriosInventory", LivingEntity.class);
        }
        // The method is static, so the receiver is null.
        Optional<?> handler = (Optional<?>) getInventory.invoke(null, entity);
        return handler.orElse(null);
    }

    private static void disable(Exception e) {
        BindingMod.LOGGER.warn("Curios integration failed, disabling it: {}", e.toString());
        // From here on isLoaded() is false, so every lookup no-ops. An unequip listener that is
        // already registered keeps running under its own guardFailed flag.
        loaded = Boolean.FALSE;
    }
}
