/*
 * Keeps one server-side content record in memory and mirrors create, update and delete calls
 * against it. The public calls first write the object name into the inherited data object. Private
 * helpers then check a RequestItem, turn it into a form map, POST it to a REST endpoint and return
 * the response entry. setContent copies that entry's content, owner, type, path, dates and privacy
 * back into the fields. Path and dates come from cached fields first and fall back to the raw
 * content JSON. ObsalioMedia values in mediaData are uploaded after a create or update, using the
 * returned path and owner, and are then attached to the record by a second update request.
 */
package com.obsalio.mobile;

import static com.obsalio.mobile.ObsalioException.ErrorCode.EC_INVALID_DATA_TYPE;
import static com.obsalio.mobile.ObsalioException.ErrorCode.EC_INVALID_DATE_FORMAT;
import static com.obsalio.mobile.ObsalioException.ErrorCode.EC_INVALID_JSON;
import static com.obsalio.mobile.ObsalioException.ErrorCode.EC_INVALID_KEY;
import static com.obsalio.mobile.ObsalioException.ErrorCode.EC_INVALID_OBJECT_NAME;
import static com.obsalio.mobile.ObsalioException.ErrorCode.EC_INVALID_PATH;
import static com.obsalio.mobile.ObsalioException.ErrorCode.EC_INVALID_RESPONSE;
import static com.obsalio.mobile.ObsalioException.ErrorCode.EC_IO_EXCEPTION;
import static com.obsalio.mobile.ObsalioException.ErrorCode.EC_NULL_EXCEPTION;
import static com.obsalio.mobile.ObsalioException.ErrorCode.EC_REQUIRED_FIELD;

import com.obsalio.mobile.model.RequestItem;
import com.obsalio.mobile.util.ObsalioPrivacy;
import com.obsalio.mobile.util.StringUtils;
import com.obsalio.mobile.util.URLConstants;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * In {@link com.obsalio.mobile.Obsalio Obsalio} server each data is stored as a content which has a content path to be accessed.<br /> 
 * You have to initialize a ObsalioContent with an objectName value to create or update data on server. You can manage your data by using objectName field to
 * separate them into logical groups of objects.
 */
public class ObsalioContent extends BaseContent {


	/**
	 * Server-side group name. It is written into data under the api-content-type key before every
	 * create and update, and setContent reads it back from there.
	 */
	private String objectName;
	/**
	 * Cached content path. It stays null until setPath or setContent fills it, and until then
	 * getPath reads it from content.
	 */
	private String path;
	private Date createDate;
	private Date updateDate;
	/**
	 * Raw privacy string sent to the server. getPrivacyType sends null or blank as "public", and
	 * getPrivacy reads anything but "private" as PUBLIC.
	 */
	private String privacy;
	/**
	 * Content object of the last server entry, holding path, dates, site, data and
	 * privacyTypeName. It is null until setContent sees a content key.
	 */
	private JSONObject content;
	private JSONObject owner;
	private JSONObject contentType;
	

	
	/**
	 * Leaves data, mediaData and objectName unset. create and update use instances made this way
	 * only to parse a server entry through setContent.
	 */
	ObsalioContent(){ }

	
	/**
	 * Creates a ObsalioContent with objectName
	 * @param objectName objectName for determining which content belongs to which obsalio-mobimera
	 * @throws IllegalArgumentException Throws if objectName is empty
	 */
	public ObsalioContent(String objectName){

		// A null name throws NullPointerException from length(). Only an empty name gets the
		// IllegalArgumentException.
		if(objectName.length() == 0){
			throw new IllegalArgumentException("Content type cannot be empty.");
		}

		// Both objects start empty because create and update put into data and the media upload
		// iterates mediaData.
		this.data = new JSONObject();
		this.mediaData = new JSONObject();
		this.objectName = objectName;
	}


