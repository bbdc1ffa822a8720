package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraftforge.client.gui.overlay.ForgeGui;

/**
 * Stand-in for Minecraft's client: the members Probe reflects on and the frame loop. Needs a current GL
 * context (the main render target is a real framebuffer).
 */
public class Minecraft {
    static Minecraft instance;

    /** The loaded level, null outside a world; only its presence is read. */
    public Object f_91073_;
    public final Timer f_90991_ = new Timer();
    public final RenderBuffers f_90993_ = new RenderBuffers();
    public final Options f_91066_ = new Options();
    /** The open screen, null when none. */
    public Object f_91080_;
    final RenderTarget mainTarget = new RenderTarget();
    public final Gui gui = new ForgeGui();
    public final GameRenderer gameRenderer = new GameRenderer(this);

    public Minecraft() {
        instance = this;
    }

    public static Minecraft m_91087_() {
        return instance;
    }

    public RenderTarget m_91385_() {
        return mainTarget;
    }

    /** Loads a level and renders frames until untilMs, the timer ticking as the game's does. */
    public void run(long untilMs) {
        f_91073_ = new Object();
        for (long now; (now = System.currentTimeMillis()) < untilMs; ) {
            f_90991_.advanceTime(now);
            gameRenderer.m_109093_(f_90991_.f_92518_, System.nanoTime(), true);
        }
    }
}
