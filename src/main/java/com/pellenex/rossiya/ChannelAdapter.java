/*
 * Adapts a list of group keys to grid cells. Each cell shows the first channel of the matching
 * channelMapList entry: its name, a logo found by resource name, and a star when its uniqueName is
 * in the static favorites list. The same class serves both the full and the favorites view,
 * according to the key list it is given. Keys whose group is missing or empty are removed from
 * that list while binding.
 */
package com.pellenex.rossiya;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class ChannelAdapter extends BaseAdapter {		

	private Context context;
	private List<String> keyList;
	private int layoutResourceId;
	private LayoutInflater inflater;

	public ChannelAdapter(Context context, List<String> keyList) {		
		this.keyList = keyList;
		this.layoutResourceId = R.layout.channel_item;
		this.context = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {		
		final String key = keyList.get(position);
		// The channels are looked up in the shared static map on each bind, so changes to the map
		// show up on the next refresh.
		final List<Channel> chList = ChannelActivity.channelMapList.get(key);
		ItemHolder holder;
		View v;
		if (chList != null && chList.size() != 0) {
			Channel channel = chList.get(0);
			// A recycled placeholder has no holder, so it is replaced like a missing view.
			if (convertView == null || convertView.getTag() == null) {
				holder = new ItemHolder();
				// Only the cell root is held, and the tag marks the view as a bound cell. Child
				// views are found again on every bind.
				holder.v = inflater.inflate(layoutResourceId, parent, false);
				holder.v.setTag(holder);
			} else {
				holder = (ItemHolder) convertView.getTag();
			}
			TextView chName = (TextView) holder.v.findViewById(R.id.itemChName);
			chName.setText(channel.uniqueName);
			ImageView kanalLogo = (ImageView) holder.v.findViewById(R.id.itemChLogo);
			if (!Utility.isStringNull(channel.logodrawable)) {
				// The logo name is resolved at runtime, so logodrawable "abc" looks up
				// drawable/abc. A result of 0 means there is no such drawable, and the generic tv
				// image is used.
				int imageResource = context.getResources().getIdentifier("drawable/"+channel.logodrawable, null, context.getPackageName());	
				if (imageResource != 0) {	
					kanalLogo.setImageResource(imageResource);
				} else {
					kanalLogo.setImageResource(R.drawable.tv);
				}
			}
			ImageView favoriteImage = (ImageView) holder.v.findViewById(R.id.itemFavorite);
			// Stars follow the static favorites list, matched by uniqueName.
			if (ChannelActivity.favChNameList.contains(channel.uniqueName)) {	
				favoriteImage.setBackgroundResource(R.drawable.germany_star_full_small);	
			} else {
				favoriteImage.setBackgroundResource(R.drawable.germany_star_empty_small);	
			}
			v = holder.v;
		} else {
			// A key with no channels gets an empty View. It is removed from the very list the
			// adapter was given, which can be the activity's own list, and a refresh is requested.
			v = new View(context);
			keyList.remove(position);
			this.notifyDataSetChanged();
		}	
		return v;
	}	

	@Override
	public int getCount() {
		return keyList.size();
	}

	@Override
	public Object getItem(int position) {		
		// Returns the whole List<Channel> for the key, not a single Channel.
		return ChannelActivity.channelMapList.get(keyList.get(position));
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}	

	static class ItemHolder {
		View v;
	}
}
