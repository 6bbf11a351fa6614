/*
 * Loads the ADB key pair from the app's files directory, or generates a new pair and saves it
 * there when either file is missing. It keeps the pair in one process-wide instance that the
 * connection code gets through getInstance.
 */
package adb;

import android.util.Base64;

import com.amazon.tduk.utils.BaseClass;
import com.tananaev.adblib.AdbBase64;
import com.tananaev.adblib.AdbCrypto;

import java.io.File;

/** The app's ADB key pair, made once and kept in the app's files. */
public final class AdbKeys {

    private static AdbKeys instance;

    public final AdbCrypto crypto;

    private AdbKeys() {
        File dir = BaseClass.appContext.getFilesDir();
        File privateKey = new File(dir, "adbkey");
        File publicKey = new File(dir, "adbkey.pub");
        AdbBase64 base64 = data -> Base64.encodeToString(data, Base64.NO_WRAP);
        try {
            // Both files must exist to load; if only one does, a fresh pair is generated and saved
            // to both paths.
            if (privateKey.exists() && publicKey.exists()) {
                crypto = AdbCrypto.loadAdbKeyPair(base64, privateKey, publicKey);
            } else {
                crypto = AdbCrypto.generateAdbKeyPair(base64);
                crypto.saveAdbKeyPair(privateKey, publicKey);
            }
        } catch (Exception e) {
            // A failed load, generation or save leaves instance null, so the next getInstance
            // tries again.
            throw new IllegalStateException(e);
        }
    }

    public static synchronized AdbKeys getInstance() {
        if (instance == null) {
            instance = new AdbKeys();
        }
        return instance;
    }
}
