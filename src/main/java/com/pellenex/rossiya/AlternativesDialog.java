/*
 * Shows a channel's alternative broadcasts in a list dialog that closes when the user touches
 * outside it. Each row is built by AlternativesListAdaptor and starts playback when tapped.
 */
package com.pellenex.rossiya;

import android.app.Dialog;
import android.content.Context;
import android.widget.ListView;

import java.util.List;

public class AlternativesDialog extends Dialog {

	public AlternativesDialog(Context context, List<Channel> channels) {        
		super(context);
		setCanceledOnTouchOutside(true);		
		setTitle(context.getString(R.string.alternativeBroadcasts));
		setContentView(R.layout.alternatives_dialog);
		ListView listView = (ListView) findViewById(R.id.alternative_list);		
		listView.setAdapter(new AlternativesListAdaptor(context, channels));
	}

}
