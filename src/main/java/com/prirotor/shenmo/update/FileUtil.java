/*
 * Static file helpers: recursive deletion of a folder tree, and an image cache whose files are
 * named by the last path segment of their URL. Cache files live under the external storage root
 * plus the app data dir plus a given subpath, or under the app data dir alone when storage is not
 * mounted. getImageFromSdCardWithUrl returns cached bytes at once. On a miss it returns null while
 * a thread downloads the image with saveImageFileToSdcardWithUrl and then posts message 1001,
 * carrying the caller's type, to MainActivity's handler, so callers ask again after that message.
 */
package com.prirotor.shenmo.update;

import android.content.Context;
import android.os.Environment;
import android.os.Message;

import com.prirotor.shenmo.MainActivity;
import com.prirotor.shenmo.util.LogUtil;
import com.prirotor.shenmo.util.NetworkUtil;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * 文件操作
 * 
 */
public class FileUtil {

    /**
     * 删除文件夹和文件夹里面的文件
     * 
     * @param folderPath
     */
    public static boolean delFolder(String folderPath) {
        // The result is true once DeleteFile returns without throwing. DeleteFile ignores the
        // results of delete(), so true does not prove the files are gone.
        boolean b = false;
        try {
            File f = new File(folderPath);
            DeleteFile(f);
            b = true;
        } catch (Exception e) {
            LogUtil.LogDebug("delFolder:"+ folderPath + " fail");
            e.printStackTrace();
        }
        return b;
    }

    /**
     * Deletes depth-first: a file is deleted directly, and a directory is emptied and then
     * removed. A path that is neither, such as one that does not exist, is left alone. A null
     * listing is treated like an empty directory.
     */
    public static void DeleteFile(File file) {
        if (file.isFile()) {
            file.delete();
            return;
        }

        if (file.isDirectory()) {
            File[] childFile = file.listFiles();
            if (childFile == null || childFile.length == 0) {
                file.delete();
                return;
            }
            for (File f : childFile) {
                DeleteFile(f);
            }
            file.delete();
        }
    }

