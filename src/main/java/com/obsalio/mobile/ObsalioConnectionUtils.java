/*
 * Builds and sends HTTP POST and GET requests that carry fixed SDK, installation and session
 * parameters plus caller attributes, all encoded into the URL query string. Each request uses a
 * fresh DefaultHttpClient, shut down after it, configured by getHttpParams from the shared static
 * timeouts, which setConnectionTimeout and setReadTimeout change for later requests. The response
 * body is read into one string, and checkServerMessage then inspects it for a JSON code and
 * message pair, turning certain codes into ObsalioException. Protocol and IO failures become
 * ObsalioException, and any other exception is wrapped in ObsalioRuntimeException.
 */
package com.obsalio.mobile;

import com.obsalio.mobile.util.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manager class for http requests/responses and connection operations.
 *
 */
public class ObsalioConnectionUtils {

	/**
	 * Shared by every request built after a change, and setConnectionTimeout keeps this in step
	 * with CONNECTION_TIMEOUT; both start at 15 seconds, while the socket read timeout starts at
	 * 50 seconds.
	 */
	private static long CONN_MGR_TIMEOUT = 15000;
	private static int CONNECTION_TIMEOUT = 15000;
	private static int SOCKET_TIMEOUT = 50000;

    /**
     * Returns the raw response body, or an empty string when execute yields null; checkApiKey runs
     * first, and a null attributeMap is treated as empty.
     */
    static String makePostRequest(String url, Map<String,String> attributeMap) throws ObsalioException {
        Obsalio.checkApiKey();
    	HttpResponse response;
    	String respContent = "";
    	if(attributeMap == null) {
    		attributeMap = new HashMap<String, String>();
    	}
    	List<NameValuePair> params = new LinkedList<NameValuePair>();
        // Apart from the attributeMap, add sdk, sdkVersion, security token, iid, sid parameters
        params.add(new BasicNameValuePair("sdk",        "android"));
        params.add(new BasicNameValuePair("sdkVersion", "2.3.0"));
        // Unlike the GET path, the security token travels here as the st query parameter rather
        // than as a header.
        params.add(new BasicNameValuePair("st", Obsalio.getSecurityToken(Obsalio.getContext())));
        params.add(new BasicNameValuePair("iid", Obsalio.getInstallationID()));
        params.add(new BasicNameValuePair("sid", Session.getSessionId()));
        
    	Set<String> keys = attributeMap.keySet();
    	// Caller pairs are appended after the fixed ones, so a key such as sid adds a second pair
    	// with the same name instead of replacing the first.
    	for(String key : keys) {
            params.add(new BasicNameValuePair(key,attributeMap.get(key)));
    	}

    	String paramString = URLEncodedUtils.format(params, "utf-8");

    	// A base ending in '?' is used as is, and any other base gets one before the encoded
    	// pairs.
    	if (!url.endsWith("?"))
            url += "?";

        url += paramString;

            HttpClient client = new DefaultHttpClient(getHttpParams());
            try {
                HttpPost post = new HttpPost(url);
                // All parameters travel in the URL query string; this header is the only thing set
                // on the request.
                post.setHeader("Content-Type", "application/json;charset=UTF-8");

                response = client.execute(post);
                if(response != null) {
                    respContent = getResponseContent(response);
					checkServerMessage(respContent);
                }
            } catch (ClientProtocolException e) {
                throw new ObsalioException(ObsalioException.ErrorCode.EC_HTTP_PROTOCOL_EXCEPTION, "Client Protol Exception when connecting to Obsalio.");
			} catch (IOException e) {
				throw new ObsalioException(ObsalioException.ErrorCode.EC_IO_EXCEPTION, "IO Exception occurred when posting request.");
			} catch (ObsalioException e) {
				throw e;
			} catch (Exception e) {
				throw new ObsalioRuntimeException("Exception occurred while executing your request. " +
												"Probably Obsalio api call code is written on a main thread. Network operations must work on background threads on Android SDK version 3.1 or higher.", e);
			} finally {
				client.getConnectionManager().shutdown();
			}

        return respContent;
    }

