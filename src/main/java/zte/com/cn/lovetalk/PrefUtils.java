/*
 * Stores and reads boolean and int settings in one private SharedPreferences file named "setting".
 * Every method reopens that file by name, so values written by the setters are seen by the getters
 * anywhere in the app.
 */
package zte.com.cn.lovetalk;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 存取数据到SharedPreferences工具类
 */
public class PrefUtils
{
    /**
     * 向SharedPreferences中写入boolean型数据
     */
    public static void setBoolean(Context ctx, String key, boolean value)
    {
        // All keys share the "setting" file opened in private mode.
        SharedPreferences setting = ctx.getSharedPreferences("setting", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = setting.edit();
        editor.putBoolean(key, value);
        // commit applies the change before returning, so a getBoolean right afterwards, as
        // updateEnableState does, already sees the new value.
        editor.commit();
    }

    /**
     * 获取SharedPreferences中保存的boolean型参数
     */
    public static boolean getBoolean(Context ctx, String key, boolean defValue)
    {
        return ctx.getSharedPreferences("setting", Context.MODE_PRIVATE).getBoolean(key, defValue);
    }

    /**
     * 向SharedPreferences中写入int型数据
     */
    public static void setInt(Context ctx, String key, int value)
    {
        SharedPreferences setting = ctx.getSharedPreferences("setting", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = setting.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    /**
     * 获取SharedPreferences中保存的int型参数
     */
    public static int getInt(Context ctx, String key, int defValue)
    {
        // Returns defValue when the key was never written; this is how the speed and volume
        // defaults of 65 and 55 reach callers.
        return ctx.getSharedPreferences("setting", Context.MODE_PRIVATE).getInt(key, defValue);
    }

}
