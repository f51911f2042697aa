/* Stand-in for the media-player library, which no registry here serves: it keeps what the app tells it and decodes and renders nothing. */
package H;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import n.TrackGroup;
import n.TrackOverride;

/** Which track types are off and which groups have forced tracks. */
public class TrackParameters {
    public static final TrackParameters DEFAULT = new TrackParameters();

    public final Map<TrackGroup, TrackOverride> overrides;
    public final Set<Integer> disabledTypes;

    private TrackParameters() {
        overrides = Collections.emptyMap();
        disabledTypes = Collections.emptySet();
    }

    public TrackParameters(TrackParametersBuilder builder) {
        overrides = Collections.unmodifiableMap(new HashMap<>(builder.overrides));
        disabledTypes = Collections.unmodifiableSet(new HashSet<>(builder.disabledTypes));
    }
}
