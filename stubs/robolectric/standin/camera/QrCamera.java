package standin.camera;

import android.hardware.Camera;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.uuzuche.lib_zxing.activity.CaptureFragment;

import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the phone's camera, showing a QR code made from given text: it hands the camera
 * that the QR scanner screen holds one NV21 preview frame of its preview size, through
 * Robolectric's camera shadow. The frame is a white picture with the code's modules in black in
 * its middle, or a plain white picture when the text is null.
 */
public class QrCamera {

    /** Shows the scanner on activity one frame with a QR code of text (null: no code in view). */
    public static void show(FragmentActivity activity, String text) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof CaptureFragment) {
                Camera camera = ReflectionHelpers.getField(fragment, "camera");
                Camera.Size size = camera.getParameters().getPreviewSize();
                shadowOf(camera).invokePreviewCallback(frame(size.width, size.height, text));
                return;
            }
        }
        throw new IllegalStateException("no QR scanner on " + activity);
    }

    /** An NV21 frame: the Y plane (white, modules 0) then the interleaved VU plane at 128. */
    public static byte[] frame(int width, int height, String text) {
        byte[] frame = new byte[width * height * 3 / 2];
        Arrays.fill(frame, 0, width * height, (byte) 255);
        Arrays.fill(frame, width * height, frame.length, (byte) 128);
        if (text == null) {
            return frame;
        }
        int side = Math.min(width, height) * 3 / 4;
        BitMatrix code;
        try {
            code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        } catch (WriterException e) {
            throw new IllegalArgumentException(e);
        }
        int left = (width - code.getWidth()) / 2;
        int top = (height - code.getHeight()) / 2;
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                if (code.get(x, y)) {
                    frame[(top + y) * width + left + x] = 0;
                }
            }
        }
        return frame;
    }
}
