/*
 * Stand-in for lib_zxing's CaptureFragment, written from this app's calls: ScanActivity creates
 * one, sets its CodeUtils.AnalyzeCallback with setAnalyzeCallback and puts it in
 * R.id.fl_my_container. Its view is a SurfaceView built in code showing the back camera's preview.
 * While resumed it holds the camera (android.hardware.Camera) at its own preview size, and decodes
 * every NV21 preview frame with the zxing core QRCodeReader (PlanarYUVLuminanceSource and
 * HybridBinarizer over the whole frame). The first QR code read stops the frames and goes to
 * onAnalyzeSuccess with the code's text (and no picture: ScanActivity does not read it); a frame
 * with no code is dropped and scanning goes on. A camera that cannot be opened goes to
 * onAnalyzeFailed.
 */
package com.uuzuche.lib_zxing.activity;

import android.hardware.Camera;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

public class CaptureFragment extends Fragment implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private CodeUtils.AnalyzeCallback analyzeCallback;
    private SurfaceView surfaceView;
    private boolean hasSurface = false;
    private Camera camera;
    private int previewWidth;
    private int previewHeight;
    private final QRCodeReader reader = new QRCodeReader();

    public void setAnalyzeCallback(CodeUtils.AnalyzeCallback analyzeCallback) {
        this.analyzeCallback = analyzeCallback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        surfaceView = new SurfaceView(inflater.getContext());
        surfaceView.getHolder().addCallback(this);
        return surfaceView;
    }

    @Override
    public void onResume() {
        super.onResume();
        openCamera();
    }

    @Override
    public void onPause() {
        closeCamera();
        super.onPause();
    }

    private void openCamera() {
        try {
            camera = Camera.open();
        } catch (RuntimeException e) {
            camera = null;
        }
        // Camera.open gives null when the device has no back camera.
        if (camera == null) {
            analyzeCallback.onAnalyzeFailed();
            return;
        }
        Camera.Size previewSize = camera.getParameters().getPreviewSize();
        previewWidth = previewSize.width;
        previewHeight = previewSize.height;
        // The back camera's sensor lies sideways to a phone held upright, as the scan screen is.
        camera.setDisplayOrientation(90);
        camera.setPreviewCallback(this);
        if (hasSurface) {
            startPreview(surfaceView.getHolder());
        }
    }

    private void startPreview(SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
        } catch (IOException e) {
            closeCamera();
            analyzeCallback.onAnalyzeFailed();
            return;
        }
        camera.startPreview();
    }

    private void closeCamera() {
        if (camera == null) {
            return;
        }
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        hasSurface = true;
        if (camera != null) {
            startPreview(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // The luminance (Y) plane comes first in an NV21 frame; that is all the reader needs.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(
                data, previewWidth, previewHeight, 0, 0, previewWidth, previewHeight, false);
        Result result;
        try {
            result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            // No readable code in this frame: wait for the next one.
            return;
        }
        camera.setPreviewCallback(null);
        analyzeCallback.onAnalyzeSuccess(null, result.getText());
    }
}
