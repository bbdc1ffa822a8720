package net.minecraft.client;

/** Stand-in for Minecraft's Timer: the partial tick of a 20 ticks/s clock. */
public class Timer {
    public float f_92518_;
    long lastMs = System.currentTimeMillis();

    /** Keeps the fraction of a 50 ms tick reached at ms. */
    void advanceTime(long ms) {
        f_92518_ = (f_92518_ + (ms - lastMs) / 50f) % 1f;
        lastMs = ms;
    }
}
