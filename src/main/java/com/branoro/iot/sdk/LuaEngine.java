/*
 * Runs the jsonToData and dataToJson functions of encrypted Lua scripts: each script path is read,
 * decrypted with the key given at construction and loaded into its own native LuaState, which is
 * cached and reused for later calls on that path. The public calls share the engine's lock, so one
 * script call runs at a time and no state's stack is used by two threads at once.
 */
package com.branoro.iot.sdk;

import com.branoro.iot.sdk.access.protocol.lua.LuaState;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;

public final class LuaEngine {
    private final String luaKey;
    /**
     * Keyed by full script path; a script file with a different name gets its own entry, and
     * states for older paths stay in the map.
     */
    private final ConcurrentHashMap<String, LuaState> states = new ConcurrentHashMap<String, LuaState>();

    public LuaEngine(final String luaKey) {
        this.luaKey = luaKey;
    }

    public final synchronized String jsonToData(final String luaUrl, final String json) {
        // 返回数据
        String dataStr = null;
        // 获取虚拟机
        final LuaState state = getState(luaUrl);
        // The function is pushed, then its one argument, and pcall runs it; the result is read
        // from the top of the stack and popped so the cached state starts clean next time. Failure
        // returns null.
        if (state != null) {
            // 函数名
            final String func = "jsonToData";
            // 压入虚拟机栈
            state.getGlobal(func);
            // 压入JSON
            state.pushString(json);
            // 执行函数
            if (state.pcall()) {
                // 获取结果
                dataStr = state.getString(-1);
                // 清除结果
                state.pop();
            } else {
                state.getError();
            }
        }
        else {
            Logger.logError("Lua state is null!");
        }
        return dataStr;
    }

    /**
     * Same sequence as jsonToData but calls dataToJson; it logs nothing when no state can be made.
     */
    public final synchronized String dataToJson(final String luaUrl, final String dataStr) {
        // 返回数据
        String jsonStr = null;
        // 获取虚拟机
        final LuaState state = getState(luaUrl);
        if (state != null) {
            // 函数名
            final String func = "dataToJson";
            // 压入虚拟机栈
            state.getGlobal(func);
            // 压入数据字符串
            state.pushString(dataStr);
            // 执行函数
            if (state.pcall()) {
                // 获取结果
                jsonStr = state.getString(-1);
                // 清除结果
                state.pop();
            } else {
                // Error
                state.getError();
            }
        }
        return jsonStr;
    }

    /**
     * Builds a state only on a cache miss: an empty file, a failed decryption or a non-zero result
     * from running the script each return null without caching, so the next call tries the file
     * again.
     */
    private synchronized LuaState getState(final String luaUrl) {
        LuaState state = states.get(luaUrl);
        if (state == null && luaUrl != null) {
            boolean hasError = false;
            String error = null;

            state = new LuaState();
            final String data = readFile(luaUrl);
            if (data != null && data.length() > 0) {
                final String script = CryptoUtils.decryptAes(data, luaKey);
                if (script != null && script.length() > 0) {
                    // 打开虚拟机并加载脚本
                    state.handle = state.nativeLuaOpen();
                    state.nativeOpenlibs(state.handle);
                    hasError = state.nativeDoString(state.handle, script) != 0;
                    if (hasError) {
                        error = "Lua file init with data failed!";
                    }
                } else {
                    hasError = true;
                    error = "Lua file decode failed!";
                }
            } else {
                hasError = true;
                error = "Lua file is empty!";
            }
            if (!hasError) {
                states.put(luaUrl, state);
            } else {
                Logger.logError(error);
                return null;
            }
        }
        return state;
    }

    /**
     * Joins the file's lines with their line breaks dropped; returns null if the path is null or
     * reading fails.
     */
    private static String readFile(final String file) {
        if (file != null) {
            BufferedReader reader = null;
            try {
                final File lua = new File(file);
                final StringBuilder builder = new StringBuilder();
                reader = new BufferedReader(new FileReader(lua));
                String line = reader.readLine();
                while (line != null) {
                    builder.append(line);
                    line = reader.readLine();
                }
                return builder.toString();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return null;
    }
}
