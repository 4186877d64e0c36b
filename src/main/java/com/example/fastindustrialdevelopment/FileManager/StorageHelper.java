/*
 * Static and instance helpers that find app files and read or write them as strings. Most paths
 * depend on the API level. From API 23 (API 29 for group images and exports) files live in the
 * app's own external files folders, while older devices use a folder at the shared storage root.
 * The MySave, cache and reset helpers build their folder from MainActivity.currentProjectName, so
 * it must be set before they are called. Failures are mostly swallowed and become fallback values
 * such as "", "0", "null" or a null reference, and the async lookups answer through
 * ResultCallback.
 */
package com.example.fastindustrialdevelopment.FileManager;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import androidx.core.content.FileProvider;

import com.example.fastindustrialdevelopment.Build2D.workspace.BlockRegistry;
import com.example.fastindustrialdevelopment.Firebase.FIDFirebaseMessagingService;
import com.example.fastindustrialdevelopment.Firebase.FirestoreDataStore;
import com.example.fastindustrialdevelopment.IOBlockPart.block.BlockStore;
import com.example.fastindustrialdevelopment.SimulationPart.registry.RunState;
import com.example.fastindustrialdevelopment.Util.MainActivity;
import com.grafcetstudio.R;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;

/**
 * The class is final with no declared constructor, so its four instance methods (sharing, group
 * image lookup and the two exports) are called on an instance made with the default constructor.
 */
public final class StorageHelper {

    /**
     * Reads a file from the app's private internal storage one byte at a time and appends each
     * byte as one char. Any IOException, including a missing file, is swallowed, so the result is
     * an empty string or whatever was read before the failure.
     */
    public static String readInternalFile(Context context, String filename) {
        StringBuffer datax = new StringBuffer();
        try {
            FileInputStream fIn = context.openFileInput(filename);

            int readString;
            while ((readString = fIn.read()) != -1) {
                datax.append((char) readString);
            }
            if (fIn != null) {
                fIn.close();
            }
        } catch (IOException igno) {
        }
        return datax.toString();
    }

    /**
     * Read internal file with fallback when file is missing. Like readInternalFile but returns
     * defaultValue when the file does not exist (instead of empty string).
     */
    public static String readInternalFileOrDefault(Context context, String filename, String defaultValue) {
        StringBuffer datax = new StringBuffer();
        try {
            FileInputStream fIn = context.openFileInput(filename);
            int readString;
            while ((readString = fIn.read()) != -1) {
                datax.append((char) readString);
            }
            if (fIn != null) {
                fIn.close();
            }
        } catch (FileNotFoundException e) {
            return defaultValue;
        } catch (IOException igno) {
        }
        return datax.toString();
    }