	/**
	 * Saves data on server 
	 * @throws ObsalioException 
	 */
	public void create() throws ObsalioException  {
		JSONObject ret = null;
		try {
			// Putting the name into the payload is what lets setContent restore objectName from a
			// later response.
			data.put("obsalio-mobimera:api-content-type", objectName);
			ret = create(data);

		} catch (JSONException e1) {
			// The JSONException can come from this put or from parsing the response inside
			// create(JSONObject). Both cases are reported as an invalid object name.
			throw new ObsalioException(EC_INVALID_OBJECT_NAME,"Objectname is invalid");
		} catch (IOException e) {
			throw new ObsalioException(EC_IO_EXCEPTION,"IO Exception occurred while creating data");
		} 
		// Runs only if nothing was thrown. It copies the returned entry into the fields, so
		// getPath works for a later update or delete.
		setContent(ret);	
	}

	/**
	 * Saves data on server in background
	 */
	public void createInBackground(ObsalioCallback<ObsalioContent> obsalioCallback) {
		// The task calls the blocking create and hands this same instance to the callback, so its
		// fields are already refreshed by then.
		BackgroundService<ObsalioContent> createService = new BackgroundService<ObsalioContent>(obsalioCallback){

			public ObsalioContent run() throws ObsalioException {
				ObsalioContent.this.create();
				return ObsalioContent.this;
			}
		};

		BackgroundService.execute(createService);
	}

	/**
	 * Saves data on server in background
	 */
	public void createInBackground(){
		// Passes a null callback to BackgroundService.
		createInBackground(null);
	}

	/**
	 * Updates data on server 
	 * @throws ObsalioException 
	 */
	public void update() throws ObsalioException  {

		JSONObject ret = null;
		try {
			data.put("obsalio-mobimera:api-content-type", objectName);
			// getPath throws EC_INVALID_PATH unless setPath or an earlier setContent supplied a
			// path, so one of those must come first.
			ret = update(data, getPath());
		} catch (JSONException e1) {
			throw new ObsalioException(EC_INVALID_OBJECT_NAME,"Objectname is invalid");
		} catch (IOException e) {
			throw new ObsalioException(EC_IO_EXCEPTION,"IO Exception occurred while updating data");
		} 

		// Refreshes the fields from the update response, or from the media update's entry when
		// media were uploaded.
		setContent(ret);
	}

	/**
	 * Updates data on server in background 
	 */
	public void updateInBackground(ObsalioCallback<ObsalioContent> obsalioCallback) {
		BackgroundService<ObsalioContent> updateService = new BackgroundService<ObsalioContent>(obsalioCallback){

			public ObsalioContent run() throws ObsalioException {
				ObsalioContent.this.update();
				return ObsalioContent.this;
			}
		};

		BackgroundService.execute(updateService);	
	}

	/**
	 * Updates data on server in background 
	 */
	public void updateInBackground() {
		updateInBackground(null);
	}

	/**
	 * Deletes data from server 
	 * @throws ObsalioException 
	 */
	public boolean delete() throws ObsalioException {

		boolean result;
		try {
			// Follows the same path rule as update: the path comes from setPath or from the last
			// server entry.
			result = delete(getPath());
		} catch (IOException e) {
			throw new ObsalioException(EC_IO_EXCEPTION,"IO Exception occurred while deleting data");
		} catch (JSONException e) {
			throw new ObsalioException(EC_INVALID_JSON,"JSON Object name is invalid in response of delete request");
		}

		// Runs whenever no exception occurred, even if the server answered false, so the object no
		// longer holds the deleted record's path or name.
		clearContent();
		return result;
	}

	/**
	 * Deletes data from server in background
	 */
	public void deleteInBackground(ObsalioCallback<Boolean> obsalioCallback) {
		// The callback receives the Boolean that delete returns.
		BackgroundService<Boolean> deleteService = new BackgroundService<Boolean>(obsalioCallback){

			public Boolean run() throws ObsalioException {
				return ObsalioContent.this.delete();
			}
		};

		BackgroundService.execute(deleteService);
	}

