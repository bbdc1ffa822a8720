package net.minecraft.client;

/** Stand-in for Minecraft's Options: only hideGui (F1). */
public class Options {
    public boolean f_92062_;
}
