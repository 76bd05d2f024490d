/*
 * Sends a user's profile to the server's register, update, login, guest login, activate and
 * deactivate endpoints as POST form parameters, each map built and checked by a private helper
 * before any request. Responses carry the user under an "entry" object: register and update copy
 * its nested fields into this instance through setUser, while login and guest login pass its flat
 * fields to setCurrentUser, which replaces the shared current user and security token. The
 * logged-in entry is cached so getCurrentUser can restore it lazily, and logout clears token, user
 * and cache together. Register, update, login and guest login each have a callback-based
 * background variant.
 */
package com.obsalio.mobile;

import com.obsalio.mobile.model.RequestItem;
import com.obsalio.mobile.util.StringUtils;
import com.obsalio.mobile.util.URLConstants;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one user's profile and login state. The security token and the current user are static, so
 * they are shared by the whole process, and the current user is also cached under the
 * "obsalioUser" key.
 */
public class ObsalioUser {

    /**
     * Package-private and static; written only from the "st" key in setCurrentUser and set back to
     * null by logout, so it follows the most recent login or cache restore.
     */
    static String securityToken;
    /**
     * Stays null until setCurrentUser runs, either after a login or when getCurrentUser restores
     * it from the cache.
     */
    private static ObsalioUser currentUser;
    private String nickname;
    private String name;
    private String surname;
    private String email;
    /**
     * Only sent to the server; setUser and setCurrentUser never fill it, so a user built from a
     * response keeps a null password and update skips the account step for it.
     */
    private String password;
    /**
     * Set only from the "newUser" key in setCurrentUser; users built any other way keep false.
     */
    boolean isNewUser;
    /**
     * Set only from the "generatedMail" key in setCurrentUser, the same way as isNewUser.
     */
    boolean isGeneratedMail;

    /**
     * Gets email of user
     *
     * @return email of user
     */
    public String getEmail() {
        return email;
    }

    /**
     * Sets email of user
     *
     * @param email email of user
     */
    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * Sets password of user
     *
     * @param password password of user
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Gets nickname of user
     *
     * @return nickname of user
     */
    public String getNickname() {
        return nickname;
    }

    /**
     * Sets nickname of user
     *
     * @param nickname nickname of user
     */
    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    /**
     * Gets name of user
     *
     * @return name of user
     */
    public String getName() {
        return name;
    }

    /**
     * Sets name of user
     *
     * @param name name of user
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Gets surname of user
     *
     * @return surname of user
     */
    public String getSurname() {
        return surname;
    }

    /**
     * Sets surname of user
     *
     * @param surname surname of user
     */
    public void setSurname(String surname) {
        this.surname = surname;
    }

    /**
     * Checks whether this user is new user
     *
     * @return true if user is new user; otherwise false
     */
    public boolean isNewUser() {
        return isNewUser;
    }

    /**
     * Sets whether this user is new user
     *
     * @param isNewUser whether this user is new user
     */
    private void setNewUser(boolean isNewUser) {
        this.isNewUser = isNewUser;
    }

    /**
     * Checks whether this user is generated as guest user
     *
     * @return true if user is generated as guest user; otherwise false
     */
    public boolean isGeneratedMail() {
        return isGeneratedMail;
    }

    /**
     * Sets whether this user is generated as guest user
     *
     * @param isGeneratedMail whether this user is generated as guest user
     */
    private void setGeneratedMail(boolean isGeneratedMail) {
        this.isGeneratedMail = isGeneratedMail;
    }

    /**
     * Gets the current user
     *
     * @return the current user
     * @throws com.obsalio.mobile.ObsalioException
     */
    public static ObsalioUser getCurrentUser() throws ObsalioException {
        // Restores the user lazily: the in-memory value wins, and the cache is read only when it
        // is null.
        if (currentUser == null) {
            try {
                String jsonStr = ObsalioCache.getFromCache(ObsalioCache.generateCacheKey("obsalioUser"));
                // With no cached entry nothing is set and null is returned instead of an
                // exception.
                if (jsonStr != null) {
                    JSONObject json = new JSONObject(jsonStr);
                    // setCurrentUser assigns currentUser as a side effect, which is what the final
                    // return reads; it also restores securityToken when the cached JSON holds
                    // "st", as the entry cached by login does.
                    ObsalioUser.setCurrentUser(json);
                }
            } catch (IOException e) {
                throw new ObsalioException(ObsalioException.ErrorCode.EC_IO_EXCEPTION, "IO exception occurred while retrieving current user");
            } catch (JSONException e) {
                throw new ObsalioException(ObsalioException.ErrorCode.EC_INVALID_JSON, "Json contain current user is invalid");
            }
        }
        return currentUser;
    }

