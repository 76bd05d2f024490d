/*
 * Main screen: a grid of channel groups that is loaded in the background, with a toggle between
 * all channels and favorites, and playback of a chosen broadcast. onCreate builds the service URL,
 * and initialize wires the views and listeners, loads favorites and may show the licence.
 * ChannelLoader then fills channelMapList and allChNameList off the UI thread and installs a
 * ChannelAdapter. Grid positions are mapped back to keys through the list that matches
 * favoriteListShown, so that flag, the adapter on channelGrid and the star icon have to change
 * together. After a successful load, an update prompt is offered, and an announcement only when no
 * prompt was shown.
 */
package com.pellenex.rossiya;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.obsalio.mobile.Logging;
import com.obsalio.mobile.Obsalio;
import com.obsalio.mobile.ObsalioActivity;
import com.obsalio.mobile.ObsalioException;
import com.obsalio.mobile.ObsalioPushService;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ChannelActivity extends ObsalioActivity {

	/**
	 * Keys of every channel group in load order. The full-view adapter is built over this same
	 * list object, not a copy.
	 */
	private List<String> allChNameList = new ArrayList<String>();
	
	/**
	 * Static so ChannelAdapter can read it when drawing stars. It holds uniqueName values, which
	 * the favorites view also uses as keys into channelMapList.
	 */
	public static List<String> favChNameList = new ArrayList<String>();
	
	/**
	 * Maps each key to its alternative broadcasts. The first entry supplies the name, logo and
	 * favorite key shown in the grid. Static, and read directly by ChannelAdapter.
	 */
	public static HashMap<String, List<Channel>> channelMapList = new HashMap<String, List<Channel>>();
	
	private Session session;
	private GridView channelGrid;	
	private Button retryButton;
	private ImageView favoriteView;
	private Context context;

	/**
	 * Per instance, so a recreated activity starts in the full view that its grid adapter shows.
	 */
	boolean favoriteListShown = false;

	AdapterView.OnItemClickListener onChannelClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			String key;
			// A position only makes sense against the list behind the current adapter, so the flag
			// decides which list is indexed.
			if (favoriteListShown) {
				key = favChNameList.get(position);	
			} else {
				key = allChNameList.get(position);	
			}			
			final List<Channel> channelList = channelMapList.get(key);
			int size = channelList.size();
			// With several broadcasts the user picks one, a single broadcast plays at once, and an
			// empty group does nothing.
			if (size > 1) {
				PackageManager pm = getPackageManager();
				// Devices reporting this TV feature get a plain AlertDialog item list instead of
				// AlternativesDialog. Labels use the same "name - n" form, so tapping "Name - 3"
				// gives which = 2 and plays the third channel.
				if (pm.hasSystemFeature("com.google.android.tv")) {
					final CharSequence[] items = new CharSequence[size];
					for (int i=0; i<size; i++) {
						items[i] = channelList.get(i).uniqueName + " - " + (i+1);
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(ChannelActivity.this);
					builder.setTitle(getString(R.string.alternativeBroadcasts))
					.setItems(items, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {							
							playIt(channelList.get(which));
						}
					});
					AlertDialog alert = builder.create();
					alert.show();
				} else {
					AlternativesDialog dialog = new AlternativesDialog(ChannelActivity.this, channelList);	
					dialog.show();
				}
			} else if (size == 1) {
				playIt(channelList.get(0));
			}
		}
	};

	AdapterView.OnItemLongClickListener onChannelLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override		
		public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, long id) {				
			String key;
			if (favoriteListShown) {
				key = favChNameList.get(position);
			} else {
				key = allChNameList.get(position);	
			}	
			List<Channel> channelList = channelMapList.get(key);
			final ImageView favView = (ImageView) view.findViewById(R.id.itemFavorite);
			// Favorites are stored under the first channel's uniqueName, not under the key that
			// was pressed.
			String chName = channelList.get(0).uniqueName;
			if (favChNameList.contains(chName)) {     		
				session.removeFromFavorite(favChNameList, chName);
				// In the favorites view the adapter wraps favChNameList itself, so a refresh is
				// enough for the grid to follow the list. In the full view only this cell's star
				// needs to change.
				if (favoriteListShown) {
					((ChannelAdapter)channelGrid.getAdapter()).notifyDataSetChanged();
				} else {
					favView.setBackgroundResource(R.drawable.germany_star_empty_small);
				}				
				Toast.makeText(context, getString(R.string.removedFromFavorite), Toast.LENGTH_SHORT).show();
			} else {
				session.addToFavorite(favChNameList, chName);
				favView.setBackgroundResource(R.drawable.germany_star_full_small);
				Toast.makeText(context, getString(R.string.addedToFavorite), Toast.LENGTH_SHORT).show();
			}
			// Returning true consumes the long press, so the item click does not also fire.
			return true;
		}
	};		

	@Override
	protected void onCreate(Bundle savedInstanceState) {	    	
		super.onCreate(savedInstanceState);
		setContentView(R.layout.channel);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			checkUpdateFromPush(extras);
		}				
		String apikey =  getString(R.string.apikey);		
		// Built from the service base, a fixed script name and the api key as a query parameter.
		// It is set before initialize() and the loader run, so Session code called by them sees
		// the full value.
		Session.WEB_SERVICE = getString(R.string.service) + "russia_update_v2_0.php?apikey=" + apikey; 
		initialize();		
		ChannelLoader loader = new ChannelLoader();
		loader.execute();
	}

	/**
	 * A push with update set to "true" opens its marketLink; without one the app's own market link.
	 */
	private void checkUpdateFromPush(Bundle extras) {
		if (extras.containsKey("update")) {
			String update = extras.getString("update");
			// Comparing from the literal means a missing or null "update" value simply skips the
			// market intent.
			if ("true".equals(update)) {
				String marketLink = getString(R.string.market_link);
				if (extras.containsKey("marketLink")) {
					marketLink = extras.getString("marketLink");
				}	
				final Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketLink));
				startActivity(marketIntent );	
			}
		}
	}

	/**
	 * Sets up the push library, views and listeners, then loads favorites and checks the licence.
	 * It has to run after setContentView, because the findViewById calls need the inflated layout.
	 */
	private void initialize() {
		Logging.setLogLevel(Log.ERROR);				
		Obsalio.init(getApplicationContext(), "YOUR_OBSALIO_API_KEY");				
		try {			
			ObsalioPushService.register(getApplicationContext(), "YOUR_GCM_SENDER_ID", ChannelActivity.class);
		} catch (ObsalioException e) {
			Log.e("RussiaTV","Can not register to push.",e);			
		}		
		// Adapters, toasts and playback intents receive this application context, not the
		// activity.
		context = this.getApplicationContext();
		session = new Session(context);		
		favoriteView = (ImageView) findViewById(R.id.favorite);
		retryButton = (Button) findViewById(R.id.retryButton);
		channelGrid = (GridView) findViewById(R.id.channelGrid);
		channelGrid.setOnItemClickListener(onChannelClickListener);
		channelGrid.setOnItemLongClickListener(onChannelLongClickListener);

		// Favorites are filled into the static list before the grid has an adapter, so the first
		// binding can already draw the stars.
		session.getFavoriteList(favChNameList);	
		agreeLicenceAndSaveCache();
	}

	/**
	 * For isFlash 1, WatchFlash receives content as "flashtext" plus baseurl. Any other value
	 * sends content to WatchTV as "url". SINGLE_TOP reuses a player that is already on top.
	 */
	public void playIt(Channel ch) {
		if (ch.isFlash == 1) {
			Intent i = new Intent(context, WatchFlash.class);
			i.putExtra("flashtext", ch.content);	
			i.putExtra("baseurl", ch.baseurl);
			i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(i);
		} else {
			Intent i = new Intent(context, WatchTV.class);
			i.putExtra("url", ch.content);	
			i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(i); 
		}
	}

	/**
	 * A new task is made on each retry, because an AsyncTask instance can run only once.
	 */
	public void onRetry(View v) {		
		retryButton.setVisibility(View.GONE);
		ChannelLoader loader = new ChannelLoader();
		loader.execute();
	}

	/**
	 * Toggles between the full and favorite views by replacing the grid adapter, the star image on
	 * the pressed view and favoriteListShown together.
	 */
	public void onFavoriteList(View v) {
		if (favoriteListShown == false) {
			// if no favorite is present:
			if (favChNameList.size() == 0) {
				// The retry button doubles here as a non-clickable "no favorite channel" label,
				// and it is hidden again when the full view returns.
				showRetryButtonOnFavoritesScreen();
			}
			// if removed channel still in favorite list (from the end, so a removal skips none)
			for (int i = favChNameList.size() - 1; i >= 0; i--) {
				if (!channelMapList.containsKey(favChNameList.get(i))) {
					session.removeFromFavorite(favChNameList, favChNameList.get(i));
				}
			}
			// This adapter wraps the favorites list itself, so later removals made through session
			// show up after a refresh.
			channelGrid.setAdapter(new ChannelAdapter(context, favChNameList));
			v.setBackgroundResource(R.drawable.germany_star_full);
			favoriteListShown = true;	
		} else {
			channelGrid.setAdapter(new ChannelAdapter(context, allChNameList));
			v.setBackgroundResource(R.drawable.germany_star_empty);
			favoriteListShown = false;				
			hideRetryButtonOnFavoritesScreen();
		}
	}

	/**
	 * Shown only when Session.ANNOUNCEMENT has text. "Rate us" opens the server's market link, or
	 * the app's own link when the server sent none.
	 */
	private void checkAnnouncements() {
		if (!Utility.isStringNull(Session.ANNOUNCEMENT)) {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			alertDialogBuilder.setTitle(getString(R.string.app_name));
			alertDialogBuilder.setMessage(Session.ANNOUNCEMENT).setCancelable(true)
			.setNegativeButton(getString(R.string.close),new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			alertDialogBuilder.setNeutralButton(getString(R.string.rate_us), new DialogInterface.OnClickListener() {				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String marketLink = Utility.isStringNull(Session.versionMessage.getMarketLink()) ? getString(R.string.market_link) : Session.versionMessage.getMarketLink();
					final Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketLink));		
					startActivity(marketIntent );
					dialog.cancel();					
				}
			});
			AlertDialog alertDialog = alertDialogBuilder.create();
			// show() can throw if the activity is gone by the time the loader finishes. The error
			// is logged and nothing else happens.
			try {
				alertDialog.show();
			} catch (Throwable e) {
				Log.e("RussianLiveTV", "Announcement cannot be shown. Activity is dead.", e);
			}	
		}
	}

	/**
	 * Prefers the market link sent by the server and falls back to the app's own market_link
	 * resource.
	 */
	private String getMarketLink() {
		String marketLink;
		if (!Utility.isStringNull(Session.versionMessage.getMarketLink())) {
			marketLink = Session.versionMessage.getMarketLink();
		} else {
			marketLink = getString(R.string.market_link);
		}
		return marketLink;
	}

	/**
	 * Uses the server's message text when present. Otherwise "$version$" in the new_version
	 * template is replaced, so a template "Version $version$ is out" with server version "2.1"
	 * becomes "Version 2.1 is out".
	 */
	private String getMessageText() {
		String message = "";
		if (!Utility.isStringNull(Session.versionMessage.getMessageText())) {
			message = Session.versionMessage.getMessageText();
		} else {
			message = getString(R.string.new_version).replace("$version$", Session.versionMessage.getVersion());
		}
		return message;
	}

	/**
	 * Returns true only when an update dialog was built, which tells the caller to skip the
	 * announcement. No server version means no dialog.
	 */
	private boolean checkUpdate() {
		boolean isUpdated = false;
		if (!Utility.isStringNull(Session.versionMessage.getVersion())) {
			try {
				PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				String version = pInfo.versionName;
				// Any mismatch counts, not only a newer server version: installed "2.1" against
				// server "2.0" still prompts, and alwaysShow prompts even on equal versions.
				if (!version.equals(Session.versionMessage.getVersion()) || Session.versionMessage.getAlwaysShow()) {
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
					isUpdated = true;
					alertDialogBuilder.setTitle(getString(R.string.app_name) + " v" + Session.versionMessage.getVersion() + " " + getString(R.string.new_version_title));
					final String message = getMessageText();
					final String marketLink = getMarketLink();
					alertDialogBuilder.setMessage(message).setCancelable(true)
					.setPositiveButton(getString(R.string.update), new DialogInterface.OnClickListener() {				
						@Override
						public void onClick(DialogInterface dialog, int id) {
							final Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketLink));		
							startActivity(marketIntent );
						}
					});
					AlertDialog alertDialog = alertDialogBuilder.create();
					try {
						alertDialog.show();
					} catch (Throwable e) {
						Log.e("RussianLiveTV", "Version message cannot be shown. Activity is dead.", e);
					}							
				}	
			} catch (PackageManager.NameNotFoundException exc) {
				Log.v("PackageNotFound", "Package name can not be found");
			}
		}
		return isUpdated;
	}

	/**
	 * Shows the licence from a raw resource only while session reports it as not accepted.
	 */
	private void agreeLicenceAndSaveCache() {
		if (!session.isLicenceAccepted()) {
			InputStream inp = getResources().openRawResource(R.raw.rest);            
			String licence = "";
			try {
				// Lines are joined with no separator, so breaks come only from HTML markup once
				// Html.fromHtml renders the text. If reading fails, the dialog still shows
				// whatever was read, possibly nothing.
				BufferedReader reader = new BufferedReader(new InputStreamReader(inp, "Latin5"));
				String line = null;
				while ((line = reader.readLine()) != null) { licence += line; }
				inp.close();
			}            
			catch (Exception e) {
				Log.e("Parse", "Error is: " + e);
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(ChannelActivity.this);
			// Back and outside touches cannot close it. Accept records acceptance through session,
			// and reject closes this activity.
			builder.setCancelable(false);			
			builder.setTitle(getString(R.string.agreement));
			builder.setInverseBackgroundForced(true);
			builder.setMessage(Html.fromHtml(licence));
			builder.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {                    
					session.saveLicenceAccepted();               
					dialog.dismiss();
				}
			});
			builder.setNegativeButton(R.string.reject, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					ChannelActivity.this.finish();
				}
			});
			AlertDialog alert = builder.create();
			try {
				alert.show();
			} catch (Throwable e) {
				Log.e("RussianLiveTV", "Licence agreement cannot be shown. Activity is dead.", e);
			}						
		}
	}

	//on click of back button from phone
	@Override
	public void onBackPressed() {
		// Back first leaves the favorites view, mirroring onFavoriteList's second branch, and only
		// exits from the full view.
		if (favoriteListShown) {
			favoriteListShown = false;
			favoriteView.setBackgroundResource(R.drawable.germany_star_empty);
			channelGrid.setAdapter(new ChannelAdapter(context, allChNameList));
			hideRetryButtonOnFavoritesScreen();
		} else {
			super.onBackPressed();
		}
	}	

	/**
	 * Reuses the retry button as a disabled label for an empty favorites list.
	 */
	private void showRetryButtonOnFavoritesScreen() {
		retryButton.setVisibility(View.VISIBLE);
		retryButton.setClickable(false);
		retryButton.setText(getString(R.string.no_favorite_channel));
	}

	private void hideRetryButtonOnFavoritesScreen() {
		retryButton.setVisibility(View.GONE);
		retryButton.setClickable(true);
	}
	//--------------------------LOADER CLASS----------------------------//

	public class ChannelLoader extends AsyncTask<Void, Void, Boolean> {

		/**
		 * Created in onPreExecute and dismissed in onPostExecute.
		 */
		private ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(ChannelActivity.this);
			progressDialog.setMessage(getString(R.string.kanallistesialiniyor));
			// Cancelling the dialog cancels the task. AsyncTask then skips onPostExecute, so the
			// grid stays as it was and only the retry button appears.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					cancel(true);
					retryButton.setVisibility(View.VISIBLE);
				}
			});
			progressDialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Both shared collections go to session.createList. The result is judged only by
			// whether channelMapList ends up empty.
			session.createList(channelMapList, allChNameList);
			return channelMapList.isEmpty();
		}

		@Override
		protected void onPostExecute(Boolean hasError) {
			// The map itself is checked again, so the outcome matches what ChannelAdapter will
			// find when it binds.
			if (!channelMapList.isEmpty()) {
				channelGrid.setAdapter(new ChannelAdapter(context, allChNameList));		
				Toast.makeText(getApplicationContext(), R.string.funforyou, Toast.LENGTH_LONG).show();	
				boolean updated = checkUpdate();
				if (!updated){
					checkAnnouncements();
				}
			} else {
				retryButton.setVisibility(View.VISIBLE);
				progressDialog.setMessage(getString(R.string.list_update_error));
			}
			// dismiss() can throw if the window is already gone, and that is ignored.
			try {
				progressDialog.dismiss();
			} catch (Throwable e) {
			}	
		}
	}	
}
