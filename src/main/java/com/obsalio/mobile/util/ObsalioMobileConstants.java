/*
 * Holds only string constants: request and response key names, service identifiers, event type
 * names, push and notification keys, and a date pattern. Many keys share a value across groups,
 * such as "data", "id", "path", "name" and "message". Two such constants give the same string, but
 * they belong to different payloads. The class is final and its constructor throws, so nothing
 * instantiates it and every field is read statically.
 */
package com.obsalio.mobile.util;

public final class ObsalioMobileConstants {

	/**
	 * Restful constants
	 */
	public static final String APIKEY = "apikey";
	/**
	 * Same value "key" as ACTION_TOKEN_KEY.
	 */
	public static final String KEY = "key";
	public static final String FILTER = "filterBy";
	/**
	 * Same value "path" as OWNER_PATH and CONTENT_PATH.
	 */
	public static final String PATH = "path";
	public static final String TYPE = "type";
	public static final String PROPERTY = "property";
	/**
	 * Same value "value" as OBSALIO_USER_EMAIL_VALUE.
	 */
	public static final String VALUE = "value";
	public static final String RELATION_TYPE = "relationType";
	public static final String CONTENT_TYPE = "contentType";
	public static final String FILTER_VALUE = "filterValue";
	public static final String MAX = "max";
	public static final String OBSALIO_USER = "user";
	/**
	 * Same string "st" as EVENT_STACK_TRACE and, apart from a leading underscore,
	 * NOTIFICATION_SUMMARY_TEXT; they are meant for different payloads and must not be mixed in
	 * one map.
	 */
	public static final String OBSALIO_SECURITY_TOKEN = "st";
	public static final String PATH_FROM = "pathFrom";
	public static final String PATH_TO = "pathTo";
	/**
	 * Same value "privacyTypeName" as CONTENT_PRIVACY_TYPE_NAME.
	 */
	public static final String PRIVACY = "privacyTypeName";
	/**
	 * These two lowercase values differ from the uppercase names in ObsalioPrivacy, so converting
	 * the enum by name needs a case change.
	 */
	public static final String PRIVACY_PRIVATE = "private";
	public static final String PRIVACY_PUBLIC = "public";
	public static final String FILTER_OPERATION = "filterOp";
	public static final String SESSION_ID = "sid";
	public static final String SORT_BY = "sortBy";
	public static final String SORT_ORDER = "sortOrder";
	public static final String PAGE = "page";
	/**
	 * SERVICE is the key name; the SERVICE_ constants below are its candidate values.
	 */
	public static final String SERVICE = "service";
	/**
	 * Each value is the constant's own name without the SERVICE_ prefix, so SERVICE_USER_AUTH is
	 * "USER_AUTH"; renaming a constant must keep that string unchanged.
	 */
	public static final String SERVICE_CRUD = "CRUD";
	public static final String SERVICE_CUSTOM_EVENT = "CUSTOM_EVENT";
	public static final String SERVICE_DATA_STORAGE = "DATA_STORAGE";
	public static final String SERVICE_IMAGE_PROCESSING = "IMAGE_PROCESSING";
	public static final String SERVICE_IMAGE_STORAGE = "IMAGE_STORAGE";
	public static final String SERVICE_LOCATION_CONTENT = "LOCATION_CONTENT";
	public static final String SERVICE_LOCATION_SEARCH = "LOCATION_SEARCH";
	public static final String SERVICE_MULTI_USER_ROLE = "MULTI_USER_ROLE";
	public static final String SERVICE_PUSH_BROADCAST = "PUSH_BROADCAST";
	public static final String SERVICE_PUSH_POPUP = "PUSH_POPUP";
	public static final String SERVICE_PUSH_SCHEDULING = "PUSH_SCHEDULING";
	public static final String SERVICE_PUSH_SEGMENTATION = "PUSH_SEGMENTATION";
	public static final String SERVICE_PUSH_TRANSACTIONAL = "PUSH_TRANSACTIONAL";
	public static final String SERVICE_QUERY_SEARCH = "QUERY_SEARCH";
	public static final String SERVICE_RICHPUSH = "RICHPUSH";
	public static final String SERVICE_RICHPUSH_ACTION = "RICHPUSH_ACTION";
	public static final String SERVICE_RICHPUSH_BEHAVIOUR = "RICHPUSH_BEHAVIOUR";
	public static final String SERVICE_RICHPUSH_GEOFENCE = "RICHPUSH_GEOFENCE";
	public static final String SERVICE_RICHPUSH_INBOX = "RICHPUSH_INBOX";
	public static final String SERVICE_RICHPUSH_LOCATION = "RICHPUSH_LOCATION";
	public static final String SERVICE_RICHPUSH_SCHEDULING = "RICHPUSH_SCHEDULING";
	public static final String SERVICE_RICHPUSH_SEGMENTATION = "RICHPUSH_SEGMENTATION";
	public static final String SERVICE_SLA = "SLA";
	public static final String SERVICE_SUPPORT = "SUPPORT";
	public static final String SERVICE_USER_AUTH = "USER_AUTH";
	public static final String SERVICE_USER_DATA = "USER_DATA";
	public static final String SERVICE_USER_PRIVACY = "USER_PRIVACY";
	public static final String SERVICE_USER_SOCIAL = "USER_SOCIAL";
	public static final String SERVICE_VIDEO_STREAMING = "VIDEO_STREAMING";
	public static final String SERVICE_CUSTOM_OPTION = "CUSTOM_OPTION";