    /**
     * Registers this user
     *
     * @throws com.obsalio.mobile.ObsalioException
     */
    public void register() throws ObsalioException {
        // The permission check runs before the request item is built, so it comes ahead of any
        // field validation or network call.
        AppConfig.checkServicePermission("USER_AUTH");
        try {
            RequestItem registerUserReqItem = new RequestItem();
            registerUserReqItem.setEmail(email);
            registerUserReqItem.setPassword(password);
            registerUserReqItem.setNickname(nickname);
            registerUserReqItem.setName(name);
            registerUserReqItem.setSurname(surname);
            // Throws EC_REQUIRED_FIELD when email, password or nickname is blank; a blank name or
            // surname is still sent as an empty string.
            Map<String, String> registerParams = register(registerUserReqItem);
            String url = URLConstants.DEFAULT_OBSALIO_URL + "/social/rest/site/register";
            String respContent = ObsalioConnectionUtils.makePostRequest(url, registerParams);
            // A blank response body is treated as a failed registration rather than parsed.
            if (StringUtils.isNotBlank(respContent)) {
                JSONObject json = new JSONObject(respContent);
                // setUser reads the nested response shape (emails array, name object), unlike the
                // flat keys of setCurrentUser; registering changes neither the shared current user
                // nor the cache.
                setUser(json.getJSONObject("entry"));
                Obsalio.finish();
            } else {
                throw new ObsalioException(ObsalioException.ErrorCode.EC_USER_REGISTER_ERROR, "Error occurred while registering user");
            }
        } catch (JSONException e) {
            // Covers both an unparsable body and a body without an "entry" object.
            throw new ObsalioException(ObsalioException.ErrorCode.EC_INVALID_JSON, "Json in the response of register user method is invalid");
        }

    }

    /**
     * Registers this user in background
     *
     * @param callback the callback of registering user in background
     */
    public void registerInBackground(final ObsalioCallback<ObsalioUser> callback) {
        // The service returns this same instance, so the callback receives the object whose fields
        // register has just refreshed.
        BackgroundService<ObsalioUser> registerUserService = new BackgroundService<ObsalioUser>(callback) {
            @Override
            public ObsalioUser run() throws ObsalioException {
                register();
                return ObsalioUser.this;
            }
        };
        BackgroundService.execute(registerUserService);
    }

    /**
     * Updates this user
     *
     * @throws com.obsalio.mobile.ObsalioException
     */
    public void update() throws ObsalioException {
        AppConfig.checkServicePermission("USER_AUTH");
        try {
            RequestItem updateUserReqItem = new RequestItem();
            updateUserReqItem.setEmail(email);
            updateUserReqItem.setPassword(password);
            updateUserReqItem.setNickname(nickname);
            updateUserReqItem.setName(name);
            updateUserReqItem.setSurname(surname);

            // A non-null nickname selects the profile step; with a null nickname the profile
            // endpoint is not called at all.
            if (nickname != null) {
                // Requires non-blank email and nickname; the password is not part of this map.
                Map<String, String> profileUpdateParams = profileUpdate(updateUserReqItem);
                String url = URLConstants.DEFAULT_OBSALIO_URL + "/social/rest/people/profileUpdate";
                String respContent = ObsalioConnectionUtils.makePostRequest(url, profileUpdateParams);
                // A blank profile response is reported with the already-registered-email code and
                // the email in the message, and the account step is then not reached.
                if (StringUtils.isNotBlank(respContent)) {
                    JSONObject json = new JSONObject(respContent);
                    setUser(json.getJSONObject("entry"));
                } else
                    throw new ObsalioException(ObsalioException.ErrorCode.EC_ALREADY_REGISTERED_EMAIL, "Email [" + email + "] is alredy registered");
            }

            // A non-null password selects the account step, whose map requires non-blank email and
            // password but leaves out the nickname.
            if (password != null) {
                Map<String, String> accountUpdateParams = accountUpdate(updateUserReqItem);
                String url = URLConstants.DEFAULT_OBSALIO_URL + "/social/rest/people/accountUpdate";
                String respContent = ObsalioConnectionUtils.makePostRequest(url, accountUpdateParams);
                if (StringUtils.isNotBlank(respContent)) {
                    JSONObject json = new JSONObject(respContent);
                    // The account response refreshes the fields only when the profile step did not
                    // run, so when both run the profile response's values stay; a blank account
                    // response is not treated as an error. Example: nickname null and password "p"
                    // means only the account call, with fields taken from its entry; both null
                    // means no request at all.
                    if (nickname == null)
                        setUser(json.getJSONObject("entry"));
                }
            }
            Obsalio.finish();
        } catch (JSONException e) {
            throw new ObsalioException(ObsalioException.ErrorCode.EC_INVALID_JSON, "Json in the response of update user method is invalid");
        }
    }

