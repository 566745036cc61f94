package com.galvedex.printerlib.util;

import android.os.SystemProperties;

public class Utils {
    /**
     * The system property that names the board's model id, such as P0 or P4.
     */
    public static final String MODEL_ID_PROPERTY = "ro.product.model_id";

    public static boolean isEmpty(String s) {
        // null and "" both count as empty; a string of spaces does not.
        return s == null || s.length() == 0;
    }

    /**
     * The board's model id, or "" where the device has none.
     */
    public static String getModelId() {
        // The empty default stands in for a missing property, so callers never get null.
        return SystemProperties.get(MODEL_ID_PROPERTY, "");
    }
}
