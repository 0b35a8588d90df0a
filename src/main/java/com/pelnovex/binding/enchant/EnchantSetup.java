package com.pelnovex.binding.enchant;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.storage.loot.functions.LootItemFunctionType;
import net.minecraft.world.level.storage.loot.predicates.LootItemConditionType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Wires up everything the enchantment half of the mod needs — loot functions and conditions, the knowledge
 * attachment, network payloads, event handlers and the command.
 */
public final class EnchantSetup {

    private EnchantSetup() {}

    /*
     * The tomes' spell is rolled by a loot function. See EldritchBookFunction.
     */
    public static final DeferredRegister<LootItemFunctionType<?>> LOOT_FUNCTIONS =
            DeferredRegister.create(Registries.LOOT_FUNCTION_TYPE, "binding");

    /**
     * Loot condition types under the "binding" namespace. OPEN_EYE lives here.
     */
    public static final DeferredRegister<LootItemConditionType> LOOT_CONDITIONS =
            DeferredRegister.create(Registries.LOOT_CONDITION_TYPE, "binding");

    public static final DeferredHolder<LootItemFunctionType<?>, LootItemFunctionType<EldritchBookFunction>> ELDRITCH_BOOK =
            LOOT_FUNCTIONS.register("eldritch_book", () -> new LootItemFunctionType<>(EldritchBookFunction.CODEC));

    /**
     * Loot condition that holds only while the eye is open. See {@link OpenEyeCondition}.
     */
    public static final DeferredHolder<LootItemConditionType, LootItemConditionType> OPEN_EYE =
            LOOT_CONDITIONS.register("open_eye", () -> new LootItemConditionType(OpenEyeCondition.CODEC));

    /**
     * Registers the deferred registers and payloads on the mod bus, and the spell handlers and command on the game bus.
     */
    public static void init(IEventBus modEventBus) {
        // These deferred registers must be on the mod bus before the registry events fire.
        // Otherwise their entries are never added.
        LOOT_FUNCTIONS.register(modEventBus);
        LOOT_CONDITIONS.register(modEventBus);
        Knowing.ATTACHMENTS.register(modEventBus);
        // Payloads are registered through a mod bus event, not on the game bus.
        modEventBus.addListener(EnchantSetup::registerPayloads);

        // These are registered as instances because their @SubscribeEvent handlers are instance
        // methods.
        NeoForge.EVENT_BUS.register(new Blades());
        NeoForge.EVENT_BUS.register(new Bows());
        NeoForge.EVENT_BUS.register(new Tools());
        NeoForge.EVENT_BUS.register(new Armour());
        NeoForge.EVENT_BUS.register(new Deepline());
        NeoForge.EVENT_BUS.register(new Knowing());
        NeoForge.EVENT_BUS.register(new Roused());
        // The command is added on the game bus whenever commands are registered.
        NeoForge.EVENT_BUS.addListener(EldritchCommand::register);
    }

    /** Known-spell sync (clientbound) and bind requests (serverbound). */
    private static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // Both payloads are registered under version "1", so client and server must agree on it to
        // connect.
        event.registrar("1")
                .playToClient(EldritchKnownPayload.TYPE, EldritchKnownPayload.STREAM_CODEC, EldritchKnownPayload::handle)
                .playToServer(EldritchBindPayload.TYPE, EldritchBindPayload.STREAM_CODEC, EldritchBindPayload::handle);
    }
}