	/**
	 * Plain keys for a location field; the suffix constants below build per-field key names
	 * instead.
	 */
	public static final String LOCATION_FIELD = "fieldName";
	public static final String LOCATION_LATITUDE = "latitude";
	public static final String LOCATION_LONGITUDE = "longitude";
	/**
	 * The suffixes are appended to a field name, so a location field "home" becomes
	 * "home_obsalio_mobile_loc" with matching latitude and longitude keys.
	 */
	public static final String LOCATION_FIELD_SUFFIX = "_obsalio_mobile_loc";
	public static final String LOCATION_LATITUDE_SUFFIX = "_obsalio_mobile_latitude";
	public static final String LOCATION_LONGITUDE_SUFFIX = "_obsalio_mobile_longitude";
	public static final String LOCATION_DISTANCE = "distance";
	public static final String SEARCH_TYPE = "searchType";
	public static final String SEARCH_TEXT = "searchText";
	public static final String CUSTOM_CONDITION = "customCondition";

	/**
	 * These social keys are snake_case, unlike the camelCase user keys. FACEBOOK_ID and TWITTER_ID
	 * are both "id", and FACEBOOK_EMAIL equals OBSALIO_USER_EMAIL.
	 */
	public static final String FACEBOOK_ME = "me";
	public static final String FACEBOOK_ID = "id";
	public static final String FACEBOOK_FIRSTNAME = "first_name";
	public static final String FACEBOOK_LASTNAME = "last_name";
	public static final String FACEBOOK_EMAIL = "email";
	public static final String FACEBOOK_USERNAME = "username";
	public static final String TWITTER_ID = "id";
	public static final String TWITTER_NAME = "name";
	/**
	 * Same value "name" as OBSALIO_USER_NAME.
	 */
	public static final String TWITTER_SCREENNAME = "screen_name";
	
	public static final String OBSALIO_USER_NAME = "name";
	public static final String OBSALIO_USER_SURNAME = "surname";
	public static final String OBSALIO_USER_NICKNAME = "nickname";
	/**
	 * Two distinct password keys: "password" here and "pwd" on the next line, so swapping them
	 * changes the field name sent.
	 */
	public static final String OBSALIO_USER_PASSWORD = "password";
	public static final String OBSALIO_USER_LOGIN_PASSWORD = "pwd";
	public static final String OBSALIO_USER_EMAIL = "email";
	public static final String OBSALIO_USER_FBID = "facebookId";
	public static final String OBSALIO_USER_TWID = "twitterId";
	/**
	 * Boolean-style flag keys, named by what they mark on a user record.
	 */
	public static final String OBSALIO_USER_IS_NEW_USER = "newUser";
	public static final String OBSALIO_USER_IS_GENERATED_MAIL = "generatedMail";
	public static final String OBSALIO_USER_DATA = "customData";
	/**
	 * The profile, email-list and name keys form a nested user shape separate from the flat name
	 * and surname keys above.
	 */
	public static final String OBSALIO_USER_PROFILE_ATTRIBUTES = "profile";
	public static final String OBSALIO_USER_EMAILS = "emails";
	public static final String OBSALIO_USER_EMAIL_VALUE = "value";
	public static final String OBSALIO_USER_DEFAULT_NICKNAME = "defaultNickname";
	public static final String OBSALIO_USER_FAMILY_NAME = "familyName";
	public static final String OBSALIO_USER_GIVEN_NAME = "givenName";

