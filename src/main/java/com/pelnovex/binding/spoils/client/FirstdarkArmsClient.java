/*
 * Keeps client-only state for two effects: the game time after which the local player may lift
 * again, and a decaying camera shake. liftReadyAt stores the time and liftReady compares it with
 * the level clock. shake() starts a shake, onTick counts down its remaining ticks, and onCamera
 * adds the oscillation to the view angles each frame. onLogout clears all of it so nothing carries
 * into the next session.
 */
package com.pelnovex.binding.spoils.client;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

public final class FirstdarkArmsClient {
   private static long liftAt;
   private static float shake;
   private static int shakeTicks;
   private static int shakeLeft;

   private FirstdarkArmsClient() {
   }

   public static void liftReadyAt(long at) {
      liftAt = at;
   }

   public static boolean liftReady(Player player) {
      // Only the local player's time is stored, so any other player always reads as ready.
      return player != Minecraft.getInstance().player || liftAt <= player.level().getGameTime();
   }

   public static void shake(float strength, int ticks) {
      // A weaker shake does not replace what is left of a stronger one.
      float now = shakeTicks <= 0 ? 0.0F : shake * (float)shakeLeft / (float)shakeTicks;
      // With a current shake of 0.8 and 10 of 20 ticks left, now is 0.4; a request below 0.4 is
      // ignored.
      if (!(strength < now)) {
         shake = Mth.clamp(strength, 0.0F, 1.0F);
         // Duration is at least one tick, so onCamera never divides by zero.
         shakeTicks = shakeLeft = Math.max(1, ticks);
      }
   }

   static void onTick(ClientTickEvent.Post event) {
      if (shakeLeft > 0) {
         --shakeLeft;
      }
   }

   static void onCamera(ViewportEvent.ComputeCameraAngles event) {
      if (shakeLeft > 0 && shakeTicks > 0) {
         Minecraft mc = Minecraft.getInstance();
         // Scales by the screen-effect option; a value of 0 turns the shake off.
         float scale = ((Double)mc.options.screenEffectScale().get()).floatValue();
         if (scale <= 0.0F) {
            return;
         }

         float t = (float)(shakeTicks - shakeLeft + event.getPartialTick());
         // Remaining strength falls from 1 to 0 and is squared: shake 1, halfway through, gives
         // amp = 0.25 · 2.6 = 0.65 at full scale.
         float left = Mth.clamp(1.0F - t / (float)shakeTicks, 0.0F, 1.0F);
         float amp = shake * left * left * 2.6F * scale;
         // Each axis uses a different frequency and phase so the three do not swing in step.
         event.setPitch(event.getPitch() + Mth.sin(t * 2.9F) * amp);
         event.setYaw(event.getYaw() + Mth.sin(t * 2.3F + 1.3F) * amp * 0.6F);
         event.setRoll(event.getRoll() + Mth.sin(t * 3.7F + 0.4F) * amp * 0.8F);
      }
   }

   static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
      liftAt = 0L;
      shake = 0.0F;
      shakeLeft = 0;
      shakeTicks = 0;
   }
}
