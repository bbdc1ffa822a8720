package chrono_api.client.render;

/** Stand-in for the Chrono mod's render clock flags: static state only. */
public class ClientRenderTime {
    public static boolean worldPass, replaying;
}
