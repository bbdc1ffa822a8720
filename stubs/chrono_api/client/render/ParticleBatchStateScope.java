package chrono_api.client.render;

/** Stand-in for the Chrono mod's particle batch scope: the open one, null when none. */
public class ParticleBatchStateScope {
    public static ParticleBatchStateScope active;
}
