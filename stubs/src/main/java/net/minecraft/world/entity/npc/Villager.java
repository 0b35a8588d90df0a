// Stand-in for Minecraft's Villager: a villager with villager data and brain memories of its places.
package net.minecraft.world.entity.npc;

import net.minecraft.core.GlobalPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.level.Level;

public class Villager extends AbstractVillager {
    private VillagerData villagerData = new VillagerData(VillagerType.PLAINS, VillagerProfession.NONE, 1);

    public Villager(EntityType<? extends Villager> type, Level level) {
        super(type, level);
    }

    public VillagerData getVillagerData() { return villagerData; }

    public void setVillagerData(VillagerData data) { this.villagerData = data; }

    public void releasePoi(MemoryModuleType<GlobalPos> type) {
        getBrain().getMemory(type).ifPresent(pos -> {
            // This uses the villager's own level, not the level of the remembered position's
            // dimension as the game does.
            if (level() instanceof net.minecraft.server.level.ServerLevel serverLevel) {
                serverLevel.getPoiManager().release(pos.pos());
            }
        });
        getBrain().eraseMemory(type);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // The game nests these values in one VillagerData compound.
        tag.putString("VillagerType", villagerData.type().name());
        tag.putString("VillagerProfession", villagerData.profession().name());
        tag.putInt("VillagerLevel", villagerData.level());
    }
}
