/*
 * Wraps a single shared Twitter object for login and signed HTTP calls. initialize builds it from
 * a consumer key and secret and passes it to TwitterSession.restore, so initialize must run before
 * any other method here, since they all dereference it. login checks the API key and USER_SOCIAL
 * permission, then opens the Twitter authorize flow. On success, a BackgroundService fetches the
 * account from verify_credentials, splits the display name, posts the identity to the Obsalio
 * twitterLogin endpoint and stores the user it returns. The requestGet and requestPost helpers
 * sign each request with the shared object's consumer and return the response body as a string,
 * while logout clears cookies, tokens and the stored session.
 */
package com.obsalio.mobile;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import com.obsalio.mobile.model.RequestItem;
import com.obsalio.mobile.twitter.Twitter;
import com.obsalio.mobile.twitter.TwitterError;
import com.obsalio.mobile.twitter.TwitterSession;
import com.obsalio.mobile.twitter.TwitterUtil;
import com.obsalio.mobile.util.StringUtils;
import com.obsalio.mobile.util.URLConstants;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides utility functions for work with Twitter.
 *
 */
public class ObsalioTwitterUtils {
	
	/**
	 * Shared by every method in the class. It is null until initialize or setTwitter runs, and
	 * each signing call dereferences it.
	 */
	private static Twitter twitter;
	
	/**
	 * The URL already carries a query string, so it goes to the one-argument requestGet unchanged.
	 */
	private final static String twitterVerifyCredentials = "https://api.twitter.com/1.1/account/verify_credentials.json?skip_status=true";

	/**
	 * Private so the class is used only through its static methods.
	 */
	private ObsalioTwitterUtils() {
		
	}
	/**
	 * Gets the {@code Twitter} object.
	 * @return {@code Twitter} object.
	 */
	public static Twitter getTwitter() {
		return twitter;
	}

	/**
	 * Replaces the shared instance, so later signing and session calls use the new object.
	 */
	protected static void setTwitter(Twitter tw) {
		twitter = tw;
	}
	
	/**
	 * Allows Obsalio to connect Twitter using consumer key and secret.
	 * 
	 * @param key   Consumer key of your Twitter application.
	 * @param secret   Consumer secret of your Twitter application.
	 */
	public static void initialize(String key, String secret) {
		// Each call replaces the previous instance, so any tokens held on the old object are no
		// longer used here; restore then works on the new one.
		twitter = new Twitter(key, secret);
		TwitterSession.restore(twitter, Obsalio.getContext());
	}
	
	/**
	 * Provides Twitter login.
	 * 
	 * @param activity   The activity which will execute twitter login.
	 * @param cb  Callback which will be executed after login is done. If an 
	 *            error occurs, an {@code ObsalioException} will be passed 
	 *            to callback. After the successful login, callback will provide
	 *            {@code ObsalioUser} object.
	 * @throws ObsalioException  If your client key is not valid.
	 */
	public static void login(final Activity activity, final ObsalioCallback<ObsalioUser> cb) throws ObsalioException  {
		// Both checks run before any dialog opens and may throw synchronously, in which case the
		// callback is never invoked.
		Obsalio.checkApiKey();
		AppConfig.checkServicePermission("USER_SOCIAL");
		twitterAuthorize(activity, cb);
	}
	
	private static void twitterAuthorize(Activity activity, final ObsalioCallback<ObsalioUser> callback) {
		// Clears existing social sessions before a new authorization starts.
		ObsalioUser.clearSocialSessions();
		
		twitter.authorize(activity, new Twitter.DialogListener() {
			
			@Override
			public void onTwitterError(TwitterError twError) {
				
				// Rethrows the Twitter error as an ObsalioException from run, so failure passes
				// through the same BackgroundService and callback as a successful result.
				BackgroundService<ObsalioUser> createService = new BackgroundService<ObsalioUser>(callback) {
					@Override
					public ObsalioUser run() throws ObsalioException {
						throw new ObsalioException(ObsalioException.ErrorCode.EC_TW_ERROR, twError.getMessage());
					}
				};
				BackgroundService.execute(createService);					
			}
			
			@Override
			public void onComplete(Bundle values) {				
				// The verify-credentials and registration network calls run inside run(), not
				// directly in the listener.
				BackgroundService<ObsalioUser> createService = new BackgroundService<ObsalioUser>(callback) {

					@Override
					public ObsalioUser run() throws ObsalioException {
						return getTwitterData();
					}
				};
				BackgroundService.execute(createService);			
			}
			
			// Cancelling does nothing, so the callback receives neither a user nor an error.
			@Override
			public void onCancel() {
				
			}
		});
	}
	
