/*
 * Collects rendering diagnostics through reflection and writes them to the log in windows of about
 * four seconds. Mixins call frameStart and frameEnd around each game-render frame, and guiHead and
 * guiReturn around the HUD draw. The first frameStart runs setup, which resolves the fields and
 * methods the hooks use; the other hooks do nothing before setup has run or after it fails. All
 * state is static and shared between these calls. frameEnd is the only place that checks the clock
 * and calls flush, which logs the aggregated counts and signatures and then resets them.
 */
package br.almemex.itdiag;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Método de checagem NÃO-INVASIVO (reflection pura; instrumentação via mixin em GameRenderer/Gui).
 * Loga em janelas de ~4s (só as 30 primeiras):
 *
 *  1) ORDEM: contadores de início/fim do HUD (guiHead...guiReturn) e frames sem HUD.
 *  2) ESTADO NO INÍCIO DO HUD: FBO (main ou outro) + estado GL/blend/cull/depth/mask + FLAGS DO CHRONO
 *     (captura de partículas, scopes, worldPass/replaying, batch, pausa) + bufferSource vanilla/proxy.
 *  3) partialTick: min/max/NaN lido do Timer do Minecraft.
 *  4) Fim de frame: estado GL + screen + hideGui + se o HUD rodou no frame.
 */
public final class Probe {
    private Probe() {}

    static final Logger LOG = LoggerFactory.getLogger("ITDiag");

    /**
     * init turns true on the first setup call even when it fails, so setup never repeats; broken
     * marks a failed setup and makes every hook return at once.
     */
    static boolean init, broken;

    /**
     * Client instance obtained in setup; the reflected client fields below are read from it.
     */
    static Object mc;
    /**
     * All of these are resolved in one try block in setup, and a failure on any of them sets
     * broken, so code that runs after a good setup uses them without null checks.
     */
    static Field fLevel, fTimer, fPartial, fRenderBuffers, fBufSrc, fOptions, fHideGui, fScreen, fMainTarget_fbo;
    static Method mMainTarget, mBufferSource;
    static Method glGetInteger, glIsEnabled, glGetIntegerv, glGetBoolean, rsShaderColor, rsGetShader;

    // reflection opcional pro estado do CHRONO
    static Field cParticleActive, cParticleSuspended, cScopes, cWorldPass, cReplaying,
            cBatchActive;
    /**
     * Stays null when the class or method cannot be found; chronoState then leaves out the paused
     * flag.
     */
    static Method cTimePaused;

    /**
     * winMs is the start of the current window in milliseconds; windows counts every flushed
     * window, including those past 30 that are no longer logged.
     */
    static long winMs;
    /**
     * frames, guiHead, guiReturn and framesNoGui are per-window counters cleared by flush; depth
     * is the HUD nesting level, cleared by frameStart.
     */
    static int windows, frames, guiHead, guiReturn, framesNoGui, depth;
    /**
     * Each flag lets its event be counted at most once per frame: guiThisFrame for the HUD start,
     * headedThisFrame for the matching outermost return.
     */
    static boolean guiThisFrame, headedThisFrame;
    /**
     * Keys are whole state strings and values are how often that exact string occurred in the
     * window, so identical states collapse into one entry.
     */
    static final Map<String, Integer> headSig = new HashMap<>();
    static final Map<String, Integer> tailSig = new HashMap<>();
    /**
     * Start at the extremes so the first sample sets both; a window with no samples logs these
     * values unchanged.
     */
    static float ptMin = Float.MAX_VALUE, ptMax = -Float.MAX_VALUE;
    static int ptNan;

    /**
     * Looks up a field declared on the class itself by exact name and makes it readable; a missing
     * field throws, which setup turns into broken.
     */
    static Field f(Class<?> c, String n) throws Exception {
        Field ff = c.getDeclaredField(n);
        ff.setAccessible(true);
        return ff;
    }

    /** Field do Chrono opcional; null se a classe/campo não existe (não derruba o probe). */
    static Field fq(String className, String field) {
        // Catches Throwable, so class-loading errors and lookup failures alike just yield null.
        try {
            return f(Class.forName(className), field);
        } catch (Throwable t) {
            return null;
        }
    }