    /**
     * 从SD卡获取图片从URL里面
     * 
     * @param url
     * @param localFilePath
     *            缓存图片目录
     * @param context
     * @param type
     * @return
     */
    public static byte[] getImageFromSdCardWithUrl(final String url, final String localFilePath, final Context context,
            final int type) {
        System.out.println("=getImageFromSdCardWithUrl"+"===");
        try {
            // The name is the text after the last slash, for example "a.png" from ".../img/a.png".
            // With no slash, lastIndexOf gives -1, so the whole URL is used.
            int index_start = url.lastIndexOf("/") + 1;
            final String imageName = url.substring(index_start);
            System.out.println("====imageName====" + imageName);
            System.out.println("====url====" + url);
            System.out.println("====localFilePath====" + localFilePath);
            String tmpLocalFilePath = localFilePath + "/";
            System.out.println("====tmpLocalFilePath====" + tmpLocalFilePath);

            // getSaveFile only builds the path and does not create the file, so exists() tells
            // whether the image is cached.
            File file = getSaveFile(context, tmpLocalFilePath, imageName);
            if (file != null && file.exists()) {
                FileInputStream fis = new FileInputStream(file);
                // The array is sized from the file length and filled by readFully, which throws if
                // the file ends sooner.
                byte[] bytes = new byte[(int) file.length()];
                new DataInputStream(fis).readFully(bytes);
                fis.close();
                return bytes;
            } else {
                // On a miss, the download runs on a new thread and the method returns null.
                new Thread(new Runnable() {
                    public void run() {
                        String tmpLocalFilePath = localFilePath + "/";
                        System.out.println("====tmpLocalFilePath==eeee==" + tmpLocalFilePath);
                        boolean ifsave = saveImageFileToSdcardWithUrl(url, tmpLocalFilePath, context);
                        if (ifsave) {
                            Message msg = new Message();
                            msg.what = 1001;
                            msg.arg1 = type;
                            // Code 1001, with the caller's type in arg1, tells MainActivity that
                            // the image is now on disk.
                            MainActivity.context.handler.sendMessage(msg);
                        }
                    }
                }).start();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * 缓存图片保存
     * 
     * @param url
     * @param localFilePath
     * @param context
     * @return
     */
    public static boolean saveImageFileToSdcardWithUrl(String url, String localFilePath, Context context) {
        System.out.println("=saveImageFileToSdcardWithUrl"+"===");
        try {

            // The name is taken the same way as in the lookup, so a later
            // getImageFromSdCardWithUrl finds the saved file.
            int index_start = url.lastIndexOf("/") + 1;
            String imageName = url.substring(index_start);
            byte[] bytes = NetworkUtil.getUrlFile(url);
            // A separator is added here, so the directory string ends with a slash whatever the
            // caller passed.
            localFilePath = localFilePath + "/";
            // The target file is created empty and then overwritten. A null file or any write
            // error lands in the catch and gives false.
            File file = getSavePropertiesFile(context, localFilePath, imageName);
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(bytes);
            fos.flush();
            fos.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 获取图片保存的文件
     * 
     * @param context
     * @param STATIC_FILE_PATH
     * @param filename
     * @return
     */
    public static File getSavePropertiesFile(Context context, String STATIC_FILE_PATH, String filename) {
        File sdcardfile = null;
        try {
            // Example: a storage root of "/sdcard", a data dir of "/data/data/pkg" and a subpath
            // of "img/" give "/sdcard/data/data/pkg/img/".
            String SDCARD_PATH = Environment.getExternalStorageDirectory() + context.getApplicationInfo().dataDir
                    + File.separator + STATIC_FILE_PATH;
            System.out.println("SDCARD_PATH-->" + SDCARD_PATH);
            String ROM_PATH = context.getApplicationInfo().dataDir + File.separator + STATIC_FILE_PATH;
            // The data folder when the card is not mounted (removed, unmounted or shared).
            if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                File f = new File(ROM_PATH);
                if (!f.exists()) {
                    f.mkdirs();
                }
                // The filename is appended directly, so the subpath must end with a separator.
                String ROM_PATH_FILE = ROM_PATH + filename;
                sdcardfile = new File(ROM_PATH_FILE);
                if (!sdcardfile.exists()) {
                    sdcardfile.createNewFile();
                }
            } else {
                File f = new File(SDCARD_PATH);
                if (!f.exists()) {
                    f.mkdirs();
                }
                String SDCARD_PATH_FILE = SDCARD_PATH + filename;
                sdcardfile = new File(SDCARD_PATH_FILE);
                System.out.println("----sdcardfile-----------" + SDCARD_PATH_FILE);
                if (!sdcardfile.exists()) {
                    sdcardfile.createNewFile();
                    System.out.println("----sdcardfiledd-----------" + SDCARD_PATH_FILE);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, such as creating the directory or file, returns null.
            sdcardfile = null;
        }

        return sdcardfile;
    }

    /**
     * Chooses the same directory as getSavePropertiesFile and creates the directories, but never
     * the file, so callers can test whether the file exists. It returns null if building the path
     * throws.
     */
    public static File getSaveFile(Context context, String STATIC_FILE_PATH, String filename) {
        File sdcardfile = null;
        try {
            String SDCARD_PATH = Environment.getExternalStorageDirectory() + context.getApplicationInfo().dataDir
                    + File.separator + STATIC_FILE_PATH;
            String ROM_PATH = context.getApplicationInfo().dataDir + File.separator + STATIC_FILE_PATH;
            // The data folder when the card is not mounted (removed, unmounted or shared).
            if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                File f = new File(ROM_PATH);
                if (!f.exists()) {
                    f.mkdirs();
                }
                String ROM_PATH_FILE = ROM_PATH + filename;
                sdcardfile = new File(ROM_PATH_FILE);
            } else {
                File f = new File(SDCARD_PATH);
                if (!f.exists()) {
                    f.mkdirs();
                }
                String SDCARD_PATH_FILE = SDCARD_PATH + filename;
                sdcardfile = new File(SDCARD_PATH_FILE);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return sdcardfile;
    }
}
