package br.almemex.itdiag.mixin;

import br.almemex.itdiag.Probe;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Injeta Probe.frameStart() no início e Probe.frameEnd() no fim de m_109093_ do GameRenderer.
 * require=0: se a assinatura não existir na versão em teste, só deixa de instrumentar (o mod não quebra).
 */
@Mixin(targets = "net.minecraft.client.renderer.GameRenderer", remap = false)
public abstract class GameRendererDiagMixin {

    /**
     * HEAD and RETURN bracket the whole method; if the target is missing, frameStart never runs
     * setup and every Probe hook stays idle.
     */
    @Inject(method = "m_109093_(FJZ)V", at = @At("HEAD"), require = 0, remap = false)
    private void itdiag$start(CallbackInfo ci) {
        Probe.frameStart();
    }

    @Inject(method = "m_109093_(FJZ)V", at = @At("RETURN"), require = 0, remap = false)
    private void itdiag$end(CallbackInfo ci) {
        Probe.frameEnd();
    }
}
