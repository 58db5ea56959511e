/*
 * Builds and signs requests for an anchor service and also provides device helpers.
 * getStringToSign stacks a fixed POST line, a digest from getContentMD5, the request headers
 * chosen by getHeadersToSign, and the signature-header text. The second generateSignature overload
 * builds its own layout from method, digest and sorted path. Either way, the text becomes a Base64
 * HMAC-SHA256 keyed with the app secret. A device id lives in a static field; setDeviceID fills it
 * once from files on external or internal storage, or from a fresh UUID that it writes back.
 * Credentials and response text sit in public static fields shared across the process.
 */
package com.lanlefen.service.network;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import org.apache.commons.codec.binary.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class NetworkUtils {

    public static final String AR_CLOUD_URL = "https://anchor-cloud.example/api/ar-services/anchor/v1/";
    public static final String HOST_ANCHOR_PATH = "anchors";
    public static final String RESOLVE_ANCHOR_PATH = "anchors/resolver";

    public static final String REQUEST_ORIGIN = "Android";
    public static final String ENCODING = "UTF-8";

    private static final String HMAC_SHA256 = "HmacSha256";

    public static String packageName;
    public static String apkSignature;

    /**
     * Headers that are never copied into the signed header lines, even when Signature-Headers
     * lists them.
     */
    private static final Set<String> HEADER_WHITELIST = new HashSet<String>(
            Arrays.asList("App-Key", "Request-Signature", "Content-MD5", "User-Agent"));

    public static String appKey;
    public static String appSecret;
    public static String resultJson = "";
    public static String userJson = "";


    /**
     * Produces "POST\n<md5>\n", then one "name:[values]\n" line per signed header, then
     * signatureHeaders itself. The order of these pieces is part of the signed text, so reordering
     * them changes every signature.
     */
    public static String getStringToSign(byte[] body, String signatureHeaders,
                                         HttpURLConnection connection) {
        StringBuilder builder = new StringBuilder("POST").append("\n")
                .append(getContentMD5(body))
                .append("\n")
                .append(getHeadersToSign(connection))
                .append(signatureHeaders);
        return builder.toString();
    }

    /**
     * Base64 is applied to the lowercase hex text of the MD5 digest, not to the raw bytes: 16
     * digest bytes become 32 hex characters, which encode to 44 Base64 characters. Returns an
     * empty string if MD5 is unavailable.
     */
    public static String getContentMD5(byte[] body) {
        MessageDigest instance = null;
        try {
            instance = MessageDigest.getInstance("MD5");
            byte[] digest = instance.digest(body);
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // %02x on a byte prints its unsigned bits, so -1 becomes "ff" rather than a
                // negative number.
                String hex = String.format("%02x", b);
                sb.append(hex);
            }
            return new String(Base64.encodeBase64(sb.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String generateSignature(String stringToSign, String appSecret) {
        try {
            Mac hmacSha256 = Mac.getInstance("HmacSHA256");
            // The key bytes come from getBytes() in the platform default charset, while the signed
            // text is encoded as UTF-8.
            SecretKeySpec secretKeySpec = new SecretKeySpec(appSecret.getBytes(), "HmacSHA256");
            hmacSha256.init(secretKeySpec);
            return new String(Base64.encodeBase64(hmacSha256.doFinal(stringToSign
                    .getBytes(StandardCharsets.UTF_8))));
        } catch (InvalidKeyException | NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Builds a method line, an MD5 line (blank when no digest is given), and then the path with
     * its query pairs sorted. An unrecognised method adds no line, so the text then starts with
     * the digest line.
     */
    public static String generateSignature(String httpMethod, String contentMd5, String signatureHeaders, String appSecret) {
        StringBuilder builder = new StringBuilder();
        if (httpMethod.equals("POST")) {
            builder.append("POST").append("\n");
        }
        if (httpMethod.equals("GET")) {
            builder.append("GET").append("\n");
        }
        if (httpMethod.equals("PUT")) {
            builder.append("PUT").append("\n");
        }
        if (httpMethod.equals("DELETE")) {
            builder.append("DELETE").append("\n");
        }

        if (contentMd5 == null || contentMd5.length() <= 0) {
            builder.append("").append("\n");
        } else {
            builder.append(contentMd5).append("\n");
        }

        // Separates the path from the query. For example, "anchors?b=2&a=1" appends "anchors" here
        // and "?a=1&b=2" below, because whole "key=value" pairs are sorted as strings.
        String[] splits = signatureHeaders.split("\\?");
        builder.append(splits[0]);

        StringBuilder paths = new StringBuilder();
        if (splits.length > 1) {
            String[] tmp = splits[1].split("&");
            Arrays.sort(tmp);
            // Joins the sorted pairs back with "&" and leaves no trailing separator.
            for (int i = 0; i < tmp.length; ++i) {
                paths.append(tmp[i]);
                if (i != tmp.length - 1) {
                    paths.append("&");
                }
            }
            builder.append("?").append(paths);
        }

        String srcStr = builder.toString();
        Log.i("sign-debug","the sign str: " + srcStr);

        byte[] data = srcStr
                .getBytes(StandardCharsets.UTF_8);


        try {
            Mac hmac = Mac.getInstance("HmacSHA256");
            hmac.init(new SecretKeySpec(appSecret.getBytes(), "HmacSHA256"));
            return new String(Base64.encodeBase64(hmac.doFinal(data)));
        } catch (InvalidKeyException | NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * This method first parses the Signature-Headers value from the request headers, then for each header listed in
     * Signature-Headers, gets its corresponding value from the request headers and puts it into a sorted map. Note
     * that White List should be excluded from the signature. Finally each header is converted to a string "key:value\n"
     * and concatenated to form the headers to sign.
     *
     * @param connection contains the request headers passed from client to server.
     * @return headers to sign
     */
    private static String getHeadersToSign(HttpURLConnection connection) {
        // TreeMap keeps header names in natural string order, so the signed lines come out sorted
        // whatever order Signature-Headers lists them in.
        Map<String, List<String>> headersToSign = new TreeMap<String, List<String>>();
        // Names are split on commas without trimming, so each one must match a request property
        // key exactly, spaces included.
        List<String> headersToSignList = Arrays.asList(connection.getRequestProperties().get("Signature-Headers")
                .get(0).split(","));
        if (connection != null) {
            for (String header : headersToSignList) {
                if (!HEADER_WHITELIST.contains(header)) {
                    headersToSign.put(header, connection.getRequestProperties().get(header));
                }
            }
        }
        String result = "";
        for (Map.Entry<String, List<String>> header : headersToSign.entrySet()) {
            // Values are written with List.toString, so a header X set to 42 produces the line
            // "X:[42]".
            result = result + header.getKey() + ":" + header.getValue().toString() + "\n";
        }
        return result;
    }

    public static void saveFile(String name, byte[] data) {
        File file = new File("sdcard/test/" + name + ".txt");
        try {
            if (!file.exists())
                file.createNewFile();
            FileOutputStream fio = new FileOutputStream(file);
            fio.write(data);
            fio.flush();
            fio.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }


    /**
     * Closing the GZIP stream before toByteArray writes the remaining compressed data and the
     * trailer; reading the buffer earlier would give an incomplete archive. On an IOException an
     * empty array is returned instead of null.
     */
    public static byte[] gZip(byte[] data) {
        byte[] b = null;
        ByteArrayOutputStream bos = null;
        GZIPOutputStream gzip = null;
        try {
            bos = new ByteArrayOutputStream(data.length);
            gzip = new GZIPOutputStream(bos);
            gzip.write(data);
            gzip.close();
            b = bos.toByteArray();
            return b;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                gzip.close();
                bos.close();
            } catch (Exception e) {
            }
        }
        return new byte[0];
    }

    /**
     * Cached device id shared by all callers; getDeviceID returns null until setDeviceID has run.
     */
    private static String OpenUDID;

    /**
     * Lookup order is the cached value, then the file on external storage, then the file in the
     * app files directory. Failing all of these, a random UUID is generated and saved to both
     * locations. Because the method is synchronized, concurrent first calls cannot generate two
     * different ids.
     */
    public static synchronized void setDeviceID(Context context) {
        if (OpenUDID != null && !OpenUDID.isEmpty())
            return;
        try {
            OpenUDID = readDeviceId(Environment.getExternalStorageDirectory().getAbsolutePath() + "/arvendor/device/device_id/");
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if ((OpenUDID == null || OpenUDID.isEmpty()) && context.getFilesDir() != null) {
                OpenUDID = readDeviceId(context.getFilesDir().getAbsolutePath() + "/arvendor/device/device_id/");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (OpenUDID == null || OpenUDID.isEmpty()) {
            OpenUDID = UUID.randomUUID().toString();
            if (context.getFilesDir() != null) {
                saveDeviceId(OpenUDID, context.getFilesDir().getAbsolutePath() + "/arvendor/device/");
            }
            saveDeviceId(OpenUDID, Environment.getExternalStorageDirectory().getAbsolutePath() + "/arvendor/device/");
        }

    }

    public static String getDeviceID() {
        return OpenUDID;
    }

    /**
     * Returns null when the path does not exist or reading throws; the bytes are decoded with the
     * platform default charset.
     */
    private static String readDeviceId(String path) {
        String result = null;
        FileInputStream inputStream = null;
        try {
            File file = new File(path);
            if (!file.exists())
                return null;
            // The whole file is read, so the id comes back as saved; an empty file gives "".
            byte[] bytes = new byte[(int) file.length()];
            inputStream = new FileInputStream(path);
            inputStream.read(bytes);
            result = new String(bytes);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * dirPath must end with a separator, because "device_id" is appended to it directly. The file
     * is overwritten rather than appended to. Returns false for a null id or when creating or
     * writing throws.
     */
    private static boolean saveDeviceId(String deviceId, String dirPath) {
        if (deviceId == null)
            return false;
        boolean result = true;
        FileWriter filerWriter = null;
        try {
            File dir = new File(dirPath);
            if (!dir.exists()) {
                try {
                    dir.mkdirs();
                } catch (Exception ex) {
                    return false;
                }
            }
            String path = dirPath + "device_id";
            File file = new File(path);
            if (!file.exists()) {
                try {
                    file.createNewFile();
                } catch (Exception ex) {
                    return false;
                }
            }
            filerWriter = new FileWriter(path, false);
            filerWriter.write(deviceId);
        } catch (IOException e) {
            e.printStackTrace();
            result = false;
        } finally {
            if (filerWriter != null) {
                try {
                    filerWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }


    /**
     * Uses form encoding, so "a b&c" becomes "a+b%26c", with spaces as "+" rather than "%20".
     */
    public static String escapeURL(String message) {
        try {
            return URLEncoder.encode(message, StandardCharsets.UTF_8.toString());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return "";
    }


    /**
     * The \\s* pattern removes every run of whitespace, so " Model X 1 " becomes "ModelX1"; a null
     * model gives an empty string.
     */
    public static String getModel() {
        String s = Build.MODEL;
        if (s != null) {
            s = s.trim().replaceAll("\\s*", "");
        } else {
            s = "";
        }
        return s;
    }

    /**
     * Returns the user-visible name of the default Bluetooth adapter.
     */
    public static String getName() {
        String name = BluetoothAdapter.getDefaultAdapter().getName();
        return name;
    }

}
