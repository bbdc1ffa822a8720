package chrono_api.client;

/** Stand-in for the Chrono mod's particle capture: static state only. */
public class ParticleGeometryCapture {
    /** The capture under way, null when none. */
    public static ParticleGeometryCapture active;
    public static boolean suspended;
}
