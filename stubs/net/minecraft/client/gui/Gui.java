package net.minecraft.client.gui;

/** Stand-in for Minecraft's Gui, the in-game HUD. */
public class Gui {
    /** The HUD pass; nothing is drawn here, the mixin's hooks bracket it. */
    public void m_280421_(float partialTick) {
    }
}
