package com.pellenex.rossiya;

import android.content.Context;

import java.util.HashMap;
import java.util.List;

// SKELETON: to be written (issue 3)
public class Session {
	public static String WEB_SERVICE;
	public static String ANNOUNCEMENT;
	public static VersionMessage versionMessage;

	public Session(Context context) {}
	public void removeFromFavorite(List<String> list, String name) {}
	public void addToFavorite(List<String> list, String name) {}
	public void getFavroiteList(List<String> list) {}
	public boolean isLicenceAccepted() { return false; }
	public void saveLicenceAccepted() {}
	public void createList(HashMap<String, List<Channel>> channelMapList, List<String> allChNameList) {}
}