    static void setup() {
        // Set before anything can fail, so a failed setup is not retried on every frame.
        init = true;
        try {
            Class<?> mcC = Class.forName("net.minecraft.client.Minecraft");
            mc = mcC.getMethod("m_91087_").invoke(null);
            fLevel = f(mcC, "f_91073_");
            fTimer = f(mcC, "f_90991_");
            fRenderBuffers = f(mcC, "f_90993_");
            fOptions = f(mcC, "f_91066_");
            fScreen = f(mcC, "f_91080_");
            fHideGui = f(Class.forName("net.minecraft.client.Options"), "f_92062_");
            fPartial = f(Class.forName("net.minecraft.client.Timer"), "f_92518_");
            Class<?> rbC = Class.forName("net.minecraft.client.renderer.RenderBuffers");
            fBufSrc = f(rbC, "f_110094_");
            mBufferSource = rbC.getMethod("m_110104_");
            mMainTarget = mcC.getMethod("m_91385_");
            fMainTarget_fbo = f(Class.forName("com.mojang.blaze3d.pipeline.RenderTarget"), "f_83920_");
            Class<?> gl = Class.forName("org.lwjgl.opengl.GL11");
            glGetInteger = gl.getMethod("glGetInteger", int.class);
            glIsEnabled = gl.getMethod("glIsEnabled", int.class);
            glGetIntegerv = gl.getMethod("glGetIntegerv", int.class, int[].class);
            glGetBoolean = gl.getMethod("glGetBoolean", int.class);
            Class<?> rs = Class.forName("com.mojang.blaze3d.systems.RenderSystem");
            rsShaderColor = rs.getMethod("getShaderColor");
            rsGetShader = rs.getMethod("getShader");
        } catch (Throwable t) {
            // Any missing class or member disables the probe for the rest of the session, and the
            // Chrono lookups below are skipped.
            broken = true;
            LOG.warn("[ITDiag] setup MC falhou: {}", t.toString());
            return;
        }
        // Chrono lookups run only after the client members resolved, and none of them can set
        // broken.
        cParticleActive = fq("chrono_api.client.ParticleGeometryCapture", "active");
        cParticleSuspended = fq("chrono_api.client.ParticleGeometryCapture", "suspended");
        cScopes = fq("chrono_api.client.render.WorldGeometryReplay", "SCOPES");
        cWorldPass = fq("chrono_api.client.render.ClientRenderTime", "worldPass");
        cReplaying = fq("chrono_api.client.render.ClientRenderTime", "replaying");
        cBatchActive = fq("chrono_api.client.render.ParticleBatchStateScope", "active");
        try {
            cTimePaused = Class.forName("chrono_api.time.TimeFreezeHelper").getMethod("isClientTimePaused");
        } catch (Throwable ignored) {}
        // The chrono value is cScopes != null, so it reflects only whether the SCOPES field was
        // found.
        LOG.info(
            "[ITDiag] ativo. chrono={} campos: particleActive={} scopes={} worldPass={} paused={}",
            cScopes != null,
            cParticleActive != null, cScopes != null, cWorldPass != null, cTimePaused != null
        );
        // The first log window starts when setup finishes, not at class load.
        winMs = System.currentTimeMillis();
    }

    /**
     * Never throws: -999 stands for any failed call.
     */
    static int gi(int pname) {
        try {
            return (Integer) glGetInteger.invoke(null, pname);
        } catch (Throwable t) {
            return -999;
        }
    }

    /**
     * Returns 1 for enabled, 0 for disabled and -9 when the call fails.
     */
    static int en(int cap) {
        try {
            return (Boolean) glIsEnabled.invoke(null, cap) ? 1 : 0;
        } catch (Throwable t) {
            return -9;
        }
    }

    /**
     * Fills an array of n ints and prints it, e.g. [1, 1, 1, 1]; "?" when the call fails.
     */
    static String iv(int pname, int n) {
        try {
            int[] a = new int[n];
            glGetIntegerv.invoke(null, pname, a);
            return Arrays.toString(a);
        } catch (Throwable t) {
            return "?";
        }
    }

