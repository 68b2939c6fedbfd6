/* Stand-in for the Kakao link SDK's app action builder (see KakaoLink). */
package com.kakao;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppActionBuilder {

    private final JSONArray infos = new JSONArray();

    public AppActionBuilder addActionInfo(JSONObject actionInfo) {
        infos.put(actionInfo);
        return this;
    }

    public JSONObject build() {
        JSONObject action = new JSONObject();
        KakaoTalkLinkMessageBuilder.put(action, "type", "app");
        KakaoTalkLinkMessageBuilder.put(action, "actioninfo", infos);
        return action;
    }
}
