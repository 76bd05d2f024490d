package com.obsalio.mobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.obsalio.facebook.DialogError;
import com.obsalio.facebook.Facebook;
import com.obsalio.facebook.FacebookError;
import com.obsalio.facebook.SessionStore;
import com.obsalio.mobile.model.RequestItem;
import com.obsalio.mobile.util.StringUtils;
import com.obsalio.mobile.util.URLConstants;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility class for Facebook login/logout operations.
 */
public class ObsalioFacebookUtils
{
	/**
	 * Facebook object instance
	 */
	private static Facebook facebook;

	/**
	 * Activity code for fb login
	 */
	private static final int		DIALOG_ACTIVITY_CODE	= -53;

	/**
	 * Request code for the facebook SSO option.
	 */
	public static int	SSO_REQUEST_CODE	= 5353;

	 /**
	 * Returns the current facebook instance associated with Obsalio.
	 *
	 * @return
	 *         Returns Facebook current instance
	 */
	public static Facebook getFacebook() {
		return facebook;
	}

	/**
	 * Sets the current facebook instance.
	 *
	 * @param pFacebook
	 *            Facebook instance object
	 */
	protected static void setFacebook(Facebook pFacebook)
	{
		facebook = pFacebook;
	}

	/**
	 * Initializes the current facebook instance by creating a new instance and associating it with Obsalio. This method has to be used once before the usage of other methods in this class. You should
	 * also enter your Facebook Application ID.
	 *
	 * @param pAppId
	 *            Facebook Application ID
	 */
	public static void initialize(String pAppId)
	{
		facebook = new Facebook(pAppId);
		// Restores any saved session into the new instance, so a user who logged in earlier may
		// already hold an access token. Every other method here reads the static field, so this
		// must run first.
		SessionStore.restore(Obsalio.getContext(), facebook);
	}

	/**
	 * Logs in the user with her facebook account. This method will ask for basic permissions (except the email) on her facebook account. This method displays a facebook dialog and
	 * waits for the user to login. Therefore it is recommended to run this method on the UI thread. The only parameter is the callback. If the operation fails
	 * a ObsalioException is thrown with relevant error code.
	 *
	 * @param activity
	 *            the activity that is used by facebook.
	 * @param pCallback
	 *            callback.done() will get the current ObsalioUser instance as
	 *            parameter. In case of error, callback.done() will get null.
	 *
	 * @throws ObsalioException
	 */
	public static void login(Activity activity, ObsalioCallback<ObsalioUser> pCallback) throws ObsalioException
	{
		Obsalio.checkApiKey();
		AppConfig.checkServicePermission("USER_SOCIAL");

		// An empty scope asks only for basic permissions, and since it lacks "email" the email
		// field is never fetched.
		facebookAuthorize(activity, new String []{}, DIALOG_ACTIVITY_CODE, pCallback);
	}

	/**
	 * Logs in the user with her facebook account. This method will ask for general permissions on her facebook account. This method displays a facebook dialog and
	 * waits for the user to login. Therefore it is recommended to run this method on the Run UI thread.
	 *
	 * @param activity
	 *            the activity that is used by facebook.
	 * @param pScope
	 *            string array for the permissions needed. If the permissions indicated are not given,
	 *            a dialog is shown for the user to explicitly ask for permissions.
	 * @param pCallback
	 *            callback.done() will get the current ObsalioUser instance as
	 *            parameter. In case of error, callback.done() will get null.
	 *
	 * @throws ObsalioException
	 */
	public static void login(Activity activity, String[] pScope, ObsalioCallback<ObsalioUser> pCallback) throws ObsalioException
	{
		Obsalio.checkApiKey();
		AppConfig.checkServicePermission("USER_SOCIAL");
		facebookAuthorize(activity, pScope, DIALOG_ACTIVITY_CODE, pCallback);
	}

	/**
	 * Logs in the user via FacebookSDK's SSO option
	 * @param pActivity
	 * @param pCallback
	 */
	public static void loginSSO(Activity pActivity,
			ObsalioCallback<ObsalioUser> pCallback) {

		// Unlike login(), no API key or permission check happens before the dialog; USER_SOCIAL is
		// checked only later, in the background task.
		facebookAuthorize(pActivity, new String []{}, SSO_REQUEST_CODE, pCallback);

	}


	public static void loginSSO(Activity pActivity,String[] pScope,
			ObsalioCallback<ObsalioUser> pCallback) {

		// Uses SSO_REQUEST_CODE, so authorizeCallback must receive that same request code.
		facebookAuthorize(pActivity, pScope, SSO_REQUEST_CODE, pCallback);

	}