	/**
	 * Deletes data from server in background
	 */
	public void deleteInBackground() {
		deleteInBackground(null);
	}

	/**
	 * Gets the path of ObsalioContent. (if belongs to) 
	 * @throws ObsalioException 
	 */
	public String getPath() throws ObsalioException{

		String contentPath;
		// A path set locally or cached by setContent takes precedence over the raw content JSON.
		if(this.path != null){
			contentPath = this.path;
		} else if(content == null){
			throw new ObsalioException(EC_INVALID_PATH,"Path is invalid");
		} else {		
			try {
				contentPath = content.getString("path");
			} catch (JSONException e) {
				throw new ObsalioException(EC_INVALID_PATH,"Path is invalid");
			}
		}
		return contentPath;
	} 

	/**
	 * Sets the path of ObsalioContent. (if belongs to) 
	 */
	public void setPath(String path){ 
		this.path = path; 
	}

	/**
	 * Checks the given user and sets the logged user's security token.
	 * @throws ObsalioException 
	 */
	public void setOwner(ObsalioUser owner) throws ObsalioException {
		if (owner == null) {
			throw new ObsalioException(EC_NULL_EXCEPTION, "User cannot be null.You should set current logged user.");
		} else if(!(owner instanceof ObsalioUser)){
			throw new ObsalioException(EC_INVALID_DATA_TYPE, "You should set the object with the type of ObsalioUser.");
		} 
		// Requires the USER_DATA permission. It then sets the logged user's token from the static
		// ObsalioUser.securityToken, so nothing of the passed owner is read beyond the null check.
		AppConfig.checkServicePermission("USER_DATA");
		Obsalio.setLoggedUserSecurityToken(ObsalioUser.securityToken);
	}

	public String getObjectName() {
		return objectName;
	}

	/**
	 * Returns the creation date.
	 * @throws ObsalioException 
	 */
	public Date getCreateDate() throws ObsalioException{
		Date createdDate;
		// Prefers the cached date. Otherwise it parses content's createDate string with
		// StringUtils, and a JSONException from reading the key becomes EC_INVALID_DATE_FORMAT.
		if(this.createDate != null){
			createdDate = this.createDate;
		} else {
			try {
				createdDate = StringUtils.convertStringToDate(content.getString("createDate"));
			} catch (JSONException e) {
				throw new ObsalioException(EC_INVALID_DATE_FORMAT,"Create date is invalid");
			}
		}
		return createdDate;
	}

	/**
	 * Returns the date of last update that performed.
	 * @throws ObsalioException 
	 */
	public Date getUpdateDate() throws ObsalioException{
		Date updatedDate;
		// Same lookup order as getCreateDate, using the updateDate key.
		if(this.updateDate != null){
			updatedDate = this.updateDate;
		} else {
			try {
				updatedDate = StringUtils.convertStringToDate(content.getString("updateDate"));
			} catch (JSONException e) {
				throw new ObsalioException(EC_INVALID_DATE_FORMAT,"Update date is invalid");
			}
		}
		return updatedDate;
	}