    /**
     * Updates this user in background
     *
     * @param callback the callback of updating the user in background
     */
    public void updateInBackground(final ObsalioCallback<ObsalioUser> callback) {
        BackgroundService<ObsalioUser> updateUserService = new BackgroundService<ObsalioUser>(callback) {
            @Override
            public ObsalioUser run() throws ObsalioException {
                update();
                return ObsalioUser.this;
            }
        };
        BackgroundService.execute(updateUserService);
    }

    /**
     * Logins the user with email and password
     *
     * @param email    to be logged in with.
     * @param password to be logged in with.
     * @throws com.obsalio.mobile.ObsalioException
     */
    public static ObsalioUser login(String email, String password) throws ObsalioException {
        AppConfig.checkServicePermission("USER_AUTH");
        // This placeholder is replaced by the result of setCurrentUser on success; every other
        // path throws.
        ObsalioUser user = new ObsalioUser();
        // Logging out first means the previous token, user and cache entry are gone before the
        // request, so a failed login leaves nobody logged in.
        ObsalioUser.clearSocialSessions();
        try {
            RequestItem loginUserReqItem = new RequestItem();
            loginUserReqItem.setEmail(email);
            loginUserReqItem.setPassword(password);
            // Checks email before password, so with both blank the error names the email; this
            // happens after the old session was already cleared.
            Map<String, String> loginParams = login(loginUserReqItem);
            String url = URLConstants.DEFAULT_OBSALIO_URL + "/social/rest/site/login";
            String respContent = ObsalioConnectionUtils.makePostRequest(url, loginParams);
            if (StringUtils.isNotBlank(respContent)) {
                JSONObject json = new JSONObject(respContent);
                json = json.getJSONObject("entry");
                // Replaces the shared current user and security token with values from the flat
                // "entry" fields.
                user = ObsalioUser.setCurrentUser(json);
                // Only the "entry" object is cached, the same shape getCurrentUser later hands
                // back to setCurrentUser.
                if (user != null)
                    ObsalioCache.addToCache(ObsalioCache.generateCacheKey("obsalioUser"), json.toString());
            } else {
                throw new ObsalioException(ObsalioException.ErrorCode.EC_USER_LOGIN_ERROR, "Error occurred while logging user");
            }
        } catch (IOException e) {
            throw new ObsalioException(ObsalioException.ErrorCode.EC_IO_EXCEPTION, "IO Exception occurred in user login method");
        } catch (JSONException e) {
            throw new ObsalioException(ObsalioException.ErrorCode.EC_INVALID_JSON, "Json in the response of user login method is invalid");
        }
        return user;
    }