	/**
	 * The result, code and message keys are read from JSON responses; JSON_MESSAGE equals
	 * OBSALIO_PUSH_MESSAGE and the other "message" keys.
	 */
	public static final String JSON_RESULT = "result";
	public static final String JSON_CODE = "code";
	public static final String JSON_MESSAGE = "message";

	/**
	 * Cache entry name for the stored user, distinct from OBSALIO_USER "user".
	 */
	public static final String OBSALIO_CACHE_USER_KEY = "obsalioUser";
	
	public static final String OWNER_ID = "ownerId";
	/**
	 * Same value "nickname" as OBSALIO_USER_NICKNAME.
	 */
	public static final String OWNER_NICKNAME = "nickname";
	public static final String OWNER_NODE_NAME = "nodeName";
	/**
	 * Same value "thumbnailUrl" as OBSALIO_MEDIA_THUMBNAIL_URL.
	 */
	public static final String OWNER_THUMBNAIL_URL = "thumbnailUrl";
	public static final String OWNER_PATH = "path";
	public static final String PARENT_PATH = "parentPath";
	public static final String NEW_PARENT_PATH = "newParentPath";
	public static final String CATEGORY_PATHS = "categoryPaths";

	public static final String CONTENT_ACTION_TOKEN = "contentActionToken";
	/**
	 * Same value "createDate" as PUSH_CREATE_DATE.
	 */
	public static final String CONTENT_CREATE_DATE = "createDate";
	public static final String CONTENT_CREATING_SERVICE_NAME = "creatingServiceName";
	public static final String CONTENT_MODERATION_STATUS = "moderationStatus";
	public static final String CONTENT_NAME = "contentName";
	public static final String CONTENT_OWNER_PATH = "ownerPath";
	/**
	 * CONTENT_PRIVACY and CONTENT_PRIVACY_TYPE_NAME are two different keys, "contentPrivacy" and
	 * "privacyTypeName".
	 */
	public static final String CONTENT_PRIVACY = "contentPrivacy";
	public static final String CONTENT_PRIVACY_TYPE_NAME = "privacyTypeName";
	public static final String CONTENT_UPDATE_DATE = "updateDate";

	/**
	 * Same value "id" as FACEBOOK_ID and TWITTER_ID.
	 */
	public static final String TYPE_ID = "id";
	public static final String TYPE_TYPENAME = "typeName";
	public static final String TYPE_DESCRIPTION = "description";
	public static final String TYPE_DEFINING_SERVICE_NAME = "definingServiceName";
	public static final String TYPE_ACL_LINK_PATH_TYPE = "aclLinkPathType";

	public static final String ACTION = "action";
	public static final String ACTION_TOKEN_KEY = "key";
	/**
	 * Same value "content" as OBSALIO_MEDIA_CONTENT.
	 */
	public static final String CONTENT = "content";

	/**
	 * "data" is also the value of EVENT_DATA, OBSALIO_MEDIA_DATA, OBSALIO_PUSH_ANDROID_DATA and
	 * OBSALIO_PUSH_IOS_DATA.
	 */
	public static final String CONTENT_DATA = "data";
	public static final String CONTENT_ITEM_NAME = "itemName";
	public static final String CONTENT_PATH = "path";
	public static final String CONTENT_SITE = "site";
	/**
	 * Same value "typeName" as TYPE_TYPENAME, and different from CONTENT_TYPE "contentType".
	 */
	public static final String CONTENT_TYPE_NAME = "typeName";

	public static final String OWNER = "owner";

	public static final String PROPERTY_MAP = "propertyMap";

	
	/**
	 * Short wire keys; the values are kept exactly as written, and only EVENT_TIME_IN_SCREENS
	 * below uses a full word.
	 */
	public static final String IID = "iid";
	public static final String DID ="did";
	public static final String CONTEXT = "context";
	public static final String APP_INFO = "info";
	public static final String APP_INFO_LOC = "loc";
	public static final String EVENT_DATA = "data";
	public static final String EVENT_ATTR_APP_STATUS = "as";
	public static final String EVENT_ATTR_PUSH_TYPE = "pt";
	public static final String EVENT_TIME_IN_APP = "tas";
	
