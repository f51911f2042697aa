/* Stand-in for the media-player library, which no registry here serves: it keeps what the app tells it and decodes and renders nothing. */
package H;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import n.TrackGroup;
import n.TrackOverride;

/** Editable copy of track parameters. */
public class TrackParametersBuilder {
    public final Map<TrackGroup, TrackOverride> overrides;
    public final Set<Integer> disabledTypes;

    public TrackParametersBuilder(TrackParameters parameters) {
        this.overrides = new HashMap<>(parameters.overrides);
        this.disabledTypes = new HashSet<>(parameters.disabledTypes);
    }

    public TrackParametersBuilder setTrackTypeDisabled(int type, boolean disabled) {
        if (disabled) disabledTypes.add(type);
        else disabledTypes.remove(type);
        return this;
    }
}
