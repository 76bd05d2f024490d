/*
 * Holds one request's settings as plain fields: content fields, search and paging, sorting,
 * filtering, location search, and account data. Setters store values as given, with no checks or
 * copies, and getters return them unchanged. Six fields have getters but no setter: ownerId,
 * categoryPaths, fields, filterBy, filterValue and filterOp. Within this class they keep their
 * defaults.
 */
package com.obsalio.mobile.model;

import com.obsalio.mobile.ObsalioService;

import java.util.List;

import org.json.JSONObject;

/**
 * The parameters of one request to the Obsalio server; also the key of a cached search.
 */
public class RequestItem {

	/**
	 * service and action are plain strings; any value, null included, is accepted.
	 */
	private String service;
	private String action;
	private String path;
	private String contentType;
	private String contentName;
	/**
	 * The object itself is kept, not a copy, so later changes to it show in getContentData.
	 */
	private JSONObject contentData;
	private String contentPrivacy;
	/**
	 * No setter exists, so this stays null.
	 */
	private String ownerId;
	/**
	 * Both lists stay null, having no setter; callers of the getters get null, not an empty list.
	 */
	private List<String> categoryPaths;
	private List<String> fields;
	private String searchText;
	private String searchType;
	private String customCondition;
	/**
	 * max and page start at 0 until set; no range is enforced, so negatives are kept too.
	 */
	private int max;
	private int page;
	private String sortBy;
	private ObsalioService.SortOrder sortOrder;
	private String filterBy;
	private String filterValue;
	/**
	 * Typed Object and without a setter, so it stays null.
	 */
	private Object filterOp;
	/**
	 * Kept as text, not numbers; nothing here parses or pairs them.
	 */
	private String latitudes;
	private String longitudes;
	/**
	 * Starts at 0.0 until setDistance is called.
	 */
	private double distance;
	private String locationSearchField;
	private String email;
	private String password;
	private String nickname;
	private String name;
	private String surname;
	private String fbId;
	private String twId;

	public String getService() {
		return service;
	}

	public void setService(String service) {
		this.service = service;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public String getContentName() {
		return contentName;
	}

	public void setContentName(String contentName) {
		this.contentName = contentName;
	}

	public JSONObject getContentData() {
		return contentData;
	}

	public void setContentData(JSONObject contentData) {
		this.contentData = contentData;
	}

	public String getContentPrivacy() {
		return contentPrivacy;
	}

	public void setContentPrivacy(String contentPrivacy) {
		this.contentPrivacy = contentPrivacy;
	}

	public String getOwnerId() {
		return ownerId;
	}

	public List<String> getCategoryPaths() {
		return categoryPaths;
	}

	public List<String> getFields() {
		return fields;
	}

	public String getSearchText() {
		return searchText;
	}

	public void setSearchText(String searchText) {
		this.searchText = searchText;
	}

	public String getSearchType() {
		return searchType;
	}

	public void setSearchType(String searchType) {
		this.searchType = searchType;
	}

	public String getCustomCondition() {
		return customCondition;
	}

	public void setCustomCondition(String customCondition) {
		this.customCondition = customCondition;
	}

	public int getMax() {
		return max;
	}

	public void setMax(int max) {
		this.max = max;
	}

	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public String getSortBy() {
		return sortBy;
	}

	public void setSortBy(String sortBy) {
		this.sortBy = sortBy;
	}

	public ObsalioService.SortOrder getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(ObsalioService.SortOrder sortOrder) {
		this.sortOrder = sortOrder;
	}

	public String getFilterBy() {
		return filterBy;
	}

	public String getFilterValue() {
		return filterValue;
	}

	public Object getFilterOp() {
		return filterOp;
	}

	public String getLatitudes() {
		return latitudes;
	}

	public void setLatitudes(String latitudes) {
		this.latitudes = latitudes;
	}

	public String getLongitudes() {
		return longitudes;
	}

	public void setLongitudes(String longitudes) {
		this.longitudes = longitudes;
	}

	public double getDistance() {
		return distance;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}

	public String getLocationSearchField() {
		return locationSearchField;
	}

	public void setLocationSearchField(String locationSearchField) {
		this.locationSearchField = locationSearchField;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPassword() {
		return password;
	}

	/**
	 * Stores the text unchanged; getPassword returns the same reference.
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSurname() {
		return surname;
	}

	public void setSurname(String surname) {
		this.surname = surname;
	}

	public String getFbId() {
		return fbId;
	}

	public void setFbId(String fbId) {
		this.fbId = fbId;
	}

	/**
	 * fbId and twId, like every string field here, are null until their setter runs.
	 */
	public String getTwId() {
		return twId;
	}

	public void setTwId(String twId) {
		this.twId = twId;
	}
}
