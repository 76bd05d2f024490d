/*
 * Holds the settings for a device: context, sender id, registration id, tags, custom fields,
 * location and the activity class used for pushes. It only stores values. The tag list and field
 * map are kept by reference, so setTags and setCustomFields share the caller's collections and the
 * add methods then change them.
 */
package com.obsalio.mobile;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ObsalioDeviceDetail {
	ObsalioGeoLocation deviceLocation;

	Context context;
	String senderId;
	String regId;
	/**
	 * Starts as an empty ArrayList. After setTags it is the caller's list, so addTag adds to that
	 * list.
	 */
	List<String> tags = new ArrayList<String>();
	boolean overrideTags = false;
	Map<String, Object> customFields = new HashMap<String, Object>();

	Class<? extends ObsalioActivity> pushActivityClass;

	public ObsalioDeviceDetail(Context context) {
		super();
		this.context = context;
	}

	/**
	 * Package-private constructor that sets the registration id, which no public setter exposes.
	 * senderId and pushActivityClass stay null.
	 */
	ObsalioDeviceDetail(Context context, String regId) {
		this.regId = regId;
		this.context = context;
	}

	/**
	 * Sets the sender id and push activity class. regId stays null.
	 */
	public ObsalioDeviceDetail(Context context, String senderId,
			Class<? extends ObsalioActivity> pushActivityClass) {

		this.senderId = senderId;
		this.pushActivityClass = pushActivityClass;
		this.context = context;
	}

	/**
	 * Uygulama baglamini ayarlar
	 * 
	 * @param context
	 */
	public void setContext(Context context) {
		this.context = context;
	}

	/**
	 * Uygulama baglamini dondurur
	 * 
	 * @return Context
	 */
	public Context getContext() {
		return context;
	}

	/**
	 * Cihaza atanacak grup listesini etiket olarak ayarlar.
	 * 
	 * @param deviceGroups grup listesi
	 */
	@Deprecated
	public void setDeviceGroups(List<String> deviceGroups) {
		// Device groups are tags, so the given list becomes the shared tag list.
		setTags(deviceGroups);
	}

	/**
	 * Cihaza atanan grup listesini dondurur.
	 * 
	 * @return cihaza atanan grup listesi
	 */
	@Deprecated
	public List<String> getDeviceGroups() {
		return tags;
	}

	/**
	 * Cihaza bir grup ekler.
	 * 
	 * @param deviceGroup Cihaza atanacak grup
	 */
	@Deprecated
	public void setDeviceGroup(String deviceGroup) {
		// Appends one tag, exactly as addTag does.
		addTag(deviceGroup);
	}

	public void setTags(List<String> tags) {
		this.tags = tags;
	}

	public void addTag(String tag) {
		tags.add(tag);
	}

	public List<String> getTags() {
		return tags;
	}

	public void setCustomFields(Map<String, Object> customFields) {
		this.customFields = customFields;
	}

	public void addCustomField(String key, Object field) {
		// Adds to whichever map setCustomFields last installed. A duplicate key replaces the
		// earlier value.
		this.customFields.put(key, field);
	}

	public Map<String, Object> getCustomFields() {
		return customFields;
	}

	/**
	 *  Sender id degerini tanimlar
	 * 
	 * @param senderId {@link String} sender id degeri
	 */
	public void setSenderId(String senderId) {
		this.senderId = senderId;
	}

	public String getSenderId() {
		return senderId;
	}

	public void setDeviceLocation(ObsalioGeoLocation geoLocation) {
		this.deviceLocation = geoLocation;
	}

	public ObsalioGeoLocation getDeviceLocation() {
		return this.deviceLocation;
	}

	public Class<? extends ObsalioActivity> getPushActivityClass() {
		return pushActivityClass;
	}

	public void setPushActivityClass(
			Class<? extends ObsalioActivity> pushActivityClass) {
		this.pushActivityClass = pushActivityClass;
	}

	public boolean isOverrideTags() {
		return overrideTags;
	}

	public void setOverrideTags(boolean overrideTags) {
		this.overrideTags = overrideTags;
	}
	
}
