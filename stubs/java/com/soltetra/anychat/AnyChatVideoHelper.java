// Stand-in for the AnyChat video-chat SDK (vendor library): its Java video renderer, which binds
// surfaces to users by index.
package com.soltetra.anychat;

import android.util.SparseArray;
import android.view.SurfaceHolder;

public class AnyChatVideoHelper {

    private final SparseArray<SurfaceHolder> holders = new SparseArray<>();
    private final SparseArray<Integer> users = new SparseArray<>();

    /**
     * Only stores the holder here; nothing is ever drawn to it, unlike the SDK renderer.
     */
    public int bindVideo(SurfaceHolder holder) {
        int index = holders.size();
        holders.put(index, holder);
        return index;
    }

    public void SetVideoUser(int index, int userId) {
        users.put(index, userId);
    }
}