	static ObsalioUser getTwitterData() throws ObsalioException {
		ObsalioUser user=null;
		try {
			String response = requestGet(ObsalioTwitterUtils.twitterVerifyCredentials);
			JSONObject jsonObj = new JSONObject(response);
			// String.valueOf turns the JSON id into text whatever numeric type get returns, for
			// example 12345 becomes "12345".
			String twitterId = String.valueOf(jsonObj.get("id"));
			String twitterNickname = (String) jsonObj.get("screen_name");
			String fullName = (String) jsonObj.get("name");
			String twName = fullName;
			String twSurname = null;
			// Splits at the last space, so "Ada King Lovelace" gives name "Ada King" and surname
			// "Lovelace". A single word keeps the whole name and leaves surname null.
			if(fullName.contains(" ")) {				
				int lastWhiteSpaceIndex = fullName.lastIndexOf(" ");
				twName = fullName.substring(0, lastWhiteSpaceIndex);
				twSurname = fullName.substring(lastWhiteSpaceIndex + 1);
			}
			user = registerAndLogin(twitterId, twitterNickname, twName, twSurname);
		} catch (JSONException e) {
			throw new ObsalioException(ObsalioException.ErrorCode.EC_INVALID_JSON, "Json in the response of Twitter credentials is invalid");
		}
		
		return user;
	}
	
	/**
	 * Sends the Twitter identity to the Obsalio server and makes the returned user current.
	 * IOException and JSONException are mapped to EC_IO_EXCEPTION and EC_INVALID_JSON.
	 */
	private static ObsalioUser registerAndLogin(String twitterId, String nickname, String name, String surname) throws ObsalioException {
		ObsalioUser obsalioUser = new ObsalioUser();
		try {
			RequestItem loginTwUserReqItem = new RequestItem();
			loginTwUserReqItem.setTwId(twitterId);
			loginTwUserReqItem.setNickname(nickname);
			loginTwUserReqItem.setName(name);
			loginTwUserReqItem.setSurname(surname);
			
			Map<String, String> userParameters = buildUserParameters(loginTwUserReqItem);
			
			String url = URLConstants.DEFAULT_OBSALIO_URL + "/social/rest/site/twitterLogin";	
			
			String respContent = ObsalioConnectionUtils.makePostRequest(url, userParameters);
			
			// A blank response body is treated as a failed login and raises
			// EC_USER_REGISTER_ERROR.
			if(StringUtils.isNotBlank(respContent)) {
				JSONObject jsonObj = new JSONObject(respContent);
				// The user record sits under "entry", and a missing key throws JSONException,
				// which becomes EC_INVALID_JSON.
				jsonObj = jsonObj.getJSONObject("entry");
				
				obsalioUser = ObsalioUser.setCurrentUser(jsonObj);
				// Caching the user and saving the Twitter session happen only when setCurrentUser
				// returns a user, but Obsalio.finish runs either way.
				if(obsalioUser != null) {
					ObsalioCache.addToCache(ObsalioCache.generateCacheKey("obsalioUser"), jsonObj.toString());
					TwitterSession.save(twitter, Obsalio.getContext());
				}
				Obsalio.finish();
				return obsalioUser;
			} else {
				throw new ObsalioException(ObsalioException.ErrorCode.EC_USER_REGISTER_ERROR, "Error occurred while logging user");
			}
						
		} catch (IOException e) {
			throw new ObsalioException(ObsalioException.ErrorCode.EC_IO_EXCEPTION, "IO Exception occurred while logging user");
		} catch (JSONException e) {
			throw new ObsalioException(ObsalioException.ErrorCode.EC_INVALID_JSON, "Json in the response of logged user method is invalid");
		}		
	}
	