    /**
     * Logins the user with email and password in background
     *
     * @param email    to be logged in with.
     * @param password to be logged in with.
     * @param callback the callback of logging in in background with.
     */
    public static void loginInBackground(final String email, final String password, final ObsalioCallback<ObsalioUser> callback) {
        // The callback receives the user returned by login, which is also the new shared current
        // user.
        BackgroundService<ObsalioUser> loginUserService = new BackgroundService<ObsalioUser>(callback) {
            @Override
            public ObsalioUser run() throws ObsalioException {
                return login(email, password);
            }
        };
        BackgroundService.execute(loginUserService);
    }

    /**
     * Logins as guest user.
     */
    public static ObsalioUser loginAsGuest() throws ObsalioException {
        // Follows the same steps as login, but sends no credentials and has no field validation.
        AppConfig.checkServicePermission("USER_AUTH");
        ObsalioUser user = new ObsalioUser();
        ObsalioUser.clearSocialSessions();
        try {
            String url = URLConstants.DEFAULT_OBSALIO_URL + "/social/rest/site/guestLogin";
            // Posts with a null parameter map, since a guest login takes no input.
            String respContent = ObsalioConnectionUtils.makePostRequest(url, null);
            if (StringUtils.isNotBlank(respContent)) {
                JSONObject json = new JSONObject(respContent);

                // The entry is looked up again for the cache write, so the cached JSON is the same
                // entry passed to setCurrentUser.
                user = ObsalioUser.setCurrentUser(json.getJSONObject("entry"));
                if (user != null)
                    ObsalioCache.addToCache(ObsalioCache.generateCacheKey("obsalioUser"), json.getJSONObject("entry").toString());
            } else {
                throw new ObsalioException(ObsalioException.ErrorCode.EC_USER_LOGIN_ERROR, "Error occurred while logging user");
            }
        } catch (IOException e) {
            throw new ObsalioException(ObsalioException.ErrorCode.EC_IO_EXCEPTION, "IO Exception occurred in user login method");
        } catch (JSONException e) {
            throw new ObsalioException(ObsalioException.ErrorCode.EC_INVALID_JSON, "Json in the response of user login method is invalid");
        }
        return user;
    }

    /**
     * Logins as guest user in background.
     *
     * @param callback the callback of logging in as guest in background
     */
    public static void loginAsGuestInBackground(final ObsalioCallback<ObsalioUser> callback) {
        // The callback receives the guest user that loginAsGuest made current.
        BackgroundService<ObsalioUser> loginUserService = new BackgroundService<ObsalioUser>(callback) {
            @Override
            public ObsalioUser run() throws ObsalioException {
                return loginAsGuest();
            }
        };
        BackgroundService.execute(loginUserService);
    }

    /**
     * Logout user
     */
    public static void logout() {
        // Clearing memory and cache together means a later getCurrentUser finds nothing in either
        // place and returns null.
        securityToken = null;
        currentUser = null;
        ObsalioCache.deleteFromCache(ObsalioCache.generateCacheKey("obsalioUser"));
        Obsalio.finish();
    }

    /**
     * Clears social network sessions if any
     */
    protected static void clearSocialSessions() {
        // Runs logout before clearing the Twitter and Facebook sessions; login and loginAsGuest
        // call this before sending their request.
        logout();
        ObsalioTwitterUtils.clearTwitterSession();
        ObsalioFacebookUtils.clearFacebookSession();
    }

    /**
     * Activates user.
     *
     * @param email
     * @throws ObsalioException
     */
    public void activateUser(String email) throws ObsalioException {
        // Uses the email argument, not this instance's email field.
        AppConfig.checkServicePermission("USER_AUTH");
        RequestItem activateUserReqItem = new RequestItem();
        activateUserReqItem.setEmail(email);
        Map<String, String> activateUserParams = activateUser(activateUserReqItem);
        String url = URLConstants.DEFAULT_OBSALIO_URL + "/social/rest/site/activateUser";
        // The response is discarded, so this instance and the shared state are left unchanged.
        ObsalioConnectionUtils.makePostRequest(url, activateUserParams);
    }

