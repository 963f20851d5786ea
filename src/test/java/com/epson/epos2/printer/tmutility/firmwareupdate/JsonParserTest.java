/*
 * Checks JsonParser's path lookups, where "a/b" descends into nested objects, on one fixed
 * document. Each getter writes into a one-slot array or a list and returns whether the lookup
 * succeeded; on failure it returns false and resets that output.
 */
package com.epson.epos2.printer.tmutility.firmwareupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Robolectric supplies working org.json classes in place of the Android stubs.
 */
@RunWith(RobolectricTestRunner.class)
public class JsonParserTest {

    private final JSONObject root = new JSONObject(
            "{\"fw\":{\"name\":\"TM-m30\",\"build\":42,\"files\":[\"a.bin\",\"b.bin\"],"
                    + "\"parts\":[{\"id\":1},{\"id\":2}],\"mixed\":[{\"id\":1},\"x\"]},\"top\":\"t\"}");

    /**
     * Declared because the field initializer's JSONObject constructor throws a checked exception.
     */
    public JsonParserTest() throws Exception {
    }

    @Test
    public void pathLookupsFindNestedValues() {
        // One-slot arrays serve as out parameters; the getter writes slot 0.
        String[] text = {null};
        int[] number = {-1};
        ArrayList<String> files = new ArrayList<>();
        ArrayList<JSONObject> parts = new ArrayList<>();

        assertTrue(JsonParser.getString(root, "fw/name", text));
        assertEquals("TM-m30", text[0]);
        assertTrue(JsonParser.getString(root, "top", text));
        assertEquals("t", text[0]);
        assertTrue(JsonParser.getInteger(root, "fw/build", number));
        assertEquals(42, number[0]);
        assertTrue(JsonParser.getStringArray(root, "fw/files", files));
        assertEquals(Arrays.asList("a.bin", "b.bin"), files);
        assertTrue(JsonParser.getJsonObjectArray(root, "fw/parts", parts));
        assertEquals(2, parts.get(1).optInt("id"));
    }

    @Test
    public void failedLookupsReturnFalseAndResetTheOutput() {
        String[] text = {"old"};
        int[] number = {7};
        ArrayList<String> files = new ArrayList<>(Arrays.asList("old"));
        ArrayList<JSONObject> parts = new ArrayList<>();

        assertFalse(JsonParser.getString(root, "fw/missing", text));
        assertEquals("", text[0]);
        // fw/name holds a string, so asking for it as an integer fails and zeroes the slot.
        assertFalse(JsonParser.getInteger(root, "fw/name", number));
        assertEquals(0, number[0]);
        assertFalse(JsonParser.getStringArray(root, "fw/name", files));
        assertTrue(files.isEmpty());
        // A path through a string value fails, an array mixing objects with a string is refused
        // whole, and a null output also gives false.
        assertFalse(JsonParser.getString(root, "top/name", text));
        assertFalse(JsonParser.getJsonObjectArray(root, "fw/mixed", parts));
        assertFalse(JsonParser.getString(root, "fw/name", null));
    }
}
