/*
 * Holds shared constants: a key string and a project id, the table and column names of a
 * version/announcement store and of a channel store, and a numeric limit. Every field is public
 * static final, so other classes read them directly without creating an instance.
 */
package com.pellenex.rossiya;

public class ObsalioConstants {
	
	public static final String API_KEY = "ZGoxvJltSSlEVDl9QNsdvL0CLtaHT3a7FXorJBoPIv8SvNDfGwuWp6bwBPlSVTD8UZgZEc54IQ6=";
	public static final String GOOGLE_PROJECT_ID = "YOUR_GOOGLE_PROJECT_ID";
	/**
	 * Table name for version and announcement rows; the two constants after it name its columns.
	 */
	public static final String VERSION_ANONS_DB_NAME = "VersionAndAnnouncement";
	public static final String ANONS_DB_VERSION_COLUMN = "version";
	public static final String ANONS_DB_ANONS_COLUMN = "announcement";
	/**
	 * Table name for channels; each CHANNEL_DB_* constant after it names one of its columns.
	 */
	public static final String CHANNEL_DB_NAME = "Channels";
	public static final String CHANNEL_DB_BASE_URL_COLUMN = "base_url";
	public static final String CHANNEL_DB_CHANNEL_NAME_COLUMN = "name";
	public static final String CHANNEL_DB_CONTENT_COLUMN = "content";
	public static final String CHANNEL_DB_IS_FLASH_COLUMN = "is_flash";
	public static final String CHANNEL_DB_DEACTIVE_COLUMN = "deactive";
	public static final String CHANNEL_DB_IS_PREMIUM_COLUMN = "is_premium";
	public static final String CHANNEL_DB_SORT_ORDER_COLUMN = "sort_order";
	public static final String CHANNEL_DB_LOGO_DRAWABLE_COLUMN = "logodrawable";
	public static final String CHANNEL_DB_UNIQUE_NAME_COLUMN = "unique_name";
	public static final int MAX_LIMIT = 200;
	

}
