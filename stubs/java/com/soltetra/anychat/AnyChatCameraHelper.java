// Stand-in for the AnyChat video-chat SDK (vendor library): its Java camera helper, with the
// members the app calls. It counts the device's cameras and remembers the chosen one.
package com.soltetra.anychat;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;

public class AnyChatCameraHelper implements SurfaceHolder.Callback {

    private Context context;
    private int cameraIndex = 0;

    public void SetContext(Context context) {
        this.context = context;
    }

    public int GetCameraNumber() {
        return Camera.getNumberOfCameras();
    }

    public void SelectVideoCapture(int index) {
        cameraIndex = index;
    }

    public void SelectCamera(int index) {
        cameraIndex = index;
    }

    public void SwitchCamera() {
        int number = GetCameraNumber();
        cameraIndex = number == 0 ? 0 : (cameraIndex + 1) % number;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
