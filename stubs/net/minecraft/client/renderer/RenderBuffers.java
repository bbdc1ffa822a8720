package net.minecraft.client.renderer;

/** Stand-in for Minecraft's RenderBuffers: the buffer source the game draws through. */
public class RenderBuffers {
    final Object f_110094_ = new Object();

    public Object m_110104_() {
        return f_110094_;
    }
}
