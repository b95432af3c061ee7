/*
 * Collects device and runtime facts into an OSInfoObject for the message header, reading system
 * properties, the Java runtime, the Android Build constants and the default display. Each Get step
 * fills its own fields and catches and logs its own errors. A failed step therefore leaves its
 * fields at their defaults while the later steps still run. The result is returned even when it is
 * partly empty.
 */
package mitavo.analytics.monitor;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

class OSInfo {
	static OSInfoObject GetOSInfo(ILogAnalyticsMonitor log, Context ctx) {
		OSInfoObject result = new OSInfoObject();
		// Each bit is read separately so that problems in one do not cause the whole to fail
		try {
			GetArchitecture(result, log);
			GetPhysicalMemoryAndProcessors(result, log);
			GetCultureInformation(result, log);
			GetScreenInformation(result, log, ctx);
			GetOSInformation(result, log);
			GetJavaInformation(result, log);
			GetDeviceModelManufacturerAndKernel(result, log);
		} catch (Throwable e) {
			log.logError("Failed to obtain environment information. Error message is: " + e.getLocalizedMessage());
		}
		return result;
	}

	
	
	private static void GetArchitecture(OSInfoObject result, ILogAnalyticsMonitor log) {
		try {
			result.Architecture = getPropertySafe("os.arch");
		} catch (Throwable e) {
			log.logError("Unable to retreive OS architecture");
		}
	}

	
	private static void GetPhysicalMemoryAndProcessors(OSInfoObject result, ILogAnalyticsMonitor log) {
		try {
			result.NumberOfProcessors = Runtime.getRuntime().availableProcessors();
			// maxMemory is the heap limit of this VM, not the device's physical memory.
			result.TotalMemory = Runtime.getRuntime().maxMemory();
		} catch (Throwable e) {
			log.logError("Unable to retreive memory and processor information");
		}
	}
		
	private static void GetCultureInformation(OSInfoObject result, ILogAnalyticsMonitor log) {
		try {
			// A missing country comes back as "", which makes WriteOSInfo send the language alone.
			result.Language = getPropertySafe("user.language");
			result.Country = getPropertySafe("user.country");
		} catch (Throwable e) {
			log.logError("Unable to retreive culture information");
		}
	}
		
	private static void GetScreenInformation(OSInfoObject result, ILogAnalyticsMonitor log, Context ctx) {
		try {
			DisplayMetrics metrics = new DisplayMetrics();
		    // A failure anywhere here, such as a null WindowManager, leaves all four screen fields
		    // at 0, because they are set only after the metrics are read; MessageFactory then
		    // writes null for them.
		    WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
		    wm.getDefaultDisplay().getMetrics(metrics);
		    // Fixed at 1, because only the default display is measured.
		    result.NumberOfScreens = 1;
		    result.ScreenResWidth = metrics.widthPixels;
		    result.ScreenResHeight = metrics.heightPixels;
		    result.DPI = metrics.densityDpi;
		} catch (Throwable e) {
			log.logError("Unable to retreive screen information");
		}
	}

	private static void GetOSInformation(OSInfoObject result, ILogAnalyticsMonitor log) {
		try {
			result.OSVersion = Build.VERSION.RELEASE;
			result.Platform = "Android API " + Build.VERSION.SDK_INT;
		} catch (Throwable e) {
			log.logError("Unable to retreive OS information");
		}
	}
	
	private static void GetJavaInformation(OSInfoObject result, ILogAnalyticsMonitor log) {
		try {
			result.JavaVersion = getPropertySafe("java.version");
			result.JavaVendor = getPropertySafe("java.vendor");
			result.JVMVersion = getPropertySafe("java.vm.version");
			result.JVMVendor = getPropertySafe("java.vm.vendor");
		} catch (Throwable e) {
			log.logError("Unable to retreive Java information");
		}
	}
	
	private static void GetDeviceModelManufacturerAndKernel(OSInfoObject result, ILogAnalyticsMonitor log) {
		try {
			result.Model = Build.MODEL;
            result.Manufacturer = Build.MANUFACTURER;
            String version = getPropertySafe("os.version");
            // Cuts at the first '-' only when it is past position 0, e.g. "4.14.112-perf" becomes
            // "4.14.112"; a string starting with '-' is kept whole.
            if(version != null && version.length()>0 && version.indexOf("-")>0) {
            	// Keep only the part before the first '-'
            	version = version.substring(0, version.indexOf("-"));
            }
            result.KernelVersion = version;
		} catch (Throwable e) {
			log.logError("Unable to retreive device information");
		}
	}
	
	private static String getPropertySafe(String name) {
		// Never throws; returns "" when the property is missing or unreadable
		String item = "";
		// If getProperty throws, item is still "" because the assignment never happened.
		try {
			item = System.getProperty(name);
			return item != null ? item : "";
		} catch (Exception e) {
			return item;
		}
	}
}