    /** Estado GL canônico + cor de shader no momento da chamada (início do HUD ou fim da frame). */
    static String glState() {
        StringBuilder sb = new StringBuilder();
        // Stays -2 when the main-target lookup fails; any binding then differs from it, e.g. a
        // binding of 0 prints OUTRO(0!=-2).
        int main = -2;
        try {
            main = fMainTarget_fbo.getInt(mMainTarget.invoke(mc));
        } catch (Throwable ignored) {}
        int fb = gi(0x8CA6); // GL_FRAMEBUFFER_BINDING
        // Example: a binding of 5 with main target 3 prints fbo=OUTRO(5!=3).
        sb.append("fbo=").append(fb == main ? "main" : "OUTRO(" + fb + "!=" + main + ")");
        sb.append(" read=").append(gi(0x8CAA) == main ? "main" : "outro");
        sb.append(" blend=").append(en(0x0BE2)).append(" depth=").append(en(0x0B71)).append(" cull=").append(en(0x0B44));
        sb.append(" scissor=").append(en(0x0C11)).append(" stencil=").append(en(0x0B90));
        sb.append(" depthFunc=").append(gi(0x0B74));
        try {
            // The depthMask entry is left out entirely if the call fails.
            sb.append(" depthMask=").append(((Boolean) glGetBoolean.invoke(null, 0x0B72)) ? 1 : 0);
        } catch (Throwable ignored) {}
        sb.append(" colorMask=").append(iv(0x0C23, 4));
        sb.append(" viewport=").append(iv(0x0BA2, 4));
        sb.append(" blendFn=").append(gi(0x80C9)).append('/').append(gi(0x80C8)).append('/')
            .append(gi(0x80CB)).append('/').append(gi(0x80CA));
        sb.append(" blendEq=").append(gi(0x8009));
        // Printed relative to 0x84C0, so a value of 0x84C2 prints 2.
        sb.append(" activeTex=").append(gi(0x84E0) - 0x84C0);
        try {
            // Left out if the call fails or does not return a float[].
            float[] c = (float[]) rsShaderColor.invoke(null);
            sb.append(" shaderColor=").append(Arrays.toString(c));
        } catch (Throwable ignored) {}
        return sb.toString();
    }

    /** Flags do CHRONO; campos ausentes são omitidos. */
    static String chronoState() {
        StringBuilder sb = new StringBuilder();
        // One try covers every read: the first failure stops output there and appends chronoErr
        // with the exception's simple class name, keeping the entries already written.
        try {
            if (cParticleActive != null) {
                // Reports only whether the static field is non-null, not its contents.
                sb.append(" pCapture=").append(cParticleActive.get(null) != null ? 1 : 0);
            }
            if (cParticleSuspended != null) {
                sb.append(" pSusp=").append(cParticleSuspended.get(null));
            }
            if (cScopes != null) {
                // ThreadLocal com a coleção de scopes abertos; -1 se não for coleção
                Object scopes = ((ThreadLocal<?>) cScopes.get(null)).get();
                sb.append(" scopes=").append(scopes instanceof Collection<?> c ? c.size() : -1);
            }
            if (cWorldPass != null) sb.append(" worldPass=").append(cWorldPass.getBoolean(null) ? 1 : 0);
            if (cReplaying != null) sb.append(" replaying=").append(cReplaying.getBoolean(null) ? 1 : 0);
            if (cBatchActive != null) sb.append(" batch=").append(cBatchActive.get(null) != null ? 1 : 0);
            if (cTimePaused != null) sb.append(" paused=").append(((Boolean) cTimePaused.invoke(null)) ? 1 : 0);
            // bufferSource: vanilla vs proxy
            Object rb = fRenderBuffers.get(mc);
            Object src = mBufferSource.invoke(rb);
            // Compares by identity: vanilla when the getter returns the same object held in the
            // field, PROXY for any other object.
            sb.append(" bufSrc=").append(src == fBufSrc.get(rb) ? "vanilla" : "PROXY");
        } catch (Throwable t) {
            sb.append(" chronoErr=").append(t.getClass().getSimpleName());
        }
        return sb.toString();
    }

    static boolean inWorld() {
        try {
            // Read failures count as out of world, which keeps the frame hooks quiet.
            return fLevel.get(mc) != null;
        } catch (Throwable t) {
            return false;
        }
    }

