/*
 * A plain holder, with no logic, for the operating system, runtime, device and screen details of
 * the host.
 */
package mitavo.analytics.monitor;

class OSInfoObject {
	String Architecture, Language, Country, OSVersion, Platform, JavaVersion, JavaVendor, JVMVersion, JVMVendor, KernelVersion, Model, Manufacturer;
	int NumberOfProcessors, ScreenResWidth, ScreenResHeight, DPI, NumberOfScreens;
	long TotalMemory;
}
