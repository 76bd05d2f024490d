/*
 * Builds one row per alternative broadcast of a channel and starts the matching player when a row
 * is tapped. getView labels each row and marks Flash sources. Its click handler passes the row's
 * Channel to playIt, which picks the player activity from isFlash.
 */
package com.pellenex.rossiya;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class AlternativesListAdaptor extends BaseAdapter {

	Context context;
	List<Channel> channels;
	LayoutInflater inflater;

	public AlternativesListAdaptor(Context con, List<Channel> chList) {
		context = con;
		channels = chList;
		inflater = (LayoutInflater) context
		.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {

		return channels.size();
	}

	@Override
	public Object getItem(int position) {

		return channels.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final Channel channel = channels.get(position);

		// A fresh row is inflated on every call and convertView is not reused, so each row gets
		// its own click listener bound to its own channel.
		View rowView = inflater.inflate(R.layout.alternative_channel_row, null, true);		
		TextView tv = (TextView) rowView.findViewById(R.id.alternative_channel_name);	
		// Labels are numbered from 1, so the first alternative of a channel named "Name" reads
		// "Name - 1".
		tv.setText(channel.uniqueName + " - " +  (position+1));

		// Only isFlash == 1 swaps in the Flash icon; any other value keeps whatever the row layout
		// shows.
		if (channel.isFlash == 1) {
			ImageView imgView = (ImageView) rowView.findViewById(R.id.flash_or_not);
			imgView.setBackgroundResource(R.drawable.flashh);			
		}

		rowView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				playIt(channel);
			}
		});

		return rowView;		
	}

	/**
	 * For isFlash 1, content goes to WatchFlash under "flashtext" together with baseurl. Otherwise
	 * content goes to WatchTV as "url". SINGLE_TOP reuses a player that is already on top of the
	 * stack.
	 */
	public void playIt(Channel ch) {
		if (ch.isFlash == 1) {
			Intent i = new Intent(context, WatchFlash.class);
			i.putExtra("flashtext", ch.content);	
			i.putExtra("baseurl", ch.baseurl);
			i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			context.startActivity(i);
		} else {
			Intent i = new Intent(context, WatchTV.class);
			i.putExtra("url", ch.content);	
			i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			context.startActivity(i); 
		}
	}

}
