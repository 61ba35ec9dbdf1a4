/*
 * Gathers a snapshot of the phone's telephony, network, CPU, memory, storage, screen, battery and
 * app-signature details into public fields, then serializes them to a JSON string.
 * collectDeviceInfo fills the fields in one pass by calling the static helpers and the nested
 * CpuInfo, MemInfo, StorageInfo and LocalIpReader classes, which read /proc and /sys files, StatFs
 * results and system services. toJson only reads the fields, so it must run after collection or it
 * reports defaults. Most helpers report failure by returning null, -1 or an empty string instead
 * of throwing, and the caller turns those into placeholder text.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo {

	/**
	 * Collected values shared between collectDeviceInfo, which writes them, and toJson, which
	 * reads them. For most string fields, toJson writes "Not Available" when the value is null.
	 * networkType, ipAddress, manufacturer, appVersionInfo and appSignatureInfo are passed through
	 * unchanged.
	 */
	public String phoneNumber;
	public String networkOperator;
	public String modelNumber;
	public String serialNumber;
	/**
	 * Joined with networkSubtype in toJson as "type(subtype)" when the subtype is non-empty, so
	 * "MOBILE" and "LTE" give "MOBILE(LTE)".
	 */
	public String networkType;
	public String networkSubtype;
	/**
	 * Set only when an active, connected network exists. Otherwise it keeps its earlier value,
	 * which is null on a fresh object, and org.json's put then leaves the "IP" key out.
	 */
	public String ipAddress;
	public boolean roaming;
	public String androidVersion;
	public String osVersion;
	public String processor;
	public String memUsage;
	public String internalStorage;
	public String externalStorage;
	public int screenWidth;
	public int screenHeight;
	public String language;
	public String imei;
    /**
     * Stays 0 until collectDeviceInfo or setBatteryLevel runs. toJson appends "%", so a failed
     * read of -1 is shown as "-1%".
     */
    public int batteryLevel = 0;
	public String manufacturer;
	public String appVersionInfo;
	public JSONObject appSignatureInfo;

	/**
	 * Wi-Fi is checked first, so it wins when both links are connected: Wi-Fi gives 1, mobile
	 * alone gives 2, and neither gives 3.
	 */
	public static int getNetworkType(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobileNetwork = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifiNetwork = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		if (wifiNetwork != null && wifiNetwork.isConnected()) {
			return 1;
		} else if (mobileNetwork != null && mobileNetwork.isConnected()) {
			return 2;
		} else {
			return 3; // unknown
		}
	}

	/**
	 * Returns the type name of the default network only while it is connected, and "unknown"
	 * otherwise, including when there is no active network.
	 */
	public static String getActiveNetworkTypeName(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		if(info != null && info.isConnected())
			return info.getTypeName();

		return "unknown";
	}

	/**
	 * Registering a null receiver for the sticky ACTION_BATTERY_CHANGED broadcast returns the last
	 * battery intent without keeping a registration. API 33 and above require an export flag on
	 * the call. The raw EXTRA_LEVEL is returned without scaling by EXTRA_SCALE, and it is -1 when
	 * the extra is absent.
	 */
	public static int getBatteryLevel(final Context context) {
		Intent intent;
		if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			intent = context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED), Context.RECEIVER_EXPORTED);
		else
			intent = context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

		int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);

		return level;
	}

	/**
	 * True only in SIM_STATE_READY. Absent, locked and unknown states all give false.
	 */
	public static boolean isSimReady(Context context) {

		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

		return telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY;
	}

	/**
	 * Takes the first entry of Build.SUPPORTED_ABIS, the device's preferred ABI, and returns an
	 * empty string when the list is null or empty.
	 */
	public static String getSupportedAbi() {
		String abi = "";
		if (Build.SUPPORTED_ABIS != null && Build.SUPPORTED_ABIS.length > 0) {
			abi = Build.SUPPORTED_ABIS[0];
			Logger.log("AnySupport", "[getSupportedAbi] supported api:"+ abi);
		}

		return abi;
	}

    public void setBatteryLevel(int batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    /**
     * Builds the version text from SupportConfig values and stays empty when the main signature is
     * null or empty. With main "1.0", addon "2.0" and package "p", the result is "1.0/2.0(p)".
     * With no addon signature on a non-Samsung device that has a package name, it is "1.0/Addon
     * Not Installed(p)". In every other case it is just "1.0".
     */
    public String getAppVersionInfo(Context context) {

		SupportConfig supportConfig = SupportConfig.getInstance();
		String appVersionInfo = "";
		String signatureMain = supportConfig.getMainSignature(context);
		String signatureAddon = supportConfig.getAddonSignature(context);
		String addonPackage = supportConfig.getAddonPackage();

		if(signatureMain != null && signatureMain.isEmpty() == false) {
			Log.v("AnySupport", "addon : " + addonPackage);
			Log.v("AnySupport", "version : " + signatureAddon);

			if (signatureAddon != null && signatureAddon.isEmpty() == false) {
				appVersionInfo = String.format("%s/%s(%s)", signatureMain, signatureAddon, addonPackage);

			} else if (!SupportConfig.getManufacturer().equalsIgnoreCase("samsung") && addonPackage != null && addonPackage.isEmpty() == false) {
				appVersionInfo = String.format("%s/Addon Not Installed(%s)", signatureMain, addonPackage);
			} else {
				appVersionInfo = String.format("%s", signatureMain);
			}
		}

		return appVersionInfo;
	}

	/**
	 * Adds a Knox suffix only for the three Samsung capture modes. With an API level of 33 it
	 * returns "(Knox : 33)", and for other modes it returns "".
	 */
	public String getKnoxInfo() {

		SupportConfig.CaptureMode captureMode = SupportConfig.getInstance().captureMode;
		if (captureMode == SupportConfig.CaptureMode.SCREEN_CAPTURE_SAMSUNG_ELM ||
				captureMode == SupportConfig.CaptureMode.SCREEN_CAPTURE_SAMSUNG_ELM_OLD ||
				captureMode == SupportConfig.CaptureMode.SCREEN_CAPTURE_LOLLIPOP_SAMSUNG)
			return String.format("(Knox : %d)", SupportConfig.getApiLevel());

		return "";
	}

	/**
	 * Type 0 returns the three-element MemInfo array, with bytes in slots 0 and 1 and availMem in
	 * slot 2, or null. Type 2 returns {total, available} bytes of the data partition. Any other
	 * type returns null. A block size of 4096 with 1000 blocks gives a total of 4096000.
	 */
	public long[] getStorageSizes(Context context, int storageType) {

		long[] sizes = null;

		switch (storageType) {
			case 0:
				sizes = MemInfo.readMemInfo(context);
				break;
			case 2:
				final StatFs stat = new StatFs(Environment.getDataDirectory().getAbsolutePath());
				long blockSize = stat.getBlockSizeLong();

				sizes = new long[] { stat.getBlockCountLong() * blockSize, stat.getAvailableBlocksLong() * blockSize };
				break;
		}

		return sizes;
	}

	/**
	 * Wraps a non-empty One UI version as "(OneUI : x)" for appending to the manufacturer string,
	 * and returns "" otherwise.
	 */
	public String getOneUiInfo(Context context) {

		String version = AnySupportUtils.getOneUiVersion(context);
		Logger.d("AnySupport", String.format("[Main] One UI Version : %s", version));

		if(version.isEmpty() == false) {
			return String.format("(OneUI : %s)", version);
		}

		return "";
	}

	/**
	 * Fetches the Base64 SHA-1 signing hashes of the system UI package and the configured addon
	 * package and stores them as hex. On a JSONException the object is returned with whatever keys
	 * were already put.
	 */
	public JSONObject getSha1Hashes(Context context) {
		SupportConfig supportConfig = SupportConfig.getInstance();
		JSONObject jsonParams = new JSONObject();

		try {
			String osSha1Hash = AnySupportUtils.getPackageSha1Hash(context, "com.android.systemui");
			String addonSha1Hash = AnySupportUtils.getPackageSha1Hash(context, supportConfig.addonPackageName);

			jsonParams.put("osSha1Hash", base64ToHex(osSha1Hash));
			jsonParams.put("addonSha1Hash", base64ToHex(addonSha1Hash));
			Logger.log("AnySupport", String.format("[getSha1HashValue] OSSha1Hash : %s,  OSSha1Hash(hex) : %s,", osSha1Hash, base64ToHex(osSha1Hash)));
			Logger.log("AnySupport", String.format("[getSha1HashValue] addonSha1Hash : %s, addonSha1Hash(hex) : %s", addonSha1Hash, base64ToHex(addonSha1Hash)));

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return jsonParams;
	}

	/**
	 * Uses java.util.Base64 and falls back to android.util.Base64 when that class is missing at
	 * runtime. Each byte becomes two lowercase hex digits, and Formatter treats negative bytes as
	 * unsigned, so the bytes {0x0f, -1} give "0fff".
	 */
	public static String base64ToHex(String base64) {
		byte[] bytes = null;

		try {
			bytes = Base64.getDecoder().decode(base64);
		}
		catch (NoClassDefFoundError ex) {
			bytes = android.util.Base64.decode(base64, android.util.Base64.DEFAULT);
		}

		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02x", b));
		}

		return sb.toString();
	}

	/**
	 * Serializes the current field values with fixed key names. Everything written before a
	 * JSONException stays in the returned string.
	 */
	public String toJson() {

		JSONObject jsonObject = new JSONObject();

		try {
			jsonObject.put("PhoneNumber", phoneNumber != null ? phoneNumber : "Not Available");
			jsonObject.put("NetworkOperator", networkOperator != null ? networkOperator : "Not Available");
			jsonObject.put("ModelNumber", modelNumber != null ? modelNumber : "Not Available");
			jsonObject.put("SerialNumber", serialNumber != null ? serialNumber : "Not Available");
			if(TextUtils.isEmpty(networkSubtype)) jsonObject.put("NetworkType", networkType);
			else jsonObject.put("NetworkType", networkType + "(" + networkSubtype + ")");
			jsonObject.put("IP", ipAddress);
			jsonObject.put("Roaming", roaming);
			jsonObject.put("AndVer", androidVersion != null ? androidVersion : "Not Available");
			jsonObject.put("OsVer", osVersion != null ? osVersion : "Not Available");
			jsonObject.put("Processor", processor != null ? processor : "Not Available");
			jsonObject.put("MemUsage", memUsage != null ? memUsage : "Not Available");
			jsonObject.put("InStorage", internalStorage != null ? internalStorage : "Not Available");
			jsonObject.put("ExStorage", externalStorage != null ? externalStorage : "Not Available");
			// Produces text such as "Width : 1080, Height : 2400" from the real screen size.
			jsonObject.put("Resolution", String.format("Width : %s, Height : %s", screenWidth, screenHeight));
			jsonObject.put("Lang", language != null ? language : "Not Available");
			jsonObject.put("IMEI", imei != null ? imei : "Not Available");
			jsonObject.put("BattLevel", batteryLevel + "%");
            jsonObject.put("Manufacturer", manufacturer);
            jsonObject.put("AppVersionInfo", appVersionInfo);
            jsonObject.put("AppSignatureInfo", appSignatureInfo);


			Logger.d("AnySupport", jsonObject.toString());

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return jsonObject.toString();
	}

	@SuppressLint("HardwareIds")
	public void collectDeviceInfo(Context context) {

		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// May be null when the device is offline. The network fields below are then left
		// untouched.
		NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();

		DisplayMetrics displayMetrics = new DisplayMetrics();
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

		Display display;
		display = windowManager.getDefaultDisplay();
		display.getMetrics(displayMetrics);

		// PhoneNumber  NetworkOperator     ModelNumber SerialNumber    NetworkType         IP          AndVer      OsVer
		// Processor    MemUsage            InStorage   ExStorage       Resolution          Lang        IMEI    BattLevel
		try { phoneNumber = telephonyManager.getLine1Number(); } catch (Exception e) { Logger.d("AnySupport", e.toString()); phoneNumber = "Not Available"; }
		networkOperator = telephonyManager.getNetworkOperatorName();

        modelNumber = Build.MODEL;
        try { serialNumber = telephonyManager.getSimSerialNumber(); } catch (Exception e) { Logger.d("AnySupport", e.toString()); serialNumber = "Not Available"; }

        // Only a connected active network fills the type, subtype, roaming flag and IP. A
        // disconnected device keeps the previous values.
        if (activeNetwork != null && activeNetwork.isConnected()) {
            networkType = activeNetwork.getTypeName();
            networkSubtype = activeNetwork.getSubtypeName();
            roaming = activeNetwork.isRoaming();
            String ip = SupportConfig.getInstance().getPrivIp(context);
            if (ip.equalsIgnoreCase("0.0.0.0")) {
                ipAddress = LocalIpReader.getLocalIpAddress(true);
            } else {
                ipAddress = ip;
            }
        }
        // Combines the release with the build display ID, so "13" and "ABC" give "13(ABC)".
        androidVersion = Build.VERSION.RELEASE + "(" + Build.DISPLAY + ")";
        osVersion = System.getProperty("os.version");
        Logger.d("AnySupport", "OSVersion" + osVersion);

        int currentApiVersion = android.os.Build.VERSION.SDK_INT;
        // From API 26 the preferred ABI is reported. Older releases parse /proc/cpuinfo and fall
        // back to "" if parsing fails.
        if (currentApiVersion >= Build.VERSION_CODES.O) {
            processor = DeviceInfo.getSupportedAbi();
        } else {
            processor = CpuInfo.getCpuName();
        }

        String[] memInfo = MemInfo.getMemoryInfoStrings(context);
		// Uses slot 0 (MemTotal) as the total and slot 2 (ActivityManager availMem) as "Free".
		// Slot 1, MemFree, is not shown.
		memUsage = (memInfo == null) ? "Information not available" : String.format("Total: %1$s, Free: %2$s", memInfo[0], memInfo[2]);

        String[] storageInfo = StorageInfo.getInternalStorageInfo(context);
		internalStorage = (storageInfo == null) ? "Information not available" : String.format("Total: %1$s, Free: %2$s", storageInfo[0], storageInfo[1]);

        storageInfo = StorageInfo.getExternalStorageInfo(context);
		// A missing external volume gives "N/A". When the external text matches the internal text
		// exactly, the two are taken to describe the same volume and the external value is
		// replaced.
		externalStorage = (storageInfo == null) ? "N/A" : String.format("Total: %1$s, Free: %2$s", storageInfo[0], storageInfo[1]);
		if (externalStorage.equals(internalStorage)) externalStorage = "Information not available";

        Point realScreenSize = AnySupportUtils.getRealScreenSize(context);
        screenWidth = realScreenSize.x;
        screenHeight = realScreenSize.y;
        language = System.getProperty("user.language");
		Logger.d("AnySupport", "language" + language);
        // From API 26 getImei is used, and before that getDeviceId. Either one throwing sets "Not
        // Available".
        try { if (currentApiVersion >= Build.VERSION_CODES.O) imei = telephonyManager.getImei(); else imei = telephonyManager.getDeviceId(); } catch (Exception e) { Logger.d("AnySupport", e.toString()); imei = "Not Available"; }

		batteryLevel = getBatteryLevel(context);
		// Appends the Knox and One UI suffixes, which are empty when they don't apply, giving for
		// example "samsung(Knox : 33)(OneUI : 5.1)".
		manufacturer = SupportConfig.getManufacturer() + getKnoxInfo() + getOneUiInfo(context);

		appVersionInfo = getAppVersionInfo(context);
		appSignatureInfo = getSha1Hashes(context);
	}

	// this is a helper class use to read and get cpu info from the system
	public static abstract class CpuInfo {
		/**
		 * Return the cpu model, followed by the cpu frequency when it is known
		 *
		 * @return cpu description, or an empty string if it could not be read
		 */
		public static String getCpuName() {
			// Accepts only a two-element result. It returns the model alone when no frequency was
			// found, otherwise the model and frequency separated by two spaces.
			String[] cpuinfo = readCpuInfo();
			if (cpuinfo != null && cpuinfo.length == 2) {
				if (cpuinfo[1] == null) return cpuinfo[0];
				else return cpuinfo[0] + "  " + cpuinfo[1];
			} else {
				return "";
			}
		}

		/**
		 * Return a array with important cpu info
		 *
		 * @return array with cpu model at index 0 and cpu frequency at index 1 values
		 * may be null
		 */
		public static String[] readCpuInfo() {
			// Stays null, and is returned as null, unless a usable model-name line or Processor
			// and frequency pair is parsed.
			String[] result = null;
			int length = 2;
			InputStream is;

			BufferedReader br = null;
			try {
				// the current frequency, if readable, is used instead of BogoMIPS
				String cpuFreq = null;
				// This sysfs value is in kHz, and dividing by 1000 gives MHz, so "1800000" becomes
				// "1800". When present, it prevents a BogoMIPS line from being used as the
				// frequency.
				final File file = new File("/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq");
				if (file.exists()) {
					try {
						br = new BufferedReader(new InputStreamReader(new FileInputStream(file)), 32);
						String curFreqText = br.readLine();
						if (curFreqText != null) {
							curFreqText = curFreqText.trim();
							cpuFreq = String.valueOf(Long.parseLong(curFreqText) / 1000);
						}

					} catch (Exception e) {
						e.printStackTrace();

					} finally {
						try {
							if (br != null) {
								br.close();
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
						// Cleared so the outer finally does not close this reader a second time
						// after br is reused for /proc/cpuinfo.
						br = null;
					}
				}

				is = new FileInputStream(new File("/proc/cpuinfo"));
				br = new BufferedReader(new InputStreamReader(is), 1024);

				String line;
				String cpuName = null;
				String modelNameLine = null;
				// Only the first matching line of each kind is kept. The loop stops as soon as a
				// model-name line is found, or once both a Processor line and a frequency are
				// known.
				while ((line = br.readLine()) != null) {
					// The prefix test is case-sensitive, so lowercase "processor" index lines
					// never match here.
					if (cpuName == null && line.startsWith("Processor")) {
						cpuName = line;
					} else if (cpuFreq == null && line.startsWith("BogoMIPS")) {
						cpuFreq = line;
					}
					if (modelNameLine == null && line.startsWith("model name")) {
						modelNameLine = line;
					}
					if (modelNameLine != null || (cpuName != null && cpuFreq != null)) break;
				}

				// A model-name line takes priority, and its frequency slot is set to null even
				// when sysfs supplied a frequency.
				if (modelNameLine != null) {
					int index = modelNameLine.indexOf(':');
					if (index != -1) {
						result = new String[length];
						result[0] = modelNameLine.substring(index + 1).trim();
						result[1] = null;
					}
				} else {
					// Needs both lines. With "BogoMIPS : 38.40" the text after the colon gives
					// "38.40MHz", while a sysfs frequency has no colon and is used as is.
					if (cpuName != null && cpuFreq != null) {
						int index;
						index = cpuName.indexOf(':');

						if (index != -1) {
							String processorName;
							processorName = cpuName.substring(index + 1).trim();
							index = cpuFreq.indexOf(':');
							if (index != -1) {
								cpuFreq = cpuFreq.substring(index + 1).trim();
							}
							result = new String[2];
							result[0] = processorName;
							result[1] = cpuFreq + "MHz";
						}
					}
				}
			} catch (Exception e) {
				// Any failure, such as an unreadable /proc/cpuinfo, leaves the result null, which
				// getCpuName turns into "".
				e.printStackTrace();

			} finally {
				try {
					if (br != null) {
						br.close();
						br = null;
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			return result;
		}
	}

	// this is a helper class use to read and get memory info from the system
	public static abstract class MemInfo {
		/**
		 * Return a array with well formatted memory info
		 *
		 * @param context
		 * @return array with total ram at index 0, free ram at index 1 and avail. ram at index 2 values
		 * may be null
		 */
		public static String[] getMemoryInfoStrings(Context context) {
			// Returns null when reading fails. Each -1 slot, meaning an unparsed /proc line,
			// becomes "" instead of a formatted size.
			long[] meminfo = readMemInfo(context);
			int size = 3;
			if (meminfo == null) {
				return null;
			}

			String[] result = new String[size];
			for (int i = 0; i < meminfo.length; i++) {
				if (meminfo[i] == -1) {
					result[i] = "";
				} else {
					result[i] = Formatter.formatFileSize(context, meminfo[i]);
				}
			}

			return result;
		}

		/**
		 * Return a array with important memory info
		 *
		 * @param context
		 * @return array with total ram at index 0, free ram at index 1 and avail. ram at index 2 values
		 * may be null
		 */
		public static long[] readMemInfo(Context context) {

			// Slots 0 and 1 are MemTotal and MemFree from /proc/meminfo in bytes, and slot 2 is
			// availMem from ActivityManager. A missing line leaves -1 in its slot, and an
			// exception anywhere returns null.
			InputStream is;
			BufferedReader br = null;
			String line;
			String totalMemline = null;
			String freeMemline = null;
			long[] result;
			int size = 3;
			final int bufferSize = 1024;

			try {
				is = new FileInputStream(new File("/proc/meminfo"));
				br = new BufferedReader(new InputStreamReader(is), bufferSize);

				while ((line = br.readLine()) != null) {

					if (line.startsWith("MemTotal")) {
						totalMemline = line;
					} else if (line.startsWith("MemFree")) {
						freeMemline = line;
					}
					// Stops reading as soon as both lines are found, since MemTotal and MemFree
					// appear near the top of the file.
					if (totalMemline != null && freeMemline != null) break;
				}

				long totalMem = parseMemValue(totalMemline);
				long freeMem = parseMemValue(freeMemline);
				ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
				ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
				activityManager.getMemoryInfo(memInfo);
				result = new long[size];
				result[0] = totalMem;
				result[1] = freeMem;
				result[2] = memInfo.availMem;

				return result;

			} catch (Exception e) {
				e.printStackTrace();

			} finally {
				try {
					if (br != null) br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			return null;
		}

		/**
		 * Parse memory info line and return long value
		 *
		 * @param memLine
		 * @return -1 if memLine was null or could not be parsed
		 */
		public static long parseMemValue(String memLine) {
			if (memLine != null) {
				int index = memLine.indexOf(':');
				if (index != -1) {
					String subLine = memLine.substring(index + 1).trim();
					int unitIndex = subLine.lastIndexOf(' ');
					if (unitIndex != -1) {
						String unitString = subLine.substring(unitIndex + 1);
						try {
							long mem = Long.parseLong(subLine.substring(0, unitIndex).trim());
							if ("kb".equalsIgnoreCase(unitString)) {
								mem *= MemoryConstants.KB;
							} else if ("mb".equalsIgnoreCase(unitString)) {
								mem *= MemoryConstants.MB;
							} else if ("gb".equalsIgnoreCase(unitString)) {
								mem *= MemoryConstants.GB;
							}
							return mem;
						} catch (Exception e) {
							e.printStackTrace();
							return -1;
						}
					}
				}
			}
			return -1;
		}

		/**
		 * @see MemInfo
		 */
		private static class MemoryConstants {
			/**
			 * Powers of 1024 (2^10, 2^20, 2^30). All of them fit in an int and are widened to long
			 * when multiplied in parseMemValue.
			 */
			private final static int KB = 1024;
			private final static int MB = 1048576;
			private final static int GB = 1073741824;
		}
	}

	// this is helper class for getting storage info
	public static abstract class StorageInfo {
		/**
		 * True only for MEDIA_MOUNTED. A read-only mount counts as not mounted.
		 */
		public static boolean isExternalStorageMounted() {
			return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		}

		/**
		 * Each app-specific external directory is cut at "/Android" to get its volume root, so
		 * "/storage/1A2B-3C4D/Android/data/x/files" gives "/storage/1A2B-3C4D". Only removable
		 * volumes are kept, and null is returned when none survive the filters.
		 */
		public static String[] getExternalStorageDirs(Context context) {
			String[] paths;

			if (isStorageAvailable(true) == false) { return null; }

			// Redmi Note 3 is not supported.
			if (Build.MODEL.equalsIgnoreCase("Redmi Note 3")) { return null; }

			List<String> results = new ArrayList<String>();
			File[] externalFilesDirs = context.getExternalFilesDirs(null);
			for (File file: externalFilesDirs) {
				String path = file.getPath().split("/Android")[0];
				boolean addPath = false;

				addPath = Environment.isExternalStorageRemovable(file);
				if (addPath) { results.add(path); }
			}

			if (results.size() == 0) { return null; }

			// From API 23 a root is kept only if it ends in a volume ID of the form hhhh-hhhh, for
			// example "/storage/1a2b-3c4d". Older releases keep roots whose path contains "ext" or
			// "sdcard".
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				for (int i = 0; i < results.size(); i++) {
					if (!results.get(i).toLowerCase().matches(".*[0-9a-f]{4}[-][0-9a-f]{4}")) {
						Logger.d("AnySupport", results.get(i) + " might not be extSDcard");
						// The decrement cancels the loop's increment, so the element shifted into
						// slot i after removal is checked too.
						results.remove(i--);
					}
				}
			} else {
				for (int i = 0; i < results.size(); i++) {
					if (!results.get(i).toLowerCase().contains("ext") && !results.get(i).toLowerCase().contains("sdcard")) {
						Logger.d("AnySupport", results.get(i) + " might not be extSDcard");
						results.remove(i--);
					}
				}
			}

			paths = new String[results.size()];
			for (int i = 0; i < results.size(); i++) {
				paths[i] = results.get(i);
			}

			return paths;
		}

		/**
		 * An exception while listing directories, no removable volume, or an unmounted primary
		 * storage all give null. Otherwise the directories are listed again by
		 * getExternalStorageStats.
		 */
		public static String[] getExternalStorageInfo(Context context) {
			String[] paths;

			try {
				paths = getExternalStorageDirs(context);
			} catch (Exception e) {
				return null;
			}
			if (paths == null) { return null; }

			for (int i = 0; i < paths.length; i++) {
				Logger.d("AnySupport", "getExternalStorageInfo path : " + paths[i]);
			}

			if (isExternalStorageMounted() == false) {
				return null;
			}

			return getExternalStorageStats(context);
		}

		/**
		 * Measures the first removable root and falls back to the EXTERNAL_SDCARD_STORAGE
		 * environment variable when that path is empty. It returns formatted {total, available},
		 * or null on failure.
		 */
		public static String[] getExternalStorageStats(Context context) {
			String[] paths = getExternalStorageDirs(context);
			if (paths.length <= 0) { return null; }
			String path = paths[0];
			if (path == null || path.length() == 0) {
				path = System.getenv("EXTERNAL_SDCARD_STORAGE");
			}
			if (path == null || path.length() <= 0) { return null; }

			try {
				String[] sizes = new String[2];

				StatFs stat = new StatFs(path);
				long blockSize = stat.getBlockSizeLong();

				sizes[0] = Formatter.formatFileSize(context, stat.getBlockCountLong() * blockSize);
				sizes[1] = Formatter.formatFileSize(context, stat.getAvailableBlocksLong() * blockSize);

				// A volume reporting zero blocks is treated as absent, even though both sizes were
				// already formatted.
				if (stat.getBlockCountLong() == 0) {
					return null;
				}

				return sizes;

			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		public static String[] getInternalStorageInfo(Context context) {
			return getStorageInfo(context, Environment.getDataDirectory());
		}

		/**
		 * Returns formatted {total, available} for the file system holding the directory, or null
		 * when the directory is absent or StatFs fails.
		 */
		public static String[] getStorageInfo(Context context, File directory) {
			long blockSize;

			// Returns null when the directory is null or does not exist.
			if (directory == null || !directory.exists()) { return null; }

			try {
				String[] sizes = new String[2];

				StatFs stat = new StatFs(directory.getAbsolutePath());
				blockSize = stat.getBlockSizeLong();

				sizes[0] = Formatter.formatFileSize(context, stat.getBlockCountLong() * blockSize);
				sizes[1] = Formatter.formatFileSize(context, stat.getAvailableBlocksLong() * blockSize);

				return sizes;

			} catch (Exception e) {
				e.printStackTrace();

			}

			return null;
		}

		/**
		 * A mounted state always qualifies. A read-only mount qualifies only when write access is
		 * not required.
		 */
		public static boolean isStorageAvailable(boolean requireWriteAccess) {
			String state = Environment.getExternalStorageState();
			if (Environment.MEDIA_MOUNTED.equals(state)) {
				return true;
			} else return !requireWriteAccess && Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
		}
	}

	public static abstract class LocalIpReader {
		/**
		 * Walks the interfaces in enumeration order and returns the first non-loopback IPv4
		 * address. It returns "" when there is none or when enumeration throws.
		 */
		public static String getLocalIpAddress(boolean useIPv4) {
			try {
				for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
					for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
						String sAddr = addr.getHostAddress().toUpperCase();
						boolean isIPv4 = addr instanceof Inet4Address;
						if (!addr.isLoopbackAddress() && isIPv4) return sAddr;
					}
				}

			} catch (Exception ignored) { } // for now eat exceptions

			return "";
		}
	}
}
