package br.almemex.itdiag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.Deque;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import launcher.Launcher;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;
import org.spongepowered.asm.mixin.Mixins;

/** The built jar as the launcher runs it; each test drives a fresh client (and Probe) and reads Probe's log. */
class ItDiagIT {
    static final Path JAR = Path.of(System.getProperty("itdiag.jar"));
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    ClassLoader game;
    Object mc;

    @BeforeAll
    static void open() throws Exception {
        Launcher.window();
        Launcher.mixin(JAR);
        // Another mod's config, as Chrono's would be; it must come before the first game class loads.
        Mixins.addConfiguration("itdiag-test.mixins.json");
    }

    @BeforeEach
    void start() throws Exception {
        System.setErr(new PrintStream(out, true));
        start("-");
    }

    /** A fresh client in a level, without the classes whose names start with hidden. */
    void start(String hidden) throws Exception {
        game = Launcher.start(JAR, new Launcher.Game() {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (name.startsWith(hidden)) throw new ClassNotFoundException(name);
                return super.loadClass(name, resolve);
            }
        });
        mc = game.loadClass("net.minecraft.client.Minecraft").getConstructor().newInstance();
        set(mc, "f_91073_", new Object());
    }

    /** A field of o, or a static one when o names a class. */
    Field field(Object o, String name) throws Exception {
        Field f = (o instanceof String c ? game.loadClass(c) : o.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    Object get(Object o, String name) throws Exception {
        return field(o, name).get(o);
    }

    void set(Object o, String name, Object v) throws Exception {
        field(o, name).set(o, v);
    }

    void frame() throws Exception {
        frame(0.5f, true);
    }

    /** One frame as the game renders it, the timer at pt. */
    void frame(float pt, boolean renderLevel) throws Exception {
        set(get(mc, "f_90991_"), "f_92518_", pt);
        Object r = get(mc, "gameRenderer");
        r.getClass().getMethod("m_109093_", float.class, long.class, boolean.class).invoke(r, pt, 0L, renderLevel);
    }

    /** Takes the window's 4 s as over, so the next frame's end logs it. */
    void window() throws Exception {
        set("br.almemex.itdiag.Probe", "winMs", 0L);
        frame();
    }

    void has(String s) {
        assertTrue(out.toString().contains(s), out.toString());
    }

    int count(String s) {
        return out.toString().split(Pattern.quote(s), -1).length - 1;
    }

    @Test
    void loadsAsForgeModWithBothMixins() throws Exception {
        frame();
        window();
        has("janela 1 : frames=2 guiInicio=2 guiFim=2 framesSemGui=0");
    }

    @Test
    void recordsFramesOnlyInLevel() throws Exception {
        set(mc, "f_91073_", null);
        frame();
        frame();
        set(mc, "f_91073_", new Object());
        window();
        assertEquals(1, count("[ITDiag] ativo. chrono=true campos: particleActive=true scopes=true worldPass=true paused=true"));
        has("janela 1 : frames=1 guiInicio=1 ");
    }

    /** ForgeGui runs Gui inside it; a repeated pass, a return with no head and heads nested three deep count once. */
    @Test
    void countsHudOncePerFrame() throws Exception {
        frame();
        Object gui = get(mc, "gui");
        gui.getClass().getMethod("m_280421_", float.class).invoke(gui, 0.5f);
        set(get(mc, "f_91066_"), "f_92062_", true);
        frame();
        set(get(mc, "f_91066_"), "f_92062_", false);
        for (String h : List.of("frameStart", "guiReturn", "guiHead", "guiHead", "guiHead", "guiReturn", "guiReturn", "guiReturn", "frameEnd")) {
            game.loadClass("br.almemex.itdiag.Probe").getMethod(h).invoke(null);
        }
        window();
        has("frames=4 guiInicio=3 guiFim=3 framesSemGui=1 ");
    }

    @Test
    void logsHudStartStateWithChronoFlags() throws Exception {
        String capture = "chrono_api.client.ParticleGeometryCapture";
        set(capture, "active", game.loadClass(capture).getConstructor().newInstance());
        set("chrono_api.client.render.ClientRenderTime", "worldPass", true);
        set("chrono_api.time.TimeFreezeHelper", "paused", true);
        ((Deque) ((ThreadLocal) get("chrono_api.client.render.WorldGeometryReplay", "SCOPES")).get()).push("scope");
        frame();
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
        frame(0.5f, false);
        window();
        has("inicio-HUD x2: fbo=main read=main blend=");
        has("inicio-HUD x1: fbo=OUTRO(0!=");
        has("| pCapture=1 pSusp=false scopes=1 worldPass=1 replaying=0 batch=0 paused=1 bufSrc=vanilla");
    }

    @Test
    void tracksPartialTickRangeAndNaN() throws Exception {
        frame(0.25f, true);
        frame(Float.NaN, true);
        frame(0.75f, true);
        window();
        has("partialTick[min=0.25 max=0.75 NaN=1]");
    }

    @Test
    void logsFrameEndState() throws Exception {
        frame();
        set(get(mc, "f_91066_"), "f_92062_", true);
        set(mc, "f_91080_", new Object());
        window();
        has("fim-frame x1: gui=1 hideGui=0 screen=0 | fbo=main");
        has("fim-frame x1: gui=0 hideGui=1 screen=1 | fbo=main");
    }

    /** Each window starts from zero; past the 30th none is logged. */
    @Test
    void logsWindowsEveryFourSeconds() throws Exception {
        frame();
        frame();
        assertEquals(0, count("janela"));
        window();
        for (int w = 2; w <= 31; w++) window();
        has("janela 1 : frames=3 ");
        has("janela 30 : frames=1 guiInicio=1 guiFim=1 framesSemGui=0 ");
        assertEquals(30, count("janela"));
    }

    /** Only the six most frequent HUD-start and four frame-end states, most frequent first. */
    @Test
    void logsMostFrequentStatesFirst() throws Exception {
        for (int i = 1; i <= 7; i++) {
            GL11.glViewport(0, 0, i, i);
            for (int k = 0; k < i; k++) frame();
        }
        window();
        GL11.glViewport(0, 0, 854, 480);
        assertEquals("8 6 5 4 3 2 8 6 5 4", Pattern.compile("(inicio-HUD|fim-frame) x(\\d+)").matcher(out.toString())
            .results().map(m -> m.group(2)).collect(Collectors.joining(" ")));
    }

    /** A missing vanilla class: one warning and every hook idle. Chrono absent: its flags are left out. */
    @Test
    void setupToleratesMissingClasses() throws Exception {
        start("com.mojang.blaze3d.systems.RenderSystem");
        frame();
        window();
        assertEquals(1, count("[ITDiag] setup MC falhou: java.lang.ClassNotFoundException"));
        assertEquals(0, count("janela"));
        start("chrono_api.");
        frame();
        window();
        has("ativo. chrono=false campos: particleActive=false scopes=false worldPass=false paused=false");
        has("shaderColor=[1.0, 1.0, 1.0, 1.0] | bufSrc=vanilla");
    }

    /** scopes=-1 when the ThreadLocal holds no collection; PROXY when the buffers hand out another source. */
    @Test
    void chronoStateRules() throws Exception {
        ((ThreadLocal) get("chrono_api.client.render.WorldGeometryReplay", "SCOPES")).set(null);
        System.setProperty("itdiag.proxy", "true");
        frame();
        System.clearProperty("itdiag.proxy");
        window();
        has("scopes=-1 worldPass=0 replaying=0 batch=0 paused=0 bufSrc=PROXY");
        has("scopes=-1 worldPass=0 replaying=0 batch=0 paused=0 bufSrc=vanilla");
    }
}
