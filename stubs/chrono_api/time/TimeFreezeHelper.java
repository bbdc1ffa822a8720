package chrono_api.time;

/** Stand-in for the Chrono mod's time freeze: static state only. */
public class TimeFreezeHelper {
    static boolean paused;

    public static boolean isClientTimePaused() {
        return paused;
    }
}
