package com.dranofen.mobi360.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

public class ApkInfoLoader {
    
	public static class ApkInfo {
		private Drawable icon;
		private String label;
		
		public Drawable getIcon() {
			return icon;
		}
		
		public void setIcon(Drawable icon) {
			this.icon = icon;
		}
		
		public String getLabel() {
			return label;
		}
		
		public void setLabel(String label) {
			this.label = label;
		}
	}
	
	/**
	 * Returns the archive's label and icon, or null when the package manager cannot parse the file
	 * at path. The file is read in place and nothing is installed.
	 */
	public static ApkInfo load(String path, Context context) {
		ApkInfo result = new ApkInfo();
		PackageInfo apkPackageInfo = null;
    	final PackageManager pm = context.getPackageManager();
    	apkPackageInfo = pm.getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES);
        if (apkPackageInfo != null) {
        	// Point the application info at the archive so label and icon can be loaded from it
        	final ApplicationInfo appInfo = apkPackageInfo.applicationInfo;
        	appInfo.sourceDir = path;
        	appInfo.publicSourceDir = path;
        	result.setLabel(apkPackageInfo.applicationInfo.loadLabel(pm).toString());
        	result.setIcon(apkPackageInfo.applicationInfo.loadIcon(pm));
        } else {
        	// A null result means the file is not a readable package archive.
        	result = null;
        }
        return result;
    }
}
