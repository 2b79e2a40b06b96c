package com.dranofen.mobi360.picasso;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

/**
 * Picasso handler that serves installed apps' icons for "app-icon:" URIs built by buildIconUri.
 */
public class AppIconRequestHandler extends RequestHandler {
    private PackageManager packageManager;

    public AppIconRequestHandler(Context context) {
        packageManager = context.getPackageManager();
    }

    /**
     * Build a {@link Uri} for an installed package, so we can load the app icon from Picasso.
     *
     * @param packageName Name of the package
     * @return The Uri, in the format "app-icon:packageName"
     */
    public static Uri buildIconUri(String packageName) {
        return Uri.fromParts("app-icon", packageName, null);
    }

    @Override
    public boolean canHandleRequest(Request data) {
        return ("app-icon".equals(data.uri.getScheme()));
    }

    @Override
    public Result load(Request request, int networkPolicy) {
        // The scheme-specific part is the package name, e.g. "app-icon:com.example.app" gives
        // "com.example.app".
        String packageName = request.uri.getSchemeSpecificPart();

        try {
            Drawable drawable = packageManager.getApplicationIcon(packageName);

            Bitmap bitmap;
            if (drawable instanceof BitmapDrawable) {
                bitmap = ((BitmapDrawable) drawable).getBitmap();
            } else {
                // Adaptive and vector icons are drawn into a bitmap of their own size.
                bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                        Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                drawable.draw(canvas);
            }

            return new Result(bitmap, Picasso.LoadedFrom.DISK);
        } catch (PackageManager.NameNotFoundException e) {
            // A package that is not installed gives a null result instead of an exception.
            return null;
        }
    }
}