	/**
	 * Same steps, null handling and exception mapping as makePostRequest, except that the request
	 * is a GET and the security token goes in a header instead of the query.
	 */
	static String makeGetRequest(String url, Map<String,String> attributeMap) throws ObsalioException {
        Obsalio.checkApiKey();
		HttpResponse response;
		String respContent = "";
		if(attributeMap == null) {
			attributeMap = new HashMap<String, String>();
		}
		List<NameValuePair> params = new LinkedList<NameValuePair>();
        // Apart from the attributeMap, add sdk, sdkVersion, iid, sid parameters
        params.add(new BasicNameValuePair("sdk",        "android"));
        params.add(new BasicNameValuePair("sdkVersion", "2.3.0"));
        params.add(new BasicNameValuePair("iid", Obsalio.getInstallationID()));
        params.add(new BasicNameValuePair("sid", Session.getSessionId()));
        
    	Set<String> keys = attributeMap.keySet();
    	for(String key : keys) {
            params.add(new BasicNameValuePair(key,attributeMap.get(key)));
    	}

    	String paramString = URLEncodedUtils.format(params, "utf-8");

    	if (!url.endsWith("?"))
            url += "?";

        url += paramString;

		HttpClient client = new DefaultHttpClient(getHttpParams());
		try {
			HttpGet get = new HttpGet(url);
			// The security token is sent as a header for GET requests
			get.setHeader("X-obsalio-api-key", Obsalio.getSecurityToken(Obsalio.getContext()));
			response = client.execute(get);
			if(response != null) {
                respContent = getResponseContent(response);
                checkServerMessage(respContent);
			}
		} catch (ClientProtocolException e) {
			throw new ObsalioException(ObsalioException.ErrorCode.EC_HTTP_PROTOCOL_EXCEPTION, "Client Protol Exception when connecting to Obsalio.");
		} catch (IOException e) {
			throw new ObsalioException(ObsalioException.ErrorCode.EC_IO_EXCEPTION, "IO Exception occurred when posting request.");
		} catch (ObsalioException e) {
			throw e;
		} catch (Exception e) {
			throw new ObsalioRuntimeException("Exception occurred while executing your request. " +
											"Probably Obsalio api call code is written on a main thread. Network operations must work on background threads on Android SDK version 3.1 or higher.", e);
		} finally {
			client.getConnectionManager().shutdown();
		}
		return respContent;
    }

	/**
	 * readLine strips line terminators, so lines "ab" and "cd" become "abcd". A missing entity
	 * yields an empty string, and a read failure is logged and thrown, so a cut body is never
	 * taken for a whole one; the stream is closed either way.
	 */
	private static String getResponseContent(HttpResponse response) throws IOException {
        String body = "";
        HttpEntity entity = response.getEntity();
        if (entity != null) {
            InputStream instream = null;
            try {

                instream = entity.getContent();

                BufferedReader reader = new BufferedReader(new InputStreamReader(instream, "utf8"));
                String line = null;
                while ((line = reader.readLine()) != null) {
                    body += line;
                }
            }
            catch (IOException e) {
                Logging.error("parse", "Error is: " + e);
                throw e;
            }
            finally {
                if (instream != null)
                    instream.close();
            }
        }
        return body;
    }

	/**
	 * Blank bodies are skipped. A body that does not parse as a JSON object, such as plain text or
	 * an array, is only logged and passes through. Only an object with both code and message
	 * fields whose code is 5001 or 5003 throws, using the server message as the exception text.
	 */
	private static void checkServerMessage(String respContent) throws ObsalioException {
		if(StringUtils.isNotBlank(respContent)) {
			try {
				JSONObject jo = new JSONObject(respContent);
				if(jo.has("code") && jo.has("message")) {
					String code = jo.getString("code");
					String message = jo.getString("message");

					if(code.equals("5001")) {
						throw new ObsalioException(ObsalioException.ErrorCode.EC_LIMIT_EXCEEDED, message);
					}

                    if(code.equals("5003")) {
                        throw new ObsalioException(ObsalioException.ErrorCode.EC_LIMIT_EXCEEDED, message);
                    }
				}
			} catch (JSONException e) {
				Logging.error(ObsalioConnectionUtils.class.getSimpleName(), "Can not read message",e);
			}
		}
	}

	/**
	 * Built anew for each client, so a timeout change applies to the next request and not to one
	 * already in flight.
	 */
	private static HttpParams getHttpParams() {
		final HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParams, SOCKET_TIMEOUT);
		ConnManagerParams.setTimeout(httpParams, CONN_MGR_TIMEOUT);
		return httpParams;
	}

	/**
	 * Values of 5000 or less are ignored without notice; a larger value such as 8000 sets both the
	 * connection-manager wait and the connect timeout to 8000 ms.
	 */
	public static void setConnectionTimeout(long milliSeconds) {
		if(milliSeconds > 5000) {
			CONN_MGR_TIMEOUT = milliSeconds;
			CONNECTION_TIMEOUT = (int) milliSeconds;
		}
	}

	/**
	 * Values of 10000 or less leave the read timeout unchanged, so 20000 applies but 9000 does
	 * not.
	 */
	public static void setReadTimeout(int milliSeconds) {
		if(milliSeconds > 10000 ) {
			SOCKET_TIMEOUT = milliSeconds;
		}
	}
}