	public static final String EVENT_TIME_IN_SCREENS = "timeInScreens";
	
	public static final String EVENT_USER_LOCATION = "uloc";
	public static final String EVENT_EXCEPTION_NAME = "exn";
	public static final String EVENT_STACK_TRACE = "st";
	public static final String EVENT_IS_HANDLED = "ih";
	public static final String EVENT_ERROR_MESSAGE = "em";
	/**
	 * The constants that follow share the "nm:" prefix and end in "Event", except
	 * EVENT_MESSAGE_PUSH_CLICKED, which has neither.
	 */
	public static final String EVENT_TYPE = "et";
	public static final String EVENT_TYPE_USER_LOCATION_CHANGED = "nm:UserLocationChangedEvent";
	public static final String EVENT_TYPE_APP_INSTALL = "nm:InstallAppEvent";
	public static final String EVENT_TYPE_OPEN_APP = "nm:OpenAppEvent";
	public static final String EVENT_TYPE_CLOSE_APP = "nm:CloseAppEvent";
	public static final String EVENT_TYPE_APP_EXCEPTION = "nm:AppExceptionEvent";
	public static final String EVENT_TYPE_TIME_IN_APP = "nm:TimeInAppEvent";
	public static final String EVENT_TYPE_PUSH_CLICKED = "nm:PushClickedEvent";
	/**
	 * Lowercase snake_case string sitting among the event type names; it does not follow their
	 * "nm:" form.
	 */
	public static final String EVENT_MESSAGE_PUSH_CLICKED = "push_clicked";
	public static final String EVENT_TYPE_PUSH_RECEIVED = "nm:PushReceivedEvent";
	public static final String EVENT_TYPE_PUSH_READ = "nm:PushReadEvent";
	public static final String EVENT_TYPE_PUSH_UNREAD = "nm:PushUnreadEvent";
	public static final String EVENT_TYPE_PUSH_DELETE = "nm:PushDeletedEvent";
	public static final String EVENT_TYPE_POPUP_SHOW = "nm:PopupShownEvent";
	public static final String EVENT_TYPE_POPUP_ACTION = "nm:PopupActionEvent";
	public static final String EVENT_TYPE_RICH_PUSH_ACTION = "nm:RichPushActionEvent";
	
	/**
	 * Uppercase values in the same style as the OBSALIO_PUSH_TYPE_ constants.
	 */
	public static final String POPUP_PUSH_TYPE = "POPUP";
    public static final String POPUP_SEND_DATE = "sendDate";
    public static final String POPUP_READ_STATUS_READ = "READ";
    /**
     * Same value "title" as PUSH_TITLE.
     */
    public static final String POPUP_TITLE = "title";
    public static final String POPUP_PARAM_PUSH_TYPE = "pushType";
    public static final String POPUP_AUTO_TRIGGER_OPTION = "autoTriggerOption";
    /**
     * Same value "platform" as PUSH_PLATFORM.
     */
    public static final String POPUP_PARAM_PLATFORM = "platform";

	public static final String OBSALIO_MEDIA_CONTENT = "content";
	public static final String OBSALIO_MEDIA_DATA = "data";
	public static final String OBSALIO_MEDIA_PHOTO = "photo";
	public static final String OBSALIO_MEDIA_THUMBNAIL_URL = "thumbnailUrl";
	
	/** Location  **/
	public static final String PUSH_LATEST_LOCATION = "latestLocation";
	/**
	 * Push location keys, separate from the latitude and longitude keys used for content
	 * locations.
	 */
	public static final String PUSH_LOCATION = "pushLocation";
	public static final String PUSH_PLATFORMS = "platforms";

	/**
	 * In SimpleDateFormat syntax the quoted T and Z are literal letters. The Z is therefore
	 * printed as-is, and no zone offset is written or read. SSS gives three millisecond digits.
	 */
	public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
	
