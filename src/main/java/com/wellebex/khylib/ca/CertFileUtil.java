/*
 * Stores and loads a per-serial-number secret as an encrypted file named sn_<sn>.sn, encrypting it
 * with SnCipher on save and decrypting it on read. readSnPassFile and saveSnPassFile each call
 * getCertFileDir first, which picks a directory and sets the static useExternalDir flag. They then
 * check that flag to choose between a file path on disk and the Context private-file API. Results
 * come back as strings: negative codes mark failures, and "0" marks a successful save.
 */
package com.wellebex.khylib.ca;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import crypto.SnCipher;

public class CertFileUtil {
    /**
     * Shared mutable state that getCertFileDir overwrites on every call, so it only reflects the
     * most recent call.
     */
    public static boolean useExternalDir = false;

    // 返回证书文件存放的路径，在AndroidQ及以上使用应用专属目录，在以前的版本使用应用内部目录
    public static String getCertFileDir(Context context){
        // Android Q is API 29; on these devices the flag is always set true, so callers build a
        // file path.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            useExternalDir = true;
            File dir = context.getExternalFilesDir(Environment.MEDIA_MOUNTED);
            return dir.getPath() + "/";
        }
        else {
            String sdcardState = Environment.getExternalStorageState();
            // Even with storage mounted, this branch uses an SJKH_CERT folder under the internal
            // files directory and creates it if absent. The flag is still set true, so callers
            // address the file by path.
            if (sdcardState.equals(Environment.MEDIA_MOUNTED)) {
                //如果存储卡存在的话，存储卡的情况是可以读写的
                File certDir = new File(context.getFilesDir(), "SJKH_CERT");
                if (!certDir.exists()) {
                    certDir.mkdirs();
                }
                useExternalDir = true;
                return certDir.getPath();
            } else {
                useExternalDir = false;
                File dir = context.getFilesDir();
                return dir.getPath();
            }
        }
    }

    public static String readSnPassFile(Context context, String sn){
        // A null or empty serial returns "-10", the same code as a missing file.
        if(sn == null || "".equals(sn))
            return "-10";

        String snFileName = "sn_" + sn + ".sn";
        String snFilePath;

        // Must run before the flag check below, because it is what sets useExternalDir.
        String dirPath = getCertFileDir(context);

        if(useExternalDir) {
            snFilePath = dirPath + "/" + snFileName;
            try { //读取密码
                File file = new File(snFilePath);
                if(!file.exists()){
                    return "-10";
                }
                FileInputStream in = new FileInputStream(snFilePath);
                byte buf[] = new byte[in.available()];
                in.read(buf);
                in.close();
                // For example, serial "123" reads sn_123.sn, and the decrypted bytes become text
                // in the platform default charset.
                return new String(SnCipher.decrypt(buf));
            } catch (Exception e) {
                e.printStackTrace();
                return "-1";
            }
        }
        else {
            try {
                // Opens the file from the app's private files directory. A missing file throws
                // here and yields "-2" rather than "-10".
                FileInputStream in = context.openFileInput(snFileName);
                byte buf[] = new byte[in.available()];
                in.read(buf);
                in.close();
                return new String(SnCipher.decrypt(buf));
            } catch (Exception e) {
                e.printStackTrace();
                return "-2";
            }
        }
    }

    public static String saveSnPassFile(Context context, String sn, String value){
        if(sn == null || "".equals(sn))
            return "-5";

        String snFileName = "sn_" + sn + ".sn";

        String dirPath = getCertFileDir(context);

        if(useExternalDir){
            String snFilePath = dirPath + "/" + snFileName;
            try{ //保存密码
                // FileOutputStream truncates any existing file, so each save replaces the previous
                // secret.
                FileOutputStream fs = new FileOutputStream(snFilePath);
                fs.write(SnCipher.encrypt(value.getBytes()));
                fs.close();
            }
            catch (Exception e){
                e.printStackTrace();
                return "-1";
            }
            return "0";
        }
        else {
            try {
                // MODE_PRIVATE also overwrites any existing file of the same name.
                FileOutputStream fs = context.openFileOutput(snFileName, Context.MODE_PRIVATE);
                fs.write(SnCipher.encrypt(value.getBytes()));
                fs.flush();
                fs.close();
            } catch (Exception e) {
                e.printStackTrace();
                return "-2";
            }
            return "0";
        }
    }
}
