/*
 * Drives one chooser share and one direct WeChat share, then reads back the GLog analytics events
 * and checks each event's fields and flow IDs. describe flattens an event into one string, so each
 * assertion compares a whole event at once. events() returns everything logged so far, so it is
 * read only after both flows have run. The custom data set before the first flow appears in that
 * flow's api_params. After clearCustomData, the second flow's api_params are empty.
 */
package com.velrizo.gshare;

import static com.velrizo.gshare.GSharePlatformType.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import com.velrizo.gshare.share_media.GShareTextMedia;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The share analytics events (GLog "gshare_event") of a share flow.
 */
@RunWith(RobolectricTestRunner.class)
public class GShareAnalyticsTest extends GShareTestBase {

    /**
     * The event's active, page, button, result and api_params (keys sorted).
     */
    private static String describe(JSONObject event) throws Exception {
        // A TreeMap prints the api_params keys in sorted order, so the string does not depend on
        // JSON key order; an event without api_params prints {}.
        Map<String, Object> apiParams = new TreeMap<>();
        if (event.has("api_params")) {
            // api_params is stored in the event as a JSON string, not as a nested object, so it is
            // parsed a second time here.
            JSONObject params = new JSONObject(event.getString("api_params"));
            for (Iterator<String> keys = params.keys(); keys.hasNext(); ) {
                String key = keys.next();
                apiParams.put(key, params.get(key));
            }
        }
        // The return code and the message are joined with no space. Code 2 with its message prints
        // as "2微信APP未安装。", and code 0 with an empty message prints just "0".
        return event.optInt("active_id") + " " + event.optString("page_name") + " " + event.optString("button_name")
                + " " + event.optString("api_return_code") + event.optString("api_return_msg") + " " + apiParams;
    }

    @Test
    public void logsTheIntentThePanelThePlatformAndTheResultOfOneFlow() throws Exception {
        shareInterface();
        GShareInterface.setCustomDataValue("level", "12");
        // This is logged as event 0, with intent_to_share=1 and no flow_id, before any flow has
        // started.
        GShareInterface.intentToShare("base_tour");
        shareInterface().doShareWithSystemPrimal(activity, SDK_CHOOSE_PLATFORM, systemImage(), listener);
        // The package is installed before the click, so the share picked in the chooser ends with
        // return code 0 in event 3.
        install("com.tencent.mm");
        clickDialogEntry("微信好友");

        // Clearing the custom data here is why events 4 and 5 print empty api_params.
        GShareInterface.clearCustomData();
        GShareInterface.setWXAppID("wx5e1c0b");
        shareInterface().doShareWithVendorSDK(activity, WEIXIN_PLATFORM, new GShareTextMedia(), listener);

        List<JSONObject> events = events();
        // Going by these asserts, active_id 0 marks the intent, 1 the panel and the platform
        // picked on it, 2 a direct vendor share and 3 a result. There are exactly six events.
        assertEquals("0    {intent_to_share=1, level=12, scene_name=base_tour}", describe(events.get(0)));
        assertFalse(events.get(0).has("flow_id"));
        assertEquals("1 pic panel  {level=12, scene_name=base_tour}", describe(events.get(1)));
        assertEquals("1 pic wechat  {level=12, scene_name=base_tour}", describe(events.get(2)));
        assertEquals("3   0 {}", describe(events.get(3)));
        assertEquals("2 text wechat  {}", describe(events.get(4)));
        assertEquals("3   2微信APP未安装。 {}", describe(events.get(5)));
        assertEquals(6, events.size());

        // The first flow's panel, pick and result events share one 32-character flow ID. The
        // direct share starts a new ID, which its result event reuses.
        String flowId = events.get(1).getString("flow_id");
        assertEquals(32, flowId.length());
        assertEquals(flowId, events.get(2).getString("flow_id"));
        assertEquals(flowId, events.get(3).getString("flow_id"));
        assertNotEquals(flowId, events.get(4).getString("flow_id"));
        assertEquals(events.get(4).getString("flow_id"), events.get(5).getString("flow_id"));
    }
}