    /**
     * Deactivates user.
     *
     * @param email
     * @throws ObsalioException
     */
    public void deactivateUser(String email) throws ObsalioException {
        // Like activateUser: the email argument is sent and the response is ignored.
        AppConfig.checkServicePermission("USER_AUTH");
        RequestItem deactivateUserReqItem = new RequestItem();
        deactivateUserReqItem.setEmail(email);
        Map<String, String> deactivateUserParams = deactivateUser(deactivateUserReqItem);
        String url = URLConstants.DEFAULT_OBSALIO_URL + "/social/rest/site/deactivateUser";
        ObsalioConnectionUtils.makePostRequest(url, deactivateUserParams);
    }

    /**
     * Static because login is static; the map holds only the email and password keys.
     */
    private static Map<String, String> login(RequestItem item) throws ObsalioException {
        Map<String, String> map = new HashMap<String, String>();
        if (StringUtils.isNotBlank(item.getEmail()))
            map.put("email", item.getEmail());
        else
            throw new ObsalioException(ObsalioException.ErrorCode.EC_REQUIRED_FIELD, "email is required");
        if (StringUtils.isNotBlank(item.getPassword()))
            map.put("password", item.getPassword());
        else
            throw new ObsalioException(ObsalioException.ErrorCode.EC_REQUIRED_FIELD, "password is required");
        return map;
    }

    /**
     * Validates in order email, password, nickname and stops at the first blank one; name and
     * surname default to "". Example: name null and surname "Doe" gives name "" and surname "Doe".
     */
    private Map<String, String> register(RequestItem item) throws ObsalioException {
        Map<String, String> map = new HashMap<String, String>();
        if (StringUtils.isNotBlank(item.getEmail()))
            map.put("email", item.getEmail());
        else
            throw new ObsalioException(ObsalioException.ErrorCode.EC_REQUIRED_FIELD, "email is required");
        if (StringUtils.isNotBlank(item.getPassword()))
            map.put("password", item.getPassword());
        else
            throw new ObsalioException(ObsalioException.ErrorCode.EC_REQUIRED_FIELD, "password is required");
        if (StringUtils.isNotBlank(item.getNickname()))
            map.put("nickname", item.getNickname());
        else
            throw new ObsalioException(ObsalioException.ErrorCode.EC_REQUIRED_FIELD, "nickname is required");
        if (StringUtils.isNotBlank(item.getName()))
            map.put("name", item.getName());
        else
            map.put("name", "");
        if (StringUtils.isNotBlank(item.getSurname()))
            map.put("surname", item.getSurname());
        else
            map.put("surname", "");
        return map;
    }

    /**
     * Same as the register map but without the password, so the profile step never sends it.
     */
    private Map<String, String> profileUpdate(RequestItem item) throws ObsalioException {
        Map<String, String> map = new HashMap<String, String>();
        if (StringUtils.isNotBlank(item.getEmail()))
            map.put("email", item.getEmail());
        else
            throw new ObsalioException(ObsalioException.ErrorCode.EC_REQUIRED_FIELD, "email is required");

        if (StringUtils.isNotBlank(item.getNickname()))
            map.put("nickname", item.getNickname());
        else
            throw new ObsalioException(ObsalioException.ErrorCode.EC_REQUIRED_FIELD, "nickname is required");
        if (StringUtils.isNotBlank(item.getName()))
            map.put("name", item.getName());
        else
            map.put("name", "");
        if (StringUtils.isNotBlank(item.getSurname()))
            map.put("surname", item.getSurname());
        else
            map.put("surname", "");
        return map;
    }

    /**
     * Carries email and password plus optional name and surname, but no nickname.
     */
    private Map<String, String> accountUpdate(RequestItem item) throws ObsalioException {
        Map<String, String> map = new HashMap<String, String>();
        if (StringUtils.isNotBlank(item.getEmail()))
            map.put("email", item.getEmail());
        else
            throw new ObsalioException(ObsalioException.ErrorCode.EC_REQUIRED_FIELD, "email is required");
        if (StringUtils.isNotBlank(item.getPassword()))
            map.put("password", item.getPassword());
        else
            throw new ObsalioException(ObsalioException.ErrorCode.EC_REQUIRED_FIELD, "password is required");
        if (StringUtils.isNotBlank(item.getName()))
            map.put("name", item.getName());
        else
            map.put("name", "");
        if (StringUtils.isNotBlank(item.getSurname()))
            map.put("surname", item.getSurname());
        else
            map.put("surname", "");
        return map;
    }

