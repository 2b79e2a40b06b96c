/*
 * Static helpers for an Android app, with no shared state. They create and resolve folders under
 * external storage, read Wi-Fi and interface addresses, and format sizes, durations, dates and
 * traffic as text. They also find mounted SD card volumes, copy files, Base64-encode text and
 * check that a path taken from a download URL stays inside the app data folder. getAppStorageDir
 * is the base for the sub and nested folder helpers. getAppDataDirPath and
 * getFilePathFromDownloadUrl feed createAppDirs, which checks its target through isInsideDir.
 */
package com.dranofen.mobi360.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Base64;

import com.mobitool.mobi360.R;
import com.dranofen.mobi360.AppController;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.TimeZone;

public class StorageUtils {

	/**
	 * Returns primary external storage while it is mounted; otherwise falls back to the system
	 * download cache directory, so callers always get a directory even with no card present.
	 */
	public static File getStorageRoot() {
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			return Environment.getExternalStorageDirectory();
		} else {
			return Environment.getDownloadCacheDirectory();
		}
	}

	/**
	 * The folder is returned even when mkdirs fails, so callers must not assume it exists. The
	 * result only logs the outcome.
	 */
	public static File getAppStorageDir() {
		File appStorageDir = new File(getStorageRoot(),
				"Mobi360");
		if (!appStorageDir.exists()) {
			Logger.info("App storage folder is not exist. Create it now");
			boolean result = appStorageDir.mkdirs();
			if (result) {
				Logger.info("App storage folder create succeeeded.");
			} else {
				Logger.info("App storage folder create failed.");
			}
		} else {
			Logger.info("App storage folder is existing. No need to create it");
		}

		return appStorageDir;
	}

	/**
	 * Goes through getAppStorageDir first, so the parent folder is created if needed; mkdirs would
	 * create it anyway. Like the parent helper, it returns the File whether or not creation
	 * succeeded.
	 */
	public static File getSubStorageDir(String subFolderName) {
		File appStorageDir = getAppStorageDir();

		File subStorageDir = new File(appStorageDir, subFolderName);
		if (!subStorageDir.exists()) {
			Logger.info("App sub storage folder: " + subFolderName
					+ " is not exist. Create it now");
			boolean result = subStorageDir.mkdirs();
			if (result) {
				Logger.info("App sub storage folder: " + subFolderName
						+ " create succeeeded.");
			} else {
				Logger.info("App sub storage folder: " + subFolderName
						+ " create failed.");
			}
		} else {
			Logger.info("App sub storage folder: " + subFolderName
					+ " is existing. No need to create it");
		}

		return subStorageDir;
	}
	
	/**
	 * Builds appDir/nestedFolder/subFolderName, or just appDir/nestedFolder when subFolderName is
	 * null or empty. Only the last path segment appears in the log messages.
	 */
	public static File getNestedStorageDir(String nestedFolder, String subFolderName) {
		File appStorageDir = getAppStorageDir();
		
		String nestedAppStorageDirPath;
		if (!TextUtils.isEmpty(subFolderName)) {
			nestedAppStorageDirPath = appStorageDir.getAbsolutePath() + File.separator + nestedFolder + File.separator + subFolderName;
		} else {
			nestedAppStorageDirPath = appStorageDir.getAbsolutePath() + File.separator + nestedFolder;
		}
		
		File nestedAppStorageDir = new File(nestedAppStorageDirPath);
		if (!nestedAppStorageDir.exists()) {
			Logger.info("App sub storage folder: " + nestedAppStorageDir.getName()
					+ " is not exist. Create it now");
			boolean result = nestedAppStorageDir.mkdirs();
			if (result) {
				Logger.info("App sub storage folder: " + nestedAppStorageDir.getName()
						+ " create succeeded.");
			} else {
				Logger.info("App sub storage folder: " + nestedAppStorageDir.getName()
						+ " create failed.");
			}
		} else {
			Logger.info("App sub storage folder: " + nestedAppStorageDir.getName()
					+ " is existing. No need to create it");
		}
		
		return nestedAppStorageDir;
	}

	/**
	 * Lowercases the whole string before raising the first character, so "hELLO wORLD" becomes
	 * "Hello world". An empty string comes back unchanged, and null throws.
	 */
	public static String capitalize(String s) {
		s = s.toLowerCase();
		char[] arr = s.toCharArray();
		if (arr.length >= 1) {
			return Character.toUpperCase(arr[0]) + s.substring(1);
		}
		return s;
	}

	public static String getGatewayAddress(Context context) {
		WifiManager wm = (WifiManager) context.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		if (wm.getDhcpInfo() == null) {
			return null;
		}

		return ((wm.getDhcpInfo().serverAddress & 0xFF) + "."
				+ ((wm.getDhcpInfo().serverAddress >> 8) & 0xFF) + "."
				+ ((wm.getDhcpInfo().serverAddress >> 16) & 0xFF) + "." + ((wm
				.getDhcpInfo().serverAddress >> 24) & 0xFF));
	}

	/**
	 * Same byte unpacking as getGatewayAddress, applied to this device's DHCP-assigned address
	 * instead of the server's.
	 */
	public static String getWifiIpAddress(Context context) {
		WifiManager wm = (WifiManager) context.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		if (wm.getDhcpInfo() == null) {
			return null;
		}

		return ((wm.getDhcpInfo().ipAddress & 0xFF) + "."
				+ ((wm.getDhcpInfo().ipAddress >> 8) & 0xFF) + "."
				+ ((wm.getDhcpInfo().ipAddress >> 16) & 0xFF) + "." + ((wm
				.getDhcpInfo().ipAddress >> 24) & 0xFF));
	}

	/**
	 * Walks every interface and address, keeping only non-loopback, non-link-local addresses on
	 * interfaces whose display name contains wlan0, eth0 or ap0. A later match overwrites an
	 * earlier one, so the last one found wins. It returns null when nothing matches or enumeration
	 * throws.
	 */
	public static String getLocalIpAddress(Context context) {
		String localIp = null;
		try {
			Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces();
			while (en.hasMoreElements()) {
				NetworkInterface intf = en.nextElement();
				Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
				while (enumIpAddr.hasMoreElements()) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					Logger.debug("Found network interface, name: "
							+ intf.getDisplayName() + ", addr: "
							+ inetAddress.getHostAddress() + ", isLoopback? "
							+ inetAddress.isLoopbackAddress()
							+ ", isLinkLocal? "
							+ inetAddress.isLinkLocalAddress());
					if (!inetAddress.isLoopbackAddress()
							&& !inetAddress.isLinkLocalAddress()) {
						if (intf.getDisplayName().contains("wlan0")
								|| intf.getDisplayName().contains("eth0")
								|| intf.getDisplayName().contains("ap0")) {
							localIp = inetAddress.getHostAddress();
						}
					}
				}
			}
		} catch (SocketException ex) {
			Logger.error(ex.toString());
		}

		return localIp;
	}

	/**
	 * Splits whole seconds into hours, minutes and seconds. For example, 3725000 ms is 3725 s,
	 * giving 01:02:05. Hours are not wrapped at 24, and any sub-second remainder is dropped.
	 */
	public static String formatDuration(long millis) {
		long totalSeconds = millis / 1000;
		int seconds = (int) totalSeconds % 60;
		int hours = (int) (totalSeconds / 3600);
		int minutes = (int) totalSeconds / 60 - (hours * 60);

		return String.format("%02d:%02d:%02d", hours, minutes, seconds);
	}

	/**
	 * Picks the largest binary unit the size reaches, so 1536 gives "1.50 KB" and 500 gives "500
	 * B". Negative sizes print as "0 B". String.format uses the default locale, so the decimal
	 * separator can be a comma.
	 */
	public static String formatFileSize(long size) {
		String sizeStr = "";
		String unit = "";

		if (size >= 1024 * 1024 * 1024) {
			// G
			sizeStr = String
					.format("%.2f", (double) size / (1024 * 1024 * 1024));
			unit = "GB";
		} else if (size >= 1024 * 1024) {
			// M
			sizeStr = String.format("%.2f", (double) size / (1024 * 1024));
			unit = "MB";
		} else if (size >= 1024) {
			// K
			sizeStr = String.format("%.2f", (double) size / 1024);
			unit = "KB";
		} else if (size >= 0) {
			// B
			sizeStr = String.valueOf(size);
			unit = "B";
		} else {
			sizeStr = "0";
			unit = "B";
		}

		return sizeStr + " " + unit;
	}
	
	/**
	 * Converts to the requested unit, matched case-insensitively, without appending the unit text.
	 * For example, 1536 with "kb" gives "1.50". Any other unit gives "0", and a null unit throws.
	 */
	public static String formatSizeInUnit(long size, String unit) {
		String sizeStr = "";

		if (unit.equalsIgnoreCase("GB")) {
			// G
			sizeStr = String
					.format("%.2f", (double) size / (1024 * 1024 * 1024));
		}else if (unit.equalsIgnoreCase("MB")) {
			// M
			sizeStr = String.format("%.2f", (double) size / (1024 * 1024));
		}else if (unit.equalsIgnoreCase("KB")) {
			// K
			sizeStr = String.format("%.2f", (double) size / 1024);
		}else if (unit.equalsIgnoreCase("B")) {
			// B
			sizeStr = String.valueOf(size);
		} else{
			sizeStr = "0";
		}

		return sizeStr ;
	}

	/**
	 * True when the package carries FLAG_SYSTEM, meaning it ships in the system image, including
	 * updated system apps.
	 */
	public static boolean isSystemApp(ApplicationInfo info) {
		return (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
	}

	/**
	 * A new SimpleDateFormat is built on each call and set to the device's default time zone. An
	 * invalid pattern throws IllegalArgumentException.
	 */
	public static String formatDate(long timeInLong, String format) {
		Date date = new Date(timeInLong);
		TimeZone curTimeZone = TimeZone.getDefault();
		SimpleDateFormat formatter = new SimpleDateFormat(format);
		formatter.setTimeZone(curTimeZone);
		return formatter.format(date);
	}

	/**
	 * Copies the content of srcFile into dstFile.
	 */
	public static void copyFile(File dstFile, File srcFile) throws IOException {
		int read = 0;
		// A missing source throws before the try. An error during the copy is printed and thrown
		// on, so a partial destination is never taken for a finished copy.
		FileInputStream inputStream = new FileInputStream(srcFile);
		FileOutputStream outputStream = null;
		try {
			// Reads in 8096-byte chunks. read returns -1 only at end of stream, so a zero-length
			// read does not end the loop.
			byte[] buffer = new byte[8096];
			outputStream = new FileOutputStream(dstFile);
			while ((read = inputStream.read(buffer)) > -1) {
				outputStream.write(buffer, 0, read);
			}
			inputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (outputStream != null) {
				outputStream.close();
			}
		}
	}
	
	/**
	 * Wraps the path in double quotes unless it already starts and ends with one. A single quote
	 * character alone counts as already quoted. A null path becomes the text "null" inside quotes.
	 */
	public static String addQuotes(String path) {
		if (path != null
				&& (path.indexOf("\"") == 0 && path.lastIndexOf("\"") == (path
						.length() - 1))) {
			return path;
		}

		return "\"" + path + "\"";
	}

	/**
	 * Inverse of addQuotes: strips one surrounding pair only when the first and last characters
	 * are both quotes. A one-character string of just a quote reaches substring(1, 0) and throws.
	 */
	public static String removeQuotes(String path) {
		if (path != null && path.indexOf("\"") == 0
				&& path.lastIndexOf("\"") == (path.length() - 1)) {
			return path.substring(1, path.length() - 1);
		}

		return path;
	}
	
	public static float dpToPx(Context context, float dp) {
		float density = context.getResources().getDisplayMetrics().density;
		// Rounds to the nearest whole pixel, then returns it widened back to float. For example,
		// density 2.0 and 10.3 dp give 21.1, which becomes 21.
		return (int) (density * dp + 0.5f);
	}

	/**
	 * 获取外置sdcard路径
	 */
	public static Map<String, File> getStorageVolumes() {

		// Result keys are "sdCard" for the first distinct volume, "externalSdCard" for the second,
		// then "sdCard_" plus the current map size. The third volume is therefore "sdCard_2".
		Map<String, File> out = new HashMap<String, File>(10);

		List<String> dev_mount = new ArrayList<String>(10);
		List<String> vold_fstab = new ArrayList<String>(10);

		// 从/proc/mounts中读取挂载点
		try {
			File proc_mounts = new File("/proc/mounts");
			if (proc_mounts.exists()) {
				Scanner scanner = new Scanner(proc_mounts);
				while (scanner.hasNext()) {
					String line = scanner.nextLine();
					// /proc/mounts中以/dev/block/vold/开头的行就是sdcard的挂载点
					if (line.startsWith("/dev/block/vold/")) {
						String[] fields = line.split(" ");
						// /proc/mounts lines are space-separated as device, mount point, type and
						// so on, so field 1 is the mount point.
						String path = fields[1];
						dev_mount.add(path);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// 从/system/etc/vold.fstab中读取挂载点
		try {
			File vold_fstab_file = new File("/system/etc/vold.fstab");
			if (vold_fstab_file.exists()) {
				Scanner scanner = new Scanner(vold_fstab_file);
				while (scanner.hasNext()) {
					String line = scanner.nextLine();
					// /system/etc/vold.fstab中该行以dev_mount开头的行即为sdcard挂载点
					if (line.startsWith("dev_mount")) {
						String[] fields = line.split(" ");
						// In a vold.fstab dev_mount line, field 2 is the mount point. Any ":"
						// suffix is cut so it can match /proc/mounts entries.
						String path = fields[2];
						if (path.contains(":")) {
							path = path.substring(0, path.indexOf(":"));
						}

						vold_fstab.add(path);

					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// 从这两个挂载点信息中共同获取sdcard挂载点
		for (int i = 0; i < dev_mount.size(); i++) {
			if (!vold_fstab.contains(dev_mount.get(i))) {
				// Keeps only mount points listed in both sources. The index steps back after each
				// removal so the element shifted into position i is still checked.
				dev_mount.remove(i);
				i--;
			}
		}
		vold_fstab.clear();

		// 如果存在有符合条件的sdcard挂载点
		if (!dev_mount.isEmpty()) {
			List<String> seenFingerprints = new ArrayList<String>(10);

			for (String tempPath : dev_mount) {
				File tempFile = new File(tempPath);
				// 如果这个sdcard挂载点确实存在并且是文件夹
				if (tempFile.exists() && tempFile.isDirectory()) {
					// 获取该挂载点下文件列表
					File[] fs = tempFile.listFiles();
					// The fingerprint lists each child's name hash and length. Two mount points
					// exposing the same content produce the same text, and only the first is kept.
					// An empty or unreadable folder gives "[]", so two such mounts collapse into
					// one.
					String hashStr = "[";

					// 遍历挂载点下所有文件与文件夹，以文件夹名HASH值：文件夹大小
					// 作为唯一标识来判断挂载点是不是同一个
					if (fs != null) {
						for (File f : fs) {
							String name = f.getName();
							int hash = name.hashCode();
							long length = f.length();
							hashStr += hash + ":" + length + ", ";
						}
					}

					hashStr += "]";

					if (!seenFingerprints.contains(hashStr)) {
						// 设置键、值内容
						String key;
						if (out.size() == 0) {
							key = "sdCard";
						} else if (out.size() == 1) {
							key = "externalSdCard";
						} else {
							key = "sdCard_" + out.size();
						}

						seenFingerprints.add(hashStr);
						out.put(key, tempFile);
					}
				}
			}

			dev_mount.clear();
		}

		if (out.isEmpty()) {
			// 如果都没找到,就放一个默认值
			out.put("sdCard", Environment.getExternalStorageDirectory());
		}

		return out;
	}
	
	public static String formatTraffic(long traffic) {
		String trafficTv = AppController.instance.getString(R.string.traffic_tv);
		// Truncates to whole megabytes first, then divides by 1024. The GB form is used from 1014
		// MB up, since 1014/1024 is just above 0.99. For example, 1536 MB prints "1.5 GB" and 800
		// MB prints "800 MB". The result is inserted into the traffic_tv string resource.
		int trafficInt = (int) (traffic / (1024 * 1024f));
		float trafficFloat = trafficInt / 1024f;
		if (trafficFloat > 0.99) {
			DecimalFormat format = new DecimalFormat("#.##");
			String trafficStr = format.format(trafficFloat);

			return String.format(trafficTv, trafficStr + " GB");
		} else {
			return String.format(trafficTv, trafficInt + " MB");
		}
	}
	
	/**
	 * Uses strict comparisons, so exactly 1024 bytes stays "1024 B". There is no GB tier, so large
	 * sizes are shown in MB.
	 */
	public static String formatSizeShort(long size) {
		String strSize;
		if (size > (1024 * 1024)) {
			strSize = String.format("%.2f MB", size / (1024 * 1024f));
		} else if (size > 1024) {
			strSize = String.format("%.2f KB", size / (1024f));
		} else {
			strSize = String.format("%d B", size);
		}
		return strSize;
	}

	public static String base64Encode(String input) {
		byte[] byteInput = new byte[0];
		try {
			byteInput = input.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Base64.DEFAULT inserts line breaks in long output and ends with a newline. If UTF-8 were
		// unavailable, the empty array would be encoded instead.
		return Base64.encodeToString(byteInput, Base64.DEFAULT);

	}

	public static String base64Decode(String base64Codes) {
		String baseDecodeString = null;
		try {
			// Base64.decode throws IllegalArgumentException on malformed input, and only the
			// encoding exception is caught here.
			byte[] baseDecode = Base64.decode(base64Codes, Base64.DEFAULT);
			baseDecodeString = new String(baseDecode, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return baseDecodeString;
	}
	
	
	public static long getAvailableExternalSpace() {
		// Measures the same volume getStorageRoot picks, so the value reflects the download cache
		// when external storage is unmounted. It returns bytes available to apps, not total or
		// free space.
		StatFs stats = new StatFs(getStorageRoot().getPath());
		long size = 0, availableSize = 0, freeSize = 0;
		// The *Long variants of StatFs exist from API 18 on
		 if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			 size = (long) stats.getBlockSize() * stats.getBlockCount();
			 availableSize = (long) stats.getBlockSize() * stats.getAvailableBlocks();
			 freeSize = (long) stats.getBlockSize() * stats.getFreeBlocks();
		} else {
			size = stats.getBlockSizeLong() * stats.getBlockCountLong();
			availableSize = stats.getBlockSizeLong() * stats.getAvailableBlocksLong();
			freeSize = stats.getBlockSizeLong() * stats.getFreeBlocksLong();
		}	
		
		return availableSize;
	}
	
	public static String getAppDataDirPath() {
		String appDataDir = "";
		// Climbs two levels from the app's external files folder, for example from
		// .../Android/data/<package>/files up to .../Android/data. It returns an empty string when
		// any level is missing.
		File externalFilesDir = AppController.instance.getExternalFilesDir(null);
		if (externalFilesDir.exists()) {
			File appPkgDir = externalFilesDir.getParentFile();
			if (appPkgDir != null && appPkgDir.exists()) {
				File baseDataDir = appPkgDir.getParentFile();
				if (baseDataDir != null && baseDataDir.exists()) {
					appDataDir = baseDataDir.getAbsolutePath();
				} else {
					Logger.error("appDataDir not exist");
				}
			} else {
				Logger.error("appPkgDir not exist");
			}
		} else {
			Logger.error("externalFileDir not exist");
		}

		return appDataDir;
	}
	
	/**
	 * Uses the same two-level climb as getAppDataDirPath, then appends the argument as a relative
	 * path. It returns an empty string when the base cannot be resolved.
	 */
	public static String getAppDataFilePath(String appDataDownloadUrl) {
		String appDataFilePath = "";
		File externalFilesDir = AppController.instance.getExternalFilesDir(null);
		if (externalFilesDir.exists()) {
			File appPkgDir = externalFilesDir.getParentFile();
			if (appPkgDir != null && appPkgDir.exists()) {
				File baseDataDir = appPkgDir.getParentFile();
				if (baseDataDir != null && baseDataDir.exists()) {
					
					appDataFilePath = baseDataDir.getAbsolutePath() + File.separator + appDataDownloadUrl;
				} else {
					Logger.error("appDataDir not exist");
				}
			} else {
				Logger.error("appPkgDir not exist");
			}
		} else {
			Logger.error("externalFileDir not exist");
		}

		return appDataFilePath;
	}
	
	/**
	 * Appends regular files depth-first into the caller's list, skipping directories themselves.
	 * If a folder cannot be listed, the exception is logged at that level and listing continues
	 * with its siblings above.
	 */
	public static void listFilesRecursive(String filePath, ArrayList<File> fileList) {
		File f = new File(filePath);
		if (f != null && f.exists()) {
			try {
				File files[] = f.listFiles();
				for (File fileTmp : files) {
					if (fileTmp.isFile()) {
						fileList.add(fileTmp);
					} else if (fileTmp.isDirectory()) {
						listFilesRecursive(fileTmp.getAbsolutePath(), fileList);
					}
				}
			} catch (Exception e) {
				Logger.info("Error when list file in folder.");
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Only the parent folders of the target file are created, not the file itself. Nothing is
	 * created when the base path is empty or the target resolves outside it.
	 */
	public static void createAppDirs(String appDataDownloadUrl) {
		String baseDataDirPath = getAppDataDirPath();
		String appDataFilePath = getFilePathFromDownloadUrl(appDataDownloadUrl);
		Logger.info(">>>>>>>>>> appDataDownloadUrl: " + appDataDownloadUrl
				+ ", appDataFilePath: " + appDataFilePath);
		if (!TextUtils.isEmpty(baseDataDirPath)) {
			File f = new File(appDataFilePath);
			if (!isInsideDir(new File(baseDataDirPath), f)) {
				Logger.error(">>>>>>>>>> appDataFilePath is outside baseDataDirPath: " + appDataFilePath);
				return;
			}
			if (f.getParentFile() != null) {
				if (!f.getParentFile().exists()) {
					Logger.info(">>>>>>>>>> createAppDirs: " + f.getParentFile().getAbsolutePath());
					f.getParentFile().mkdirs();
				} else {
					Logger.info(">>>>>>>>>> parent file exist: don't need to create it");
				}
			} else {
				Logger.info(">>>>>>>>>> createAppDirs: f.getParentFile() null");
			}
		} else {
			Logger.info(">>>>>>>>>> baseDataDirPath is empty");
		}
	}
	
	/**
	 * Canonical paths resolve ".." segments and symbolic links before the comparison. The trailing
	 * separator stops "/data/ab" from counting as inside "/data/a". The base folder itself does
	 * not count as inside. An IOException gives false.
	 */
	private static boolean isInsideDir(File baseDir, File file) {
		try {
			String basePath = baseDir.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return filePath.startsWith(basePrefix);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	public static String getFilePathFromDownloadUrl(String appDataDownloadUrl) {
		String appDataFilePath = null;
		if (!TextUtils.isEmpty(appDataDownloadUrl)) {
			appDataFilePath = appDataDownloadUrl.substring(appDataDownloadUrl.indexOf("?filepath=") + 10);
		} else {
			Logger.debug("getFilePathFromDownloadUrl downloadUrl is empty");
		}
		return appDataFilePath;
	}
}
