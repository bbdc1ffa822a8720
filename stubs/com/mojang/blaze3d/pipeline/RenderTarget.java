package com.mojang.blaze3d.pipeline;

import org.lwjgl.opengl.GL30;

/** Stand-in for Mojang's RenderTarget: owns a real GL framebuffer (needs a current GL context). */
public class RenderTarget {
    public final int f_83920_ = GL30.glGenFramebuffers();
}
