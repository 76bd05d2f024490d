package io.vov.vitamio.widget;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;

import io.vov.vitamio.MediaPlayer;

// SKELETON: to be written (issue 6)
public class VideoView extends View {
	public VideoView(Context context, AttributeSet attrs) { super(context, attrs); }
	public void stopPlayback() {}
	public void setVideoURI(Uri uri) {}
	public void setOnErrorListener(MediaPlayer.OnErrorListener l) {}
	public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {}
	public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {}
	public void setVideoQuality(int quality) {}
	public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener l) {}
	public void setMediaController(MediaController controller) {}
	public void start() {}
}
