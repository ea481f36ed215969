/*
 * Produces a device identifier string that stays the same across calls, plus a numeric token that
 * changes each minute and a coarse network-type label. getDeviceIdentifier is the entry point. On
 * Android Q and later it looks for a UDID.mp3 entry in the shared audio MediaStore, and if none
 * holds a value, loadOrCreateUdid picks one and publishes it there. On older versions it reads
 * UDID.mp3 from the public Podcasts folder and then from the app-specific one, falls back to the
 * IMEI, an Android ID hash or a random UUID, and writes the result to both folders. generateOtp
 * hashes a key and counter with DigestEngine into a fixed-width decimal code.
 */
package cn.com.brivotia.mobile.android.device;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import cn.com.brivotia.mobile.android.IMSSdk;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.util.UUID;

public class DeviceIdentifier {
    /**
     * Folder name used for the public external directory and for the app-specific external
     * directory, so every UDID.mp3 read or write in this class goes under a Podcasts folder.
     */
    public static final String podcastDirectory = Environment.DIRECTORY_PODCASTS;

    /**
     * Returns an 8-digit code from generateOtp, keyed by the fixed seed bytes and with no extra
     * data.
     */
    public static String currentToken( ) {
        byte[] seed = "TOKEN_SEED_PLACEHOLDER".getBytes();
        // The counter is whole minutes since the epoch, so calls within the same minute give the
        // same token; for example 125,000 ms divides to 2.
        return generateOtp(seed,System.currentTimeMillis()/60000,null,8);
    }

    /**
     * Chooses an identifier on Q and later: the app-specific UDID.mp3 first, then the OAID, then a
     * random UUID. When needCreateUri is true it also publishes the value as a MediaStore audio
     * entry, or writes the app-specific file if the insert fails.
     */
    private static String loadOrCreateUdid(ContentResolver contentResolver, Context context, boolean needCreateUri) {
        File file = new File(context.getExternalFilesDir(podcastDirectory),"UDID.mp3");
        String udid = null;
        if(file.exists()) {
            try {
                BufferedReader bufferedReader = new BufferedReader(new FileReader(file));
                udid = bufferedReader.readLine();
                // A null readLine (empty file) stays null, so the fallbacks below run.
                if (udid != null) udid = udid.trim();
                bufferedReader.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The OAID is asked for only when the SDK flag enabling the MSA supplier is set.
        if(TextUtils.isEmpty(udid) && IMSSdk.isMSASDKEnable) {
            udid = IMSSdk.msaSupplier.getOAID();
        }
        if(TextUtils.isEmpty(udid)) {
            // A random UUID with its hyphens removed gives 32 hex characters.
            udid = UUID.randomUUID().toString().replace("-","");
        }
        if (!needCreateUri) {
            return udid;
        }
        ContentValues cv = new ContentValues();
        cv.put(MediaStore.MediaColumns.DISPLAY_NAME,"UDID.mp3");
        cv.put(MediaStore.MediaColumns.RELATIVE_PATH,"Podcasts/udid");
        // A pending entry is hidden from other apps until IS_PENDING is set back to 0 after the
        // write.
        cv.put(MediaStore.Audio.Media.IS_PENDING, 1);
        Uri uri = contentResolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cv);
        // If the MediaStore refuses the insert, the value is kept only in the app-specific folder
        // and is still returned.
        if (uri == null) {
            writeUdidFile(context.getExternalFilesDir(podcastDirectory),udid);
            return udid;
        }
        try {
            OutputStream os = contentResolver.openOutputStream(uri);
            BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(os));
            bufferedWriter.write(udid);
            bufferedWriter.flush();
            bufferedWriter.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Clearing the pending flag makes the written entry visible, so the cursor query in
        // getDeviceIdentifier can find it later.
        cv.clear();
        cv.put(MediaStore.Audio.Media.IS_PENDING, 0);
        contentResolver.update(uri, cv, null, null);
        cv.clear();
        // A .nomedia entry in the same relative path tells media scanners to skip that folder.
        cv.put(MediaStore.MediaColumns.DISPLAY_NAME, ".nomedia");
        cv.put(MediaStore.MediaColumns.RELATIVE_PATH,"Podcasts/udid");
        contentResolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cv);
        return udid;
    }

    /**
     * Returns the trimmed first line of the entry at uri, or null when that line is missing, blank
     * or cannot be read.
     */
    private static String readUdidFromUri(ContentResolver contentResolver, Uri uri) {
        try {
            InputStream in = contentResolver.openInputStream(uri);
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(in));
            String udid = bufferedReader.readLine();
            if (udid != null && !TextUtils.isEmpty(udid.trim())) {
                return udid.trim();
            }
            bufferedReader.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }



