package com.obsalio.mobile;

import com.obsalio.mobile.util.StringUtils;
import com.obsalio.mobile.util.URLConstants;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A media file (a photo, usually) kept with a content. Added to an ObsalioContent, it is uploaded
 * when the content is created or updated, and the content then holds its stored URL; the
 * content's getObsalioMedia downloads it again, in its original or a sized form.
 */
public class ObsalioMedia {

	/**
	 * The sized forms the server keeps of a stored photo. Their URLs differ from the original's
	 * only in the "/org" part.
	 */
	public enum PhotoSize { SMALL, MEDIUM, LARGE, THUMBNAIL }

	private byte[] data;
	private String url;

	/**
	 * @param data the bytes of the file
	 */
	public ObsalioMedia(byte[] data) {
		this.data = data;
	}

	/**
	 * @return the bytes of the file
	 */
	public byte[] getData() {
		return data;
	}

	/**
	 * @return the stored URL of the file, or null before it is saved or downloaded
	 */
	public String getUrl() {
		return url;
	}

	void setUrl(String url) {
		this.url = url;
	}

	/**
	 * Uploads the bytes for the content at uploadUrl (its path) of the app appKey, owned by
	 * ownerId, and returns the URL the server stored them under.
	 */
	String save(String appKey, String securityToken, String uploadUrl, String ownerId) throws ObsalioException, JSONException {
		List<NameValuePair> params = new LinkedList<NameValuePair>();
		params.add(new BasicNameValuePair("site", appKey));
		params.add(new BasicNameValuePair("st", securityToken));
		params.add(new BasicNameValuePair("path", uploadUrl));
		params.add(new BasicNameValuePair("ownerId", ownerId));
		String uri = URLConstants.DEFAULT_OBSALIO_URL + "/social/rest/content/uploadMedia?" + URLEncodedUtils.format(params, "utf-8");

		HttpClient client = new DefaultHttpClient();
		try {
			HttpPost post = new HttpPost(uri);
			ByteArrayEntity entity = new ByteArrayEntity(data);
			entity.setContentType("application/octet-stream");
			post.setEntity(entity);
			HttpResponse response = client.execute(post);
			String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK || !StringUtils.isNotBlank(body)) {
				throw new ObsalioException(ObsalioException.ErrorCode.EC_INVALID_RESPONSE, "Media file could not be uploaded: " + body);
			}
			url = new JSONObject(body).getJSONObject("entry").getString("url");
			return url;
		} catch (IOException e) {
			throw new ObsalioException(ObsalioException.ErrorCode.EC_IO_EXCEPTION, "IO Exception occurred while uploading media file");
		} finally {
			client.getConnectionManager().shutdown();
		}
	}
}