    /** Início do frame do GameRenderer. */
    public static void frameStart() {
        // Setup runs lazily on the first frame; until then guiHead and frameEnd return early
        // because init is false.
        if (!init) setup();
        if (broken || !inWorld()) return;
        // These resets happen only while in world; headedThisFrame is reset by guiHead instead,
        // when the first HUD start is counted.
        guiThisFrame = false;
        depth = 0;
        try {
            float pt = fPartial.getFloat(fTimer.get(mc));
            // NaN is counted separately because Math.min and Math.max would otherwise return NaN
            // and spoil min and max.
            if (Float.isNaN(pt)) ptNan++;
            else {
                ptMin = Math.min(ptMin, pt);
                ptMax = Math.max(ptMax, pt);
            }
        } catch (Throwable ignored) {}
    }

    /** Fim do frame do GameRenderer. */
    public static void frameEnd() {
        // Also checks init, because the reflected fields are null before setup has run.
        if (broken || !init || !inWorld()) return;
        frames++;
        if (!guiThisFrame) framesNoGui++;
        String hide = "";
        try {
            hide = " hideGui=" + (fHideGui.getBoolean(fOptions.get(mc)) ? 1 : 0)
                + " screen=" + (fScreen.get(mc) != null ? 1 : 0);
        } catch (Throwable ignored) {}
        // Example key: "gui=1 hideGui=0 screen=0 | fbo=main ..."; each distinct combination gets
        // its own count.
        String sig = "gui=" + (guiThisFrame ? 1 : 0) + hide + " | " + glState();
        tailSig.merge(sig, 1, Integer::sum);

        long now = System.currentTimeMillis();
        // Windows close only here, so each lasts at least 4000 ms, ends at the first in-world
        // frame after that, and never flushes while out of world.
        if (now - winMs >= 4000) flush(now);
    }

    // depth conta chamadas aninhadas do HUD; só a primeira entrada/saída por frame é contada.

    public static void guiHead() {
        if (broken || !init) return;
        // Post-increment: the first call sees 0 and continues with depth 1; nested calls only
        // raise depth and return.
        if (depth++ > 0) return;
        // Only the first HUD start of a frame is counted and snapshotted, even if the HUD runs
        // again after fully returning.
        if (!guiThisFrame) {
            guiHead++;
            guiThisFrame = true;
            headedThisFrame = false;
            headSig.merge(glState() + " |" + chronoState(), 1, Integer::sum);
        }
    }

    public static void guiReturn() {
        if (broken || !init) return;
        // depth never drops below zero, so an unmatched return cannot unbalance later calls.
        if (depth > 0) depth--;
        // Counted once per frame, when the outermost call returns; e.g. head, head, return, return
        // counts one start and one exit.
        if (depth == 0 && !headedThisFrame) {
            guiReturn++;
            headedThisFrame = true;
        }
    }

    static void flush(long now) {
        windows++;
        // windows keeps counting past 30, so later windows are still reset but no longer logged.
        if (windows <= 30) {
            LOG.info("[ITDiag] janela {} : frames={} guiInicio={} guiFim={} framesSemGui={} partialTick[min={} max={} NaN={}]",
                windows, frames, guiHead, guiReturn, framesNoGui, ptMin, ptMax, ptNan);
            // Sorted by count, highest first: only the six most frequent HUD-start states and the
            // four most frequent end-of-frame states are logged.
            headSig.entrySet().stream()
                .sorted((a, b) -> b.getValue() - a.getValue()).limit(6)
                .forEach(e -> LOG.info("[ITDiag]   inicio-HUD x{}: {}", e.getValue(), e.getKey()));
            tailSig.entrySet().stream()
                .sorted((a, b) -> b.getValue() - a.getValue()).limit(4)
                .forEach(e -> LOG.info("[ITDiag]   fim-frame x{}: {}", e.getValue(), e.getKey()));
        }
        // Cleared even when nothing was logged, so each logged window covers only its own frames.
        frames = guiHead = guiReturn = framesNoGui = 0;
        ptMin = Float.MAX_VALUE; ptMax = -Float.MAX_VALUE; ptNan = 0;
        headSig.clear(); tailSig.clear();
        winMs = now;
    }
}
