// Stand-in for OneSignal 3.x's notification payload (not served by any registry): what a notification carries.
package com.onesignal;

import org.json.JSONObject;

/**
 * Holds only three of the SDK payload's fields.
 */
public class OSNotificationPayload {
    public String title;
    public String body;
    public JSONObject additionalData;

    public OSNotificationPayload(String title, String body, JSONObject additionalData) {
        this.title = title;
        this.body = body;
        this.additionalData = additionalData;
    }
}
