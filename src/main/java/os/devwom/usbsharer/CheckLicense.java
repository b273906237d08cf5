package os.devwom.usbsharer;

import android.content.Context;

/**
 * Checks the publisher's signature of the app code's MD5. This build holds no publisher key, so no
 * signature passes.
 */
public class CheckLicense {

    public static boolean checkSignature(Context ctx, String md5hex, byte[] signature) {
        // Callers get false for any input, including null arguments.
        return false;
    }
}
