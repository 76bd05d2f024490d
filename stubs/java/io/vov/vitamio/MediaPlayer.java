/*
 * Stand-in for the video library's player (io.vov, a renderer with native code, not available
 * here): the listener interfaces, and the player handed to them, which is Android's own
 * android.media.MediaPlayer underneath.
 */
package io.vov.vitamio;

public class MediaPlayer {

	private final android.media.MediaPlayer player;

	public MediaPlayer(android.media.MediaPlayer player) {
		this.player = player;
	}

	public void start() {
		player.start();
	}

	public interface OnBufferingUpdateListener {
		void onBufferingUpdate(MediaPlayer mp, int percent);
	}

	public interface OnCompletionListener {
		void onCompletion(MediaPlayer mp);
	}

	public interface OnErrorListener {
		boolean onError(MediaPlayer mp, int what, int extra);
	}

	public interface OnPreparedListener {
		void onPrepared(MediaPlayer mp);
	}
}
