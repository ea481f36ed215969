/*
 * Stores and reads a per-ID-card string, encrypted through CryptoUtil, in a file named "sn_" plus
 * the ID card plus ".sn". getCertFileDir chooses the directory and sets the static sdcardAble
 * flag, which both read and save check right after calling it to choose between a path-based
 * stream and openFileInput or openFileOutput. Results are string codes: read returns the decrypted
 * text or "-10", "-1", "-2"; save returns "0", "-5", "-1", "-2".
 */
package com.beldavia.common.ca;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import crypto.CryptoUtil;

/**
 * 证书文件管理类，保存签名密码文件
 *
 */
public class CertFileUtil {
	
	/**
	 * Set as a side effect of getCertFileDir and read right after that call.
	 */
	private static boolean sdcardAble = false;
	
	public static String getCertFileDir(Context context){
		String path = null;
		// When external storage is mounted, SJKH_CERT under the app files directory is created if
		// absent and returned; otherwise the files directory itself is returned.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			File file = new File(context.getFilesDir(), "SJKH_CERT");
			if (!file.exists())
				file.mkdirs();
			path = file.getPath();
			sdcardAble = true;
		} else {
			path = context.getFilesDir().getPath();
			sdcardAble = false;
		}
		return path;
	}
	
	/**
	 * 读取签名密码文件
	 */
	public static String readSnPassFile(Context context, String idCard){
		
		// "-10" is returned for an empty ID card or a missing file in the subdirectory branch.
		String ret = "-10";
		
		if(idCard == null || "".equals(idCard)){
			return ret;
		}
		
		String filename = "sn_"+idCard+".sn";
		
		String path = CertFileUtil.getCertFileDir(context);
		if(sdcardAble){
			try {
				File file = new File(path+"/"+filename);
				if(!file.exists()){
					return ret;
				}
				FileInputStream fis = new FileInputStream(path+"/"+filename);
				// The buffer is sized from available() and filled by a single read.
				byte[] buf = new byte[fis.available()];
				fis.read(buf);
				fis.close();
				ret = new String(CryptoUtil.decrypt(buf));
			} catch (Exception e) {
				ret = "-1";
				e.printStackTrace();
			}
		}else{
			try {
				FileInputStream fis = context.openFileInput(filename);
				byte[] buf = new byte[fis.available()];
				fis.read(buf);
				fis.close();
				ret = new String(CryptoUtil.decrypt(buf));
			} catch (Exception e) {
				// In this branch a missing file also ends here, as "-2".
				ret = "-2";
				e.printStackTrace();
			}
		}
		
		return ret;
	}
	
	/**
	 * 写签名密码文件
	 */
	public static String saveSnPassFile(Context context,String idCard, String cardPwd){
		
		String ret = "0";
		
		if(idCard == null || "".equals(idCard)){
			return "-5";
		}
		String filename = "sn_"+idCard+".sn";
		
		String path = CertFileUtil.getCertFileDir(context);
		if(sdcardAble){
			try {
				FileOutputStream fos = new FileOutputStream(path+"/"+filename);
				// The password bytes use the platform default charset, and a null password throws
				// and yields the branch's error code.
				fos.write(CryptoUtil.encrypt(cardPwd.getBytes()));
				fos.close();
			} catch (Exception e) {
				ret = "-1";
				e.printStackTrace();
			}
		}else{
			try {
				FileOutputStream fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
				fos.write(CryptoUtil.encrypt(cardPwd.getBytes()));
				fos.flush();
				fos.close();
			} catch (Exception e) {
				ret = "-2";
				e.printStackTrace();
			}
		}
		
		return ret;
	}
}
