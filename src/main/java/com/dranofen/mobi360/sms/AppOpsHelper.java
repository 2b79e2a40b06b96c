/*
 * Reads and sets the app-ops mode of a fixed op for this app's own uid and package, calling
 * AppOpsManager's checkOp and setMode through reflection. The public pair wraps the private
 * reflective helpers, which return null or false when the method lookup or call fails. Below
 * KitKat no call is made and both public methods report true.
 */
package com.dranofen.mobi360.sms;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.dranofen.mobi360.util.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class AppOpsHelper {

    // op 15 is OP_WRITE_SMS
    public static boolean isWriteSmsAllowed(Context context){
        // Defaults to true so that below KitKat, where no call is made, the op counts as allowed.
        boolean res = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            Object retval = checkOp(context, 15, getUid(context));
            Logger.debug("Check OP_WRITE_SMS op, res: " + retval);
            // A null from checkOp means the reflective call failed and yields false; otherwise
            // only MODE_ALLOWED counts as allowed.
            res = retval instanceof Integer ? ((Integer)retval).intValue() == AppOpsManager.MODE_ALLOWED : false;
        }
        return res;
    }

    public static boolean setWriteSmsAllowed(Context context, boolean allow){
        int retval = 1;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            // Denying uses MODE_IGNORED; the result is true only if setMode was invoked without
            // throwing.
            retval = setOpMode(context, 15, getUid(context), allow ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_IGNORED) ? 1 : 0;
        }
        return retval != 0;
    }

    private static Object checkOp(Context context, int op, int uid) {
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Object retval = null;
            AppOpsManager appOps = (AppOpsManager)context.getSystemService(Context.APP_OPS_SERVICE);
            Class<?> appOpsKlass = appOps.getClass();
            Method method;
            try {
                // Looked up by name and the (int, int, String) signature; the int result comes
                // back boxed as an Integer.
                method = appOpsKlass.getMethod("checkOp", Integer.TYPE, Integer.TYPE, String.class);
                retval = method.invoke(appOps, op, uid, context.getPackageName());
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }

           return retval;
        } else {
            return null;
        }
    }

    private static boolean setOpMode(Context context, int op, int uid, int mode){
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            AppOpsManager appOps = (AppOpsManager)context.getSystemService(Context.APP_OPS_SERVICE);
            Class<?> appOpsKlass = appOps.getClass();
            Method method;
            try {
                method = appOpsKlass.getMethod("setMode", Integer.TYPE, Integer.TYPE, String.class, Integer.TYPE);
                // The method returns nothing, so reaching the next line is the only success
                // signal.
                method.invoke(appOps, op, uid, context.getPackageName(), mode);
                return true;
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }

            return false;
        } else {
            return true;
        }
    }

    private static int getUid(Context context) {
        int uid = 0;
        try {
            // If the package lookup fails, uid stays 0 and is still passed to the op calls.
            uid = context.getPackageManager().getApplicationInfo(context.getPackageName(), 1).uid;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return uid;
    }
}
