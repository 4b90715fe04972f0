/*
 * Copies the asset stream into memory in 4 KB chunks and decodes the bytes only once, at the end.
 * Decoding at the end means a multi-byte UTF-8 character split across two reads still comes out
 * whole.
 */
package tw.com.teltenix.lubanruler.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Asset Reader Class
 *
 * <p>
 * Reads a whole asset file as UTF-8 text.
 *
 */

public class AssetReader {

    /**
     * Returns the asset's whole text, or null when it cannot be read.
     */
    public static String readAsset(Context context, String assetName) {
        try (InputStream in = context.getAssets().open(assetName)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            // Any open or read failure, such as an asset name that does not exist, is logged and
            // becomes null, so every caller has to check for null before using the text.
            e.printStackTrace();
            return null;
        }
    }
}