	/**
	 * HTTP access constants
	 */
	public static final String APIKEY_HTTP_HEADER = "X-obsalio-api-key";
	/**
	 * APP_CONFIG_DATA_JSON and APP_CONFIG_DATA differ only by the "Json" ending, so each must be
	 * matched exactly.
	 */
	public static final String APP_CONFIG_DATA_JSON = "appConfigDataJson";
	public static final String APP_CONFIG_DATA = "appConfigData";
	public static final String APP_IID_STR	= "appIIDStr";
	public static final String APP_INFO_STR = "appInfoStr";
	public static final String APP_CONFIG_DATA_LAST_UPDATE_TIME = "appConfigLastUpdateTime";
	
	/**
	 * HTTP method names in uppercase.
	 */
	public static final String METHOD_GET = "GET";
	public static final String METHOD_POST = "POST";
	/**
	 * Key "entry", under which a list sits in a JSON object.
	 */
	public static final String ENTRY_LIST_IN_JSON_OBJECT = "entry";
	
	/**
	 * Push constants
	 */
	public static final String obsalioPushId = "pushId";
	/**
	 * These push keys use camelCase constant names, unlike the rest of the class. obsalioPushId
	 * equals OBSALIO_PUSHINBOX_PUSH_ID "pushId".
	 */
	public static final String obsalioBasePushId = "basePush";
	public static final String obsalioPushTitle = "pushTitle";
	/**
	 * The two file-name values differ from the key names listed with them.
	 */
	public static final String pushSharedPreferencesFile = "obsalioPush";
	public static final String obsalioPushCounterFile = "pushCounterFile";
	public static final String obsalioPushSaveId = "pushSaveId";
	public static final String obsalioPushCounter = "pushCounter";
	public static final String obsalioPushTime = "pushTime";
	
	/**
	 * Uppercase platform and push-kind values.
	 */
	public static final String OBSALIO_PUSH_TYPE_ANDROID = "ANDROID";
	public static final String OBSALIO_PUSH_TYPE_IOS = "IOS";
	public static final String OBSALIO_PUSH_TYPE_RICH = "RICH";
	
	/**
	 * Leading and trailing slashes let the pieces join directly: this value followed by
	 * REST_VERSION gives "/mobimera/app/push/1.0/".
	 */
	public static final String OBSALIO_PUSH_SERVER_URL = "/mobimera/app/push/";
	public static final String REST_VERSION = "1.0/";
	
	public static final String OBSALIO_SDK = "android";
	public static final String OBSALIO_SDK_VERSION = "2.3.0";
	/**
	 * The inbox value is a package-qualified class name, but OBSALIO_PUSH_ACTIVITY_CLASS is a bare
	 * simple name, so the two strings cannot be resolved the same way.
	 */
	public static final String OBSALIO_PUSH_INBOX_ACTIVITY_CLASS = "com.obsalio.pushinbox.ObsalioPushInboxActivity";
	public static final String OBSALIO_PUSH_ACTIVITY_CLASS = "ObsalioPushActivity";
	public static final String OBSALIO_PUSH_MESSAGE = "message";
	/**
	 * OBSALIO_PUSH_DATA is snake_case and OBSALIO_PUSH_ID mixes snake and camel case. Both differ
	 * from obsalioPushId "pushId" and PUSH_ID "pid".
	 */
	public static final String OBSALIO_PUSH_DATA = "obsalio_push_data";
	public static final String OBSALIO_PUSH_ID = "obsalio_pushId";
	public static final String OBSALIO_PUSH_NOTIFICATION = "pushNotification";
	
	/**
	 * "apiKey" differs from APIKEY "apikey" only by letter case; string keys compare
	 * case-sensitively, so they are different keys.
	 */
	public static final String OBSALIO_PUSH_APIKEY = "apiKey";
	
	public static final String OBSALIO_PUSH_SEND = "sendPush";
	public static final String OBSALIO_RICH_PUSH_SEND = "sendNotification";
	/**
	 * Dotted action string, distinct from every plain key name in the class.
	 */
	public static final String OBSALIO_PUSH_DISPLAY_MESSAGE_ACTION = "com.obsalio.mobile.DISPLAY_MESSAGE";
	/**
	 * Same value "message" as OBSALIO_PUSH_MESSAGE and OBSALIO_PUSH_IOS_MESSAGE.
	 */
	public static final String OBSALIO_PUSH_EXTRA_MESSAGE = "message";
	/**
	 * "regId" differs from PUSH_REGISTRATION_ID "registrationId".
	 */
	public static final String OBSALIO_PUSH_REGISTRATION_ID = "regId";
	public static final String OBSALIO_PUSH_DEFAULT_APPLICATION_NAME = "ObsalioPush";
	
