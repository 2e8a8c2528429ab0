/*
 * Reads a value out of an object graph from a text path, and getFieldValue picks one of three
 * modes. A path with slashes, or one starting with a bracket or brace, is walked step by step
 * through resolvePath. A dotted name is found by a depth-first search for an object of that fully
 * qualified class. Any other bare name finds the object that holds a field or key of that name.
 * Fields read by reflection go into a shared concurrent cache, and both deep searches skip
 * platform classes by package prefix.
 */
package com.velmera.core.material;

import com.velmera.utils.GsonUtils;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class FieldPathResolver {

    /**
     * Matched against Class.getName with startsWith, so java.util.HashMap is excluded. An array
     * class such as [Ljava.lang.String; is not excluded, because its binary name begins with a
     * bracket.
     */
    private static final String[] excludedPrefixes = {
            "android.", "java.", "javax.", "dalvik.", "com.android."
    };
    /**
     * Shared by all threads. An entry is added only when a lookup succeeds, so a missing field is
     * searched for again on every call.
     */
    private static final Map<String, Field> fieldCache = new ConcurrentHashMap<>();

    /**
     * Compared with Class.getName, so name must be fully qualified. A fresh visited set per call
     * means earlier searches hide nothing.
     */
    private static Object getByClassName(Object obj, String name) throws Exception {
        Object result = searchByClassName(obj, name, new HashSet<>());
        if (result == null) {
            throw new Exception("findFieldByClassName " + name + " get obj error null");
        }
        return result;
    }

    /**
     * Returns the object that holds the field or map key, not the field's value.
     */
    private static Object getByFieldName(Object obj, String name) throws Exception {
        Object result = findFieldByName(obj, name, new HashSet<>());
        if (result == null) {
            throw new Exception("findFieldByName " + name + " get obj error null");
        }
        return result;
    }

    private static boolean isExcludedClass(Class<?> clazz) {
        String className = clazz.getName();
        for (String prefix : excludedPrefixes) {
            if (className.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Walks from startClass up through its superclasses and returns the first declared field whose
     * name, and type simple name when one is given, matches. For classSpec "Ad:String" and
     * fieldName "title", any class not simply named Ad is passed over, and a field title of type
     * Integer in Ad does not match. Static fields are candidates too, since getDeclaredFields
     * lists them.
     */
    private static Field findFieldInHierarchy(Class<?> startClass, String fieldName, String classSpec) throws NoSuchFieldException {
        String classSimpleName = null;
        String fieldType = null;

        // classSpec is either "SimpleClassName" or "SimpleClassName:FieldTypeSimpleName"
        if (classSpec != null && classSpec.contains(":")) {
            // With limit 2, "A:B:C" gives the class A and the field type "B:C".
            String[] classParts = classSpec.split(":", 2);
            classSimpleName = classParts[0];
            fieldType = classParts[1];
        } else {
            classSimpleName = classSpec;
        }

        Class<?> current = startClass;
        while (current != null) {
            // with a class name given, only that class of the hierarchy is searched
            if (classSimpleName != null && !current.getSimpleName().equals(classSimpleName)) {
                current = current.getSuperclass();
                continue;
            }

            for (Field field : current.getDeclaredFields()) {
                if (fieldType != null) {
                    if (field.getName().equals(fieldName) &&
                            field.getType().getSimpleName().equals(fieldType)) {
                        field.setAccessible(true);
                        return field;
                    }
                } else {
                    if (field.getName().equals(fieldName)) {
                        field.setAccessible(true);
                        return field;
                    }
                }
            }

            current = current.getSuperclass();
        }
        if (classSpec == null) {
            throw new NoSuchFieldException(fieldName + " not found in class hierarchy.");
        } else {
            throw new NoSuchFieldException(fieldName + " not found in class hierarchy for " + "classSimpleName=" + classSpec);
        }
    }

    /**
     * Double-checked lookup: the unlocked get serves cache hits, and the recheck under the lock
     * stops two threads from both searching for the same key. Keys use the concrete class, so one
     * inherited field reached through two subclasses is searched for and stored once per subclass.
     * A null classSpec and an empty one share a key.
     */
    private static Field getCachedField(Class<?> clazz, String fieldName, String classSpec) throws NoSuchFieldException {
        String key = clazz.getName() + "#" + fieldName + "#" + (classSpec == null ? "" : classSpec);
        Field field = fieldCache.get(key);
        if (field != null) return field;

        synchronized (fieldCache) {
            field = fieldCache.get(key);
            if (field == null) {
                field = findFieldInHierarchy(clazz, fieldName, classSpec);
                field.setAccessible(true);
                fieldCache.put(key, field);
            }
        }
        return field;
    }

    /**
     * Applies one step to obj and returns a non-null result; any failure, including a null result,
     * is rethrown with the step in its message. Branch order matters: a String is always parsed as
     * a JSON object, so "[0]" on JSON text looks up the key "[0]", not an index. A JSONObject step
     * with a class spec skips the JSON branch and is read by reflection like any other object.
     */
    private static Object resolveStep(Object obj, String step) throws Exception {
        try {
            PathSegment segment = PathSegment.parse(step);
            String fieldName = segment.key;

            if (obj instanceof String) {
                // The text is parsed again each time a step meets it, and segment.key is used, so
                // "[Ad:String]title" reads "title".
                Map<Object, Object> jsonMap = GsonUtils.fromJson((String) obj, GsonUtils.getMapType(Object.class, Object.class));
                obj = jsonMap.get(fieldName);
            } else if (obj instanceof JSONObject && !segment.hasClassSpec()) {
                JSONObject jsonObject = (JSONObject) obj;
                obj = jsonObject.get(fieldName);
            } else if ((step.startsWith("[") && step.endsWith("]"))) {
                // Only reference arrays match Object[], so an int[] falls to the last branch and
                // gives null. An index out of range, such as [5] on three elements, also gives
                // null, and the step fails. Non-numeric content such as "[Ad]" makes parseInt
                // throw in the array, List and JSONArray branches.
                if (obj instanceof Object[]) {
                    int index = Integer.parseInt(step.substring(1, step.length() - 1));
                    Object[] objects = (Object[]) obj;
                    if (index >= 0 && index < objects.length) {
                        obj = objects[index];
                    } else {
                        obj = null;
                    }
                } else if (obj instanceof List) {
                    int index = Integer.parseInt(step.substring(1, step.length() - 1));
                    List<?> list = (List<?>) obj;
                    if (index >= 0 && index < list.size()) {
                        obj = list.get(index);
                    } else {
                        obj = null;
                    }
                } else if (obj instanceof JSONArray) {
                    int index = Integer.parseInt(step.substring(1, step.length() - 1));
                    JSONArray objects = (JSONArray) obj;
                    if (index >= 0 && index < objects.length()) {
                        obj = objects.get(index);
                    } else {
                        obj = null;
                    }
                } else if (obj instanceof Map) {
                    // for a map, an index step yields its first value
                    Map<?, ?> intKeyMap = (Map<?, ?>) obj;
                    if (!intKeyMap.isEmpty()) {
                        // Which value counts as first follows the map's own iteration order.
                        obj = intKeyMap.values().iterator().next();
                    } else {
                        obj = null;
                    }
                } else {
                    obj = null;
                }
            } else if ((step.startsWith("{") && step.endsWith("}"))) {
                if (obj instanceof Map) {
                    String keyName = step.substring(1, step.length() - 1);
                    Map<?, ?> intKeyMap = (Map<?, ?>) obj;
                    // keys are compared in their string form
                    Map<String, Object> stringKeyMap = new HashMap<>();
                    // Keys with the same string form, such as Integer 1 and String "1", collapse
                    // into one entry, and the later one in iteration wins.
                    for (Map.Entry<?, ?> entry : intKeyMap.entrySet()) {
                        stringKeyMap.put(String.valueOf(entry.getKey()), entry.getValue());
                    }
                    obj = stringKeyMap.get(keyName);
                } else {
                    obj = null;
                }
            } else if (obj instanceof Map) {
                Map<?, ?> map = (Map<?, ?>) obj;
                // The key is looked up as a String, so a map keyed by Integer 1 is not matched by
                // "1"; the brace form handles that case.
                obj = map.get(fieldName);
            } else {
                // segment.classSpec is passed on, so "[Ad:String]title" reads the
                // String field title declared in class Ad. A null obj that reaches this branch
                // fails on getClass.
                Class<?> clazz = obj.getClass();
                Field f = getCachedField(clazz, fieldName, segment.classSpec);
                obj = f.get(obj);
            }

            // Each branch that finds nothing sets obj to null, so this check turns every miss into
            // an exception. resolvePath relies on that exception to try the next "-" alternative.
            if (obj == null) {
                throw new Exception("get obj is null");
            }
            return obj;
        } catch (Exception e) {
            throw new Exception("traverseSingleStep " + step + " get error: " + e.getMessage());
        }
    }

    /**
     * Depth-first search for the first reachable object whose Class.getName equals
     * targetClassName. It looks through map values, JSONObject values, collection elements, array
     * elements, then declared fields up to Object. The visited HashSet stops cycles through equals
     * and hashCode. The exclusion test runs before the name test, so a platform-class root never
     * matches, but a child can: a String field matches the target java.lang.String.
     */
    private static Object searchByClassName(Object obj, String targetClassName, Set<Object> visited) throws Exception {
        if (obj == null || visited.contains(obj)) {
            return null;
        }
        visited.add(obj);

        Class<?> clazz = obj.getClass();

        if (isExcludedClass(clazz)) {
            return null;
        }

        if (clazz.getName().equals(targetClassName)) {
            return obj;
        }

        // java.util maps and collections were already rejected above, so only container classes
        // from other packages reach these branches. Map keys are never searched.
        if (obj instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) obj;
            for (Object value : map.values()) {
                if (value == null) continue;

                if (value.getClass().getName().equals(targetClassName)) {
                    return value;
                }

                if (!isExcludedClass(value.getClass())) {
                    Object result = searchByClassName(value, targetClassName, visited);
                    if (result != null) {
                        return result;
                    }
                }
            }
            return null;
        }

        if (obj instanceof JSONObject) {
            JSONObject jsonObject = (JSONObject) obj;
            for (Iterator<String> iterator = jsonObject.keys(); iterator.hasNext(); ) {
                Object value = jsonObject.get(iterator.next());
                if (value.getClass().getName().equals(targetClassName)) {
                    return value;
                }

                if (!isExcludedClass(value.getClass())) {
                    Object result = searchByClassName(value, targetClassName, visited);
                    if (result != null) {
                        return result;
                    }
                }
            }
            return null;
        }

        if (obj instanceof Collection) {
            Collection<?> collection = (Collection<?>) obj;
            for (Object value : collection) {
                if (value == null) continue;

                if (value.getClass().getName().equals(targetClassName)) {
                    return value;
                }

                if (!isExcludedClass(value.getClass())) {
                    Object result = searchByClassName(value, targetClassName, visited);
                    if (result != null) {
                        return result;
                    }
                }
            }
            return null;
        }

        if (obj.getClass().isArray()) {
            int length = Array.getLength(obj);
            for (int i = 0; i < length; i++) {
                // Array.get boxes primitive elements. An int[] yields Integer values, which can
                // match a java.lang.Integer target but are never descended into.
                Object value = Array.get(obj, i);
                if (value == null) continue;

                if (value.getClass().getName().equals(targetClassName)) {
                    return value;
                }

                if (!isExcludedClass(value.getClass())) {
                    Object result = searchByClassName(value, targetClassName, visited);
                    if (result != null) {
                        return result;
                    }
                }
            }
            return null;
        }

        try {
            while (clazz != null && clazz != Object.class) {
                for (Field field : clazz.getDeclaredFields()) {
                    try {
                        field.setAccessible(true);
                        Object value = field.get(obj);

                        if (value == null) continue;

                        if (value.getClass().getName().equals(targetClassName)) {
                            return value;
                        }

                        // primitives, enums and platform classes are not descended into
                        if (!field.getType().isPrimitive() && !field.getType().isEnum() && !isExcludedClass(value.getClass())) {
                            Object result = searchByClassName(value, targetClassName, visited);
                            if (result != null) {
                                return result;
                            }
                        }
                    } catch (IllegalAccessException e) {
                        System.err.println("Failed to access field: " + field.getName() + " in class: " + clazz.getName());
                    }
                }
                clazz = clazz.getSuperclass();
            }
        } catch (Exception e) {
            // Any other failure during the field walk aborts the whole search and keeps the cause.
            throw new Exception("Error finding field by class name: " + targetClassName, e);
        }

        return null;
    }

    /**
     * Depth-first search for the first object that declares a non-null field named fieldName, or
     * for the first Map or JSONObject field value that holds that key. A null field is skipped
     * before its name is checked, so the search goes deeper past it. The root itself is searched
     * only through its fields and is never looked up as a map.
     */
    private static Object findFieldByName(Object obj, String fieldName, Set<Object> visited) throws NoSuchFieldException {
        if (obj == null || visited.contains(obj)) {
            return null;
        }
        visited.add(obj);

        Class<?> clazz = obj.getClass();
        if (isExcludedClass(clazz)) {
            return null;
        }

        try {
            while (clazz != null && clazz != Object.class) {
                for (Field field : clazz.getDeclaredFields()) {
                    try {
                        field.setAccessible(true);
                        Object value = field.get(obj);
                        if (value == null) continue;

                        // a matching field yields the object that declares it
                        if (field.getName().equals(fieldName)) {
                            return obj;
                        }

                        // The key test comes before descending, so a field cfg holding the key
                        // "title" is returned whole when the name is "title".
                        if (value instanceof Map) {
                            Map<?, ?> map = (Map<?, ?>) value;
                            if (map.containsKey(fieldName)) {
                                return value;
                            }
                        } else if (value instanceof JSONObject) {
                            JSONObject jsonObject = (JSONObject) value;
                            if (jsonObject.has(fieldName)) {
                                return value;
                            }
                        }

                        if (!field.getType().isPrimitive() && !field.getType().isEnum() && !isExcludedClass(value.getClass())) {
                            Object result = findFieldByName(value, fieldName, visited);
                            if (result != null) {
                                return result;
                            }
                        }
                    } catch (Exception e) {
                        // Per-field errors are printed without a newline and skipped, so one bad
                        // field does not end the search.
                        System.err.print(e.getMessage());
                    }
                }
                clazz = clazz.getSuperclass();
            }
        } catch (Exception e) {
            throw new NoSuchFieldException("Field '" + fieldName + "' not found in object hierarchy");
        }
        return null;
    }

    /**
     * Gives "" on any failure, so a missing path and a value whose toString is empty look alike to
     * the caller.
     */
    public static String getNestedString(Object obj, String fieldPath) {
        try {
            return resolvePath(obj, fieldPath).toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Splits on "/" and feeds each step the previous result. In "items/[0]-[1]/name", the middle
     * part tries [0] and moves on to [1] only if [0] throws. If every alternative fails, the last
     * exception is rethrown. A key containing a hyphen is always split into alternatives.
     */
    public static Object resolvePath(Object obj, String path) throws Exception {
        String[] parts = path.split("/");
        for (String part : parts) {
            // "a-b" tries each alternative in turn until one resolves
            if (part.contains("-")) {
                String[] subParts = part.split("-");
                for (int i = 0; i < subParts.length; i++) {
                    try {
                        obj = resolveStep(obj, subParts[i]);
                        break;
                    } catch (Exception e) {
                        if (i < subParts.length - 1) {
                            continue;
                        } else {
                            throw e;
                        }
                    }
                }
            } else {
                obj = resolveStep(obj, part);
            }
        }
        return obj;
    }

    /**
     * Null and "*" are rejected with the same exception, and "" returns obj unchanged. "com.x.Ad"
     * searches for an instance of that class. "Ad" searches for the object holding a field or key
     * named Ad. "Ad/title" or "[0]" is walked as a path.
     */
    public static Object getFieldValue(Object obj, String fieldPath) throws Exception {
        if (fieldPath == null || fieldPath.equalsIgnoreCase("*")) {
            throw new Exception("getNestedFieldValue fieldPath is null");
        }
        if (fieldPath.isEmpty()) {
            return obj;
        }
        if (fieldPath.contains("/") || fieldPath.startsWith("[") || fieldPath.startsWith("{")) {
            return resolvePath(obj, fieldPath);
        } else if (fieldPath.contains(".")) {
            return getByClassName(obj, fieldPath);
        } else {
            return getByFieldName(obj, fieldPath);
        }
    }

    /**
     * One step of a path. "[Ad:String]title" parses to the class spec "Ad:String" and the key
     * "title". "[3]", "[]x" and "[Ad]" stay whole with a null class spec.
     */
    public static final class PathSegment {
        final String raw;   // the whole segment text
        final String key;   // the field or key name
        final String classSpec; // bracketed class qualifier before the key, or null

        private PathSegment(String raw, String key, String classSpec) {
            this.raw = raw;
            this.key = key;
            this.classSpec = classSpec;
        }

        public static PathSegment parse(String part) {
            if (part.startsWith("[") && part.contains("]") && !isIndexSegment(part)) {
                int end = part.indexOf(']');
                if (end > 1 && end < part.length() - 1) {
                    String classSpec = part.substring(1, end);
                    String key = part.substring(end + 1);
                    return new PathSegment(part, key, classSpec);
                }
            }
            return new PathSegment(part, part, null);
        }

        /**
         * Accepts "[0]" and "[007]" but not "[]" or "[-1]". Character.isDigit also accepts
         * non-ASCII digits.
         */
        private static boolean isIndexSegment(String part) {
            if (!part.startsWith("[") || !part.endsWith("]")) {
                return false;
            }
            String content = part.substring(1, part.length() - 1);
            if (content.isEmpty()) {
                return false;
            }
            for (int i = 0; i < content.length(); i++) {
                if (!Character.isDigit(content.charAt(i))) {
                    return false;
                }
            }
            return true;
        }

        public boolean hasClassSpec() {
            return classSpec != null;
        }
    }
}
