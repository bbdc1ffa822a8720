package br.almemex.itdiag.proxy;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Test-only: a mod that, while itdiag.proxy is set, hands out a wrapper instead of the vanilla buffer source. */
@Mixin(targets = "net.minecraft.client.renderer.RenderBuffers", remap = false)
public abstract class ProxyMixin {
    @Inject(method = "m_110104_", at = @At("HEAD"), cancellable = true, remap = false)
    private void itdiag$proxy(CallbackInfoReturnable<Object> cir) {
        if (Boolean.getBoolean("itdiag.proxy")) cir.setReturnValue(new Object());
    }
}
