/*
 * Collects static helpers for an Android video client. They cover screen size and usable height,
 * external storage checks, status text on a PlayWindow, device MAC lookup, keyboard hiding, the
 * version label, capability flags and version-string comparison. The MAC lookup is layered:
 * getDeviceMac tries readWlanMac (wlan0, then eth0 files) and falls back to scanning network
 * interfaces. The window-text methods build a string and then set it on the window's info text
 * view and request a layout.
 */
package com.pelnezo.ivms8700.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.application.MyApplication;
import com.pelnezo.ivms8700.component.b.ErrorMessages;
import com.pelnezo.ivms8700.widget.PlayWindow;

import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class DeviceUtil {

	// ---------------------------分辨率适配-----------------------------------------
	public static boolean isLargeScreen(DisplayMetrics display) {
		// Diagonal in pixels divided by dpi gives inches. For example, 1080x1920 at 480 dpi gives
		// about 2203 px / 480 ≈ 4.6 inches, which is not large.
		double x = Math.pow(display.widthPixels, 2);
		double y = Math.pow(display.heightPixels, 2);
		// 屏幕对角线像素数
		double diagonalPixels = Math.sqrt(x + y);
		// 屏幕尺寸大于6寸为大屏幕
		return diagonalPixels / display.densityDpi > 6;
	}

	public static int getContentHeight(Activity act, boolean fullScreen,
			boolean hasTitle) {
		// -------------------------屏幕可用高度-----------------------------------------
		Display display = act.getWindowManager().getDefaultDisplay();
		int sdkVersion = Build.VERSION.SDK_INT;
		int Height3 = display.getHeight();
		// The status bar is subtracted for full screen below SDK 13, or for non-full-screen
		// without a title; otherwise the raw display height is returned.
		boolean customTitle = fullScreen ? sdkVersion >= 13
				: hasTitle;
		// 需要时减去状态栏高度
		if (!customTitle) {
			int statusBarHeight = getStatusBarHeight(act);
			Height3 = display.getHeight() - statusBarHeight;
		}
		return Height3;
	}

	/* 
	 * 获取status bar高度
	 */
	public static int getStatusBarHeight(Context context) {
		int statusBarHeight = 0;
		try {
			// Reads the platform's internal dimen id by reflection. Any failure along the way
			// leaves the height at 0.
			Class<?> c = Class.forName("com.android.internal.R$dimen");
			Object obj = c.newInstance();
			Field field = c.getField("status_bar_height");
			int temp = Integer.parseInt(field.get(obj).toString());
			// The field holds a resource id, not a size; getDimensionPixelSize turns it into
			// pixels for this device.
			statusBarHeight = context.getResources().getDimensionPixelSize(temp);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return statusBarHeight;
	}
	
	// ------------------------------------------------SD卡工具类----------------------------------------
	/*  
	 * 判断sd卡是否被挂载 
	 */
	public static boolean isSdCardMounted() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	/* 
	 * 获取sd卡剩余容量，单位byte  
	 */
	public static long getAvailableStorageBytes() {
		File path = Environment.getExternalStorageDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		// Both factors are held as long, so the product is computed in 64 bits. For example, 1000
		// free blocks of 4096 bytes give 4,096,000.
		return availableBlocks * blockSize;
	}
	
	
	public static void showWindowInfo(PlayWindow window,
			String selected, int errorCode, boolean active)
	{
		// Without a detail string, the error code decides the bracketed text.
		showWindowInfoFull(window, selected, errorCode, active, null);
		
	}
	
	public static void showWindowInfoDetail(PlayWindow window,
			String selected, boolean active, String errorDetail)
	{
		// Code 0 means the brackets hold either the detail or nothing.
		showWindowInfoFull(window, selected, 0, active, errorDetail);
	}
	
	public static void showWindowInfoFull(PlayWindow window,
			String selected, int errorCode, boolean active, String errorDetail)
	{		
		window.setActive(active);
		String errorText;
		// A non-empty detail takes priority over the code. A code of 0 or less yields empty
		// brackets, e.g. "Cam1 []".
		if (TextUtils.isEmpty(errorDetail))
		{
			if (errorCode > 0)
			{
				errorText = ErrorMessages.getInstance().getErrorMessage(errorCode);
			}
			else
			{
				errorText = "";
			}
		}
		else
		{
			errorText = errorDetail;
		}
		StringBuffer sb = new StringBuffer();
		sb.append(selected)
			.append(" [")
			.append(errorText)
			.append("]");
		window.getContainer().getWindowInfoText().setText(sb.toString());
		window.getContainer().getWindowInfoText().requestLayout();
	}
	
	public static void showWindowInfoResource(PlayWindow window,
			String selected, int errorCode, boolean active) {
		window.setActive(active);
		StringBuilder builder = new StringBuilder();
		// Here errorCode is a string resource id, so the result is the name, a space, then that
		// string, or just the trailing space when the code is 0 or less.
		String text = selected == null ? "" : selected;
		builder.append(text).append(" ");
		if (errorCode > 0) {
			Resources res = MyApplication.getInstance().getResources();
			builder.append(res.getString(errorCode));
		}
		window.getContainer().getWindowInfoText().setText(builder.toString());
		window.getContainer().getWindowInfoText().requestLayout();
	}
	
	public static void showStreamQuality(PlayWindow window, String selected) {
		StringBuffer sb = new StringBuffer();
		// A blank name (per Md5Util.isBlank) becomes empty, so only the quality suffix remains.
		String text = (Md5Util.isBlank(selected)) ? "" : selected;
		sb.append(text);		
		// Without a channel, only the name is shown. Type 1 maps to high, 2 to fluent, and any
		// other value to standard.
		if (window.getChannel() != null)
		{
			switch (window.getChannel().getStreamType())
			{
			case 1:
				sb.append(" (");
				sb.append(MyApplication.getInstance().getResources().getString(R.string.kQualityHigh));
				sb.append(")");
				break;
			case 2:
				sb.append(" (");
				sb.append(MyApplication.getInstance().getResources().getString(R.string.kQualityFluent));
				sb.append(")");
				break;
			default:
				sb.append(" (");
				sb.append(MyApplication.getInstance().getResources().getString(R.string.kQualityStandard));
				sb.append(")");
				break;
			}
		}
		window.getContainer().getWindowInfoText().setText(sb.toString());
		window.getContainer().getWindowInfoText().requestLayout();
	}
	
	public static void showModifyingQuality(String selected, PlayWindow window)
	{
		StringBuffer sb = new StringBuffer();
		String text = (selected == null) ? "" : selected;
		sb.append(text);
		sb.append(MyApplication.getInstance().getResources().getString(R.string.kModifyingQuality));
		window.getContainer().getWindowInfoText().setText(sb.toString());
		window.getContainer().getWindowInfoText().requestLayout();
	}
	
	public static void showStartTalking(String selected, PlayWindow window)
	{
		StringBuffer sb = new StringBuffer();
		String text = (selected == null) ? "" : selected;
		sb.append(text);
		sb.append(MyApplication.getInstance().getResources().getString(R.string.start_talking));
		window.getContainer().getWindowInfoText().setText(sb.toString());
		window.getContainer().getWindowInfoText().requestLayout();
	}
	
	public static float distance(float[] centerPoint, float[] borderPoint) {
		float dx = centerPoint[0] - borderPoint[0];
		float dy = centerPoint[1] - borderPoint[1];
		// Euclidean distance over the first two elements. (0,0) to (3,4) gives 5.
		float distance = (float) Math.sqrt(dx * dx + dy * dy);
		return distance;
	}
	
	public static String getMacAddress(Context context) {
		// 获取wifi管理器  
		WifiManager wifiMng = (WifiManager) context
		        .getSystemService(Context.WIFI_SERVICE);  
		WifiInfo wifiInfo = wifiMng.getConnectionInfo();  
		String mac = wifiInfo.getMacAddress();
		// A missing Wi-Fi MAC is reported as an empty string, never null.
		if (mac == null) {
			mac = "";
		}
		return mac;
	}

	/**
	 * 获取设备的MAC地址
	 */
	public static String getDeviceMac()
	{
		String macAddress = null;
		macAddress = readWlanMac();
		// The interface scan runs only when the file-based lookup gave nothing; its result may
		// still be null.
		if (macAddress == null || macAddress.length() <= 0)
		{
			macAddress = getMacFromInterfaces();
		}
		return macAddress;
	}

	public static String readWlanMac()
	{
		String str = "";
		String macSerial = "";
		Process pp = null;
		try
		{
			// Only the first line of the command's output is kept, trimmed. The process is
			// destroyed in the finally block whether or not reading succeeded.
			pp = Runtime.getRuntime().exec("cat /sys/class/net/wlan0/address ");
			InputStreamReader ir = new InputStreamReader(pp.getInputStream());
			LineNumberReader input = new LineNumberReader(ir);
			for (; null != str;)
			{
				str = input.readLine();
				if (str != null)
				{
					macSerial = str.trim();
					break;
				}
			}
			input.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (pp != null)
			{
				pp.destroy();
			}
		}
		if (null == macSerial || "".equals(macSerial))
		{
			try
			{
				// The eth0 value is upper-cased and cut to 17 characters, the length of six hex
				// pairs with colons. A shorter file throws, the error is caught, and "" is
				// returned. A wlan0 value keeps its original case.
				macSerial = readFile("/sys/class/net/eth0/address").toUpperCase().substring(0, 17);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return macSerial;
	}

	public static String readFile(String filePath) throws Exception
	{
		FileReader fileReader = new FileReader(filePath);
		String str = readAll(fileReader);
		fileReader.close();
		return str;
	}

	public static String readAll(Reader fileReader) throws Exception
	{
		StringBuilder sb = new StringBuilder();
		char[] buf = new char[4096];
		// Reads 4096-char chunks until read returns -1. An empty source gives "".
		for (int count = fileReader.read(buf); count >= 0; count = fileReader.read(buf))
		{
			sb.append(buf, 0, count);
		}
		return sb.toString();

	}

	public static String getMacFromInterfaces()
	{
		String macAddress = null;
		NetworkInterface iface = null;
		Enumeration<NetworkInterface> interfaces = null;
		try
		{
			interfaces = NetworkInterface.getNetworkInterfaces();
		}
		catch (SocketException e)
		{
			e.printStackTrace();
		}
		// When interfaces cannot be listed, null is returned.
		if (interfaces == null)
		{
			return macAddress;
		}
		// The loop stops at wlan0. Without wlan0 the result comes from the last interface listed.
		while (interfaces.hasMoreElements())
		{
			iface = interfaces.nextElement();
			try
			{
				// An interface without a hardware address yields null here, which replaces any
				// earlier value.
				macAddress = formatMacAddress(iface.getHardwareAddress());
			}
			catch (SocketException e)
			{
				e.printStackTrace();
			}
			if (iface.getName().equals("wlan0"))
			{
				break;
			}
		}
		// Colons are stripped only when the interface found is wlan0.
		if (iface != null && iface.getName().equals("wlan0"))
		{
			return macAddress.replace(":", "");
		}
		return macAddress;
	}

	private static String formatMacAddress(byte[] mac)
	{
		String macStr = null;
		if (mac != null && mac.length != 0)
		{
			StringBuilder macStrBuilder = new StringBuilder();
			for (byte b : mac)
			{
				// %X on a negative byte prints its unsigned value, so -1 becomes "FF". {0x0A, -1}
				// builds "0A:FF:", and the trailing colon is removed.
				String temp = String.format("%02X:", b);
				macStrBuilder.append(temp);
			}
			if (macStrBuilder.length() > 0)
			{
				macStrBuilder.deleteCharAt(macStrBuilder.length() - 1);
			}
			macStr = macStrBuilder.toString();
		}
		return macStr;
	}
	
	/**
	 * 隐藏键盘
	 */
	public static void hideKeyboard(Activity act) {
		InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
		View curText = act.getCurrentFocus();
		// Nothing is hidden when no view has focus, since there is no window token to pass.
		if (curText != null) {
			imm.hideSoftInputFromWindow(curText.getWindowToken(), 0);
		}
	}
	
	public static String getVersionText(Context context)
	{
		// No space is added between "build" and the build-time string.
		String version = "Version " + MyApplication.getInstance().getVersionName() + " build"
				+ context.getResources().getString(R.string.build_time);
		return version;
	}

	/**
	 * 是否包含标识2
	 * 
	 * @param deviceCapacity 设备属性，多个值以逗号分隔
	 * @return true 是 false不是
	 */
	public static boolean containsFlagTwo(String deviceCapacity)
	{
		boolean isFlagTwo = false;
		if ((deviceCapacity != null) && (deviceCapacity.length() > 0))
		{
			// Only whole items equal to "2" count. "1,2,3" is true, while "12" and "1, 2" are
			// false, because " 2" keeps its space.
			if (deviceCapacity.indexOf(",") == -1)
			{
				if (deviceCapacity.equals("2"))
				{
					isFlagTwo = true;
				}
			}
			else
			{
				String[] strCapacitys = deviceCapacity.split(",");
				for (String str : strCapacitys)
				{
					if (str.equals("2"))
					{
						isFlagTwo = true;
					}
				}
			}
		}
		return isFlagTwo;
	}
	
	/**
	 * 比较版本号的大小，前者大则返回1，后者大返回-1，相等则返回0
	 * 
	 * @param firstVersion 第一个版本号
	 * @param secondVersion 第二个版本号
	 * @return 前者大则返回1，后者大返回-1，相等则返回0
	 */
	public static int compareVersions(String firstVersion, String secondVersion)
	{
		// Identical strings return 0 without parsing, so even non-numeric equal strings compare as
		// equal.
		if (firstVersion.equals(secondVersion))
		{
			return 0;
		}

		String[] versions1 = firstVersion.split("\\.");
		String[] versions2 = secondVersion.split("\\.");
		int minVersionSize = Math.min(versions1.length, versions2.length);

		int diff = 0;
		int index = 0;
		while (index < minVersionSize)
		{
			// Parts are compared as integers, so "1.10" vs "1.9" gives diff 1 and returns 1. A
			// non-numeric part throws NumberFormatException.
			diff = Integer.parseInt(versions1[index]) - Integer.parseInt(versions2[index]);
			if (diff != 0)
			{
				break;
			}
			index++;
		}

		// With an equal common prefix, any non-zero extra part decides. "1.2.1" vs "1.2" returns
		// 1, and "1.2" vs "1.2.0" returns 0.
		if (diff == 0)
		{
			for (int i = index; i < versions1.length; i++)
			{
				if (Integer.parseInt(versions1[i]) > 0)
				{
					return 1;
				}
			}

			for (int i = index; i < versions2.length; i++)
			{
				if (Integer.parseInt(versions2[i]) > 0)
				{
					return -1;
				}
			}
			return 0;
		}
		else
		{
			return diff > 0 ? 1 : -1;
		}
	}
}
