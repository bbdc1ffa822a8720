package net.minecraft.client.renderer;

import net.minecraft.client.Minecraft;
import org.lwjgl.opengl.GL30;

/** Stand-in for Minecraft's GameRenderer: a frame binds the main target for the level, then draws the HUD. */
public class GameRenderer {
    final Minecraft mc;

    public GameRenderer(Minecraft mc) {
        this.mc = mc;
    }

    public void m_109093_(float partialTick, long nanos, boolean renderLevel) {
        if (renderLevel) GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, mc.m_91385_().f_83920_);
        if (mc.f_91073_ != null && !mc.f_91066_.f_92062_) mc.gui.m_280421_(partialTick);
    }
}
