// Stand-in for the Facebook Graph API: the response of a request, as text.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {

    private final JSONObject mObject;

    GraphResponse(JSONObject object) {
        mObject = object;
    }

    @Override
    public String toString() {
        return "{Response:  responseCode: 200, graphObject: " + mObject + ", error: null}";
    }
}
