/*
 * Parses JSON strings with org.json into a fixed response map, one model object or a list of
 * models. bindModel creates the model with its no-argument constructor and passes each top-level
 * key, with its value as a string, to ModelReflector.setProperty. setProperty can call back into
 * bindModelList for list fields, so nested arrays are bound recursively. Parse errors come back as
 * null results instead of exceptions.
 */
package com.galmera.offline.gameplus.utils.json;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//convert json string into generic model
public class ObjectMapper {
    /**
     * Returns a map with exactly the keys code, message, data and nextAction, folding alternate
     * field names in order of priority. For example, {"code":"5","return_code":"7","msg":"hi"}
     * gives code "7", message "hi", data "" and nextAction "". A missing code becomes "0", other
     * missing fields become "", and invalid JSON gives null.
     */
    public static Map bindDataToMap(String jsonString) {
        JSONObject jObject;
        Map jsonMap;
        try {
            jObject = new JSONObject(jsonString);
            jsonMap = new HashMap();

            String strCode = "0";
            if (jObject.has("code")) {
                strCode = jObject.getString("code");
            }

            String strReturnCode = strCode;
            if (jObject.has("return_code")) {
                strReturnCode = jObject.getString("return_code");
            }

            String strMsg = "";
            if (jObject.has("msg")) {
                strMsg = jObject.getString("msg");
            }

            String strMessage = strMsg;
            if (jObject.has("message")) {
                strMessage = jObject.getString("message");
            }

            String strReturnMessage = strMessage;
            if (jObject.has("return_message")) {
                strReturnMessage = jObject.getString("return_message");
            }

            String strData = "";
            if (jObject.has("data")) {
                strData = jObject.getString("data");
            }

            String strNextAction = "";
            if (jObject.has("nextAction")) {
                strNextAction = jObject.getString("nextAction");
            }

            jsonMap.put("code", strReturnCode);
            jsonMap.put("message", strReturnMessage);
            jsonMap.put("data", strData);
            jsonMap.put("nextAction", strNextAction);
        } catch (JSONException e) {
            jsonMap = null;
        }

        return jsonMap;
    }

    public static <T> T bindModel(String jsonString, Class<T> clazz) {
        JSONObject jObject;
        try {
            jObject = new JSONObject(jsonString);

            T result = null;
            try {
                // Instantiation needs an accessible no-argument constructor; if it fails, result
                // stays null and the method returns null.
                result = clazz.newInstance();
                Iterator iter = jObject.keys();
                while (iter.hasNext()) {
                    String key = iter.next().toString();
                    // Every value is turned into its string form, so 3 becomes "3" and a nested
                    // array becomes its JSON text, which setProperty parses again for List fields.
                    Object value = jObject.get(key).toString();
                    ModelReflector.setProperty(result, key, value);
                }
            } catch (IllegalAccessException e) {
                //fill nothing
            } catch (InstantiationException e) {
                //fill nothing
            }

            return result;
        } catch (JSONException e) {
            return null;
        }
    }

    public static <T>  List<T> bindModelList(String jsonArrayString, Class<T> clazz) {
        JSONArray jArray;
        List<T> jsonList;
        try {
            jArray = new JSONArray(jsonArrayString);
            jsonList = new ArrayList<>();

            for (int i = 0; i < jArray.length(); i++) {
                // Each element is turned back into text and parsed as an object. Elements that are
                // not objects, such as the 5 in [{...}, 5], make bindModel return null and are
                // skipped.
                T model = bindModel(jArray.get(i).toString(), clazz);
                if (model != null) {
                    jsonList.add(model);
                }
            }
        } catch (JSONException e) {
            // Invalid array text gives a null list, while "[]" gives an empty list.
            jsonList = null;
        }

        return jsonList;
    }
}