    /**
     * Replaces the named private internal file with the bytes of mysave in the platform default
     * charset, because MODE_PRIVATE truncates old content. Write errors are ignored, and the
     * finally block closes the stream if opening succeeded.
     */
    public static void writeInternalFile(Context context, String mysave, String filename) {
        FileOutputStream fos = null;
        try {
            fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
            fos.write(mysave.getBytes());
            if (fos != null) {
                fos.close();
            }
        } catch (IOException ignored) {
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * From API 23 the file sits in the app's external files folder under Databases/bin; otherwise
     * it sits under a fixed folder at the shared storage root. Only a File object is built:
     * nothing is created or checked.
     */
    public static File getDatabaseFile(Context context, String fileName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return new File(context.getExternalFilesDir("Databases/bin"), fileName);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/.com.whatsApp/Databases/bin/" + fileName);
        } else {
            return new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/com.whatsApp/Databases/bin/" + fileName);
        }
    }

    /**
     * Resolves the same location as getDatabaseFile and overwrites it with content.
     */
    public static void writeDatabaseFile(Context context, String fileName, String content) {
        try {
            File file;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                file = new File(context.getExternalFilesDir("Databases/bin"), fileName);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/.com.whatsApp/Databases/bin/" + fileName);
            } else {
                file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/com.whatsApp/Databases/bin/" + fileName);
            }
            // Commons IO creates missing parent folders and writes with the platform default
            // charset. An IOException is only printed, so callers get no signal.
            FileUtils.writeStringToFile(file, content);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static String readDatabaseFile(Context context, String fileName) {
        String data;
        try {
            File file;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                file = new File(context.getExternalFilesDir("Databases/bin"), fileName);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/.com.whatsApp/Databases/bin/" + fileName);
            } else {
                file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/com.whatsApp/Databases/bin/" + fileName);
            }
            data = FileUtils.readFileToString(file);
        } catch (IOException e) {
            // Any read failure, including a missing file, gives a fallback value instead of an
            // exception: "2" for the name data7.encrypted and "0" for every other name.
            if (fileName.equals("data7.encrypted")) {
                data = "2";
            } else {
                data = "0";
            }
        }
        return data;
    }

    public static void readDatabaseFileAsync(Context context, FirestoreDataStore dataStore, String fileName, ResultCallback callback) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // From API 23 no local file is read. The data store is asked for the value at
                // ProtectedDir/device<deviceId>/bin/<fileName>, with the text after the first dot
                // as a second key: data7.encrypted gives encrypted. A name without a dot passes
                // the whole name, since indexOf returns -1 and substring(0) keeps everything.
                dataStore.fetchAppDataValue("ProtectedDir/device" + FIDFirebaseMessagingService.deviceId + "/bin/" + fileName, fileName.substring(fileName.indexOf('.') + 1), callback);

            } else {
                File file;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/.com.whatsApp/Databases/bin/" + fileName);
                } else {
                    file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/com.whatsApp/Databases/bin/" + fileName);
                }
                // Below API 23 the file is read synchronously, so the callback runs before this
                // method returns.
                callback.onResult(FileUtils.readFileToString(file), true);
            }
        } catch (IOException ignored) {
            // A failed local read answers "0" with the success flag still true.
            callback.onResult("0", true);
        }
    }

    public static void checkFileExists(Context context, FirestoreDataStore dataStore, String fileName, ResultCallback callback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Uses the same remote path and second-key rule as readDatabaseFileAsync, but asks the
            // data store for a flag instead of a value.
            dataStore.fetchAppDataFlag("ProtectedDir/device" + FIDFirebaseMessagingService.deviceId + "/bin/" + fileName, fileName.substring(fileName.indexOf('.') + 1), callback);
        } else {
            File file;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/.com.whatsApp/Databases/bin/" + fileName);
            } else {
                file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/com.whatsApp/Databases/bin/" + fileName);
            }
            // Older devices answer locally with the string "true" or "false", always marked as
            // successful.
            callback.onResult(file.exists() ? "true" : "false" , true);
        }
    }

    public static String readDocumentFile(Context context, String fileName) {
        String fileContent ;
        try {
            // Reads a file by name from a fixed documents folder on shared storage, with no branch
            // on API level.
            fileContent = FileUtils.readFileToString(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp/Media/WhatsApp Documents/" + fileName));
        } catch (IOException e) {
            // On failure the result is the four-letter string "null", not a null reference, so
            // callers must compare against that text.
            fileContent ="null";
        }
        return fileContent;
    }

    /**
     * Reads a raw resource line by line. readLine strips the line terminators, and a newline is
     * added back only after a line of five chars or fewer.
     */
    public static String readRawResource(Context context, int raw) {
        InputStream inputStream = context.getResources().openRawResource(raw);
        InputStreamReader inputreader = new InputStreamReader(inputStream);
        BufferedReader buffreader = new BufferedReader(inputreader);
        String line;
        StringBuilder text = new StringBuilder();
        try {
            while ((line = buffreader.readLine()) != null) {
                text.append(line);
                // Example: the lines "abcdefg", "xy" and "" give "abcdefgxy\n\n", so a longer line
                // is joined to the next one. Read errors are swallowed and the text read so far is
                // returned.
                if (line.length() <= 5) text.append('\n');
            }
        } catch (Exception ex) {
        } finally {
            try {
                buffreader.close();
            } catch (IOException ignored) {
            }
        }
        return text.toString();
    }

    /**
     * Returns a reader over folder/fileName, or null when the file cannot be opened. The caller
     * owns closing it.
     */
    public static BufferedReader openFileReader(Context context, String folder, String fileName) {
        BufferedReader fileReader = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            File file = new File(context.getExternalFilesDir(folder), fileName);
            try {
                // A missing file throws FileNotFoundException here, which is printed and leaves
                // the result null.
                FileInputStream fIn = new FileInputStream(file);
                DataInputStream myInput = new DataInputStream(fIn);
                fileReader = new BufferedReader(new InputStreamReader(myInput));
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            // Older devices go through openOrCreateReader, which creates the file when it is
            // missing.
            fileReader = openOrCreateReader(context, folder, fileName);
        }
        return fileReader;
    }

    /**
     * Both MySave helpers use the current project's folder, so project Pump gives MySave/Pump.
     */
    public static BufferedReader openMySaveReader(Context context, String fileName) {
        return openFileReader(context, "MySave/" + MainActivity.currentProjectName, fileName);
    }

    /**
     * Returns an empty string when the file cannot be read, as readFile does.
     */
    public static String readMySaveFile(Context context, String fileName) {
        return readFile(context, "MySave/" + MainActivity.currentProjectName, fileName);
    }

    private static BufferedReader openOrCreateReader(Context context, String folder, String fileName) {
        BufferedReader fileReader = null;
        try {
            // The path is under the Grafcet Studio folder at the shared storage root, and missing
            // parent folders are created first.
            File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Grafcet Studio/" + folder
                    + "/" + fileName);
            File saveDir = new File(file.getParent());
            if (!saveDir.exists()) {
                saveDir.mkdirs();
            }
            // A missing file is created empty and null is returned, so only a later call with the
            // same name gets a reader.
            if (!file.exists()) {
                file.createNewFile();
            } else {
                try {
                    FileInputStream fIn = new FileInputStream(file);
                    InputStreamReader isr = new InputStreamReader(fIn);
                    fileReader = new BufferedReader(isr);
                } catch (IOException e) {
                }
            }
        } catch (Exception e) {
        }
        // Any exception along the way, such as a failed createNewFile, leaves the result null.
        return fileReader;
    }

    /**
     * Reads the whole file as one string in the platform default charset. From API 23 it comes
     * from the app's external files folder, and before that from the Grafcet Studio folder on
     * shared storage.
     */
    public static String readFile(Context context, String folder, String fileName) {
        File file;
        String fileContent = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            file = new File(context.getExternalFilesDir(folder), fileName);
        } else {
            file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Grafcet Studio/" + folder + "/" + fileName);
        }
        try {
            fileContent = FileUtils.readFileToString(file);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return fileContent;
    }

    /**
     * Reads from the current project's cache folder, such as cache/Pump, which is the folder
     * resetAll deletes.
     */
    public static String readCacheFile(Context context, String fileName) {
        return readFile(context, "cache/" + MainActivity.currentProjectName, fileName);
    }

    /**
     * Takes content before fileName, the same argument order as writeFile.
     */
    public static void writeCacheFile(Context context, String content, String fileName) {
        writeFile(context, content, "cache/" + MainActivity.currentProjectName, fileName);
    }

    /**
     * Shares the three saved parts of a project as content URIs in one ACTION_SEND_MULTIPLE
     * intent. The parts are <title>_IOpart.fid, <title>_RunPart.fid and <title>_Build2DPart.fid in
     * MySave/<title>.
     */
    public void shareProjectFiles(Context activity, String ProjectTitle) {
        Uri Build2DPartURI;
        Uri IOpartURI;
        Uri RunPartURI;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // FileProvider turns each file into a content URI under the provider authority.
            // getUriForFile throws IllegalArgumentException for paths outside the provider's
            // configured roots, and these calls sit outside the try.
            IOpartURI = FileProvider.getUriForFile(activity, "com.grafcetstudio.provider", new File(activity.getExternalFilesDir("MySave/" + ProjectTitle).toString() + "/" + ProjectTitle + "_IOpart.fid"));
            RunPartURI = FileProvider.getUriForFile(activity, "com.grafcetstudio.provider", new File(activity.getExternalFilesDir("MySave/" + ProjectTitle).toString() + "/" + ProjectTitle + "_RunPart.fid"));
            Build2DPartURI = FileProvider.getUriForFile(activity, "com.grafcetstudio.provider", new File(activity.getExternalFilesDir("MySave/" + ProjectTitle).toString() + "/" + ProjectTitle + "_Build2DPart.fid"));
        } else {
            IOpartURI = FileProvider.getUriForFile(activity, "com.grafcetstudio.provider", new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Grafcet Studio/" + "MySave/" + ProjectTitle + "/" + ProjectTitle + "_IOpart.fid"));
            RunPartURI = FileProvider.getUriForFile(activity, "com.grafcetstudio.provider", new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Grafcet Studio/" + "MySave/" + ProjectTitle + "/" + ProjectTitle + "_RunPart.fid"));
            Build2DPartURI = FileProvider.getUriForFile(activity, "com.grafcetstudio.provider", new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Grafcet Studio/" + "MySave/" + ProjectTitle + "/" + ProjectTitle + "_Build2DPart.fid"));
        }

        ArrayList<Uri> allExtras = new ArrayList<>();
        allExtras.add(IOpartURI);
        allExtras.add(RunPartURI);
        allExtras.add(Build2DPartURI);
        try {
            // The first attempt is limited to one fixed package. If that package is absent,
            // startActivity throws ActivityNotFoundException and control passes to the catch
            // block.
            Intent whatsappIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            whatsappIntent.setType("application/fid");
            whatsappIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, allExtras);
            whatsappIntent.setPackage("com.whatsapp");
            // Without FLAG_GRANT_READ_URI_PERMISSION the receiving app could not open the content
            // URIs.
            whatsappIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(whatsappIntent);

        } catch (Exception ex) {
            // fall back to the system chooser when WhatsApp cannot take the files
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
            sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, allExtras);
            sendIntent.setType("application/fid");
            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The chooser reuses the same URI list and MIME type, with its title taken from string
            // resources.
            activity.startActivity(Intent.createChooser(sendIntent, activity.getResources().getString(R.string.SENDPROJECTTO)));
        }

    }

    /**
     * Writes into the current project's MySave folder. Storage checks and error handling are those
     * of writeFile.
     */
    public static void saveToMySave(Context context, String text, String fileName) {
        writeFile(context, text, "MySave/" + MainActivity.currentProjectName, fileName);
    }

    /**
     * Copies in to out in 1024-byte chunks until read returns -1, then closes both streams and
     * returns true.
     */
    public static boolean copyStream(InputStream in, OutputStream out) {
        byte[] buffer = new byte[1024];
        int read;
        try {
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.close();
            in.close();
            return true;
        } catch (IOException e) {
            // On an IOException it returns false before closing either stream, so the caller must
            // close them in that case.
            return false;
        }
    }

    /**
     * Deletes the current project's cache folder, then sets the static save and load counters in
     * BlockStore, RunState and BlockRegistry back to zero.
     */
    public static void resetAll(Context context) {
        String cacheFolder = "cache/" + MainActivity.currentProjectName;
        // The counters are reset even when deletion fails, since deleteFolder only prints its
        // errors.
        deleteFolder(context, cacheFolder);

        BlockStore.tempIndex = 0;
        BlockStore.saveCount = 0;
        RunState.tempIndex = 0;
        RunState.saveCount = 0;
        BlockRegistry.saveCounter = 0;
        BlockRegistry.loadCounter = 0;
    }

    public static void deleteFolder(Context context, String folder) {
        // Does nothing unless external storage is mounted and writable.
        if (isExternalMounted() && !isExternalReadOnly()) {
            File tempDir;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                tempDir = new File(context.getExternalFilesDir(folder) + "");
            } else {
                tempDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Grafcet Studio/" + folder);
            }
            try {
                // Commons IO deletes the folder with everything in it and returns quietly when the
                // folder does not exist. An IOException or NoSuchMethodError is only printed.
                FileUtils.deleteDirectory(tempDir);

            } catch (IOException e) {
                e.printStackTrace();
            } catch (NoSuchMethodError e) {
                e.printStackTrace();
            }
        }
    }

    public static void ensureProfitDir(Context context) {
        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Grafcet Studio/image/camera" + "/GroupsProfit");
        // From API 29 the folder is files/image/GroupsProfit inside the app's external files
        // folder. Every older level keeps the shared-storage path set above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            file = new File(context.getExternalFilesDir("files/image"), "GroupsProfit");
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Grafcet Studio/image/camera" + "/GroupsProfit");
        }

        File saveDir = new File(file.getPath());
        if (!saveDir.exists()) {
            saveDir.mkdirs();
        }
    }

    /**
     * Copies a raw resource to Grafcet Studio/image/res/resId<resId>.jpg on shared storage and
     * returns that File. The id is part of the name, so each resource gets its own file, and later
     * calls find it and skip the copy.
     */
    public static File cacheRawResource(Context context, int resId) {
        InputStream in = context.getResources().openRawResource(resId);

        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + "Grafcet Studio/image/res" + "/resId" + resId + ".jpg");
        if (!file.exists()) {
            try {
                // Commons IO creates missing parent folders. If the copy fails, the File is still
                // returned and points at a path that may not exist.
                FileUtils.copyInputStreamToFile(in, file);
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }
        // The stream is opened on every call, so it is closed here whether or not a copy was made.
        try {
            in.close();
        } catch (IOException ignored) {
        }
        return file;
    }

    /**
     * Returns the group picture <fileName>.jpg, so team gives GroupsProfit/team.jpg. From API 29
     * it is in the app's external files folder, and before that on shared storage.
     */
    public File getGroupImageFile(Context context, String fileName) {
        File file;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            file = new File(context.getExternalFilesDir("files/image"), "GroupsProfit");
        } else {
            file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Grafcet Studio/image/camera" + "/GroupsProfit");
        }
        File saveDir = new File(file.getPath());
        if (!saveDir.exists()) {
            // Null is returned only when the folder is missing and cannot be created.
            if (!saveDir.mkdirs()) {
                return null;
            }
        }
        file = new File(saveDir.getPath() + File.separator + fileName + ".jpg");
        // When no picture exists yet, a cached copy of the group_ligh drawable made by
        // cacheRawResource is returned instead.
        if (!file.exists()) {
            return cacheRawResource(context, R.drawable.group_ligh);
        }
        return file;
    }

    private static boolean isExternalMounted() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    private static boolean isExternalReadOnly() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }
        return false;
    }


    /**
     * Overwrites folder/fileName with text in the platform default charset, and Commons IO creates
     * missing parent folders.
     */
    public static void writeFile(Context context, String text, String folder, String fileName) {
        // Returns without writing when external storage is not mounted and writable.
        if (!isExternalMounted() || isExternalReadOnly()) {
            return;
        }
        File file;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            file = new File(context.getExternalFilesDir(folder), fileName);
        } else {
            // Below API 23 the path is under the Grafcet Studio folder at the shared storage root.
            file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Grafcet Studio/" + folder
                    + "/" + fileName);
        }
        try {
            // Write errors are swallowed, so callers get no sign of failure.
            FileUtils.writeStringToFile(file, text);
        } catch (IOException ignore) {
        }
    }

    /**
     * Writes data as UTF-8 to <currentProjectName>.hex in a PIC18F67K22 folder.
     */
    public void exportHexFile(Context context, String data) {
        if (!isExternalMounted() || isExternalReadOnly()) {
            return;
        }
        File file;
        // The app-specific Release folder is used only from API 29, not from API 23 as in
        // writeFile. Older devices write under Grafcet Studio/release, with a lowercase release.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            file = new File(context.getExternalFilesDir("Release/PIC18F67K22"), MainActivity.currentProjectName + ".hex");
        } else {
            file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Grafcet Studio/" + "release" + "/" + "PIC18F67K22");
            File saveDir = new File(file.getPath());
            // Only the shared-storage branch creates the folder by hand.
            if (!saveDir.exists()) {
                saveDir.mkdirs();
            }

            file = new File(saveDir.getPath() + File.separator + MainActivity.currentProjectName + ".hex");
        }
        try {
            // Write errors are swallowed, as in writeFile.
            FileUtils.writeStringToFile(file, data, "utf-8");
        } catch (IOException ignore) {
        }
    }

    /**
     * Follows the same steps as exportHexFile, but writes <currentProjectName>.ino into the
     * folders named in the paths below.
     */
    public void exportArduinoFile(Context context, String data) {
        if (!isExternalMounted() || isExternalReadOnly()) {
            return;
        }
        File file;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            file = new File(context.getExternalFilesDir("Release/Arduino"), MainActivity.currentProjectName + ".ino");
        } else {
            file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Grafcet Studio/" + "release" + "/" + "Arduino");
            File saveDir = new File(file.getPath());
            if (!saveDir.exists()) {
                saveDir.mkdirs();
            }

            file = new File(saveDir.getPath() + File.separator + MainActivity.currentProjectName + ".ino");
        }
        try {
            FileUtils.writeStringToFile(file, data, "utf-8");
        } catch (IOException ignore) {
        }
    }
}