	public static final String OBSALIO_PUSH_DEVICES_LIST = "devicesList";
	public static final String OBSALIO_PUSH_DEVICE_DETAILS = "getDeviceDetails";
	public static final String OBSALIO_PUSH_DEVICE_GROUPS = "deviceGroups";
	public static final String OBSALIO_PUSH_ID_LIST = "pushIdList";
	public static final String OBSALIO_PUSH_GET_PUSH_CONTENT = "getNotification";
	
	public static final String OBSALIO_PUSH_VIBRATE = "obsalio_vibration";
	public static final String OBSALIO_PUSH_SOUND_PATH = "obsalio_sound_path";
	
	/**
	 * Settings section keys; only the first ends in "Enabled".
	 */
	public static final String OBSALIO_PUSH_INBOX_SETTINGS = "pushInboxEnabled";
	public static final String OBSALIO_PUSH_SETTINGS = "pushSettings";
	public static final String OBSALIO_GEOFENCE_SETTINGS = "geoFenceSettings";
	public static final String OBSALIO_GENERAL_SETTINGS = "generalSettings";

	//Location constants
	public static final String OBSALIO_PUSH_TIMEZONE_HOUR_OFFSET = "timeZoneHourOffset";
	/**
	 * Uppercase shape values; the key that holds them is not fixed here.
	 */
	public static final String OBSALIO_PUSH_SEARCH_CIRCLE = "CIRCLE";
	public static final String OBSALIO_PUSH_SEARCH_BOX = "BOX";
	/**
	 * Short coordinate keys "lat" and "lng", unlike the "latitude" and "longitude" of the content
	 * location keys.
	 */
	public static final String OBSALIO_PUSH_DEVICE_LATITUDE = "lat";
	public static final String OBSALIO_PUSH_DEVICE_LONGITUDE = "lng";
	/**
	 * The numbered pairs hold two separate coordinates, as against the single pair above.
	 */
	public static final String OBSALIO_PUSH_SEARCH_LATITUDE1 = "lat1";
	public static final String OBSALIO_PUSH_SEARCH_LONGITUDE1 = "lng1";
	public static final String OBSALIO_PUSH_SEARCH_LATITUDE2 = "lat2";
	public static final String OBSALIO_PUSH_SEARCH_LONGITUDE2 = "lng2";
	public static final String OBSALIO_PUSH_LOCATION_TYPE = "locationType";
	/**
	 * Same value "distance" as LOCATION_DISTANCE.
	 */
	public static final String OBSALIO_PUSH_SEARCH_DISTANCE = "distance";
	public static final String OBSALIO_PUSH_CHANNEL = "channel";
	public static final String OBSALIO_PUSH_CHANNELS = "channels";

	// Push Types
	public static final String OBSALIO_PUSH_TYPE = "obsalio_push_type";
	
	/**
	 * Same value "notification" as PUSH_NOTIFICATION.
	 */
	public static final String PUSH_REST_SEND = "notification";
	public static final String PUSH_REST_REGISTER = "registration";

	//Push Rest attributes
	public static final String PUSH_PARAMETER = "customJson";
	public static final String PUSH_TARGET = "target";
	public static final String PUSH_MESSAGE = "notificationMsg";
	public static final String PUSH_RICH_HTML = "richPushHtml";
	public static final String PUSH_TAGS = "tags";
	public static final String PUSH_OVERRIDE_TAGS_FLAG = "overrideTags";
	public static final String PUSH_CUSTOM_FIELDS = "customFields";
	public static final String PUSH_NOTIFICATION = "notification";
	/**
	 * Same value "customData" as OBSALIO_USER_DATA.
	 */
	public static final String PUSH_CUSTOM_DATA = "customData";
	public static final String PUSH_CREATE_DATE = "createDate";
	public static final String PUSH_ID = "pid";
	public static final String PUSH_READ_STATUS = "readStatus";
	public static final String PUSH_TITLE = "title";
	public static final String PUSH_NOTIFICATION_ID = "notificationId";
	public static final String PUSH_REGISTRATION_ID = "registrationId";
	/**
	 * Same value "timeZoneHourOffset" as OBSALIO_PUSH_TIMEZONE_HOUR_OFFSET.
	 */
	public static final String PUSH_TIMEZONE = "timeZoneHourOffset";
	public static final String PUSH_PLATFORM = "platform";
	
