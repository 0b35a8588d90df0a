// Stand-in for Minecraft's TickTask: a task queued to run on a given server tick.
package net.minecraft.server;

public class TickTask implements Runnable {
}
