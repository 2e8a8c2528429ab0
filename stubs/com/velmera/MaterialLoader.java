/* Stand-in for the Velmera ad SDK (outside code, an ad service): reads a loaded ad object's
 * material along the unit's material paths with FieldPathResolver. Answers at once; a path that
 * yields nothing leaves its key out and is named in the error. */
package com.velmera;

import com.velmera.core.material.FieldPathResolver;
import com.velmera.media.VelmeraAdInfo;
import com.velmera.media.VelmeraAdapterError;
import com.velmera.media.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class MaterialLoader {
    public interface Callback {
        void onMaterial(Map<String, String> material, VelmeraAdapterError error);
    }

    private MaterialLoader() {
    }

    public static void load(Object ad, VelmeraAdInfo info, Map<String, String> paths, Callback callback) {
        Map<String, String> material = new HashMap<>();
        List<String> missing = new ArrayList<>();
        for (Map.Entry<String, String> entry : paths.entrySet()) {
            String value = ad == null ? "" : FieldPathResolver.getNestedString(ad, entry.getValue());
            if (value.isEmpty()) {
                missing.add(entry.getKey());
            } else {
                material.put(entry.getKey(), value);
            }
        }
        if (!missing.isEmpty()) {
            Logger.iInner("MaterialLoader", info + " material missing " + missing);
        }
        callback.onMaterial(material, missing.isEmpty() ? null : new VelmeraAdapterError(1001, "material missing " + missing));
    }
}