    /**
     * Builds an identifier from a name-based UUID over several Build fields followed by
     * ANDROID_ID, with hyphens removed. It returns null when ANDROID_ID is empty, equals the fixed
     * value checked here, or contains "1234".
     */
    private static String deriveFromAndroidId(Context context) {
        String extraString = Build.BOARD.concat(Build.BRAND).concat(Build.DEVICE).concat(Build.HOST).concat(Build.MANUFACTURER)
                .concat(Build.MODEL).concat(Build.PRODUCT).concat(Build.TAGS).concat(Build.TYPE).concat(Build.USER);
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if(!TextUtils.isEmpty(androidId) && !"9774d56d682e549c".equalsIgnoreCase(androidId) && !androidId.contains("1234")) {
            // nameUUIDFromBytes is deterministic, so the same build fields and ANDROID_ID always
            // give the same 32-hex-character result.
            return UUID.nameUUIDFromBytes(extraString.concat(androidId).getBytes()).toString().replace("-","");
        }
        return null;
    }

    /**
     * Encodes value as 8 big-endian bytes and appends the optional data bytes, right-padding with
     * zeros to at least 16 bytes. The key bytes are prepended and the whole message is hashed with
     * DigestEngine. The 32-byte digest is folded into a decimal string of exactly digits
     * characters.
     */
    public static String generateOtp(byte[] key, long value, byte[] data, int digits) {
        byte[] valueBytes = new byte[8];
        long remaining = value;
        // Fills the bytes from the last index backwards, so value 2 becomes 00 00 00 00 00 00 00
        // 02.
        for (int i = 7; i >= 0; i--) {
            valueBytes[i] = (byte) (remaining & 0xFF);
            remaining >>= 8;
        }
        String hexVal = HexCodec.toHex(valueBytes);
        while (hexVal.length() < 16)
            hexVal = "0" + hexVal;
        String hexKey = HexCodec.toHex(key);
        String hexData = hexVal + (data != null ? HexCodec.toHex(data) : "");
        // The padding is in hex characters, so 32 characters means the counter and data together
        // take at least 16 bytes.
        while (hexData.length() < 32)
            hexData = hexData + "0";
        byte[] message = HexCodec.fromHex(hexKey + hexData);
        DigestEngine digestEngine = new DigestEngine();
        digestEngine.update(message);
        byte[] digest = new byte[32];
        digestEngine.digest(digest);
        BigInteger bigInteger = BigInteger.ZERO;
        // Adds the digest as eight unsigned 32-bit words; the sum can exceed 32 bits and is
        // reduced mod 2^32 just below.
        for (int i = 0; i < 8; ++i) {
            byte[] part = new byte[4];
            System.arraycopy(digest, (i * 4), part, 0, 4);
            bigInteger = bigInteger.add(new BigInteger(1, part));
        }
        BigInteger modulus = BigInteger.valueOf(2);
        modulus = modulus.pow(32);
        bigInteger = bigInteger.mod(modulus);
        // For digits 8, a folded sum of 4,000,000,123 gives 4,000,000,123 mod 10^8 = 123, which
        // the loop pads to "00000123".
        BigInteger power = BigInteger.valueOf(10).pow(digits);
        int otp = bigInteger.mod(power).intValue();
        String result = String.valueOf(otp);
        while (result.length() < digits)
            result = "0" + result;
        return result;
    }

