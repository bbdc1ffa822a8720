package net.minecraftforge.client.gui.overlay;

import net.minecraft.client.gui.Gui;

/** Stand-in for Forge's ForgeGui: its HUD pass runs vanilla Gui's inside it. */
public class ForgeGui extends Gui {
    @Override
    public void m_280421_(float partialTick) {
        super.m_280421_(partialTick);
    }
}
