/*
 * Themed armour packs that each replace the armour model of their four items with a custom model
 * built from their own mesh layers. registerLayers registers every pack's outer and inner layer
 * definitions, and registerClientExtensions attaches each pack to its helmet, chestplate, leggings
 * and boots. When such an item is rendered, getHumanoidArmorModel picks the pack's inner or outer
 * model, builds it on first use, prepares it for the slot and returns it. setupModelAnimations
 * then animates that model. The layers must be registered before the first model is baked from
 * them.
 */
package com.pelnovex.binding.armorlook.client;

import com.pelnovex.binding.registry.ModItems;
import com.pelnovex.binding.viscera.gear.GearItems;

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
 * One themed armour pack: its outer/inner mesh layers and part rules. The models are
 * baked lazily and handed to the renderer as the armour model for the pack's items;
 * each pack only differs in which mesh gets baked and which items it is registered for.
 */
public final class ArmorLook implements IClientItemExtensions {

    /**
     * Method references defer building each mesh until the layer registry asks for it, rather than
     * building it while the class loads.
     */
    public static final ArmorLook SIGILITE = new ArmorLook(
            "sigilite",
            SigiliteArmorMesh::outer,
            SigiliteArmorMesh::inner,
            SigiliteArmorMesh.OUTER_PARTS,
            SigiliteArmorMesh.INNER_PARTS);

    public static final ArmorLook CLOUD_RESIN = new ArmorLook(
            "cloud_resin",
            CloudResinArmorMesh::outer,
            CloudResinArmorMesh::inner,
            CloudResinArmorMesh.OUTER_PARTS,
            CloudResinArmorMesh.INNER_PARTS);

    public static final ArmorLook ICHORITE = new ArmorLook(
            "ichorite",
            IchoriteArmorMesh::outer,
            IchoriteArmorMesh::inner,
            IchoriteArmorMesh.OUTER_PARTS,
            IchoriteArmorMesh.INNER_PARTS);

    public static final ArmorLook CRUORITE = new ArmorLook(
            "cruorite",
            CruoriteArmorMesh::outer,
            CruoriteArmorMesh::inner,
            CruoriteArmorMesh.OUTER_PARTS,
            CruoriteArmorMesh.INNER_PARTS);

    public static final ArmorLook MAW_HIDE = new ArmorLook(
            "maw_hide",
            MawHideArmorMesh::outer,
            MawHideArmorMesh::inner,
            MawHideArmorMesh.OUTER_PARTS,
            MawHideArmorMesh.INNER_PARTS);

    /**
     * registerLayers walks only this array, so a pack left out of it gets no layer definitions
     * registered.
     */
    private static final ArmorLook[] ALL = {
            SIGILITE, CLOUD_RESIN, ICHORITE, CRUORITE, MAW_HIDE
    };

    private final ModelLayerLocation outerLayer;
    private final ModelLayerLocation innerLayer;
    private final Supplier<LayerDefinition> outerMesh;
    private final Supplier<LayerDefinition> innerMesh;
    /**
     * Part rules passed unchanged into each baked model, one set for the outer mesh and one for
     * the inner.
     */
    private final LookArmorModel.Parts outerParts;
    private final LookArmorModel.Parts innerParts;

    /**
     * Built on first request and then kept, so one model per layer serves every wearer and stack
     * of this pack.
     */
    private LookArmorModel outer;
    private LookArmorModel inner;

    private ArmorLook(String set,
                      Supplier<LayerDefinition> outerMesh,
                      Supplier<LayerDefinition> innerMesh,
                      LookArmorModel.Parts outerParts,
                      LookArmorModel.Parts innerParts) {
        // For the set name "sigilite" the id is binding:sigilite_armor, giving the layers
        // binding:sigilite_armor#outer and binding:sigilite_armor#inner.
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("binding", set + "_armor");
        this.outerLayer = new ModelLayerLocation(id, "outer");
        this.innerLayer = new ModelLayerLocation(id, "inner");
        this.outerMesh = outerMesh;
        this.innerMesh = innerMesh;
        this.outerParts = outerParts;
        this.innerParts = innerParts;
    }

    static void registerLayers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        for (ArmorLook look : ALL) {
            event.registerLayerDefinition(look.outerLayer, look.outerMesh);
            event.registerLayerDefinition(look.innerLayer, look.innerMesh);
        }
    }

    /**
     * Calls get() on each item, so every listed item must already be registered when this event
     * fires; Cruorite's items come from GearItems, the others from ModItems.
     */
    static void registerClientExtensions(RegisterClientExtensionsEvent event) {
        event.registerItem(SIGILITE,
                ModItems.SIGILITE_HELMET.get(),
                ModItems.SIGILITE_CHESTPLATE.get(),
                ModItems.SIGILITE_LEGGINGS.get(),
                ModItems.SIGILITE_BOOTS.get());

        event.registerItem(CLOUD_RESIN,
                ModItems.CLOUD_RESIN_HELMET.get(),
                ModItems.CLOUD_RESIN_CHESTPLATE.get(),
                ModItems.CLOUD_RESIN_LEGGINGS.get(),
                ModItems.CLOUD_RESIN_BOOTS.get());

        event.registerItem(ICHORITE,
                ModItems.ICHORITE_HELMET.get(),
                ModItems.ICHORITE_CHESTPLATE.get(),
                ModItems.ICHORITE_LEGGINGS.get(),
                ModItems.ICHORITE_BOOTS.get());

        event.registerItem(CRUORITE,
                GearItems.CRUORITE_HELMET.get(),
                GearItems.CRUORITE_CHESTPLATE.get(),
                GearItems.CRUORITE_LEGGINGS.get(),
                GearItems.CRUORITE_BOOTS.get());

        event.registerItem(MAW_HIDE,
                ModItems.MAW_HIDE_HELMET.get(),
                ModItems.MAW_HIDE_CHESTPLATE.get(),
                ModItems.MAW_HIDE_LEGGINGS.get(),
                ModItems.MAW_HIDE_BOOTS.get());
    }

    @Override
    public HumanoidModel<?> getHumanoidArmorModel(LivingEntity wearer, ItemStack stack, EquipmentSlot slot,
                                                  HumanoidModel<?> original) {
        // Only the LEGS slot uses the inner model; HEAD, CHEST and FEET all share the outer model,
        // so boots and a helmet get the same instance.
        LookArmorModel model = slot == EquipmentSlot.LEGS ? inner() : outer();
        // Because the model is shared, it has to be set up again from the slot and the original
        // model on every call before it is returned.
        model.prepare(slot, original);
        return model;
    }

    @Override
    public void setupModelAnimations(LivingEntity wearer, ItemStack stack, EquipmentSlot slot, Model model,
                                     float limbSwing, float limbSwingAmount, float partialTick,
                                     float ageInTicks, float netHeadYaw, float headPitch) {
        // Only models from this pack get the limb swing and age values; any other model type
        // passed in is left untouched.
        if (model instanceof LookArmorModel armour) {
            armour.animate(wearer, limbSwing, limbSwingAmount, ageInTicks);
        }
    }

    private LookArmorModel outer() {
        if (outer == null) {
            // Bakes from the game's entity model set, so the first call must come after the layer
            // registered in registerLayers is available.
            outer = new LookArmorModel(Minecraft.getInstance().getEntityModels().bakeLayer(outerLayer), outerParts);
        }
        return outer;
    }

    private LookArmorModel inner() {
        if (inner == null) {
            inner = new LookArmorModel(Minecraft.getInstance().getEntityModels().bakeLayer(innerLayer), innerParts);
        }
        return inner;
    }
}
