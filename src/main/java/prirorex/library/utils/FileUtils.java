/*
 * Reports file sizes, formats byte counts for display, and reads or writes text and bytes in a
 * named folder at the root of external storage. Each storage method does nothing when that storage
 * is not mounted, and I/O failures are printed rather than thrown.
 */
package prirorex.library.utils;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class FileUtils {

    /**
     * Returns 0 when the file is absent or cannot be opened; otherwise the byte count the stream
     * reports as available.
     */
    public static long getFileSizes(File f) {
        long size = 0;
        if (f.exists()) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(f);
                size = fis.available();
                fis.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return size;
    }

    /**
     * Units step by 1024 and values over 100 drop the decimal: 1536 gives "1.5 KB", 153600 gives
     * "150 KB", 512 gives "512 B"; gigabytes always keep one decimal. The default locale picks the
     * decimal mark.
     */
    public static String getFileSizeDescription(long size) {
        String fileSizeString = "";
        long kb = 1024;
        long mb = kb * 1024;
        long gb = mb * 1024;

        if (size >= gb) {
            fileSizeString = String.format("%.1f GB", (float) size / gb);
        } else if (size >= mb) {
            float f = (float) size / mb;
            fileSizeString = String.format(f > 100 ? "%.0f MB" : "%.1f MB", f);
        } else if (size >= kb) {
            float f = (float) size / kb;
            fileSizeString = String.format(f > 100 ? "%.0f KB" : "%.1f KB", f);
        } else
            fileSizeString = String.format("%d B", size);
        return fileSizeString;
    }

    /**
     * Returns an empty string when storage is unmounted or the folder or file is missing; if a
     * read fails midway, the text read so far is returned.
     */
    public static String readStringFromFile(String directoryName, String name) {
        String result = "";
        String status = Environment.getExternalStorageState();
        if (status.equals(Environment.MEDIA_MOUNTED)) {
            File sdCardDir = Environment.getExternalStorageDirectory();
            String sdcardPath = sdCardDir.toString();
            sdCardDir = new File(sdcardPath, directoryName);
            if (sdCardDir.exists()) {
                File file = new File(sdCardDir, name);
                if (file.exists()) {
                    FileReader inputStream = null;
                    try {
                        inputStream = new FileReader(file);
                        BufferedReader inputBuffer = new BufferedReader(inputStream);
                        try {
                            // readLine drops line breaks, so lines are joined with no separator:
                            // "a\nb" comes back as "ab".
                            while (inputBuffer.ready()) {
                                String str = inputBuffer.readLine();
                                result += str;
                            }
                        } finally {
                            // Also closes inputStream.
                            inputBuffer.close();
                        }
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return result;
    }

    /**
     * Creates the folder if needed and replaces any existing content; returns true only once the
     * text is written and the writer closed.
     */
    public static boolean writeStringToFile(String directoryName, String name, String content) {
        String status = Environment.getExternalStorageState();
        if (status.equals(Environment.MEDIA_MOUNTED)) {
            File sdcard = Environment.getExternalStorageDirectory();
            String sdcardPath = sdcard.toString();
            File sdCardDir = new File(sdcardPath, directoryName);
            if (sdCardDir.exists() || sdCardDir.mkdirs()) {
                File file = new File(sdCardDir, name);
                try {
                    file.createNewFile();
                    // FileWriter uses the platform's default charset.
                    FileWriter fw = new FileWriter(file);
                    try {
                        fw.write(content);
                    } finally {
                        fw.close();
                    }
                    return true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * Writes len bytes of data starting at off, after deleting any file of that name; the method
     * returns nothing, so callers cannot tell whether it worked.
     */
    public static void writeDataToFile(String directoryName, String name, byte[] data, int off, int len) {
        String status = Environment.getExternalStorageState();
        if (status.equals(Environment.MEDIA_MOUNTED)) {
            File sdcard = Environment.getExternalStorageDirectory();
            String sdcardPath = sdcard.toString();
            File sdCardDir = new File(sdcardPath, directoryName);
            // The mkdirs result is not checked; if the folder cannot be made, opening the stream
            // below fails and the error is only printed.
            if (!sdCardDir.exists())
                sdCardDir.mkdirs();
            File file = new File(sdCardDir, name);
            if (file.exists())
                file.delete();
            try {
                FileOutputStream fos = new FileOutputStream(file);
                try {
                    fos.write(data, off, len);
                    fos.flush();
                } finally {
                    fos.close();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
