// Stand-in for Minecraft's CriterionTriggerInstance: the settings of one criterion of a trigger.
package net.minecraft.advancements;

public interface CriterionTriggerInstance {
}
