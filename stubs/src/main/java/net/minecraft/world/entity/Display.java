// Stand-in for Minecraft's Display: a render-only entity whose display settings are kept as saved data.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.level.Level;

public abstract class Display extends Entity {
    private CompoundTag displayData = new CompoundTag();

    public Display(EntityType<?> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.noCulling = true;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    /** The display settings (transformation, interpolation, view range, size) as last loaded or set. */
    public CompoundTag getDisplayData() { return displayData; }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // Unlike Minecraft, which parses these settings into synched fields, this stub keeps the
        // loaded tag raw and writes it back as loaded.
        CompoundTag kept = tag.copy();
        for (String key : java.util.List.of("Pos", "Motion", "Rotation", "UUID", "Tags", "id")) kept.remove(key);
        this.displayData = kept;
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        for (String key : displayData.getAllKeys()) tag.put(key, displayData.get(key).copy());
    }

    public static class BlockDisplay extends Display {
        public BlockDisplay(EntityType<?> type, Level level) {
            super(type, level);
        }
    }

    public static class ItemDisplay extends Display {
        public ItemDisplay(EntityType<?> type, Level level) {
            super(type, level);
        }
    }

    public static class TextDisplay extends Display {
        public TextDisplay(EntityType<?> type, Level level) {
            super(type, level);
        }
    }
}
