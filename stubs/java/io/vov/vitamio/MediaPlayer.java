package io.vov.vitamio;

// SKELETON: to be written (issue 6)
public class MediaPlayer {
	public void start() {}
	public interface OnBufferingUpdateListener { void onBufferingUpdate(MediaPlayer mp, int percent); }
	public interface OnCompletionListener { void onCompletion(MediaPlayer mp); }
	public interface OnErrorListener { boolean onError(MediaPlayer mp, int what, int extra); }
	public interface OnPreparedListener { void onPrepared(MediaPlayer mp); }
}
