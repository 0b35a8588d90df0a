/*
 * Supplies the worn models for three armour sets through NeoForge client item extensions.
 * registerLayers registers each set's outer and inner mesh suppliers under binding:<set>_armor,
 * and registerClientExtensions attaches each look to its set's four items. The shells are baked
 * from those layers, so the layers must be registered before any piece renders. For each render,
 * getHumanoidArmorModel picks a shell by slot, bakes it on first request and prepares it against
 * the vanilla model, and setupModelAnimations then animates that same shell. Each look keeps one
 * baked model per shell and shares it across every wearer and slot.
 */
package com.pelnovex.binding.spoils.client.armor;

import com.pelnovex.binding.spoils.SpoilsItems;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

/**
 * What an armour set looks like on a body: an outer and an inner shell, and
 * the hooks that register them.
 *
 * <p>The set's items get this look as their client extensions; leggings use
 * the inner shell, every other slot the outer one, and the returned model is
 * animated by its parts.
 */
public final class SpoilArmorLook implements IClientItemExtensions {

    /**
     * The mesh suppliers are method references, so each mesh is built only when the layer system
     * calls them.
     */
    public static final SpoilArmorLook IRISGLASS = new SpoilArmorLook("irisglass",
            IrisglassArmorMesh::outer, IrisglassArmorMesh::inner,
            IrisglassArmorMesh.OUTER_PARTS, IrisglassArmorMesh.INNER_PARTS);

    public static final SpoilArmorLook FATHOM = new SpoilArmorLook("fathom",
            FathomArmorMesh::outer, FathomArmorMesh::inner,
            FathomArmorMesh.OUTER_PARTS, FathomArmorMesh.INNER_PARTS);

    public static final SpoilArmorLook HEARTSTRING = new SpoilArmorLook("heartstring",
            HeartstringArmorMesh::outer, HeartstringArmorMesh::inner,
            HeartstringArmorMesh.OUTER_PARTS, HeartstringArmorMesh.INNER_PARTS);

    /**
     * Both locations share the id binding:<set>_armor and differ only by the layer name, "outer"
     * or "inner".
     */
    private final ModelLayerLocation outerLayer;
    private final ModelLayerLocation innerLayer;
    private final Supplier<LayerDefinition> outerMesh;
    private final Supplier<LayerDefinition> innerMesh;
    private final SpoilArmorModel.Parts outerParts;
    private final SpoilArmorModel.Parts innerParts;

    // Baked on first use, once the entity models are loaded.
    private SpoilArmorModel outer;
    private SpoilArmorModel inner;

    private SpoilArmorLook(String set, Supplier<LayerDefinition> outerMesh,
                           Supplier<LayerDefinition> innerMesh,
                           SpoilArmorModel.Parts outerParts, SpoilArmorModel.Parts innerParts) {
        // For example, "irisglass" gives binding:irisglass_armor, with layers
        // binding:irisglass_armor#outer and #inner.
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("binding", set + "_armor");
        this.outerLayer = new ModelLayerLocation(id, "outer");
        this.innerLayer = new ModelLayerLocation(id, "inner");
        this.outerMesh = outerMesh;
        this.innerMesh = innerMesh;
        this.outerParts = outerParts;
        this.innerParts = innerParts;
    }

    public static void registerLayers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        // A look missing from this array has no layers registered, so its later bakeLayer call has
        // nothing to bake.
        for (SpoilArmorLook look : new SpoilArmorLook[] { IRISGLASS, FATHOM, HEARTSTRING }) {
            event.registerLayerDefinition(look.outerLayer, look.outerMesh);
            event.registerLayerDefinition(look.innerLayer, look.innerMesh);
        }
    }

    public static void registerClientExtensions(RegisterClientExtensionsEvent event) {
        // Each call binds one look to all four of a set's items. The slot choice in
        // getHumanoidArmorModel then gives the leggings the inner shell and the other three pieces
        // the outer one.
        event.registerItem(IRISGLASS,
                new Item[] { SpoilsItems.IRISGLASS_HELMET.get(), SpoilsItems.IRISGLASS_CHESTPLATE.get(),
                SpoilsItems.IRISGLASS_LEGGINGS.get(), SpoilsItems.IRISGLASS_BOOTS.get() });
        event.registerItem(FATHOM,
                new Item[] { SpoilsItems.FATHOM_HELMET.get(), SpoilsItems.FATHOM_CHESTPLATE.get(),
                SpoilsItems.FATHOM_LEGGINGS.get(), SpoilsItems.FATHOM_BOOTS.get() });
        event.registerItem(HEARTSTRING,
                new Item[] { SpoilsItems.HEARTSTRING_HELMET.get(), SpoilsItems.HEARTSTRING_CHESTPLATE.get(),
                SpoilsItems.HEARTSTRING_LEGGINGS.get(), SpoilsItems.HEARTSTRING_BOOTS.get() });
    }

    @Override
    public HumanoidModel<?> getHumanoidArmorModel(LivingEntity livingEntity, ItemStack stack,
                                                  EquipmentSlot slot, HumanoidModel<?> original) {
        // Leggings get the inner shell, while a helmet, chestplate or boots get the outer one.
        SpoilArmorModel shell = slot == EquipmentSlot.LEGS ? inner() : outer();
        // The shell instance is shared, so it is prepared again on every request for the current
        // slot and vanilla model before being returned.
        shell.prepare(slot, original);
        return shell;
    }

    @Override
    public void setupModelAnimations(LivingEntity entity, ItemStack stack, EquipmentSlot slot,
                                     Model model, float limbSwing, float limbSwingAmount,
                                     float partialTick, float ageInTicks,
                                     float netHeadYaw, float headPitch) {
        // Only models built by this class are animated. Any other model passed in is left
        // untouched.
        if (model instanceof SpoilArmorModel shell) {
            shell.animate(entity, limbSwing, limbSwingAmount, ageInTicks);
        }
    }

    /**
     * The first call bakes and caches the model, and later calls return the same instance. inner()
     * follows the same pattern for the inner layer.
     */
    private SpoilArmorModel outer() {
        if (outer == null) {
            outer = new SpoilArmorModel(
                    Minecraft.getInstance().getEntityModels().bakeLayer(outerLayer), outerParts);
        }
        return outer;
    }

    private SpoilArmorModel inner() {
        if (inner == null) {
            inner = new SpoilArmorModel(
                    Minecraft.getInstance().getEntityModels().bakeLayer(innerLayer), innerParts);
        }
        return inner;
    }
}