	/**
	 * twitterId and nickname are required, and a blank value throws EC_REQUIRED_FIELD before any
	 * request is sent. Blank name or surname is sent as "", so the null surname from a one-word
	 * name becomes "".
	 */
	private static Map<String, String> buildUserParameters(RequestItem reqItem) throws ObsalioException {
		Map<String, String> parameters = new HashMap<String, String>();
		
		if(StringUtils.isNotBlank(reqItem.getTwId())) {
			parameters.put("twitterId", reqItem.getTwId());
		} else {
			throw new ObsalioException(ObsalioException.ErrorCode.EC_REQUIRED_FIELD, "twitterId is required");
		}
		
		if(StringUtils.isNotBlank(reqItem.getNickname())) {
			parameters.put("nickname", reqItem.getNickname());
		} else {
			throw new ObsalioException(ObsalioException.ErrorCode.EC_REQUIRED_FIELD, "nickname is required");
		}
		
		if(StringUtils.isNotBlank(reqItem.getName())) {
			parameters.put("name", reqItem.getName());
		} else {
			parameters.put("name", "");
		}
		
		if(StringUtils.isNotBlank(reqItem.getSurname())) {
			parameters.put("surname", reqItem.getSurname());
		} else {
			parameters.put("surname", "");
		}
		
		return parameters;
	}
	
	/**
	 * Provides Twitter logout. Clears the Twitter cookies and session and logs out the current user.
	 */
	public static void logout() {
		
		// Cookies go first, then tokens and the stored session, and the Obsalio user is logged out
		// last.
		TwitterUtil.clearCookies(Obsalio.getContext());
		clearTwitterSession();						
		ObsalioUser.logout();		
	}
	
	protected static void clearTwitterSession() {
		// Clears only when both tokens are set, so with either one null nothing is reset and
		// TwitterSession.clear is skipped.
		if(twitter != null && twitter.getAccessToken() != null && twitter.getSecretToken() != null) {
			twitter.setAccessToken(null);
			twitter.setSecretToken(null);
			twitter.getConsumer().setTokenWithSecret(null, null);
			TwitterSession.clear(Obsalio.getContext());
		}
	}
	
	/**
	 * Used for sign requests that made to Twitter via Apache Http Client API. All 
	 * requests through that client should be signed with the consumer of the
	 * Twitter object obtained by <code>getTwitter()</code>.
	 *  
	 * @param req
	 * @throws ObsalioException
	 */
	public static void requestSign(HttpUriRequest req) throws ObsalioException {
		
		// Signs the caller's request in place, and any exception from the signer is reported as
		// EC_TW_ERROR.
		AppConfig.checkServicePermission("USER_SOCIAL");
		
		try {
			twitter.getConsumer().sign(req);
		} catch (Exception e) {
			throw new ObsalioException(ObsalioException.ErrorCode.EC_TW_ERROR, "Cannot sign the request");
		} 
	}
	
	/**
	 * Used for get data from Twitter that is a json object.
	 * @param path : Resource url for Twitter.
	 * @return String type response
	 * @throws ObsalioException
	 */
	public static String requestGet(String path) throws ObsalioException{
		
		AppConfig.checkServicePermission("USER_SOCIAL");
		
		
		// A new DefaultHttpClient is created on every call.
		HttpClient httpClient =  new DefaultHttpClient();
		
		HttpGet getReq = new HttpGet(path);
		
		try {
			// Signing must come after the URL is final and before execute, since the signature
			// covers the request as it stands.
			twitter.getConsumer().sign(getReq);
		} catch (Exception e) {		
			throw new ObsalioException(ObsalioException.ErrorCode.EC_TW_ERROR, "Cannot sign the request");
		} 

		try {				
			HttpResponse httpResp = httpClient.execute(getReq);				
			HttpEntity resEntity = httpResp.getEntity();

			// The HTTP status is not inspected, so any body is returned as-is and only a missing
			// entity raises an error.
			if(resEntity != null) {
				return EntityUtils.toString(resEntity);
			} else {
				throw new ObsalioException(ObsalioException.ErrorCode.EC_TW_ERROR, "Response entity is null");
			}
		} catch (ClientProtocolException e) {
			throw new ObsalioException(ObsalioException.ErrorCode.EC_TW_ERROR, e.getMessage());

		} catch (IOException e) {
			throw new ObsalioException(ObsalioException.ErrorCode.EC_TW_ERROR, e.getMessage());

		}
	}
	
