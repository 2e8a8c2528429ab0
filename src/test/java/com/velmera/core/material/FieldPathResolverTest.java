/*
 * Pins the path syntax of FieldPathResolver against a small object graph. Ad extends Base and
 * holds a Creative, a list, a map keyed by Integer, a JSONObject and a JSON string.
 * getNestedString follows slash-separated steps and yields "" when a path cannot be resolved.
 * getFieldValue searches the graph for the object holding a field or of a named class, and throws
 * when nothing matches.
 */
package com.velmera.core.material;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FieldPathResolverTest {
    static class Base {
        String title = "base";
    }

    static class Creative {
        String title = "Card";
        Integer count = 7;
    }

    static class Ad extends Base {
        Creative creative = new Creative();
        /**
         * Index 0 holds a plain string and index 1 a Creative, so items/[1]/title reaches a field
         * through a list.
         */
        List<Object> items = new ArrayList<>(List.of("zero", new Creative()));
        /**
         * The key is the Integer 5, which the {5} step must match.
         */
        Map<Object, Object> byId = new HashMap<>(Map.of(5, "five"));
        JSONObject json;
        /**
         * JSON text that a path reads into as if it were an object.
         */
        String raw = "{\"title\":\"from string\"}";
    }

    @Test
    public void pathsWalkFieldsListsMapsJsonAndQualifiers() throws Exception {
        Ad ad = new Ad();
        ad.json = new JSONObject().put("list", new JSONArray().put(new JSONObject().put("title", "json")));
        // [n] indexes a list or JSONArray and {k} reads a map key. [Base] picks the field declared
        // in Base. [Creative:Integer] adds a field type, so count, an Integer, resolves while
        // title, a String, gives "". An unknown first step does not stop the walk, but an index
        // out of range or an unknown field gives "".
        String[][] cases = {
                {"creative/title", "Card"}, {"items/[1]/title", "Card"}, {"byId/{5}", "five"},
                {"json/list/[0]/title", "json"}, {"raw/title", "from string"}, {"[Base]title", "base"},
                {"creative/[Creative:Integer]count", "7"}, {"missing-creative/title", "Card"},
                {"items/[9]/title", ""}, {"creative/[Creative:Integer]title", ""}, {"creative/nothing", ""}};
        for (String[] item : cases) {
            // The path is the assertion message, so a failure names its case.
            assertEquals(item[0], item[1], FieldPathResolver.getNestedString(ad, item[0]));
        }
        // A bare name finds the object holding the field; a class name the object of that class.
        assertSame(ad.creative, FieldPathResolver.getFieldValue(ad, "count"));
        assertSame(ad.creative, FieldPathResolver.getFieldValue(ad, Creative.class.getName()));
        // An empty name returns the root object itself.
        assertSame(ad, FieldPathResolver.getFieldValue(ad, ""));
        Object[][] failing = {{ad, "*"}, {ad, "nowhere"}, {ad, "com.example.Nothing"},
                {new ArrayList<>(List.of(new Creative())), Creative.class.getName()}};
        // Each case must throw: a wildcard, an unknown field, an unknown class, and a list root
        // whose Creative is never reached.
        for (Object[] item : failing) {
            try {
                FieldPathResolver.getFieldValue(item[0], (String) item[1]);
                fail((String) item[1]);
            } catch (Exception expected) {
                // a platform-class root (java.util) is never searched
            }
        }
    }
}
