/*
 * Static helpers for an Android app: MD5 hex digests, file logging switched on by a marker file, a
 * plain HTTP text download, package metadata lookups (channel, version name, signature digest,
 * activities, resources) and UTF-8 text file reads and writes. doLogger checks isLoggerOpen, then
 * appends through writeTxtFile, and downloadTxtFile drains its stream through readInputStream. Two
 * pieces of static state are cached for the life of the process: the logger switch, decided on
 * first use, and the signature digest, computed on the first successful call. Every method reports
 * failures by returning an empty, null or zero value instead of throwing, except EncoderByMd5,
 * which throws.
 */
package com.velrizo.gshare.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.Signature;
import android.os.Environment;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Date;
import java.text.SimpleDateFormat;

public class GShareBaseUtility
{

    /**
     * Result of the marker-file check. It is only meaningful once m_bIsCheckedLoggerFlag is true.
     */
    private static boolean m_bIsLoggerOpen = false;

    /**
     * Set after the first isLoggerOpen call, so the marker file is probed at most once per
     * process.
     */
    private static boolean m_bIsCheckedLoggerFlag = false;

    /**
     * 说明：配置项，用于标识渠道号
     */
    private static final String APP_CHANNEL_ID_KEY = "APPLICATION_CHANNEL";

    /**
     * Cached lowercase signature digest. While it is empty, getSignatureMD5 recomputes it, so a
     * failed attempt is retried on the next call.
     */
    private static String m_strAppSignatureMD5 = "";

    /**
     * 说明：以MD5加密字符串，返回大写十六进制
     * 
     * @param strArg
     * @return
     */
    public static String EncoderByMd5(String strArg)
            throws NoSuchAlgorithmException, UnsupportedEncodingException
    {
        // Stays empty only if no digest object is obtained. A missing MD5 algorithm throws
        // instead.
        String strResult = "";
        // 获得MD5摘要算法的 MessageDigest 对象
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        if (null != md5)
        {
            // 使用指定的字节更新摘要
            byte[] btResult = md5.digest(strArg.getBytes());
            // An MD5 digest is 16 bytes, or 32 hex characters, so 40 never needs to grow.
            StringBuilder builder = new StringBuilder(40);
            int iByteValue = 0;
            for (byte btValue : btResult)
            {
                // Masking turns the signed byte into 0..255. For example, byte -1 becomes 255,
                // which is "ff".
                iByteValue = (btValue & 0xff);
                // Values below 16 give a single hex digit, so a leading zero keeps two characters
                // per byte. For example, 10 gives "0a", not "a".
                if ((iByteValue >> 4) == 0)
                {
                    builder.append("0");
                }
                builder.append(Integer.toHexString(iByteValue));
            }
            // Uppercase here, unlike the lowercase signature digest in getSignatureMD5.
            strResult = builder.toString().toUpperCase();
        }
        return strResult;
    }

    public static void doLogger(String strInfo)
    {
        // When the marker file is absent, nothing is logged, not even through GShareLogUtils.
        if (isLoggerOpen())
        {
            GShareLogUtils.doLogger(strInfo);
            StackTraceElement[] arrElements = Thread.currentThread().getStackTrace();
            StackTraceElement element = null;
            String strPosition = "";
            // Frame index 3 supplies the "[File.java:line]" tag. With four or fewer frames, the
            // tag stays empty.
            if (arrElements != null && 3 < arrElements.length && null != (element = arrElements[3]))
            {
                strPosition = "[" + element.getFileName() + ":" + String.valueOf(element.getLineNumber())
                        + "]";
            }
            String stateString = Environment.getExternalStorageState();
            // The file copy is written only when external storage is mounted. Otherwise only
            // GShareLogUtils gets the entry.
            if (stateString.equals(Environment.MEDIA_MOUNTED))
            {
                File file = Environment.getExternalStorageDirectory();
                // Pattern letter S is unpadded milliseconds, so 5 ms prints as ":5", not ":005".
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:S");
                String strLogger = "[" + simpleDateFormat.format(new Date(System.currentTimeMillis())) + "] "
                        + strInfo + "   " + strPosition + "\n";
                // Uses the appending overload, so each entry adds a line to the same log file.
                writeTxtFile(file.toString() + "/GShareEngineLog.log", strLogger);

            }
        }
    }

