package com.pelnovex.binding.mixin;

import com.pelnovex.binding.rename.RenameMigration;

import java.io.IOException;

import net.minecraft.world.level.storage.LevelStorageSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Hooks every world open to run the rename migration on the world being accessed.
 */
@Mixin(LevelStorageSource.class)
public abstract class LevelStorageSourceMixin
{
    /**
     * Migrates the world once its access has been created, closing the access if the migration fails so
     * the world lock is never left held.
     */
    @Inject(method = "validateAndCreateAccess", at = @At("RETURN"))
    private void binding$renameOldWorld(String saveName, CallbackInfoReturnable<LevelStorageSource.LevelStorageAccess> cir) throws IOException
    {
        // A null return means no access was created, so there is nothing to migrate and no lock to
        // release.
        LevelStorageSource.LevelStorageAccess access = cir.getReturnValue();
        if (access == null) return;
        try
        {
            RenameMigration.convertWorld(access);
        }
        catch (IOException io)
        {
            // The caller never receives this access, so it must be closed here or the world lock
            // stays held.
            access.safeClose();
            // Rethrowing makes the world open fail instead of running on a half-converted world.
            throw io;
        }
    }
}