	private static void facebookAuthorize(final Activity pActivity, String[] pScope, final int pActivityCode,
			final ObsalioCallback<ObsalioUser> pCallback)
	{
		// Clears earlier social sessions before starting a new authorization.
		ObsalioUser.clearSocialSessions();
		boolean askForEmailInfo = false;

		// The email field is fetched only when the scope holds exactly "email".
		if(Arrays.asList(pScope).contains("email")){
			askForEmailInfo = true;
		}

		final boolean faskForEmailInfo = askForEmailInfo;

		facebook.authorize(pActivity, pScope, pActivityCode, new Facebook.DialogListener()
		{
			public void onComplete(Bundle values)
			{
				// The profile request and the registration both do network I/O, so they run in a
				// BackgroundService rather than on the dialog's thread.
				BackgroundService<ObsalioUser> createService = new BackgroundService<ObsalioUser>(pCallback)
				{
					@Override
					public ObsalioUser run() throws ObsalioException
					{
						AppConfig.checkServicePermission("USER_SOCIAL");
						return getFacebookData(faskForEmailInfo);
					}

				};

				BackgroundService.execute(createService);
			}

			public void onFacebookError(FacebookError fbError)
			{
				// The error is thrown inside run() as EC_FB_ERROR, so it is handled the same way
				// as a failure of the login task.
				BackgroundService<ObsalioUser> createService = new BackgroundService<ObsalioUser>(pCallback)
				{
					@Override
					public ObsalioUser run() throws ObsalioException
					{
						throw new ObsalioException(ObsalioException.ErrorCode.EC_FB_ERROR, fbError.getMessage());
					}

				};

				BackgroundService.execute(createService);
			}

			public void onError(DialogError dError)
			{
				BackgroundService<ObsalioUser> createService = new BackgroundService<ObsalioUser>(pCallback)
				{
					@Override
					public ObsalioUser run() throws ObsalioException
					{
						throw new ObsalioException(ObsalioException.ErrorCode.EC_FB_ERROR, dError.getMessage());
					}

				};

				BackgroundService.execute(createService);
			}

			// Cancelling never invokes the callback.
			public void onCancel()
			{
			}
		});
	}

	static ObsalioUser getFacebookData(boolean askForEmail) throws ObsalioException
	{
		try
		{
			Bundle params = new Bundle();
			// "username" is optional below; id, first_name and last_name are read with get() and
			// throw JSONException when missing.
			String requiredFields = "id, first_name, last_name, username";
			if(askForEmail){
				requiredFields = requiredFields.concat(", email");
			}
			params.putString("fields", requiredFields);
			String me = facebook.request("me", params);
			JSONObject jsonObject = new JSONObject(me);
			String fbId = (String) jsonObject.get("id");
			String firstName = (String) jsonObject.get("first_name");
			String lastName = (String) jsonObject.get("last_name");
			String nickName;
			if(jsonObject.has("username")){
				nickName = (String) jsonObject.get("username");
			} else {
				// Fallback nickname, e.g. "Jane" and "Doe" give "jane_doe".
				nickName = firstName.toLowerCase() + "_" + lastName.toLowerCase();
			}
			// Stays null when email was not requested or not returned; buildUserParameters then
			// sends "".
			String email = null;
			if(jsonObject.has("email")){
				email = (String) jsonObject.get("email");
			}
			return registerAndLogin(fbId, nickName, firstName, lastName, email);
		}
		catch (MalformedURLException e1)
		{
			throw new ObsalioException(ObsalioException.ErrorCode.EC_FACEBOOK_INVALID_URL, e1.getMessage());
		}
		catch (JSONException e1)
		{
			// The parser's own message is dropped; callers see only this fixed text.
			throw new ObsalioException(ObsalioException.ErrorCode.EC_FACEBOOK_INVALID_JSON, "Result that comes from facebook is not acceptable");
		}
		catch (IOException e1)
		{
			throw new ObsalioException(ObsalioException.ErrorCode.EC_FACEBOOK_IO_EXCEPTION, "IO Exception occurred retrieving data from facebook");
		}
	}

