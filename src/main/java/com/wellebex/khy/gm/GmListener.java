/*
 * Callback that receives a caller's request code and a result map.
 */
package com.wellebex.khy.gm;

import java.util.Map;

public interface GmListener {
    void handleResult (int requestCode, Map<String, Object> resMap);
}
