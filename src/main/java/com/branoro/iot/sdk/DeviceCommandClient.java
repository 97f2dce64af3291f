/*
 * Turns device queries, control requests and raw device bytes into and out of protocol data by
 * running a Lua script for each device type through a shared LuaEngine. Scripts are files named
 * T_<a>_<b>_<version>.lua; init copies newer ones from the app's assets into a lua folder under
 * the app's files directory. prepareLuaFile picks the highest local version for a device, falls
 * back to assets, then asks the cloud for a newer one and downloads it. The three public protocol
 * methods all resolve the script this way, build a JSON request and return a map holding a code, a
 * message and the output. init must run first, because the local folder and the assets are reached
 * through the context it stores.
 */
package com.branoro.iot.sdk;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Device protocol control manager
 */
public class DeviceCommandClient
{
    /**
     * Created lazily by getInstance; every caller shares this one object and its script cache.
     */
    private static DeviceCommandClient instance = null;
    /**
     * Asset folder searched for scripts; listAssetLuaFiles turns null into the asset root.
     */
    private String assetsDir = "lua";
    /**
     * Filled on the first call to getLocalLuaDir from the stored context.
     */
    private String localDir;
    /**
     * Cache from a script key such as T_AC_B5 to the file chosen for it; an entry is trusted only
     * while a local file with that key still exists, and init empties the cache after copying
     * assets.
     */
    private final Map<String, LuaFileInfo> fileMap = new HashMap<String, LuaFileInfo>();
    /**
     * Built when the singleton is first created, reading luaKey from SdkConfig at that moment, so
     * the key must be set before the first getInstance call.
     */
    private final LuaEngine engine = new LuaEngine(SdkConfig.getInstance().luaKey);
    /**
     * Holds the application context rather than the caller's, so an activity passed to init is not
     * kept.
     */
    private SoftReference<Context> contextRef;

    private DeviceCommandClient() {

    }

    /**
     * Checks, then locks on the class and checks again, so the constructor runs once even when the
     * first calls race.
     */
    public static DeviceCommandClient getInstance()
    {
        if (instance == null) {
            synchronized (DeviceCommandClient.class) {
                if (instance == null) {
                    instance = new DeviceCommandClient();
                }
            }
        }
        return instance;
    }


    /**
     * Runs under the same lock as prepareLuaFile, so scripts are not copied while a protocol call
     * is choosing one.
     */
    public final synchronized void init(Context context) {
        Logger.logDebug("ProtocolControlManager", "Init protocol control manager");
        contextRef = new SoftReference<Context>(context.getApplicationContext());
        // 获取Assets下的Lua文件
        final Map<String, LuaFileInfo> assetLuaFiles;
        // Nothing is copied or cleared when the asset folder holds no valid scripts.
        if ((assetLuaFiles = listAssetLuaFiles()).size() > 0) {
            final Map<String, LuaFileInfo> localLuaFiles = listLocalLuaFiles();
            for (final String key : assetLuaFiles.keySet()) {
                final LuaFileInfo assetLua = assetLuaFiles.get(key);
                final LuaFileInfo localLua = localLuaFiles.get(key);
                // A key is copied when no local script has it or the asset's version is higher;
                // for example, asset version 5 against local 3 deletes the local file and copies
                // the asset in, while a local version of 5 or more is kept.
                if (localLua == null || localLua.version < assetLua.version) {
                    // 删除本地文件
                    try {
                        // A failed delete is only logged; the copy still runs, and because the
                        // asset's file name carries the higher version it lands beside the old
                        // file and is later chosen by version.
                        if (localLua != null && (!new File(getLocalLuaDir() + File.separator + localLua.fileName).delete())) {
                            Logger.logWarn("ProtocolControlManager", "Delete exist lua file failed!");
                        }
                    } catch (Exception e) {
                        Logger.logError("ProtocolControlManager", e.toString());
                    }
                    // 复制本地没有的或者老版本的lua文件
                    final String assetUrl = TextUtils.isEmpty(assetsDir) ? assetLua.fileName : assetsDir + File.separator + assetLua.fileName;
                    final String localUrl = getLocalLuaDir() + File.separator + assetLua.fileName;
                    Logger.logInfo("ProtocolControlManager", "Copy assets file " + assetLua.fileName + " to local " + localUrl);
                    copyAssetToLocal(assetUrl, localUrl);
                }
            }
            // Drops cached choices so the next protocol call looks at the files again and finds
            // the fresh copies.
            fileMap.clear();
        }
    }
    