	/**
	 * Each key is copied only when present, so a field whose key is missing keeps its previous
	 * value. For example, a response with content but no owner updates data, path and dates and
	 * leaves owner unchanged.
	 */
	protected void setContent(JSONObject resp) throws ObsalioException {
		try{
			if(resp.has("content"))
				content = resp.getJSONObject("content");
			if(resp.has("owner"))
				owner = resp.getJSONObject("owner");
			
			if(resp.has("type"))
				contentType =  resp.getJSONObject("type");
			
			// Must come after the content assignment, because data is taken from the new content.
			if(content!= null && content.has("data"))
				data = content.getJSONObject("data");
			
			// Reads from the data just replaced, which restores objectName on instances built with
			// the no-argument constructor.
			if(data!= null && data.has("obsalio-mobimera:api-content-type"))
				objectName = (String) data.get("obsalio-mobimera:api-content-type");
			
			if(content!= null && content.has("path"))
				path = content.getString("path");
			
			if(content!= null && content.has("updateDate"))
				updateDate = StringUtils.convertStringToDate(content.getString("updateDate"));
			
			if(content!= null && content.has("createDate"))
				createDate = StringUtils.convertStringToDate(content.getString("createDate"));
			
			if(content != null && content.has("privacyTypeName"))
				privacy = content.getString("privacyTypeName");
		
		}catch (JSONException e) {
			throw new ObsalioException(EC_INVALID_JSON,"Json is invalid");
		}
	}

	/**
	 * Resets the object after a delete. objectName and path become null, so a later update or
	 * delete needs setPath first. The dates become the current time, so the getters return those
	 * values instead of reading content.
	 */
	private void clearContent(){
		data = new JSONObject();
		objectName = null;
		path = null;
		createDate = new Date();
		updateDate = new Date();
		content = new JSONObject();
		contentType = new JSONObject();
		owner = new JSONObject();
	}
	
	protected JSONObject getContent() {
		return content;
	}	
	
	protected JSONObject getOwner() {
		return owner;
	}
	
	protected JSONObject getContentType() {
		return contentType;
	}
	
	/**
	 * @return ObsalioPrivacy
	 */
	public ObsalioPrivacy getPrivacy() {	
		// Null, blank or any value other than "private" maps to PUBLIC.
		return "private".equals(privacy) ? ObsalioPrivacy.PRIVATE :  ObsalioPrivacy.PUBLIC;
	}
	
	protected String getPrivacyType(){
		// Null or blank privacy is sent as "public", so the contentPrivacy check in createContent
		// and updateContent always passes for this object.
		return StringUtils.isNotBlank(privacy) ? privacy : "public";
	}
	
	protected void setPrivacy(String privacy){
		this.privacy = privacy;
	}
	
	/**
	 * Sets the privacy of the content.
	 * @param privacy
	 */
	public void setPrivacy(ObsalioPrivacy privacy){
		// A null argument throws NullPointerException from the switch. The default branch is
		// reached only by constants other than PUBLIC and PRIVATE.
		switch (privacy) {
		case PUBLIC:
			this.privacy = "public";
			break;
		case PRIVATE:
			this.privacy = "private";
			break;
		default:
			this.privacy = "public";
		}	
	}
	

