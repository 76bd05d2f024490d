package com.pellenex.rossiya;

import static com.pellenex.rossiya.ObsalioConstants.*;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's stored state: the channel list with its version message and announcement (the last
 * good list is kept in the database, so it still shows when the server cannot be reached), the
 * favorite channel names and the licence acceptance.
 */
public class Session {

	public static String WEB_SERVICE;
	public static String ANNOUNCEMENT;
	public static VersionMessage versionMessage;

	private static final String SETTINGS = "rossiyaSettings";
	private static final String FAVORITES = "favorites";
	private static final String LICENCE_ACCEPTED = "licenceAccepted";

	/**
	 * A channel's JSON keys and the columns that store them; the table has no id column, so a
	 * channel read back gets its row id.
	 */
	private static final String[] KEYS = { "id", "name", "logodrawable", "deaktif", "content", "isflash", "baseurl", "unique_name", "sort_order" };
	private static final String[] COLUMNS = { "rowid", CHANNEL_DB_CHANNEL_NAME_COLUMN, CHANNEL_DB_LOGO_DRAWABLE_COLUMN, CHANNEL_DB_DEACTIVE_COLUMN,
			CHANNEL_DB_CONTENT_COLUMN, CHANNEL_DB_IS_FLASH_COLUMN, CHANNEL_DB_BASE_URL_COLUMN, CHANNEL_DB_UNIQUE_NAME_COLUMN, CHANNEL_DB_SORT_ORDER_COLUMN };

	private Context context;
	private SharedPreferences settings;

	public Session(Context context) {
		this.context = context;
		settings = context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
	}

	/**
	 * Fills the list with the stored favorite names, in the order they were added.
	 */
	public void getFavoriteList(List<String> list) {
		list.clear();
		list.addAll(Arrays.asList(TextUtils.split(settings.getString(FAVORITES, ""), "\n")));
	}

	public void addToFavorite(List<String> list, String name) {
		list.add(name);
		settings.edit().putString(FAVORITES, TextUtils.join("\n", list)).commit();
	}

	public void removeFromFavorite(List<String> list, String name) {
		list.remove(name);
		settings.edit().putString(FAVORITES, TextUtils.join("\n", list)).commit();
	}

	public boolean isLicenceAccepted() {
		return settings.getBoolean(LICENCE_ACCEPTED, false);
	}

	public void saveLicenceAccepted() {
		settings.edit().putBoolean(LICENCE_ACCEPTED, true).commit();
	}

	/**
	 * Refills the map (channel name to its active broadcasts, in sort order) and the name list
	 * from WEB_SERVICE, and sets versionMessage and ANNOUNCEMENT. A list that arrives replaces the
	 * stored one; when none arrives the stored one is used. An empty list is neither stored nor
	 * replaced by the stored one, so it shows as a failure.
	 */
	public void createList(HashMap<String, List<Channel>> channelMapList, List<String> allChNameList) {
		channelMapList.clear();
		allChNameList.clear();
		SQLiteDatabase db = context.openOrCreateDatabase(CHANNEL_DB_NAME, Context.MODE_PRIVATE, null);
		try {
			db.execSQL("CREATE TABLE IF NOT EXISTS " + VERSION_ANONS_DB_NAME + " (" + ANONS_DB_VERSION_COLUMN + " TEXT, " + ANONS_DB_ANONS_COLUMN + " TEXT)");
			db.execSQL("CREATE TABLE IF NOT EXISTS " + CHANNEL_DB_NAME + " (" + CHANNEL_DB_CHANNEL_NAME_COLUMN + " TEXT, " + CHANNEL_DB_LOGO_DRAWABLE_COLUMN + " TEXT, "
					+ CHANNEL_DB_DEACTIVE_COLUMN + " INTEGER, " + CHANNEL_DB_CONTENT_COLUMN + " TEXT, " + CHANNEL_DB_IS_FLASH_COLUMN + " INTEGER, "
					+ CHANNEL_DB_BASE_URL_COLUMN + " TEXT, " + CHANNEL_DB_UNIQUE_NAME_COLUMN + " TEXT, " + CHANNEL_DB_SORT_ORDER_COLUMN + " INTEGER, "
					+ CHANNEL_DB_IS_PREMIUM_COLUMN + " INTEGER)");
			try {
				JSONObject answer = new JSONObject(download(WEB_SERVICE));
				JSONArray channels = answer.getJSONArray("channels");
				if (channels.length() == 0) {
					return;
				}
				save(db, channels, answer.getJSONObject("version").toString(), answer.optString("announcement"));
			} catch (Exception e) {
				Log.e("RussianLiveTV", "Channel list cannot be loaded, the stored one is shown.", e);
			}
			load(db, channelMapList, allChNameList);
		} catch (JSONException e) {
			Log.e("RussianLiveTV", "Stored channel list cannot be read.", e);
		} finally {
			db.close();
		}
	}

	private static String download(String address) throws Exception {
		BufferedReader reader = new BufferedReader(new InputStreamReader(new URL(address).openStream(), "UTF-8"));
		StringBuilder text = new StringBuilder();
		String line;
		while ((line = reader.readLine()) != null) {
			text.append(line).append('\n');
		}
		reader.close();
		return text.toString();
	}

	private static void save(SQLiteDatabase db, JSONArray channels, String version, String announcement) throws JSONException {
		db.beginTransaction();
		try {
			db.delete(VERSION_ANONS_DB_NAME, null, null);
			db.delete(CHANNEL_DB_NAME, null, null);
			ContentValues values = new ContentValues();
			values.put(ANONS_DB_VERSION_COLUMN, version);
			values.put(ANONS_DB_ANONS_COLUMN, announcement);
			db.insert(VERSION_ANONS_DB_NAME, null, values);
			for (int i = 0; i < channels.length(); i++) {
				JSONObject jo = channels.getJSONObject(i);
				values.clear();
				for (int k = 1; k < KEYS.length; k++) {
					values.put(COLUMNS[k], jo.optString(KEYS[k], null));
				}
				db.insert(CHANNEL_DB_NAME, null, values);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Reads the stored list back, leaving deactivated broadcasts out; names keep the order of
	 * their first broadcast.
	 */
	private static void load(SQLiteDatabase db, HashMap<String, List<Channel>> channelMapList, List<String> allChNameList) throws JSONException {
		Cursor cursor = db.query(VERSION_ANONS_DB_NAME, new String[] { ANONS_DB_VERSION_COLUMN, ANONS_DB_ANONS_COLUMN }, null, null, null, null, null);
		if (cursor.moveToFirst()) {
			versionMessage = new VersionMessage(new JSONObject(cursor.getString(0)));
			ANNOUNCEMENT = cursor.getString(1);
		}
		cursor.close();
		cursor = db.query(CHANNEL_DB_NAME, COLUMNS, CHANNEL_DB_DEACTIVE_COLUMN + " = ?", new String[] { "0" }, null, null,
				CHANNEL_DB_SORT_ORDER_COLUMN + ", rowid", String.valueOf(MAX_LIMIT));
		while (cursor.moveToNext()) {
			JSONObject jo = new JSONObject();
			for (int k = 0; k < KEYS.length; k++) {
				jo.put(KEYS[k], cursor.getString(k));
			}
			Channel channel = new Channel(jo);
			List<Channel> broadcasts = channelMapList.get(channel.uniqueName);
			if (broadcasts == null) {
				broadcasts = new ArrayList<Channel>();
				channelMapList.put(channel.uniqueName, broadcasts);
				allChNameList.add(channel.uniqueName);
			}
			broadcasts.add(channel);
		}
		cursor.close();
	}
}
