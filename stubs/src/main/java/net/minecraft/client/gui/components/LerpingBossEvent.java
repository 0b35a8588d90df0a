// Stand-in for the host's LerpingBossEvent: the client's boss bar, whose shown progress eases toward the target.
package net.minecraft.client.gui.components;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.world.BossEvent;

public class LerpingBossEvent extends BossEvent {
    private static final long LERP_MILLISECONDS = 100L;
    protected float targetPercent;
    protected long setTime;

    public LerpingBossEvent(UUID id, Component name, float progress, BossBarColor color, BossBarOverlay overlay,
                            boolean darkenScreen, boolean bossMusic, boolean worldFog) {
        super(id, name, color, overlay);
        this.targetPercent = progress;
        this.progress = progress;
        this.setTime = System.currentTimeMillis();
        setDarkenScreen(darkenScreen);
        setPlayBossMusic(bossMusic);
        setCreateWorldFog(worldFog);
    }

    @Override
    public void setProgress(float progress) {
        this.progress = getProgress();
        this.targetPercent = progress;
        this.setTime = System.currentTimeMillis();
    }

    @Override
    public float getProgress() {
        // Reads the wall clock, while the game uses a monotonic timer, so a system clock change
        // can jump or freeze the easing here.
        long elapsed = System.currentTimeMillis() - setTime;
        float t = Math.min(1.0F, Math.max(0.0F, (float) elapsed / LERP_MILLISECONDS));
        return progress + (targetPercent - progress) * t;
    }
}
