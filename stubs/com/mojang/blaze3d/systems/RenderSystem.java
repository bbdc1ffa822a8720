package com.mojang.blaze3d.systems;

/** Stand-in for Mojang's RenderSystem: the shader colour and shader the HUD draws with. */
public class RenderSystem {
    static final float[] shaderColor = {1f, 1f, 1f, 1f};

    public static float[] getShaderColor() {
        return shaderColor;
    }

    /** No shader program is ever set here. */
    public static Object getShader() {
        return null;
    }
}
