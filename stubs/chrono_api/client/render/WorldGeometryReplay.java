package chrono_api.client.render;

import java.util.ArrayDeque;
import java.util.Deque;

/** Stand-in for the Chrono mod's world replay: the scopes open on each thread. */
public class WorldGeometryReplay {
    public static final ThreadLocal<Deque<Object>> SCOPES = ThreadLocal.withInitial(ArrayDeque::new);
}