    /**
     * 查询设备状态协议
     */
    public final Map<String, Object> queryDeviceStatusProtocol(final String deviceCategory, final String devType, final String devSubType, final String deviceSn) {
        Logger.logDebug("ProtocolControlManager", "Get query device status protocol");
        // A missing category or type throws before the try, so the caller gets the exception
        // instead of a null result.
        if (TextUtils.isEmpty(deviceCategory) || TextUtils.isEmpty(devType)) throw new IllegalArgumentException();
        try {
            // An empty sub type becomes "0" and every "0x" is removed from the type, so "0xB5" is
            // used as "B5" both for the script lookup and in the request.
            final String devSubTypeValue = (TextUtils.isEmpty(devSubType) ? "0" : devSubType);
            final String devTypeValue = devType.replace("0x", "");
            // Get lua model
            final ResultInfo resultInfo = new ResultInfo();
            final LuaFileInfo luaFileInfo = prepareLuaFile(deviceCategory, devTypeValue, devSubTypeValue, deviceSn, resultInfo);
            final Map<String, Object> result = new HashMap<String, Object>();
            // When no script exists, prepareLuaFile has left code -3 and its message in
            // resultInfo, and these are passed on together with the type and sub type.
            if (luaFileInfo == null) {
                Logger.logError("ProtocolControlManager", "Get query device status protocol failed: lua file not found!");
                result.put("code", resultInfo.code);
                result.put("message", resultInfo.message);
                result.put("deviceType", devTypeValue);
                result.put("deviceSubType", devSubTypeValue);
            } else{
                Logger.logInfo("ProtocolControlManager", "Found lua file: " + luaFileInfo.fileName);
                try {
                    // Make sdp
                    final JSONObject deviceinfo = new JSONObject();
                    deviceinfo.put("deviceType", devTypeValue);
                    deviceinfo.put("deviceSubType", devSubTypeValue);
                    final JSONObject query = new JSONObject();
                    final JSONObject sdpInfo = new JSONObject();
                    sdpInfo.put("deviceinfo", deviceinfo);
                    sdpInfo.put("query", query);
                    // The request sent to the script has the form
                    // {"deviceinfo":{"deviceType":..,"deviceSubType":..},"query":{}}, with an
                    // empty query object.
                    final String dataSdp = sdpInfo.toString();
                    Logger.logInfo(dataSdp);
                    // Encode data
                    final String luaUrl = getLocalLuaDir() + File.separator + luaFileInfo.fileName;
                    // The script's jsonToData receives the request and returns the encoded data as
                    // a string; a null or empty result gives code -1 without the type fields, and
                    // any exception in this block gives code -2 with the exception's message.
                    final String dataStr = engine.jsonToData(luaUrl, dataSdp);
                    if (dataStr != null && dataStr.length() > 0) {
                        result.put("code", 0);
                        result.put("message", "Success");
                        result.put("deviceType", devTypeValue);
                        result.put("deviceSubType", devSubTypeValue);
                        result.put("data", dataStr);
                        Logger.logError("Encode json to bytes success!");
                    } else {
                        result.put("code", -1);
                        result.put("message", "Encode result is empty!");
                        Logger.logError("Encode json to bytes failed,result is empty!");
                    }
                } catch (Exception e) {
                    result.put("code", -2);
                    result.put("message", e.getMessage());
                    Logger.logError("Encode json to bytes failed: " + e.toString());
                }
            }
            // return result
            return result;
        }
        catch (Exception e) {
            // Any exception outside the inner block, including one thrown while preparing the
            // script, makes the method return null instead of a result map.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 控制设备状态协议
     */
    public final Map<String, Object> controlDeviceStatusProtocol(final String deviceCategory, final String devType, final String devSubType, final String deviceSn, final Map<String, String> statusMap, final Map<String, String> controlMap) {
        Logger.logDebug("ProtocolControlManager", "Get control device status protocol");
        // controlMap must hold at least one entry; statusMap is not checked here, and a null one
        // makes mapToJson throw inside the inner try, which gives code -2.
        if (TextUtils.isEmpty(deviceCategory) || TextUtils.isEmpty(devType) || controlMap == null || controlMap.size() == 0) throw new IllegalArgumentException();
        try {
            final String devSubTypeValue = (TextUtils.isEmpty(devSubType) ? "0" : devSubType);
            final String devTypeValue = devType.replace("0x", "");
            // Get lua model
            final ResultInfo resultInfo = new ResultInfo();
            final LuaFileInfo luaFileInfo = prepareLuaFile(deviceCategory, devTypeValue, devSubTypeValue, deviceSn, resultInfo);
            final Map<String, Object> result = new HashMap<String, Object>();
            if (luaFileInfo == null) {
                Logger.logError("ProtocolControlManager", "Get control device status protocol failed: lua file not found!");
                result.put("code", resultInfo.code);
                result.put("message", resultInfo.message);
                result.put("deviceType", devTypeValue);
                result.put("deviceSubType", devSubTypeValue);
            } else {
                Logger.logInfo("ProtocolControlManager", "Found lua file: " + luaFileInfo.fileName);
                try {
                    // Build sdp info
                    final JSONObject deviceinfo = new JSONObject();
                    deviceinfo.put("deviceType", devTypeValue);
                    deviceinfo.put("deviceSubType", devSubTypeValue);
                    // Both maps become flat JSON objects of string values, and the request carries
                    // them as control and status beside deviceinfo.
                    final JSONObject control = mapToJson(controlMap);
                    final JSONObject status = mapToJson(statusMap);
                    final JSONObject sdpInfo = new JSONObject();
                    sdpInfo.put("deviceinfo", deviceinfo);
                    sdpInfo.put("control", control);
                    sdpInfo.put("status", status);
                    final String dataSdp = sdpInfo.toString();
                    Logger.logInfo("ProtocolControlManager", dataSdp);
                    // Encode data
                    final String luaUrl = getLocalLuaDir() + File.separator + luaFileInfo.fileName;
                    final String dataStr = engine.jsonToData(luaUrl, dataSdp);
                    // Unlike the query method, an empty encode result is reported with code -2,
                    // the same code used for exceptions.
                    if (dataStr != null && (!dataStr.isEmpty())) {
                        result.put("code", 0);
                        result.put("message", "OK");
                        result.put("deviceType", devTypeValue);
                        result.put("deviceSubType", devSubTypeValue);
                        result.put("data", dataStr);
                        Logger.logError("Encode json to bytes success!");
                    } else {
                        result.put("code", -2);
                        result.put("message", "Encode result is empty!");
                        Logger.logError("Encode json to bytes failed,result is empty!");
                    }
                } catch (Exception e) {
                    Logger.logError("ProtocolControlManager", "Get control device status protocol failed as exception: " + e.toString());
                    result.put("code", -2);
                    result.put("message", e.getMessage());
                }
            }
            // return result
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 解析设备状态协议
     */
    public final Map<String, Object> parseDeviceStatusProtocol(final String deviceCategory, final String devType, final String devSubType, final String deviceSn, final byte[] dataBytes) {
        Logger.logDebug("ProtocolControlManager", "Parse device device status protocol");
        // Bad input here returns null instead of throwing, unlike the query and control methods.
        if (TextUtils.isEmpty(deviceCategory) || TextUtils.isEmpty(devType) || dataBytes == null || dataBytes.length == 0) {
            Logger.logInfo("ProtocolControlManager",
                    "code: " + deviceCategory + "  devType: " + devType + "  devSubType: " + devSubType + "  data: " + HexUtils.bytesToHex(dataBytes));
            return null;
        }
        try {
            final String devSubTypeValue = (TextUtils.isEmpty(devSubType) ? "0" : devSubType);
            final String devTypeValue = devType.replace("0x", "");
            // Get lua model
            final ResultInfo resultInfo = new ResultInfo();
            final LuaFileInfo luaFileInfo = prepareLuaFile(deviceCategory, devTypeValue, devSubTypeValue, deviceSn, resultInfo);
            final Map<String, Object> result = new HashMap<String, Object>();
            if (luaFileInfo == null) {
                result.put("code", resultInfo.code);
                result.put("message", resultInfo.message);
                result.put("deviceType", devTypeValue);
                result.put("deviceSubType", devSubTypeValue);
            } else {
                Logger.logInfo("ProtocolControlManager", "Found lua file: " + luaFileInfo.fileName);
                try {
                    // Build msg
                    final JSONObject msg = new JSONObject();
                    // The raw bytes reach the script as a hex string under msg.data; this request
                    // carries deviceinfo and msg instead of query or control.
                    msg.put("data", HexUtils.bytesToHex(dataBytes));
                    // Build sdp info
                    final JSONObject deviceinfo = new JSONObject();
                    deviceinfo.put("deviceType", devTypeValue);
                    deviceinfo.put("deviceSubType", devSubTypeValue);
                    final JSONObject sdpInfo = new JSONObject();
                    sdpInfo.put("deviceinfo", deviceinfo);
                    sdpInfo.put("msg", msg);
                    final String dataSdp = sdpInfo.toString();
                    Logger.logInfo("ProtocolControlManager", dataSdp);
                    // Decode sdp
                    final String luaUrl = getLocalLuaDir() + File.separator + luaFileInfo.fileName;
                    // The script's dataToJson must return JSON text holding a status object; text
                    // that is not a JSON object, or lacks status, throws and is reported as code
                    // -2.
                    final String dataStr = engine.dataToJson(luaUrl, dataSdp);
                    // Parse device status
                    Logger.logInfo("ProtocolControlManager", "Decode bytes: " + dataStr);
                    final JSONObject dataInfo = new JSONObject(dataStr);
                    final JSONObject statusJson = dataInfo.getJSONObject("status");
                    final Map<String, Object> deviceStatus = jsonToMap(statusJson);
                    // On success resultInfo still holds its defaults, so the code is 0 and the
                    // message is null.
                    result.put("code", resultInfo.code);
                    result.put("message", resultInfo.message);
                    result.put("device_status", deviceStatus);
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.logError("ProtocolControlManager", "Parse device status protocol failed as exception: " + e.toString());
                    result.put("code", -2);
                    result.put("message", e.getMessage());
                }
            }
            // return result
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // 从本地或云端准备相应的Lua文件
    private synchronized LuaFileInfo prepareLuaFile(final String deviceCategory, final String devType, final String devSubType, final String deviceSn, final ResultInfo resultInfo) {
        // Category and type are upper-cased, so category "ac" with type "b5" gives key T_AC_B5,
        // matching the upper-cased keys that parseLuaFileName builds from file names.
        final String key = String.format("T_%s_%s", deviceCategory.toUpperCase(), devType.toUpperCase());
        Logger.logInfo("Prepare local lua file: " + key);
        // Cache
        LuaFileInfo cacheFileInfo = fileMap.get(key);
        // Local
        final Map<String, LuaFileInfo> localFileMap = listLocalLuaFiles();
        LuaFileInfo localFileInfo = localFileMap.get(key);
        // A cached entry is used only if a local file for the key still exists; otherwise the
        // lookup goes on, so a deleted script is copied or downloaded again. A cache hit skips the
        // cloud check entirely.
        if (cacheFileInfo != null && localFileInfo != null) return cacheFileInfo;
        // Assets
        if (localFileInfo == null) {
            final Map<String, LuaFileInfo> assetFileMap = listAssetLuaFiles();
            final LuaFileInfo assetFileInfo = assetFileMap.get(key);
            if (assetFileInfo != null) {
                final String localLuaUrl = getLocalLuaDir() + File.separator + assetFileInfo.fileName;
                final String assetLuaUrl = TextUtils.isEmpty(assetsDir) ? assetFileInfo.fileName : assetsDir + File.separator + assetFileInfo.fileName;
                // The copy's result is not checked here; the listing below shows whether it
                // worked.
                copyAssetToLocal(assetLuaUrl, localLuaUrl);
            }
        }
        localFileMap.clear();
        // Local files are listed again so that a copy just made from assets is seen.
        final Map<String, LuaFileInfo> newLocalFileMap = listLocalLuaFiles();
        for (final String s : newLocalFileMap.keySet()) {
            Logger.logInfo("Local lua file: " + s + "  " + newLocalFileMap.get(s).fileName);
        }
        localFileInfo = newLocalFileMap.get(key);
        Logger.logInfo("FoundLocalFile: " + localFileInfo);
        // Cloud
        final String localVersion = localFileInfo == null ? "0" : Integer.toString(localFileInfo.version);
        final ApplianceApi api = new ApplianceApi();
        final ApiResponse<ApplianceModelInfo> queryResult
                = api.getLuaProtocol(deviceCategory, "0x" + devType, devSubType, deviceSn, localVersion).execute(null);
        if (queryResult.getResult().isSuccess()) {
            final String downloadUrl = queryResult.getResult().data.url;
            if (downloadUrl != null && (!downloadUrl.isEmpty())) {
                // The download is named from the category as given, the upper-cased type and the
                // cloud's version, e.g. T_AC_B5_7.lua, so listing and parseLuaFileName see it
                // under the same key with version 7.
                final String fileName
                        = String.format("T_%s_%s_%s.lua", deviceCategory, devType.toUpperCase(), queryResult.getResult().data.version);
                final File file = downloadFile(downloadUrl, getLocalLuaDir(), fileName);
                final File cloudFile = new File(getLocalLuaDir(), fileName);
                // A successful download replaces the local choice even if its version is not
                // higher; a failed one removes any partly written file and leaves the earlier
                // local choice in place.
                if (file != null) {
                    localFileInfo = parseLuaFileName(cloudFile.getName());
                } else if (cloudFile.exists()) {
                    final boolean deleteSuccess = cloudFile.delete();
                    if (deleteSuccess) {
                        Logger.logInfo("Delete local temp lua file!");
                    } else {
                        Logger.logInfo("Delete local temp lua file failed!");
                    }
                }
            }
        }
        // Fill file info or error
        if (localFileInfo != null) {
            // Cached under the key parsed from the file name, which equals the key built above.
            fileMap.put(localFileInfo.key, localFileInfo);
        } else {
            resultInfo.code = -3;
            resultInfo.message = "Lua file not found in local!";
        }
        return localFileInfo;
    }

    /**
     * Computes the folder once from the context's files directory and creates it on any call that
     * finds it missing, so callers can write into it at once.
     */
    private String getLocalLuaDir() {
        if (localDir == null || localDir.length() == 0) {
            localDir = contextRef.get().getFilesDir() + File.separator + "lua";
        }
        final File dir = new File(localDir);
        if (!dir.exists()) {
            if (dir.mkdirs()) {
                Logger.logInfo("Local lua folder not exists,create it!");
            }
        }
        return localDir;
    }

    /**
     * Streams the URL's body into savePath in 1 KB chunks, replacing any file of that name, and
     * returns the file; any failure is logged and gives null, possibly after part of the file was
     * written. Without a saveName, the last segment of the URL's path is used.
     */
    private static File downloadFile(final String fileUrl, final String savePath, final String saveName) {
        InputStream io = null;
        OutputStream stream = null;
        try {
            final URL url = new URL(fileUrl);
            final HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            io = conn.getInputStream();
            final String fileName
                    = saveName == null || saveName.length() == 0 ? new File(url.getFile()).getName() : saveName;
            final File saveFile = new File(savePath, fileName);
            if (saveFile.createNewFile()) {
                Logger.logInfo("Create new file success: " + saveFile.getAbsolutePath());
            }
            stream = new FileOutputStream(saveFile);
            byte[] buffer = new byte[1024];
            int byteRead;
            while ((byteRead = io.read(buffer)) > 0) {
                stream.write(buffer, 0, byteRead);
            }
            stream.flush();
            return saveFile;
        } catch (Exception e) {
            Logger.logError("ProtocolControlManager", "Download file to local failed: " + e.toString());
        } finally {
            if (io != null) {
                try {
                    io.close();
                } catch (IOException e) {
                    Logger.logError("ProtocolControlManager", e.toString());
                }
            }
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    Logger.logError("ProtocolControlManager", e.toString());
                }
            }
        }
        return null;
    }

    /**
     * Copies one asset to the given local path in the same way, overwriting an existing file;
     * returns true only when the whole stream was written.
     */
    private boolean copyAssetToLocal(final String assetUrl, final String localUrl) {
        boolean result = false;
        InputStream io = null;
        OutputStream stream = null;
        try {
            io = contextRef.get().getAssets().open(assetUrl);
            final File saveFile = new File(localUrl);
            if (saveFile.createNewFile()) {
                Logger.logInfo("Create new local lua file!");
            }
            stream = new FileOutputStream(localUrl);
            byte[] buffer = new byte[1024];
            int byteRead;
            while ((byteRead = io.read(buffer)) > 0) {
                stream.write(buffer, 0, byteRead);
            }
            stream.flush();
            result = true;
        }
        catch (Exception e) {
            Logger.logError("ProtocolControlManager", "Copy assets file to local failed: " + e.toString());
        }
        finally {
            if (io != null) {
                try {
                    io.close();
                } catch (IOException e) {
                    Logger.logError("ProtocolControlManager", e.toString());
                }
            }
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    Logger.logError("ProtocolControlManager", e.toString());
                }
            }
        }
        return result;
    }

    /**
     * Keeps names starting with T and ending in .lua, ignoring case, that parseLuaFileName
     * accepts; for each key the highest version wins, so T_AC_B5_2.lua and T_AC_B5_3.lua give one
     * entry with version 3. A listing error gives an empty map.
     */
    private Map<String, LuaFileInfo> listAssetLuaFiles() {
        Map<String, LuaFileInfo> result = new HashMap<String, LuaFileInfo>();
        try {
            assetsDir = assetsDir == null ? "" : assetsDir;
            final String[] files = contextRef.get().getAssets().list(assetsDir);
            if (files != null && files.length > 0) {
                for (final String file : files) {
                    final String fileName = file.toUpperCase();
                    if (fileName.endsWith(".LUA") && fileName.startsWith("T")) {
                        final LuaFileInfo luaFileInfo = parseLuaFileName(file);
                        if (luaFileInfo != null) {
                            final LuaFileInfo existFileInfo = result.get(luaFileInfo.key);
                            if (existFileInfo == null || existFileInfo.version < luaFileInfo.version) {
                                result.put(luaFileInfo.key, luaFileInfo);
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            Logger.logError("ProtocolControlManager", e.toString());
        }
        return result;
    }

    /**
     * Same filter and highest-version rule as listAssetLuaFiles, applied to the local folder;
     * older versions stay on disk but are never chosen.
     */
    private Map<String, LuaFileInfo> listLocalLuaFiles() {
        Map<String, LuaFileInfo> result = new HashMap<String, LuaFileInfo>();
        try {
            final File file = new File(getLocalLuaDir());
            final String[] files = file.list(new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    final String fileName = name.toUpperCase();
                    return fileName.endsWith(".LUA") && fileName.startsWith("T");
                }
            });
            if (files != null && files.length > 0) {
                for (final String f : files) {
                    final LuaFileInfo luaFileInfo = parseLuaFileName(f);
                    if (luaFileInfo != null) {
                        final LuaFileInfo existFileInfo = result.get(luaFileInfo.key);
                        if (existFileInfo == null || existFileInfo.version < luaFileInfo.version) {
                            result.put(luaFileInfo.key, luaFileInfo);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.logError("ProtocolControlManager", e.toString());
        }
        return result;
    }

    /**
     * Expects exactly four underscore-separated parts before a four-character extension, the last
     * being an integer version; the key is everything before the last underscore, upper-cased. Any
     * other shape, a non-numeric version or a name shorter than four characters gives null and a
     * log line.
     */
    private LuaFileInfo parseLuaFileName(final String fileName) {
        try {
            final String temp = fileName.substring(0, fileName.length() - 4);
            final String[] arr = temp.split("_");
            if (arr.length == 4) {
                final LuaFileInfo luaFileInfo = new LuaFileInfo();
                luaFileInfo.fileName = fileName;
                luaFileInfo.key = fileName.substring(0, fileName.lastIndexOf("_")).toUpperCase();
                luaFileInfo.deviceType = arr[1];
                luaFileInfo.deviceSubType = arr[2];
                luaFileInfo.version = Integer.parseInt(arr[3]);
                return luaFileInfo;
            }
        }
        catch (Exception e) {
            Logger.logError("ProtocolControlManager", e.toString());
        }
        Logger.logError("Lua file name illegal: " + fileName);
        return null;
    }

    /**
     * Copies only the top-level entries; nested values keep their org.json types, such as
     * JSONObject or JSONArray.
     */
    private static Map<String, Object> jsonToMap(final JSONObject json) throws JSONException {
        final Iterator<String> keys = json.keys();
        final Map<String, Object> map = new HashMap<String, Object>();
        while (keys.hasNext()) {
            final String key = keys.next();
            final Object value = json.get(key);
            map.put(key, value);
        }
        return map;
    }

    /**
     * Builds a flat JSON object of string values; a null map throws NullPointerException.
     */
    private static JSONObject mapToJson(final Map<String, String> map) throws JSONException {
        final JSONObject json = new JSONObject();
        for (final String key : map.keySet()) {
            json.put(key, map.get(key));
        }
        return json;
    }

    /**
     * Carries a failure code and message out of prepareLuaFile; the defaults 0 and null mean
     * success.
     */
    final class ResultInfo {
        public int code = 0;
        public String message = null;
    }

    /**
     * Describes one script file as parsed from its name; key groups the versions of one script.
     */
    final class LuaFileInfo {
        public String key;
        public String fileName;
        public String deviceType;
        public String deviceSubType;
        public int version;
    }
}
