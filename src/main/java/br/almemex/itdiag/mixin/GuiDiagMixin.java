/*
 * Passes the start and every return of m_280421_ in both target classes to Probe, which counts the
 * first entry and outermost exit per frame.
 */
package br.almemex.itdiag.mixin;

import br.almemex.itdiag.Probe;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Injeta Probe.guiHead()/guiReturn() no início e fim de m_280421_ em Gui e ForgeGui.
 */
@Mixin(targets = {
    "net.minecraft.client.gui.Gui",
    "net.minecraftforge.client.gui.overlay.ForgeGui"
}, remap = false, priority = 1)
public abstract class GuiDiagMixin {

    // With require = 0 a missing target method is skipped, and Probe then counts those frames as
    // frames without GUI.
    @Inject(method = "m_280421_", at = @At("HEAD"), require = 0, remap = false)
    private void itdiag$head(CallbackInfo ci) {
        Probe.guiHead();
    }

    @Inject(method = "m_280421_", at = @At("RETURN"), require = 0, remap = false)
    private void itdiag$ret(CallbackInfo ci) {
        // Runs at each return point; Probe keeps depth at zero or above.
        Probe.guiReturn();
    }
}
