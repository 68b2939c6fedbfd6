/* Stand-in for the Kakao link SDK's action info builder (see KakaoLink). */
package com.kakao;

import org.json.JSONObject;

public class AppActionInfoBuilder {

    private final JSONObject info = new JSONObject();

    private AppActionInfoBuilder(String os) {
        KakaoTalkLinkMessageBuilder.put(info, "os", os);
    }

    public static AppActionInfoBuilder createAndroidActionInfoBuilder() {
        return new AppActionInfoBuilder("android");
    }

    public AppActionInfoBuilder setExecuteParam(String param) {
        KakaoTalkLinkMessageBuilder.put(info, "execparam", param);
        return this;
    }

    public JSONObject build() {
        return info;
    }
}