    /**
     * Replaces any existing UDID.mp3 in folder with udid; I/O errors are printed and swallowed.
     */
    private static void writeUdidFile(File folder, String udid) {
        File udidFile = null;
        FileWriter fileWriter = null;
        try {
            udidFile = new File(folder, "UDID.mp3");
            if(udidFile.exists()) {
                udidFile.delete();
            }
            udidFile.createNewFile();
            fileWriter = new FileWriter(udidFile);
            fileWriter.write(udid);
            fileWriter.flush();
            fileWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns the telephony device ID, or null on M and later when READ_PHONE_STATE is not
     * granted. In this class it is called only on the pre-Q path.
     */
    private static String getImei(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getDeviceId();
    }

    /**
     * Returns the stored or newly created identifier and throws RuntimeException if every source
     * yields an empty value.
     */
    public static String getDeviceIdentifier(Context context) {
        String udid = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            String[] projection = new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DISPLAY_NAME};
            ContentResolver contentResolver = context.getContentResolver();
            String selection = MediaStore.Audio.Media.DISPLAY_NAME + " = ?";
            String[] selectionArgs = new String[]{"UDID.mp3"};
            // Matches entries by display name only, so the first row the cursor returns is used
            // when several exist.
            Cursor cursor = contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null);
            boolean inFile = false;
            if ((cursor != null && cursor.getCount() > 0)) {
                inFile = true;

            }
            if (inFile) {
                cursor.moveToFirst();
                long id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
                Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
                udid = readUdidFromUri(contentResolver, uri);
                // Deleting the empty entry and resetting inFile lets loadOrCreateUdid publish a
                // fresh entry.
                if (TextUtils.isEmpty(udid)) {
                    // an empty record is removed so that a new one gets written
                    contentResolver.delete(uri,null,null);
                    inFile = false;
                }
                cursor.close();
            }
            // When loadOrCreateUdid runs, udid is empty, which means no usable entry was found, so
            // this flag is true on that call.
            boolean needCreateUri = !inFile;
            if (TextUtils.isEmpty(udid)) {
                udid = loadOrCreateUdid(contentResolver, context, needCreateUri);
            }
            if(TextUtils.isEmpty(udid)) {
                throw new RuntimeException("Can not get device identifier, something is wrong with this device!");
            }
            return udid;
        }
        // Without WRITE_EXTERNAL_STORAGE, only the app-specific folder is read and written.
        boolean externalStorageAvailable = context.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
        if(externalStorageAvailable) {
            File file = new File(Environment.getExternalStoragePublicDirectory(podcastDirectory),"UDID.mp3");
            if(file.exists()) {
                try {
                    BufferedReader bufferedReader = new BufferedReader(new FileReader(file));
                    udid = bufferedReader.readLine();
                    if(!TextUtils.isEmpty(udid)) {
                        udid = udid.trim();
                    }
                    bufferedReader.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // The app-specific folder is checked only when the public file was missing, unreadable or
        // empty.
        if(TextUtils.isEmpty(udid)) {
            File file1 = new File(context.getExternalFilesDir(podcastDirectory),"UDID.mp3");
            if(file1.exists()) {
                try {
                    BufferedReader bufferedReader = new BufferedReader(new FileReader(file1));
                    udid = bufferedReader.readLine();
                    if(!TextUtils.isEmpty(udid)) {
                        udid = udid.trim();
                    }
                    bufferedReader.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // The fallbacks go from the IMEI, to the Android ID hash, to a random UUID, so a value is
        // always chosen at this point.
        if(TextUtils.isEmpty(udid)) {
            String imei = getImei(context);
            if(TextUtils.isEmpty(imei)) {
                imei = deriveFromAndroidId(context);
            }
            if(TextUtils.isEmpty(imei)) {
                imei = UUID.randomUUID().toString().replace("-","");
            }
            udid = imei;
            if(!TextUtils.isEmpty(udid)) {
                // The public copy is written only with storage permission; the app-specific copy
                // is written in both cases.
                if (externalStorageAvailable) {
                    writeUdidFile(Environment.getExternalStoragePublicDirectory(podcastDirectory),udid);
                }
                File folder = context.getExternalFilesDir(podcastDirectory);
                writeUdidFile(folder,udid);
            }
        }
        if(TextUtils.isEmpty(udid)) {
            throw new RuntimeException("Can not get device identifier, something is wrong with this device!");
        }
        return udid;
    }

    /**
     * Returns NETWORK_WIFI when Wi-Fi is connected or connecting. Otherwise it maps the telephony
     * network type to a 2G, 3G or 4G label.
     */
    public static String getNetworkType2(Context context)
    {
        String networkType = "";
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if ((wifi != null) &&
                (wifi.getState() != null) && (
                (wifi.getState() == NetworkInfo.State.CONNECTED) ||
                        (wifi.getState() == NetworkInfo.State.CONNECTING))) {
            return "NETWORK_WIFI";
        }
        switch (((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkType()) {
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
                networkType = "NETWORK_2G";
                break;
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_UMTS:
                networkType = "NETWORK_3G";
                break;
            case TelephonyManager.NETWORK_TYPE_LTE:
                networkType = "NETWORK_4G";
                break;
            // Any type not listed, including unknown, is reported as NETWORK_MOBILE.
            default:
                networkType = "NETWORK_MOBILE";
        }
        return networkType;
    }
}
