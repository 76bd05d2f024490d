/*
 * Stand-in for the video library's video view (io.vov, a renderer with native code, not available
 * here): Android's own VideoView, passing its player's prepared, completion, error and buffering
 * events to the library's listeners.
 */
package io.vov.vitamio.widget;

import android.content.Context;
import android.util.AttributeSet;

import io.vov.vitamio.MediaPlayer;

public class VideoView extends android.widget.VideoView {

	private MediaPlayer.OnBufferingUpdateListener bufferingListener;

	public VideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnErrorListener(final MediaPlayer.OnErrorListener l) {
		super.setOnErrorListener((mp, what, extra) -> l.onError(new MediaPlayer(mp), what, extra));
	}

	/** The buffering listener is handed to the player once it is prepared. */
	public void setOnPreparedListener(final MediaPlayer.OnPreparedListener l) {
		super.setOnPreparedListener(mp -> {
			if (bufferingListener != null) {
				mp.setOnBufferingUpdateListener((p, percent) -> bufferingListener.onBufferingUpdate(new MediaPlayer(p), percent));
			}
			l.onPrepared(new MediaPlayer(mp));
		});
	}

	public void setOnCompletionListener(final MediaPlayer.OnCompletionListener l) {
		super.setOnCompletionListener(mp -> l.onCompletion(new MediaPlayer(mp)));
	}

	public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener l) {
		bufferingListener = l;
	}

	/** Android's player decodes at one quality, so the library's quality setting has no effect. */
	public void setVideoQuality(int quality) {
	}
}