	/**
	 * Appends the map as query parameters before signing. For example, path "a?x=1" with {q: "b
	 * c"} becomes "a?x=1&q=b%20c&", always ending in "&". Parameter order follows the map's
	 * iteration order.
	 */
	public static String requestGet(String path, Map<String,String> mapParams) throws ObsalioException{
		
		AppConfig.checkServicePermission("USER_SOCIAL");
		
		HttpClient httpClient =  new DefaultHttpClient();
		
		String params = ""; 	
		
		if(!mapParams.isEmpty()) {
			Iterator<String> itr = mapParams.keySet().iterator();
			
			// Adds "?" when the path has no query yet, or "&" when it has one that does not
			// already end in "&".
			if(path.contains("?")) {
				if(!path.endsWith("&")) {
					params += "&";
				}
			} else {
				params += "?";
			}
			
			while(itr.hasNext()) {
				String paramName = itr.next();
				params += Uri.encode(paramName) + "=" + Uri.encode(mapParams.get(paramName));
				params += "&";
			}
		}
		
		// The request is built after the parameters are appended, so the signature covers them.
		HttpGet getReq = new HttpGet(path + params);
		
		try {
			twitter.getConsumer().sign(getReq);
		} catch (Exception e) {		
			throw new ObsalioException(ObsalioException.ErrorCode.EC_TW_ERROR, "Cannot sign the request");
		} 

		try {				
			HttpResponse httpResp = httpClient.execute(getReq);				
			HttpEntity resEntity = httpResp.getEntity();

			if(resEntity != null) {
				return EntityUtils.toString(resEntity);
			} else {
				throw new ObsalioException(ObsalioException.ErrorCode.EC_TW_ERROR, "Response entity is null");
			}
		} catch (ClientProtocolException e) {
			throw new ObsalioException(ObsalioException.ErrorCode.EC_TW_ERROR, e.getMessage());

		} catch (IOException e) {
			throw new ObsalioException(ObsalioException.ErrorCode.EC_TW_ERROR, e.getMessage());

		}
	}
	
	/**
	 * Sends a signed POST with no body, and any parameters must already be in the path.
	 */
	public static String requestPost(String path) throws ObsalioException {
		
		AppConfig.checkServicePermission("USER_SOCIAL");		
		
		HttpClient httpClient =  new DefaultHttpClient();
		
		HttpPost postReq = new HttpPost(path);
		
		try {
			twitter.getConsumer().sign(postReq);
		} catch (Exception e) {		
			throw new ObsalioException(ObsalioException.ErrorCode.EC_TW_ERROR, "Cannot sign the request");
		} 

		try {				
			HttpResponse httpResp = httpClient.execute(postReq);				
			HttpEntity resEntity = httpResp.getEntity();

			if(resEntity != null) {
				return EntityUtils.toString(resEntity);
			} else {
				throw new ObsalioException(ObsalioException.ErrorCode.EC_TW_ERROR, "Response entity is null");
			}
		} catch (ClientProtocolException e) {
			throw new ObsalioException(ObsalioException.ErrorCode.EC_TW_ERROR, e.getMessage());

		} catch (IOException e) {
			throw new ObsalioException(ObsalioException.ErrorCode.EC_TW_ERROR, e.getMessage());

		}
	}
	
	public static String requestPost(String path, Map<String,String> mapParams) throws ObsalioException {
		
		AppConfig.checkServicePermission("USER_SOCIAL");		
		
		HttpClient httpClient =  new DefaultHttpClient();
		
		HttpPost postReq = new HttpPost(path);
		
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		
		// Each map entry becomes one form field.
		Iterator<String> itr = mapParams.keySet().iterator();
						
		while(itr.hasNext()) {
			String paramName = itr.next();
			nameValuePairs.add(new BasicNameValuePair(paramName, mapParams.get(paramName)));
		}
		
		try {
			// The UTF-8 form body is set before signing, so the signer sees it. If the encoding is
			// unsupported, only a stack trace is printed and the request is sent without a body.
			postReq.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		try {
			twitter.getConsumer().sign(postReq);
		} catch (Exception e) {		
			throw new ObsalioException(ObsalioException.ErrorCode.EC_TW_ERROR, "Cannot sign the request");
		} 

		try {				
			HttpResponse httpResp = httpClient.execute(postReq);				
			HttpEntity resEntity = httpResp.getEntity();

			if(resEntity != null) {
				return EntityUtils.toString(resEntity);
			} else {
				throw new ObsalioException(ObsalioException.ErrorCode.EC_TW_ERROR, "Response entity is null");
			}
		} catch (ClientProtocolException e) {
			throw new ObsalioException(ObsalioException.ErrorCode.EC_TW_ERROR, e.getMessage());

		} catch (IOException e) {
			throw new ObsalioException(ObsalioException.ErrorCode.EC_TW_ERROR, e.getMessage());

		}
	}
}