    /**
     * 说明：下载txt文件
     * 
     * @param strFileUrl
     * @return
     */
    public static String downloadTxtFile(String strFileUrl)
    {
        byte[] buffer = null;
        try
        {
            URL url = new URL(strFileUrl);
            HttpURLConnection conn = null;
            try
            {
                conn = (HttpURLConnection) url.openConnection();
                // Only the connect phase is bounded, at 3000 ms.
                conn.setConnectTimeout(3000);
                conn.setRequestProperty("User-Agent",
                        "Mozilla/4.0 (compatible; MSIE 5.0; Windows NT; DigExt)");
                try
                {
                    InputStream inStream = conn.getInputStream();
                    buffer = readInputStream(inStream);
                    // Bytes are decoded with the platform default charset.
                    return new String(buffer);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    return "";
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
                return "";
            }
            finally
            {
                // Runs after either return above, so the connection is released on success and on
                // failure.
                if (conn != null)
                {
                    conn.disconnect();
                }
            }
        }
        catch (MalformedURLException e)
        {
            e.printStackTrace();
            // A malformed URL yields "", the same as a network failure, so callers can't tell the
            // two apart.
            return "";
        }
    }

    public static String getChannelID(Context context)
    {
        // A null context gives "", while a missing package or missing key gives null.
        if (context == null)
        {
            return "";
        }
        String ChannelID = null;
        ApplicationInfo appInfo;
        try
        {
            appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            if (appInfo != null && appInfo.metaData != null
                    && appInfo.metaData.containsKey(APP_CHANNEL_ID_KEY))
            {
                // toString is used because the manifest value may be parsed as a number rather
                // than a string.
                ChannelID = appInfo.metaData.get(APP_CHANNEL_ID_KEY).toString();
            }
        }
        catch (NameNotFoundException e)
        {
            e.printStackTrace();
        }
        return ChannelID;
    }

    public static String getLocalVersionName(Context cxt)
    {
        // 返回manifest.xml中的版本名称
        String localVersion = "";
        try
        {
            PackageInfo packageInfo = cxt.getApplicationContext().getPackageManager()
                    .getPackageInfo(cxt.getPackageName(), 0);
            // Stays "" only if the lookup throws. A manifest without a version name can make this
            // null.
            localVersion = packageInfo.versionName;
        }
        catch (NameNotFoundException e)
        {
            e.printStackTrace();
        }
        return localVersion;
    }

    /**
     * 说明：获取资源id
     * 
     * @param context
     * @param resName
     * @param resType
     * @param packageName
     * @return
     */
    public static int getResourceId(Context context, String resName, String resType,
            String packageName)
    {
        PackageManager pkgMgr = context.getPackageManager();
        int nResId = 0;
        try
        {
            // Resolves against the resources of the named package, not the caller's own.
            // getIdentifier returns 0 when no such resource exists.
            nResId = pkgMgr.getResourcesForApplication(packageName).getIdentifier(resName, resType,
                    packageName);
        }
        catch (NameNotFoundException e)
        {
            e.printStackTrace();
        }
        // 0 also covers an unknown package.
        return nResId;
    }

    public static String getSignatureMD5(Context context)
    {
        if (TextUtils.isEmpty(m_strAppSignatureMD5))
        {
            if (context == null)
            {
                // Returns null, not the empty cache, when there is no context to compute from.
                return null;
            }
            PackageManager packageManager = context.getPackageManager();
            String packageName = context.getPackageName();
            int flags = PackageManager.GET_SIGNATURES;
            PackageInfo packageInfo;
            try
            {
                packageInfo = packageManager.getPackageInfo(packageName, flags);
                if (packageInfo == null)
                {
                    return null;
                }
                Signature[] signatures = packageInfo.signatures;
                if (signatures == null)
                {
                    return null;
                }
                try
                {
                    MessageDigest md5 = MessageDigest.getInstance("MD5");
                    // Only the first signature is hashed, so an app with several signers is
                    // identified by its first.
                    byte[] btFormatResult = md5.digest(signatures[0].toByteArray());
                    StringBuilder builder = new StringBuilder(40);
                    int iByteValue = 0;
                    for (byte btValue : btFormatResult)
                    {
                        iByteValue = (btValue & 0xff);
                        // Same zero padding as in EncoderByMd5: byte 0x05 becomes "05".
                        if ((iByteValue >> 4) == 0)
                        {
                            builder.append("0");
                        }
                        builder.append(Integer.toHexString(iByteValue));
                    }
                    // Lowercase output, for example "0a1b…", unlike EncoderByMd5's uppercase.
                    m_strAppSignatureMD5 = builder.toString().toLowerCase();
                }
                catch (NoSuchAlgorithmException e)
                {
                    e.printStackTrace();
                }
            }
            catch (NameNotFoundException e)
            {
                e.printStackTrace();
            }
        }
        return m_strAppSignatureMD5;
    }

    public static boolean isActivityExist(Context context, String activityName)
    {
        PackageInfo pi;
        boolean flag = false;
        try
        {
            pi = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_ACTIVITIES);
            // activityName must match the fully qualified class name stored in ActivityInfo.name.
            // The loop keeps scanning after a match, and the result is unchanged.
            for (int i = 0; pi.activities != null && i < pi.activities.length; i++)
            {
                if (pi.activities[i].name.equals(activityName))
                {
                    flag = true;
                }
            }
        }
        catch (NameNotFoundException e)
        {
            e.printStackTrace();
        }
        return flag;
    }

