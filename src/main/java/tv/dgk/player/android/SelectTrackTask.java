/*
 * Applies a page request to select or clear one audio or text track on the current player. run
 * checks the session token, the "group:track" path, the type and both indices against the player's
 * track groups. It then rebuilds the selector parameters: it disables the type when deselecting,
 * drops every override for that type, and on select adds one override for the chosen track before
 * handing new parameters to the player.
 */
package tv.dgk.player.android;

import androidx.media3.common.C;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.ExoPlayer;

import com.google.common.collect.ImmutableList;

import java.util.List;

/// Selects or deselects an audio or text track given as "group:track".
public final class SelectTrackTask implements Runnable {
	public final MainActivity.Identity owner;
	public final String trackPath;
	public final String trackType;
	public final boolean select;
	public final String sessionId;
	
	public SelectTrackTask(
			MainActivity.Identity owner,
			String trackPath,
			String trackType,
			boolean select,
			String sessionId) {
		this.owner = owner;
		this.trackPath = trackPath;
		this.trackType = trackType;
		this.select = select;
		this.sessionId = sessionId;
	}
	
	@Override
	public void run() {
		var nativeEngine = owner.activity.nativeEngine;
		if (nativeEngine.player == null || !nativeEngine.token.equals(sessionId))
			return;
		// Up to four digits per side keeps both parseInt calls from overflowing and rules out
		// negatives, so only upper bounds need checking below.
		if (!trackPath.matches("[0-9]{1,4}:[0-9]{1,4}"))
			return;
		final int trackTrackType = trackType.equals("audio") ? C.TRACK_TYPE_AUDIO
				: trackType.equals("text") ? C.TRACK_TYPE_TEXT : C.TRACK_TYPE_UNKNOWN;
		if (trackTrackType == C.TRACK_TYPE_UNKNOWN)
			return;
		final String[] split = trackPath.split(":");
		final int groupIndex = Integer.parseInt(split[0]);
		final int trackIndex = Integer.parseInt(split[1]);
		final List<Tracks.Group> trackGroups = nativeEngine.player.getCurrentTracks().getGroups();
		if (groupIndex >= trackGroups.size())
			return;
		final var group = trackGroups.get(groupIndex);
		// The group must hold tracks of the requested type, so a text path cannot touch an audio
		// group; an index equal to group.length is already out of range.
		if (group.getType() != trackTrackType || trackIndex >= group.length)
			return;
		if (!group.isTrackSupported(trackIndex, trackTrackType == C.TRACK_TYPE_AUDIO))
			return;
		if (!select && !group.isTrackSelected(trackIndex))
			return;
		
		ExoPlayer player = nativeEngine.player;
		
		TrackSelectionParameters parameters = player.getTrackSelectionParameters();
		TrackSelectionParameters.Builder builder = parameters.buildUpon();
		builder.setTrackTypeDisabled(trackTrackType, !select);
		// Clearing every override of this type first leaves at most one after a select.
		builder.clearOverridesOfType(trackTrackType);
		
		if (select) {
			final var trackOverride =
					new TrackSelectionOverride(group.getMediaTrackGroup(), ImmutableList.of(trackIndex));
			// Overrides are keyed by group, so this replaces any earlier entry for the same group.
			builder.addOverride(trackOverride);
		}
		nativeEngine.player.setTrackSelectionParameters(builder.build());
	}
}