	@Override
	public int hashCode() {
		// Hashes only objectName and path, matching equals, so two instances for the same stored
		// record are equal whatever their data. setPath and setContent change the hash, so
		// instances held in hash-based collections should not be changed that way.
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((objectName == null) ? 0 : objectName.hashCode());
		result = prime * result + ((path == null) ? 0 : path.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ObsalioContent other = (ObsalioContent) obj;
		if (objectName == null) {
			if (other.objectName != null)
				return false;
		} else if (!objectName.equals(other.objectName))
			return false;
		if (path == null) {
			if (other.path != null)
				return false;
		} else if (!path.equals(other.path))
			return false;
		return true;
	}

	

	@Override
	public String toString() {
		return "ObsalioContent [objectName=" + objectName + ", path=" + path + ", createDate="
				+ createDate + ", updateDate=" + updateDate + ", privacy="
				+ privacy + ", content=" + content + "]";
	}


	/**
	 * Builds a create request, posts it and returns the response's entry object. When media are
	 * pending, it returns the media update's entry instead.
	 */
	private JSONObject create(JSONObject attributes)throws ObsalioException, IOException, JSONException{

		// Throws before any request is sent if the app lacks the CRUD permission.
		AppConfig.checkServicePermission("CRUD");

		RequestItem item = new RequestItem();

		item.setService("obsalio-mobimera");
		item.setAction("obsalio-mobimera:create-mobimera");  
		item.setPath("/mobimeracontents");  
		item.setContentType("obsalio-mobimera:mobimera");  
		// The content name is the current time in milliseconds as text, for example 1700000000000
		// becomes "1700000000000".
		item.setContentName(String.valueOf(System.currentTimeMillis()));  
		item.setContentData(attributes);

		// PRIVATE content also needs the USER_PRIVACY permission on top of CRUD.
		if(this.getPrivacy().equals(ObsalioPrivacy.PRIVATE)){
			AppConfig.checkServicePermission("USER_PRIVACY");
		}

		item.setContentPrivacy(this.getPrivacyType());

		Map<String, String> map = createContent(item);

		String uri = URLConstants.DEFAULT_OBSALIO_URL + "/social/rest/content/createContentWithoutActionToken";
		String resp = ObsalioConnectionUtils.makePostRequest(uri, map);
		JSONObject result = new JSONObject();
		// A blank body throws EC_INVALID_RESPONSE. A body with no entry object throws
		// JSONException, which create() reports as EC_INVALID_OBJECT_NAME.
		if( StringUtils.isNotBlank(resp)){

			result = new JSONObject(resp).getJSONObject("entry");			
		}
		else
			throw new ObsalioException(EC_INVALID_RESPONSE,"Error occurred while extracting data from response in create method."); 

		// A separate instance parses the entry, so createMedia can read the path, site and owner
		// without touching this object's fields.
		ObsalioContent nc = new ObsalioContent();
		nc.setContent(result);
		
		// An empty entry stops here. Otherwise, if media are pending, they are uploaded and result
		// becomes the media update's entry.
		if (result != null && result.length() == 0)
			throw new ObsalioException(EC_INVALID_RESPONSE,"Error occurred when creating new content. Please check your api key.");
		else if(mediaData != null && mediaData.length() != 0)
			result = createMedia(nc);
		
		Obsalio.finish();
		return result; 
	}


	/**
	 * Follows the same flow as create but sends no content name and uses the update endpoint. An
	 * empty entry is not rejected here.
	 */
	private JSONObject update(JSONObject attributes, String path)throws ObsalioException, IOException, JSONException{

		AppConfig.checkServicePermission("CRUD");

		RequestItem item = new RequestItem();

		item.setService("obsalio-mobimera");
		item.setAction("obsalio-mobimera:update-mobimera");  
		item.setContentType("obsalio-mobimera:mobimera");  
		item.setPath(path);
		item.setContentData(attributes);

		if(this.getPrivacy().equals(ObsalioPrivacy.PRIVATE)){
			AppConfig.checkServicePermission("USER_PRIVACY");
		}

		item.setContentPrivacy(this.getPrivacyType());

		Map<String, String> map = updateContent(item);


		String uri = URLConstants.DEFAULT_OBSALIO_URL + "/social/rest/content/updateContentWithoutActionToken";
		String resp = ObsalioConnectionUtils.makePostRequest(uri, map);
		JSONObject result = new JSONObject();
		if( StringUtils.isNotBlank(resp)){
			result = new JSONObject(resp).getJSONObject("entry");
		}
		else
			throw new ObsalioException(EC_INVALID_RESPONSE,"Error occurred while extracting data from response in update method."); 
		
		ObsalioContent nc = new ObsalioContent();
		nc.setContent(result);
		
		if (mediaData != null && mediaData.length() != 0)
			result = createMedia(nc);
		
		Obsalio.finish();
		return result; 
	}



	/**
	 * Returns true only when the response has entry.result set to true. A response without entry
	 * but with code "2000" throws EC_INVALID_KEY. Any other response returns false.
	 */
	private boolean delete(String path) throws ObsalioException, IOException, JSONException{

		boolean ret = false;

		AppConfig.checkServicePermission("CRUD");

		RequestItem item = new RequestItem();
		item.setPath(path);
		item.setContentType("obsalio-mobimera:mobimera");

		Map<String, String> map = deleteContent(item);



		String uri = URLConstants.DEFAULT_OBSALIO_URL + "/social/rest/content/deleteContent";
		String resp = ObsalioConnectionUtils.makePostRequest(uri, map);
		JSONObject result = new JSONObject();

		if(StringUtils.isNotBlank(resp))
			result = new JSONObject(resp);
		else
			throw new ObsalioException(EC_INVALID_RESPONSE,"Error occurred while extracting data from response in update method."); 

		Obsalio.finish();

		if(result.has("entry")){
			if(result.getJSONObject("entry").getBoolean("result"))
				ret = true;
		} else {
			if(result.has("code") && result.getString("code").equals("2000"))
				 throw new ObsalioException(EC_INVALID_KEY,"Content with the given path can not be found on Obsalio.");
		}

		return ret;
	}

	/**
	 * Builds the POST form map and throws EC_REQUIRED_FIELD on the first blank required field, in
	 * this order: service, action, path, contentType, contentName, content, contentPrivacy.
	 * ownerId is copied without a check, and categoryPaths are joined with commas when set.
	 */
	private Map<String, String> createContent(RequestItem item) throws ObsalioException {
		Map<String, String> attributesMap = new HashMap<String, String>();

		if (!StringUtils.isNotBlank(item.getService())) {
			throw new ObsalioException(EC_REQUIRED_FIELD, "service is required");
		}
		attributesMap.put("service", item.getService());

		if (!StringUtils.isNotBlank(item.getAction())) {
			throw new ObsalioException(EC_REQUIRED_FIELD, "action is required");
		}
		attributesMap.put("action", item.getAction());

		if (!StringUtils.isNotBlank(item.getPath())) {
			throw new ObsalioException(EC_REQUIRED_FIELD, "path is required");
		}
		attributesMap.put("path", item.getPath());

		if (!StringUtils.isNotBlank(item.getContentType())) {
			throw new ObsalioException(EC_REQUIRED_FIELD, "contentType is required");
		}
		attributesMap.put("contentType", item.getContentType());

		if (!StringUtils.isNotBlank(item.getContentName())) {
			throw new ObsalioException(EC_REQUIRED_FIELD, "contentName is required");
		}
		attributesMap.put("contentName", item.getContentName());

		if (item.getContentData() == null) {
			throw new ObsalioException(EC_REQUIRED_FIELD, "content is required");
		}
		// Sends content as the JSON text of the data object.
		attributesMap.put("content", item.getContentData().toString());

		attributesMap.put("ownerId", item.getOwnerId());

		if (item.getCategoryPaths() != null) {
			String join = StringUtils.join(item.getCategoryPaths(), ",");
			attributesMap.put("categoryPaths", join);
		}

		if (!StringUtils.isNotBlank(item.getContentPrivacy())) {
			throw new ObsalioException(EC_REQUIRED_FIELD, "contentPrivacy is required");
		}
		attributesMap.put("contentPrivacy", item.getContentPrivacy());

		return attributesMap;

	}

	/**
	 * Makes the same checks as createContent but has no contentName or ownerId. createMedia reuses
	 * it for its second request.
	 */
	private Map<String, String> updateContent(RequestItem item) throws ObsalioException {
		Map<String, String> map = new HashMap<String, String>();

		if (!StringUtils.isNotBlank(item.getService())) {
			throw new ObsalioException(EC_REQUIRED_FIELD, "service is required");
		}
		map.put("service", item.getService());

		if (!StringUtils.isNotBlank(item.getAction())) {
			throw new ObsalioException(EC_REQUIRED_FIELD, "action is required");
		}
		map.put("action", item.getAction());

		if (!StringUtils.isNotBlank(item.getPath())) {
			throw new ObsalioException(EC_REQUIRED_FIELD, "path is required");
		}
		map.put("path", item.getPath());

		if (!StringUtils.isNotBlank(item.getContentType())) {
			throw new ObsalioException(EC_REQUIRED_FIELD, "contentType is required");
		}
		map.put("contentType", item.getContentType());


		if (!StringUtils.isNotBlank(item.getContentPrivacy())) {
			throw new ObsalioException(EC_REQUIRED_FIELD, "contentPrivacy is required");
		}
		map.put("contentPrivacy", item.getContentPrivacy());

		if (item.getContentData() == null) {
			throw new ObsalioException(EC_REQUIRED_FIELD, "content is required");
		}
		map.put("content", item.getContentData().toString());

		if (item.getCategoryPaths() != null) {
			String join = StringUtils.join(item.getCategoryPaths(), ",");
			map.put("categoryPaths", join);
		}

		return map;

	}

	/**
	 * Puts only the path into the form. The content type set on the item is not sent.
	 */
	private Map<String, String> deleteContent(RequestItem item) throws ObsalioException {
		Map<String, String> map = new HashMap<String, String>();

		if (!StringUtils.isNotBlank(item.getPath())) {
			throw new ObsalioException(EC_REQUIRED_FIELD, "path is required");
		}
		else 
			map.put("path", item.getPath());

		return map;
	}


	/**
	 * Uploads every ObsalioMedia value in mediaData using the site, path and owner nodeName of the
	 * new entry. Each save result is stored under its key, then one update is sent whose
	 * content holds only those keys. Returns the update response's entry, or null when mediaData
	 * held no ObsalioMedia values.
	 */
	private JSONObject createMedia(ObsalioContent nc) throws ObsalioException {
		AppConfig.checkServicePermission("IMAGE_STORAGE");
		JSONObject result = null;
		try {
			JSONObject mediaContent = new JSONObject();
			boolean uploadFile = false;
			for( Iterator<String> itr = mediaData.keys(); itr.hasNext(); ) {
				String key = itr.next();
				Object value = mediaData.get(key);

				// Values that are not ObsalioMedia are skipped, and they do not set uploadFile.
				if(value instanceof ObsalioMedia){
					uploadFile = true;
					ObsalioMedia nmMedia = (ObsalioMedia) value;
					// These reads throw JSONException, which is mapped to EC_INVALID_JSON, if the
					// entry has no site or no owner nodeName.
					String appKey = nc.getContent().getString("site"); 
					String securityToken = Obsalio.getSecurityToken(Obsalio.getContext());
					String uploadUrl = nc.getPath();
					String ownerId = nc.getOwner().getString("nodeName");
					mediaContent.put(key, nmMedia.save(appKey, securityToken, uploadUrl, ownerId));
				}
			}
			if(uploadFile){				
				RequestItem item = new RequestItem();
				item.setService("obsalio-mobimera");
				item.setAction("obsalio-mobimera:update-mobimera");  
				item.setContentType("obsalio-mobimera:mobimera");  
			    item.setPath(nc.getPath());
				item.setContentData(mediaContent);
				// The media update keeps this object's privacy, so private content stays private.
				item.setContentPrivacy(this.getPrivacyType());
				Map<String, String> map = updateContent(item);
	    		String uri = URLConstants.DEFAULT_OBSALIO_URL + "/social/rest/content/updateContentWithoutActionToken";
				String resp = ObsalioConnectionUtils.makePostRequest(uri, map);
				if( StringUtils.isNotBlank(resp)){
					result =  new JSONObject(resp).getJSONObject("entry");
				}
				else
					throw new ObsalioException(EC_INVALID_RESPONSE,"Error occurred while extracting data from response in create media method.");			
			}
		}catch (JSONException e) {
				throw new ObsalioException(EC_INVALID_JSON,"Json in the response of creating media file is invalid");
			}

		return result;
	}	  
}
