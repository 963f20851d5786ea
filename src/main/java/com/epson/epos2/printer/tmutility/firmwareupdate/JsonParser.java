/*
 * Reads typed values out of an org.json tree by a slash-separated path such as AA/BB/CC. Each
 * public getter checks and resets its caller-supplied holder, then hands getTypedValue an
 * extractor for its type. getTypedValue splits the path with splitJsonKey, walks the leading
 * segments through nested objects with findJsonObject, and applies the extractor to the last
 * segment on the object it reached. A missing segment, a non-object along the way or a
 * JSONException from the extractor all come back as null, which each getter reports as false with
 * its holder left at its reset value.
 */
package com.epson.epos2.printer.tmutility.firmwareupdate;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser {

    /**
     * Strategy passed to getTypedValue: reads the final key from the object the path walk ended
     * on, and throws JSONException to signal that the value is absent.
     */
    private interface JsonValueExtractor<T> {
        T extract(JSONObject currentObject, String key) throws JSONException;
    }

    // JSON形式の文字列から、key名に対応した文字列を取得する(第3引数に格納)。
    // key名は 「AA/BB/CC」 のようなパス式で指定できる(/で区切る)。単純なkey名の場合はそのkeyの値を取得。
    // keyが見つかった場合はtrueを、keyが見つからなかった場合はfalseを返す。
    public static boolean getString(JSONObject jsonRoot, String key, String[] value) {
        boolean isSuccess = false;
        if (value == null) {
            return false;
        }
        // Reset before the lookup so a false return leaves an empty string, never a stale value
        // from the caller.
        value[0] = "";
        String result = getTypedValue(jsonRoot, key, new JsonValueExtractor<String>() {
            @Override
            public String extract(JSONObject currentObject, String lastKey) throws JSONException {
                return currentObject.getString(lastKey);
            }
        });
        if (result != null) {
            value[0] = result;
            isSuccess = true;
        }
        return isSuccess;
    }

    public static boolean getInteger(JSONObject jsonRoot, String key, int[] value) {
        boolean isSuccess = false;
        if (value == null) {
            return false;
        }
        // Same reset rule as getString: on failure the caller sees 0.
        value[0] = 0;
        Integer result = getTypedValue(jsonRoot, key, new JsonValueExtractor<Integer>() {
            @Override
            public Integer extract(JSONObject currentObject, String lastKey)
                    throws JSONException {
                return currentObject.getInt(lastKey);
            }
        });
        if (result != null) {
            value[0] = result;
            isSuccess = true;
        }
        return isSuccess;
    }

    public static boolean getStringArray(JSONObject jsonRoot, String key, ArrayList<String> value) {
        boolean isSuccess = false;
        if (value == null) {
            return false;
        }
        // Cleared up front and filled only with a complete result, so a failed lookup leaves the
        // list empty rather than partial.
        value.clear();
        ArrayList<String> result = getTypedValue(jsonRoot, key, new JsonValueExtractor<ArrayList<String>>() {
            @Override
            public ArrayList<String> extract(JSONObject currentObject, String lastKey) throws JSONException {
                Object objTemp = currentObject.get(lastKey);
                ArrayList<String> listResult = null;

                // A key holding a value that is not an array yields null, and so false, rather
                // than a one-element list.
                if (objTemp instanceof JSONArray) {
                    JSONArray jsonArray = (JSONArray) objTemp;
                    listResult = new ArrayList<>();

                    for (int j = 0; j < jsonArray.length(); j++) {
                        // If reading any element throws JSONException, it escapes to
                        // getTypedValue, the partial listResult is discarded and the caller's list
                        // stays empty.
                        listResult.add(jsonArray.getString(j));
                    }
                }
                return listResult;
            }
        });

        if (result != null) {
            value.addAll(result);
            isSuccess = true;
        }
        return isSuccess;
    }

    public static boolean getJsonObjectArray(JSONObject jsonRoot, String key, ArrayList<JSONObject> value) {
        boolean isSuccess = false;
        if (value == null) {
            return false;
        }
        value.clear();
        ArrayList<JSONObject> result = getTypedValue(jsonRoot, key, new JsonValueExtractor<ArrayList<JSONObject>>() {
            @Override
            public ArrayList<JSONObject> extract(JSONObject currentObject, String lastKey) throws JSONException {
                Object objTemp = currentObject.get(lastKey);
                ArrayList<JSONObject> listResult = null;

                if (objTemp instanceof JSONArray) {
                    JSONArray jsonArray = (JSONArray) objTemp;
                    listResult = new ArrayList<>();

                    for (int j = 0; j < jsonArray.length(); j++) {
                        // An element that is not a JSON object makes getJSONObject throw, which
                        // discards the whole list.
                        listResult.add(jsonArray.getJSONObject(j));
                    }
                }
                return listResult;
            }
        });

        if (result != null) {
            value.addAll(result);
            isSuccess = true;
        }
        return isSuccess;
    }

    private static ArrayList<String> splitJsonKey(String key, String[] lastKey) {
        ArrayList<String> pathKeys = new ArrayList<>();
        if (key == null) {
            return pathKeys;
        }
        // Limit 0 drops trailing empty segments: AA/BB/CC gives path [AA, BB] and last key CC,
        // while AA/ gives an empty path and last key AA.
        String[] keysSplit = key.split("/", 0);
        // Only a key made of slashes alone splits to nothing; then the whole key is used as the
        // last key with an empty path.
        if (keysSplit.length == 0) {
            if (lastKey != null) {
                lastKey[0] = key;
            }
        } else {
            if (lastKey != null) {
                lastKey[0] = keysSplit[keysSplit.length - 1];
            }
            Collections.addAll(pathKeys, keysSplit);
            // Drop the last segment, already stored in lastKey, so pathKeys holds only the objects
            // to descend through.
            pathKeys.remove(pathKeys.size() - 1);
        }
        return pathKeys;
    }

    private static <T> T getTypedValue(JSONObject jsonRoot, String key, JsonValueExtractor<T> extractor) {
        // Single-element array serving as an out-parameter for splitJsonKey.
        String[] lastKey = {""};
        ArrayList<String> pathKeys = splitJsonKey(key, lastKey);
        JSONObject currentObject = findJsonObject(jsonRoot, pathKeys);
        if (currentObject != null) {
            try {
                // A JSONException from the extractor, such as a missing key or a wrong type, is
                // swallowed and turned into the null return.
                return extractor.extract(currentObject, lastKey[0]);
            } catch (JSONException e) {
                // ignore
            }
        }
        return null;
    }

    private static JSONObject findJsonObject(JSONObject jsonRoot, ArrayList<String> pathKeys) {
        JSONObject jsonObject = jsonRoot;
        if ((jsonObject == null) || (pathKeys == null)) {
            return null;
        }
        // An empty path means the final key lives directly on the root.
        if (pathKeys.isEmpty()) {
            return jsonObject;
        }
        for (int i = 0; i < pathKeys.size(); i++) {
            try {
                // Any exception, such as a missing key or a value that is not an object at some
                // step, ends the walk with null.
                jsonObject = jsonObject.getJSONObject(pathKeys.get(i));
            } catch (Exception e) {
                return null;
            }
        }
        return jsonObject;
    }
}