    /**
     * 说明：判断指定的类是否存在
     * 
     * @param strClassName
     * @return
     */
    public static boolean isClassExist(String strClassName)
    {
        try
        {
            // Class.forName also initializes the class, so its static initializers run. Errors
            // other than ClassNotFoundException propagate.
            Class<?> classInfo = Class.forName(strClassName);
            if (null != classInfo)
            {
                return true;
            }
        }
        catch (ClassNotFoundException e)
        {
        }
        return false;
    }

    /**
     * 说明：判断是否允许输出日志
     * @return
     */
    private static boolean isLoggerOpen()
    {
        if (m_bIsCheckedLoggerFlag)
        {
            return m_bIsLoggerOpen;
        }
        else
        {
            // Creating or deleting this file takes effect only in a new process, because the
            // result is cached below.
            File file = new File("/sdcard/GShareEngineOpenLogger.txt");
            m_bIsLoggerOpen = file.exists();
            m_bIsCheckedLoggerFlag = true;
            return m_bIsLoggerOpen;
        }
    }

    private static byte[] readInputStream(InputStream inStream) throws IOException
    {
        // Reads in 1024-byte chunks until end of stream. The input stream is left for the caller.
        byte[] buffer = new byte[1024];
        int len = 0;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        while ((len = inStream.read(buffer)) != -1)
        {
            bos.write(buffer, 0, len);
        }
        // Closing a ByteArrayOutputStream has no effect, so toByteArray still works afterwards.
        bos.close();
        return bos.toByteArray();
    }

    /**
     * 说明：读取指定的text文件
     * 
     * @param strFileName
     * @return
     */
    public static String readTxtFile(String strFileName)
    {
        String res = null;
        try
        {
            File file = new File(strFileName);
            if (file == null || (!file.exists()))
            {
                // A missing file returns null, while an existing empty file returns "".
                return res;
            }
            FileInputStream inStream = new FileInputStream(file);
            DataInputStream inData = new DataInputStream(inStream);
            final int BUFFER_LEN = 64;
            char[] inBuff = new char[BUFFER_LEN];

            // Decodes as UTF-8 regardless of the platform charset. The 64-char buffer only sets
            // the chunk size.
            Reader reader = new InputStreamReader(inData, "UTF-8");
            StringBuffer sb = new StringBuffer();
            int iReadLen = 0;
            while ((iReadLen = reader.read(inBuff)) != -1)
            {
                sb.append(inBuff, 0, iReadLen);
            }
            res = sb.toString();
            inStream.close();
            inData.close();
        }
        catch (Exception e)
        {
        }
        // Any exception during reading also yields null, so partial content is never returned.
        return res;
    }

    /**
     * 说明：读取assets中指定的text文件
     * 
     * @param context
     * @param file
     * @return
     */
    public static String readTxtFileInAssets(Context context, String file)
    {
        String res = null;
        // The TextUtils check already covers null. An empty asset name returns null without
        // touching AssetManager.
        if (context == null || file == null || TextUtils.isEmpty(file))
        {
            return res;
        }
        try
        {
            // A missing asset throws inside the try and ends up as a null result.
            InputStream inStream = context.getAssets().open(file);
            DataInputStream inData = new DataInputStream(inStream);
            final int BUFFER_LEN = 64;
            char[] inBuff = new char[BUFFER_LEN];

            Reader reader = new InputStreamReader(inData, "UTF-8");
            StringBuffer sb = new StringBuffer();
            int iReadLen = 0;
            while ((iReadLen = reader.read(inBuff)) != -1)
            {
                sb.append(inBuff, 0, iReadLen);
            }
            res = sb.toString();
            inData.close();
        }
        catch (Exception e)
        {
        }
        return res;
    }

    public static void writeTxtFile(String strFileName, String strFileContent)
    {
        // Defaults to appending, which doLogger relies on to accumulate entries.
        writeTxtFile(strFileName, strFileContent, true);
    }

    public static void writeTxtFile(String strFileName, String strFileContent, boolean isAppend)
    {
        try
        {
            File file = new File(strFileName);
            boolean bRet = true;
            try
            {
                // 创建父目录
                String strPrefixDir = file.getParent();
                File prefixDir = new File(strPrefixDir);
                if (!prefixDir.exists())
                {
                    // If the directories can't be created, bRet becomes false and nothing is
                    // written.
                    bRet = prefixDir.mkdirs();
                }
                // 创建文件
                if (bRet && !file.exists())
                {
                    bRet = file.createNewFile();
                }
            }
            catch (Exception e)
            {
            }
            // Reached only when the needed directories and file exist or were created. With
            // isAppend false, existing content is replaced.
            if (bRet)
            {
                FileOutputStream outStream = new FileOutputStream(file, isAppend);
                DataOutputStream outData = new DataOutputStream(outStream);

                // Content is always encoded as UTF-8, matching how readTxtFile decodes it.
                OutputStreamWriter writer = new OutputStreamWriter(outData, "UTF-8");

                writer.write(strFileContent);
                // Flushing pushes the writer's buffered characters into the streams before they
                // are closed.
                writer.flush();
                outData.close();
                outStream.close();
            }
        }
        catch (Exception e)
        {
        }
    }
}