	/**
	 * If the facebook info belongs to a user that already have a Obsalio account, returns the current ObsalioUser instance. If not creates and returns a new ObsalioUser instance. This new instance will be
	 * associated with the newly created Obsalio account. In case of success, current instance can be retrieved using {@link ObsalioUser#getCurrentUser()}
	 *
	 * @param pId
	 * @param pNickname
	 * @param pName
	 * @param pSurname
	 * @param pEmail
	 * @return
	 *         current ObsalioUser instance.
	 * @throws ObsalioException
	 */
	private static ObsalioUser registerAndLogin(String pId, String pNickname, String pName, String pSurname, String pEmail) throws ObsalioException
	{
		// Replaced by the result of setCurrentUser, which may be null and is then returned as is.
		ObsalioUser user = new ObsalioUser();

		try
		{
			RequestItem loginFbUserReqItem = new RequestItem();
			loginFbUserReqItem.setFbId(pId);
			loginFbUserReqItem.setNickname(pNickname);
			loginFbUserReqItem.setName(pName);
			loginFbUserReqItem.setSurname(pSurname);
			loginFbUserReqItem.setEmail(pEmail);

			Map<String, String> loginUser = buildUserParameters(loginFbUserReqItem);

			String url = URLConstants.DEFAULT_OBSALIO_URL + "/social/rest/site/facebookLogin";
			String respContent = ObsalioConnectionUtils.makePostRequest(url, loginUser);

			// A blank response counts as a failed login.
			if (StringUtils.isNotBlank(respContent))
			{
				JSONObject json = new JSONObject(respContent);
				// A response without "entry" throws JSONException and maps to EC_INVALID_JSON.
				JSONObject jsonEntry = json.getJSONObject("entry");
				user = ObsalioUser.setCurrentUser(jsonEntry);
				if (user != null)
				{
					// The user is cached and the Facebook session saved only when a current user
					// was set; Obsalio.finish() runs either way.
					ObsalioCache.addToCache(ObsalioCache.generateCacheKey("obsalioUser"), jsonEntry.toString());
					SessionStore.save(Obsalio.getContext(), facebook);
				}
				Obsalio.finish();
			}
			else
			{
				throw new ObsalioException(ObsalioException.ErrorCode.EC_USER_REGISTER_ERROR, "Error occurred while logging user");
			}
		}
		catch (IOException e)
		{
			throw new ObsalioException(ObsalioException.ErrorCode.EC_IO_EXCEPTION, "IO Exception occurred while logging user");
		}
		catch (JSONException jsone)
		{
			throw new ObsalioException(ObsalioException.ErrorCode.EC_INVALID_JSON, "Json in the response of logged user method is invalid");
		}

		return user;
	}

	/**
	 * Builds the request parameters for the facebook login.
	 *
	 * @param pUserParam
	 *            request item holding the user info
	 */
	private static Map<String, String> buildUserParameters(RequestItem pUserParam) throws ObsalioException
	{
		// facebookId and nickname are required; the other three keys are always sent, as "" when
		// blank.
		Map<String, String> params = new HashMap<String, String>();

		if (StringUtils.isNotBlank(pUserParam.getFbId()))
		{
			params.put("facebookId", pUserParam.getFbId());
		}
		else
		{
			throw new ObsalioException(ObsalioException.ErrorCode.EC_REQUIRED_FIELD, "facebookId is required");
		}

		if (StringUtils.isNotBlank(pUserParam.getNickname()))
		{
			params.put("nickname", pUserParam.getNickname());
		}
		else
		{
			throw new ObsalioException(ObsalioException.ErrorCode.EC_REQUIRED_FIELD, "nickname is required");
		}

		if (StringUtils.isNotBlank(pUserParam.getName()))
		{
			params.put("name", pUserParam.getName());
		}
		else
		{
			params.put("name", "");
		}

		if (StringUtils.isNotBlank(pUserParam.getSurname()))
		{
			params.put("surname", pUserParam.getSurname());
		}
		else
		{
			params.put("surname", "");
		}

		if (StringUtils.isNotBlank(pUserParam.getEmail()))
		{
			params.put("email", pUserParam.getEmail());
		}
		else
		{
			params.put("email", "");
		}

		return params;
	}

	/**
	 * Logs out the current user both in Obsalio and in Facebook.
	 */
	public static void logout()
	{
		// The Obsalio user is logged out first, then the Facebook session.
		ObsalioUser.logout();
		clearFacebookSession();
	}

	protected static void clearFacebookSession()
	{
		// Does nothing without an access token. The stored session is cleared before the
		// asynchronous logout starts.
		if (facebook != null && facebook.getAccessToken() != null)
		{
			SessionStore.clear(Obsalio.getContext());
			facebook.asyncLogout(Obsalio.getContext());
		}
	}

	/**
	 * Helper method needed by facebook to capture the result of login attempt.
	 * Call it from yourActivity.onActivityResult; requestCode and resultCode are
	 * automatically supplied by android after getting the result of login
	 * attempt. Intent data also contains the result.
	 *
	 * @param pRequestCode
	 * @param pResultCode
	 * @param pData
	 */
	public static void authorizeCallback(int pRequestCode, int pResultCode, Intent pData)
	{
		// The request code must match the one given to authorize, DIALOG_ACTIVITY_CODE or
		// SSO_REQUEST_CODE. initialize() must have run first.
		facebook.authorizeCallback(pRequestCode, pResultCode, pData);
	}
}
