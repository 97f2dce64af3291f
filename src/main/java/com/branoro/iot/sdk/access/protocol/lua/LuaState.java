/*
 * Setup takes three calls in order: nativeLuaOpen makes Globals that can compile source,
 * nativeOpenlibs loads the standard libraries into them, and nativeDoString runs the script.
 * handle must then be assigned before getGlobal reads from it. Failures never escape as exceptions
 * from nativeDoString or pcall; the LuaError message is kept for getError, and the methods return
 * 1 or false.
 */
package com.branoro.iot.sdk.access.protocol.lua;

import com.branoro.iot.sdk.Logger;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LoadState;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.compiler.LuaC;
import org.luaj.vm2.lib.Bit32Lib;
import org.luaj.vm2.lib.CoroutineLib;
import org.luaj.vm2.lib.PackageLib;
import org.luaj.vm2.lib.StringLib;
import org.luaj.vm2.lib.TableLib;
import org.luaj.vm2.lib.jse.JseBaseLib;
import org.luaj.vm2.lib.jse.JseMathLib;
import org.luaj.vm2.lib.jse.JseOsLib;

import java.util.ArrayList;
import java.util.List;

/**
 * One Lua virtual machine for an appliance codec script, with the members LuaEngine calls. The
 * work is done by LuaJ (Lua 5.2 on the JVM) in place of a native Lua library. A small value
 * stack carries the call protocol: getGlobal pushes a function, pushString its arguments, pcall
 * calls the function last fetched and leaves its results (or the error message) on the stack.
 */
public final class LuaState {
    public Globals handle;
    private final List<LuaValue> stack = new ArrayList<LuaValue>();
    /**
     * Index in stack of the function getGlobal last pushed. pcall takes everything from there up
     * as one call, so a second getGlobal before pcall moves the pending call's start.
     */
    private int callBase;
    private String error;

    public Globals nativeLuaOpen() {
        final Globals globals = new Globals();
        LoadState.install(globals);
        LuaC.install(globals);
        return globals;
    }

    public void nativeOpenlibs(Globals globals) {
        globals.load(new JseBaseLib());
        globals.load(new PackageLib());
        globals.load(new Bit32Lib());
        globals.load(new TableLib());
        globals.load(new StringLib());
        globals.load(new CoroutineLib());
        globals.load(new JseMathLib());
        globals.load(new JseOsLib());
    }

    /**
     * Runs the script text; 0 on success, 1 with the error kept for getError.
     */
    public int nativeDoString(Globals globals, String script) {
        try {
            globals.load(script, "script").call();
            return 0;
        } catch (LuaError e) {
            error = e.getMessage();
            return 1;
        }
    }

    public void getGlobal(String name) {
        callBase = stack.size();
        stack.add(handle.get(name));
    }

    public void pushString(String value) {
        stack.add(LuaValue.valueOf(value));
    }

    public boolean pcall() {
        // Example: after getGlobal("decode") and pushString("a"), the stack ends in [decode, "a"].
        // Both are removed, and decode's results are pushed in order, so a function returning x, y
        // leaves y at -1 and x at -2.
        final List<LuaValue> call = stack.subList(callBase, stack.size());
        // If the call range is empty, this throws IndexOutOfBoundsException outside the LuaError
        // catch.
        final LuaValue function = call.get(0);
        final LuaValue[] args = call.subList(1, call.size()).toArray(new LuaValue[0]);
        // Clearing the sub-list removes the function and its arguments from the stack itself,
        // because subList is a view.
        call.clear();
        try {
            final Varargs results = function.invoke(LuaValue.varargsOf(args));
            for (int i = 1; i <= results.narg(); i++) {
                stack.add(results.arg(i));
            }
            return true;
        } catch (LuaError e) {
            error = e.getMessage();
            // On failure the message is pushed as well, where getError can find it and drop it.
            stack.add(LuaValue.valueOf(error));
            return false;
        }
    }

    /**
     * The value at a negative (from the top) or positive (from the bottom, 1-based) index as text;
     * null for nil or an index off the stack.
     */
    public String getString(int index) {
        // With three values on the stack, -1 and 3 both give the top, -3 and 1 the bottom, and 0
        // or 4 give null.
        final int i = index < 0 ? stack.size() + index : index - 1;
        if (i < 0 || i >= stack.size() || stack.get(i).isnil()) {
            return null;
        }
        return stack.get(i).tojstring();
    }

    public void pop() {
        if (!stack.isEmpty()) {
            stack.remove(stack.size() - 1);
        }
    }

    /**
     * Logs and returns the last error, and drops the error message pcall left on the stack.
     */
    public String getError() {
        Logger.logError("LuaState", String.valueOf(error));
        // The top is dropped only when its text equals the error, so results of a successful pcall
        // pushed after an earlier failure stay.
        if (!stack.isEmpty() && error != null && error.equals(getString(-1))) {
            pop();
        }
        return error;
    }
}
