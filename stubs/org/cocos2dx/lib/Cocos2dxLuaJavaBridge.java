/*
 * Stand-in for the Cocos2d-x Lua bridge. There is no Lua VM here: each call is logged with its
 * function id and value (tag "Cocos2dxLuaJavaBridge").
 */
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxLuaJavaBridge {
    public static int callLuaFunctionWithString(int luaFunctionId, String value) {
        Log.i("Cocos2dxLuaJavaBridge", luaFunctionId + ":" + value);
        return 0;
    }
}
