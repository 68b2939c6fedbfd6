/* Stand-in for the Kakao link SDK's message builder (see KakaoLink). */
package com.kakao;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the message as JSON and reports bad input with an unchecked IllegalArgumentException,
 * whereas the Kakao SDK's builder methods declare the checked KakaoParameterException.
 */
public class KakaoTalkLinkMessageBuilder {

    private final JSONObject message = new JSONObject();

    KakaoTalkLinkMessageBuilder(String appId) {
        put(message, "appid", appId);
    }

    public KakaoTalkLinkMessageBuilder addText(String text) {
        put(message, "text", text);
        return this;
    }

    public KakaoTalkLinkMessageBuilder addImage(String src, int width, int height) {
        JSONObject image = new JSONObject();
        put(image, "src", src);
        put(image, "width", width);
        put(image, "height", height);
        put(message, "image", image);
        return this;
    }

    public KakaoTalkLinkMessageBuilder addAppButton(String text, JSONObject appAction) {
        JSONObject button = new JSONObject();
        put(button, "text", text);
        put(button, "action", appAction);
        put(message, "button", button);
        return this;
    }

    public String build() {
        return message.toString();
    }

    static void put(JSONObject o, String key, Object value) {
        try {
            o.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
