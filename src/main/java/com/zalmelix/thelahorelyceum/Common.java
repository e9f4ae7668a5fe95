/*
 * Static helpers shared by the screens, holding no state of their own. They check connectivity,
 * and read and write UTF-8 text files in the app's private storage along with their modified
 * times. They also build download requests and remember the queued ids as a JSON array under
 * "Downloads" in the App.APP_INFO preferences, then open a finished file in another app. For
 * pictures, they shrink and re-encode them or turn them upright. Failures come back as false, an
 * empty string or an empty array, or are swallowed, rather than being thrown.
 */
package com.zalmelix.thelahorelyceum;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import org.json.JSONArray;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

public class Common {

    //region Network
    public static boolean isOffline(Context context) {
        // The device counts as offline when there is no connectivity service, no active network,
        // or an active network that isn't connected.
        ConnectivityManager objConnectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo objNetwork = objConnectivity == null ? null : objConnectivity.getActiveNetworkInfo();
        return objNetwork == null || !objNetwork.isConnected();
    }
    //endregion


    //region App-private files (the screens' JSON caches)
    public static boolean writeFile(Context context, String sName, String sData) {
        // MODE_PRIVATE replaces any earlier content with the whole new text. Any I/O failure gives
        // false instead of an exception.
        try (FileOutputStream objOut = context.openFileOutput(sName, Context.MODE_PRIVATE)) {
            objOut.write(sData.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A missing file reads as the empty string. So does a file that fails to read, because
     * readBytes then returns no bytes.
     */
    public static String readFile(Context context, String sName) {
        File objFile = context.getFileStreamPath(sName);
        if (!objFile.exists()) return "";
        return new String(readBytes(objFile), StandardCharsets.UTF_8);
    }

    public static long getModifiedTime(Context context, String sName) {
        // File.lastModified gives 0 for a file that doesn't exist, so a missing cache has the
        // oldest possible time.
        return context.getFileStreamPath(sName).lastModified();
    }

    private static byte[] readBytes(File objFile) {
        // The buffer is sized to the file's length at this moment. The loop is needed because one
        // read call may return fewer bytes than asked for, and it stops early at end of stream.
        byte[] arrData = new byte[(int) objFile.length()];
        try (FileInputStream objIn = new FileInputStream(objFile)) {
            int iRead = 0;
            while (iRead < arrData.length) {
                int iCount = objIn.read(arrData, iRead, arrData.length - iRead);
                if (iCount < 0) break;
                iRead += iCount;
            }
        } catch (Exception e) {
            // Any failure, such as the file vanishing, yields an empty array rather than a partly
            // filled one.
            return new byte[0];
        }
        return arrData;
    }
    //endregion


    //region Downloads
    public static boolean checkWritePermission(Context context, Activity activity) {
        // When permission is already granted, this returns true at once. Otherwise it asks the
        // user and returns false, and the answer arrives later in the activity's permission-result
        // callback under request code App.STORAGE_PERMISSIONS.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
            return true;
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, App.STORAGE_PERMISSIONS);
        return false;
    }

    // The file's name is the address's last segment, or the value of its last query parameter (download-fee.php?FeeId=<no>.pdf)
    public static DownloadManager.Request downloadFile(Context context, String sUrl) {
        String sName = sUrl.substring(sUrl.lastIndexOf('/') + 1);
        if (sName.contains("=")) sName = sName.substring(sName.lastIndexOf('=') + 1);

        // The request is only built here. The caller enqueues it with DownloadManager and can pass
        // the returned id to addToDownloads.
        DownloadManager.Request objRequest = new DownloadManager.Request(Uri.parse(sUrl));
        objRequest.setTitle(sName);
        objRequest.setDescription(context.getString(R.string.app_name));
        objRequest.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        objRequest.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, App.APP_DIR + File.separator + sName);
        return objRequest;
    }

    public static void addToDownloads(Context context, long lId) {
        SharedPreferences spApp = context.getSharedPreferences(App.APP_INFO, Context.MODE_PRIVATE);
        try {
            // Each id is appended to the stored array, with no check for duplicates. If the stored
            // text isn't valid JSON, the exception is swallowed and the id is not recorded.
            JSONArray jaDownloads = new JSONArray(spApp.getString("Downloads", "[]"));
            jaDownloads.put(lId);
            spApp.edit().putString("Downloads", jaDownloads.toString()).apply();
        } catch (Exception ignored) { }
    }

    public static void openApp(Context context, String sLocalUri) {
        Uri objUri = Uri.parse(sLocalUri);
        String sExtension = MimeTypeMap.getFileExtensionFromUrl(sLocalUri).toLowerCase();
        String sMimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(sExtension);
        if ("file".equals(objUri.getScheme()))
            objUri = FileProvider.getUriForFile(context, "com.zalmelix.thelahorelyceum.provider", new File(objUri.getPath()));

        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(objUri, sMimeType == null ? "*/*" : sMimeType);
        // NEW_TASK lets this start an activity from a context that isn't an activity, such as a
        // broadcast receiver.
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(i);
        } catch (Exception e) {
            // startActivity throws when no installed app handles this type.
            Toast.makeText(context, "No app found to open this file", Toast.LENGTH_LONG).show();
        }
    }
    //endregion