    /**
     * The map holds only the email, which must be non-blank.
     */
    private Map<String, String> activateUser(RequestItem item) throws ObsalioException {
        Map<String, String> map = new HashMap<String, String>();

        if (StringUtils.isNotBlank(item.getEmail()))
            map.put("email", item.getEmail());
        else
            throw new ObsalioException(ObsalioException.ErrorCode.EC_REQUIRED_FIELD, "email is required");

        return map;
    }

    /**
     * Same single required email as the activate map.
     */
    private Map<String, String> deactivateUser(RequestItem item) throws ObsalioException {
        Map<String, String> map = new HashMap<String, String>();

        if (StringUtils.isNotBlank(item.getEmail()))
            map.put("email", item.getEmail());
        else
            throw new ObsalioException(ObsalioException.ErrorCode.EC_REQUIRED_FIELD, "email is required");

        return map;
    }

    /**
     * Copies only the keys present, so missing keys leave the current values of this instance
     * untouched; the password and the two flags are never set here.
     */
    void setUser(JSONObject json) throws ObsalioException, JSONException {
        if (json == null)
            throw new ObsalioException(ObsalioException.ErrorCode.EC_NULL_EXCEPTION, "Json contains user info is null");

        JSONObject emailObj;
        if (json.has("emails")) {
            JSONArray emailsArr = json.getJSONArray("emails");
            // Only the first element of "emails" is read; an empty array makes get(0) throw a
            // JSONException.
            emailObj = (JSONObject) emailsArr.get(0);
            if (emailObj.has("value"))
                setEmail(emailObj.getString("value"));
        }
        if (json.has("nickname")) {
            setNickname((String) json.get("nickname"));
        }
        if (json.has("name")) {
            // The name arrives as an object, with givenName mapped to name and familyName to
            // surname.
            JSONObject nameObj = json.getJSONObject("name");
            if (nameObj.has("givenName"))
                setName(nameObj.getString("givenName"));
            if (nameObj.has("familyName"))
                setSurname(nameObj.getString("familyName"));
        }
    }

    /**
     * Copies only the email, taken from the first element of the "emails" array the same way
     * setUser does.
     */
    void setUserAccount(JSONObject json) throws ObsalioException, JSONException {
        if (json == null)
            throw new ObsalioException(ObsalioException.ErrorCode.EC_NULL_EXCEPTION, "Json contains user account info is null");

        JSONObject emailObj;
        if (json.has("emails")) {
            JSONArray emailsArr = json.getJSONArray("emails");
            emailObj = (JSONObject) emailsArr.get(0);
            if (emailObj.has("value"))
                setEmail(emailObj.getString("value"));
        }
    }

    /**
     * Reads flat keys and always builds a fresh user, so fields missing from the JSON end up null
     * or false rather than keeping earlier values.
     */
    protected static ObsalioUser setCurrentUser(JSONObject json) throws ObsalioException {
        ObsalioUser user = new ObsalioUser();
        if (json == null)
            throw new ObsalioException(ObsalioException.ErrorCode.EC_NULL_EXCEPTION, "Json contains current user info is null");
        try {
            // Without an "st" key the previous token is kept; login and loginAsGuest have already
            // cleared it through logout.
            if (json.has("st"))
                securityToken = json.getString("st");
            if (json.has("email"))
                user.setEmail(json.getString("email"));
            if (json.has("nickname"))
                user.setNickname(json.getString("nickname"));
            if (json.has("name"))
                user.setName(json.getString("name"));
            if (json.has("surname"))
                user.setSurname(json.getString("surname"));
            if (json.has("newUser"))
                user.setNewUser(json.getBoolean("newUser"));
            if (json.has("generatedMail"))
                user.setGeneratedMail(json.getBoolean("generatedMail"));

            // Assigned only after every key parsed, so a JSONException leaves the previous current
            // user, although securityToken may already have changed.
            currentUser = user;
            return user;
        } catch (JSONException e) {
            throw new ObsalioException(ObsalioException.ErrorCode.EC_INVALID_JSON, "Json contains current user info is invalid");
        }

    }

}
