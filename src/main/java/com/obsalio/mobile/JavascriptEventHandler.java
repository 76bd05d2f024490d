package com.obsalio.mobile;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link JavascriptEventHandler} handles showing Obsalio rich push html files.
 * 
 * instance of this class can be added to webView as javascript interface taht
 * it can be called by javascript code in html when an event has occured.
 */
final class JavascriptEventHandler {

	private String pushId;

	/**
	 * Constructs a new instance.
	 * 
	 * @param pushId
	 *            identifies the push that this handler handles.
	 */
	public JavascriptEventHandler(String pushId) {
		this.pushId = pushId;
	}

	/**
	 * Sends an Javascript event to Obsalio. The event json object must be like
	 * this: <br>
	 * <br>
	 * 
	 * <pre>
	 * {
	 *  et : "eventId", 
	 *  data : {
	 *  	attrName : attrValue,
	 *  	...
	 *  }
	 * }
	 * </pre>
	 * 
	 * @param eventJson
	 *            event json string.
	 */
	public void eventOccured(String eventJson) {
		Logging.info(JavascriptEventHandler.class.getSimpleName(), "Event occured in rich push html!");

		try {
			// Throws JSONException when the text is not a JSON object or lacks "et" or a "data"
			// object; it is caught below and nothing is sent.
			JSONObject event = new JSONObject(eventJson);
			String et = event.getString("et");
			JSONObject data = event.getJSONObject("data");
			// Overwrites any "pid" the page supplied, so the event always carries this handler's
			// push id.
			data.put("pid", pushId);
			
			String pushType = null;

			if ("nm:RichPushActionEvent".equals(et)) {
				pushType = "RICH";
			} else if ("nm:PopupActionEvent".equals(et)) {
				pushType = "POPUP";
			}

			// For any other event id pushType stays null, and org.json's put with a null value
			// removes "pt" rather than storing null.
			data.put("pt", pushType);

			ObsalioEvent.sendEvent(et, data);
		} catch (ObsalioException e) {
			Logging.error(JavascriptEventHandler.class.getSimpleName(), e.getMessage());
		} catch (JSONException e) {
			Logging.error(JavascriptEventHandler.class.getSimpleName(), "Malformed event json, " + e.getMessage());
		}
	}
}