    //region Pictures
    public static boolean resizeImage(File fSource, File fTarget, int iMaxSide) {
        try {
            BitmapFactory.Options objOptions = new BitmapFactory.Options();
            // This first pass only reads the picture's size, without allocating any pixels.
            objOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(fSource.getAbsolutePath(), objOptions);
            int iSide = Math.max(objOptions.outWidth, objOptions.outHeight);
            if (iSide <= 0) return false;

            objOptions.inJustDecodeBounds = false;
            // The sample size doubles while the halved side is still at least iMaxSide. For a 4000
            // px side with iMaxSide 1000, it goes 1 → 2 → 4 and stops because 4000/8 is 500; the
            // picture decodes at 1000 px.
            objOptions.inSampleSize = 1;
            while (iSide / (objOptions.inSampleSize * 2) >= iMaxSide) objOptions.inSampleSize *= 2;
            Bitmap bmPicture = BitmapFactory.decodeFile(fSource.getAbsolutePath(), objOptions);
            if (bmPicture == null) return false;

            // The factor never exceeds 1, so small pictures are not enlarged, and each side keeps
            // at least 1 px. For example, a decoded 1000×750 picture with iMaxSide 800 scales by
            // 0.8 to 800×600.
            float fScale = Math.min(1f, (float) iMaxSide / Math.max(bmPicture.getWidth(), bmPicture.getHeight()));
            Bitmap bmScaled = Bitmap.createScaledBitmap(bmPicture, Math.max(1, Math.round(bmPicture.getWidth() * fScale)), Math.max(1, Math.round(bmPicture.getHeight() * fScale)), true);
            try (FileOutputStream objOut = new FileOutputStream(fTarget)) {
                // The output is always JPEG at quality 90, whatever the source format was. The
                // method returns compress's own success flag.
                return bmScaled.compress(Bitmap.CompressFormat.JPEG, 90, objOut);
            }
        } catch (Exception e) {
            return false;
        }
    }

    public static String getFileData(String sPath) {
        // Returns the whole file as a single Base64 line, since NO_WRAP adds no line breaks. A
        // missing or unreadable file gives an empty string.
        return Base64.encodeToString(readBytes(new File(sPath)), Base64.NO_WRAP);
    }

    // Camera pictures are stored as shot, with the turn in their EXIF data: turn the pixels instead
    public static void resetPictureAngle(File fPicture) {
        try {
            // A missing orientation tag reads as normal. Flipped and transposed orientations also
            // map to 0 below and are left untouched.
            int iOrientation = new ExifInterface(fPicture.getAbsolutePath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            int iDegrees = iOrientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                    : iOrientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                    : iOrientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
            if (iDegrees == 0) return;

            // If the picture can't be decoded, the null bitmap throws before the output is opened,
            // so the file stays as it was.
            Bitmap bmPicture = BitmapFactory.decodeFile(fPicture.getAbsolutePath());
            Matrix objMatrix = new Matrix();
            objMatrix.postRotate(iDegrees);
            Bitmap bmUpright = Bitmap.createBitmap(bmPicture, 0, 0, bmPicture.getWidth(), bmPicture.getHeight(), objMatrix, true);
            // The upright copy overwrites the same file, re-encoded as JPEG at quality 95.
            try (FileOutputStream objOut = new FileOutputStream(fPicture)) {
                bmUpright.compress(Bitmap.CompressFormat.JPEG, 95, objOut);
            }
        } catch (Exception ignored) { }
    }
    //endregion
}
