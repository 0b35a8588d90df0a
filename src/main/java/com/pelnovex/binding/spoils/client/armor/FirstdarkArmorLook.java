/*
 * Gives the four firstdark armour items their client look. registerLayers hands the game two mesh
 * layers built by FirstdarkArmorMesh, and registerClientExtensions attaches this one shared
 * instance to all four items. The game then asks that instance for a model per slot and for that
 * model's animation. The two baked models are cached in fields and shared by every wearer and
 * piece, so each request prepares the cached model again for its slot before returning it. Both
 * layers must be registered before a model is first requested, because baking looks them up by
 * location.
 */
package com.pelnovex.binding.spoils.client.armor;

import com.pelnovex.binding.spoils.SpoilsItems;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

/**
 * Shared client face of the firstdark suit: the four item extensions and the two model
 * layers, registered once for all pieces. Each piece is dressed in its matching layer:
 * the legs take the inner model, everything else the outer.
 */
public final class FirstdarkArmorLook implements IClientItemExtensions {
    public static final FirstdarkArmorLook INSTANCE = new FirstdarkArmorLook();

    /**
     * OUTER and INNER share this id and differ only by layer name, so registration and baking must
     * both go through these same constants.
     */
    private static final ResourceLocation ID =
            ResourceLocation.fromNamespaceAndPath("binding", "firstdark_armor");
    private static final ModelLayerLocation OUTER = new ModelLayerLocation(ID, "outer");
    private static final ModelLayerLocation INNER = new ModelLayerLocation(ID, "inner");

    private FirstdarkArmorModel outer;
    private FirstdarkArmorModel inner;

    private FirstdarkArmorLook() {}

    public static void registerLayers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        event.registerLayerDefinition(OUTER, FirstdarkArmorMesh::outer);
        event.registerLayerDefinition(INNER, FirstdarkArmorMesh::inner);
    }

    public static void registerClientExtensions(RegisterClientExtensionsEvent event) {
        // One instance serves all four pieces, so the models cached in its fields are shared
        // between them.
        event.registerItem(INSTANCE,
                (Item) SpoilsItems.FIRSTDARK_HELMET.get(),
                (Item) SpoilsItems.FIRSTDARK_CHESTPLATE.get(),
                (Item) SpoilsItems.FIRSTDARK_LEGGINGS.get(),
                (Item) SpoilsItems.FIRSTDARK_BOOTS.get());
    }

    @Override
    public HumanoidModel<?> getHumanoidArmorModel(LivingEntity wearer, ItemStack stack,
                                                  EquipmentSlot slot, HumanoidModel<?> original) {
        FirstdarkArmorModel model = slot == EquipmentSlot.LEGS ? inner() : outer();
        // The same cached model comes back for other slots and wearers, so it is prepared again on
        // every call with this slot and the model it replaces.
        model.prepare(slot, original);
        return model;
    }

    @Override
    public void setupModelAnimations(LivingEntity wearer, ItemStack stack, EquipmentSlot slot,
                                     Model model,
                                     float limbSwing, float limbSwingAmount, float partialTick,
                                     float ageInTicks, float netHeadYaw, float headPitch) {
        // Only models built by this class are animated; any other model passed in is left
        // untouched.
        if (model instanceof FirstdarkArmorModel armour) {
            armour.animate(wearer, limbSwing, limbSwingAmount, ageInTicks);
        }
    }

    private FirstdarkArmorModel outer() {
        // The model is baked on first request rather than when the class loads, which is after
        // layer registration has run. The result is kept for every later call.
        if (outer == null) {
            outer = new FirstdarkArmorModel(Minecraft.getInstance().getEntityModels().bakeLayer(OUTER),
                    FirstdarkArmorMesh.OUTER_PARTS, FirstdarkArmorMesh.OUTER_EXTRA);
        }
        return outer;
    }

    private FirstdarkArmorModel inner() {
        if (inner == null) {
            inner = new FirstdarkArmorModel(Minecraft.getInstance().getEntityModels().bakeLayer(INNER),
                    FirstdarkArmorMesh.INNER_PARTS, FirstdarkArmorMesh.INNER_EXTRA);
        }
        return inner;
    }
}
