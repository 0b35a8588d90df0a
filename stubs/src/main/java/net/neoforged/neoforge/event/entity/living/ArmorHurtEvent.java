// Stand-in for NeoForge's ArmorHurtEvent: posted when armour pieces are about to take durability damage.
package net.neoforged.neoforge.event.entity.living;

import java.util.Map;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.ICancellableEvent;

public class ArmorHurtEvent extends LivingEvent implements ICancellableEvent {
    private final Map<EquipmentSlot, ArmorEntry> armorMap;

    public ArmorHurtEvent(Map<EquipmentSlot, ArmorEntry> armorMap, LivingEntity entity) {
        super(entity);
        this.armorMap = armorMap;
    }

    public Map<EquipmentSlot, ArmorEntry> getArmorMap() {
        return armorMap;
    }

    public float getNewDamage(EquipmentSlot slot) {
        ArmorEntry entry = armorMap.get(slot);
        return entry == null ? 0.0F : entry.newDamage;
    }

    public void setNewDamage(EquipmentSlot slot, float damage) {
        ArmorEntry entry = armorMap.get(slot);
        if (entry != null) {
            entry.newDamage = damage;
        }
    }

    public static class ArmorEntry {
        public final ItemStack armorItemStack;
        public final float originalDamage;
        public float newDamage;

        public ArmorEntry(ItemStack armorItemStack, float damage) {
            this.armorItemStack = armorItemStack;
            this.originalDamage = damage;
            this.newDamage = damage;
        }
    }
}
