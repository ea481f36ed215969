// Stand-in for the AnyChat video-chat SDK (vendor library): its orientation-sensor helper.
package com.soltetra.anychat;

import android.content.Context;

public class AnyChatSensorHelper {

    private Context context;

    public void InitSensor(Context context) {
        this.context = context;
    }

    public void DestroySensor() {
        context = null;
    }
}