	// Rich Push Attributes
	public static final String OBSALIO_RICH_PUSH_HTML = "richPushHtml";
	/**
	 * OBSALIO_RICH_PUSH_HTML equals PUSH_RICH_HTML, and this constant equals PUSH_PARAMETER
	 * "customJson".
	 */
	public static final String OBSALIO_RICH_PUSH_CLIENT_JSON = "customJson";
	public static final String OBSALIO_PUSH_STYLE_ACTION_LIST = "notificationStyleActions";
	
	//Android push
	public static final String OBSALIO_PUSH_ANDROID_DATA = "data";
	/**
	 * The Android options are camelCase keys, listed beside OBSALIO_PUSH_ANDROID_DATA "data".
	 */
	public static final String OBSALIO_PUSH_ANDROID_TIME_TO_LIVE = "timeToLive";
	public static final String OBSALIO_PUSH_ANDROID_COLLAPSE_KEY = "collapseKey";
	public static final String OBSALIO_PUSH_ANDROID_DEAL_WHILE_IDLE = "dealWhileIdle";

	//IOS push
	public static final String OBSALIO_PUSH_IOS_MESSAGE = "message";
	/**
	 * The iOS keys share "message" and "data" with the Android and generic push keys.
	 */
	public static final String OBSALIO_PUSH_IOS_APP_NAME = "appName";
	public static final String OBSALIO_PUSH_IOS_DATA = "data";
	
	//Inbox  attributes
	public static final String OBSALIO_PUSHINBOX_PUSH_ID = "pushId";

	// Notification styles
	public static final String NOTIFICATION_STANDARD = "nm_ST";
	/**
	 * Each style value is "nm_" followed by two uppercase letters.
	 */
	public static final String NOTIFICATION_INBOX_STYLE = "nm_IS";
	public static final String NOTIFICATION_BIG_TEXT_STYLE = "nm_BT";
	public static final String NOTIFICATION_BIG_PIC_STYLE = "nm_BP";

	// Rich Push constants
	public static final String NOTIFICATION_CUSTOM_PUSH_TITLE = "_cpt";	
	/**
	 * Each rich push key starts with an underscore. OBSALIO_PUSH_BIG_ICON_PATH breaks the
	 * NOTIFICATION_ naming but keeps the underscore form.
	 */
	public static final String NOTIFICATION_VIEW_TYPE = "_pvt";
	public static final String NOTIFICATION_SMALL_ICON_PATH = "_sip";
	public static final String OBSALIO_PUSH_BIG_ICON_PATH = "_nip";
	public static final String NOTIFICATION_ACTION_TITLE = "_at";
	public static final String NOTIFICATION_ACTION_LIST = "_al";
	public static final String NOTIFICATION_ACTION_PICTURE_PATH = "_app";

	// Inbox specific
	public static final String NOTIFICATION_INBOX_LINE_MESSAGES = "_ilm";
	public static final String NOTIFICATION_SUMMARY_TEXT = "_st";

	// Big Picture specific
	public static final String NOTIFICATION_BIG_PIC_LARGE_ICON = "_bpli";
	/**
	 * Keys used with NOTIFICATION_BIG_PIC_STYLE.
	 */
	public static final String NOTIFICATION_BIG_PIC_BIG_PIC_PATH = "_bpp";

	// BigText specific
	public static final String NOTIFICATION_BIG_TEXT_CONTENT_TITLE = "_btct";
	/**
	 * Keys used with NOTIFICATION_BIG_TEXT_STYLE.
	 */
	public static final String NOTIFICATION_BIG_TEXT_MESSAGE = "_btm";

	/**
	 * Throwing here also stops instantiation through reflection, not just through ordinary calls.
	 */
	private ObsalioMobileConstants() {
		throw new UnsupportedOperationException();
	}
	
}
