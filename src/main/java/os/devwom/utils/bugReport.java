/*
 * Gathers package details, android.os.Build fields, the kernel string, the su version and internal
 * storage sizes, and formats them as "Label : value" lines. Each send overload rebuilds that text
 * and hands it to SendErrorMail. SendErrorMail adds optional extra text and an optional file
 * attachment to an ACTION_SEND email intent, then opens an app chooser. The report fields are
 * static, shared by every caller and overwritten on each send.
 */
package os.devwom.utils;

import os.devwom.smbrowserlibrary.utils.SuperUser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class bugReport {

	/**
	 * Default subject, used only by the three-argument send.
	 */
	private static final String SUBJECT = "UsbSharer: Unworking device";
	private static String[] _recipients = { "reports@mail.example" };

	// informations
	private static String VersionName;
	private static String buildNumber;
	private static String PackageName;
	private static String FilePath;
	private static String PhoneModel;
	private static String AndroidVersion;
	private static String Board;
	private static String Brand;
	private static String Device;
	private static String Display;
	private static String FingerPrint;
	private static String Host;
	private static String ID;
	private static String Model;
	private static String Product;
	private static String Tags;
	private static long Time;
	private static String Type;
	private static String User;
	private static String Kernel;

	/**
	 * Any exception is printed and ends the filling, so fields not yet reached keep their values
	 * from an earlier call, or null on the first. For example, NameNotFoundException from
	 * getPackageInfo leaves every Build field and the kernel string unset.
	 */
	static void RecoltInformations(Context context) {

		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			VersionName = pi.versionName;
			// Version name plus the version code in parentheses, as built by currentVersionNumber.
			buildNumber = currentVersionNumber(context);
			PackageName = pi.packageName;

			PhoneModel = android.os.Build.MODEL;
			AndroidVersion = android.os.Build.VERSION.RELEASE;
			Board = android.os.Build.BOARD;
			Brand = android.os.Build.BRAND;
			Device = android.os.Build.DEVICE;
			Display = android.os.Build.DISPLAY;
			FingerPrint = android.os.Build.FINGERPRINT;
			Host = android.os.Build.HOST;
			ID = android.os.Build.ID;
			Model = android.os.Build.MODEL;
			Product = android.os.Build.PRODUCT;
			Tags = android.os.Build.TAGS;
			Time = android.os.Build.TIME;
			Type = android.os.Build.TYPE;
			User = android.os.Build.USER;
			Kernel= SystemTools.getKernelLong();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Calls RecoltInformations first, so each report reflects the moment it is built; fields that
	 * were never set print as "null".
	 */
	private static String CreateInformationString(Context context) {
		RecoltInformations(context);

		String ReturnVal = "";
		ReturnVal += "Version : " + VersionName;
		ReturnVal += "\n";
		ReturnVal += "Build Number : " + buildNumber;
		ReturnVal += "\n";
		ReturnVal += "Package : " + PackageName;
		ReturnVal += "\n";
		ReturnVal += "FilePath : " + FilePath;
		ReturnVal += "\n";
		ReturnVal += "Phone Model : " + PhoneModel;
		ReturnVal += "\n";
		ReturnVal += "Android Version : " + AndroidVersion;
		ReturnVal += "\n";
		ReturnVal += "Board : " + Board;
		ReturnVal += "\n";
		ReturnVal += "Brand : " + Brand;
		ReturnVal += "\n";
		ReturnVal += "Device : " + Device;
		ReturnVal += "\n";
		ReturnVal += "Display : " + Display;
		ReturnVal += "\n";
		ReturnVal += "Finger Print : " + FingerPrint;
		ReturnVal += "\n";
		ReturnVal += "Host : " + Host;
		ReturnVal += "\n";
		ReturnVal += "ID : " + ID;
		ReturnVal += "\n";
		ReturnVal += "Model : " + Model;
		ReturnVal += "\n";
		ReturnVal += "Product : " + Product;
		ReturnVal += "\n";
		ReturnVal += "Tags : " + Tags;
		ReturnVal += "\n";
		ReturnVal += "Time : " + Time;
		ReturnVal += "\n";
		ReturnVal += "Type : " + Type;
		ReturnVal += "\n";
		ReturnVal += "User : " + User;
		ReturnVal += "\n";
		ReturnVal += "Kernel : " + Kernel;
		ReturnVal += "\n";
		// Version as recorded by SuperUser; no su check is run here.
		ReturnVal += "su : " + SuperUser.getReadedVersion();
		ReturnVal += "\n";
		ReturnVal += "Total Internal memory : " + getTotalInternalMemorySize();
		ReturnVal += "\n";
		ReturnVal += "Available Internal memory : " + getAvailableInternalMemorySize();
		ReturnVal += "\n";

		return ReturnVal;
	}

	/**
	 * The int results are held in long locals, so the product is computed in long. For example,
	 * 4096-byte blocks with 250000 available gives 1024000000 bytes on the filesystem holding the
	 * data directory.
	 */
	private static long getAvailableInternalMemorySize() {
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		return availableBlocks * blockSize;

	}

	/**
	 * Same computation with the total block count, e.g. 4096 bytes times 500000 blocks gives
	 * 2048000000.
	 */
	private static long getTotalInternalMemorySize() {
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long totalBlocks = stat.getBlockCount();
		return totalBlocks * blockSize;

	}

	// Get the version number
	private static String currentVersionNumber(Context context) {
		PackageManager packageManager = context.getPackageManager();
		PackageInfo packageInfo = null;
		String currentVersionNumber = null;
		try {
			packageInfo = packageManager.getPackageInfo(
					context.getPackageName(),
					PackageManager.GET_SIGNATURES);
			// E.g. versionName "2.1" with versionCode 17 gives "2.1 (17)"; a code of zero or less
			// gives "2.1". An unknown package leaves the result null.
			currentVersionNumber = packageInfo.versionName
					+ (packageInfo.versionCode > 0 ? " (" + packageInfo.versionCode + ")" : "");
		} catch (PackageManager.NameNotFoundException e) {
		}
		return currentVersionNumber;
	}

	/**
	 * With extraTextAsHeader the extra text comes before the report; otherwise the report comes
	 * first and the extra text last. A null ExtraText yields only the report between blank lines.
	 */
	private static void SendErrorMail(Context _context, String _subject, String ErrorContent, String ExtraText,
			String extrafile, boolean extraTextAsHeader) {

		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		String subject = _subject;
		String body =null;
		if (ExtraText != null) {
			if (extraTextAsHeader)
				body = ExtraText + "\n\n" + ErrorContent + "\n\n";
			else
				body = "\n\n" + ErrorContent + "\n\n" + ExtraText;
		} else {
			body = "\n\n" + ErrorContent + "\n\n";
		}

		sendIntent.putExtra(Intent.EXTRA_EMAIL, _recipients);
		sendIntent.putExtra(Intent.EXTRA_TEXT, body);
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		// The message/rfc822 type limits the chooser to apps that handle email messages.
		sendIntent.setType("message/rfc822");
		sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (extrafile != null) {
			// extrafile is taken as a filesystem path and attached as a file Uri.
			sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(extrafile)));
		}
		Intent finalIntent = Intent.createChooser(sendIntent, "Send via email using");
		// createChooser returns a separate intent, so the flag set on sendIntent does not reach
		// it. Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK on the
		// intent actually started.
		if (!(_context instanceof Activity)) {
			finalIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}

		_context.startActivity(finalIntent);

	}

	/**
	 * Uses the default subject and places extraText after the report.
	 */
	public static void send(Context ctx, String extraText, String extrafile) {
		SendErrorMail(ctx, SUBJECT, CreateInformationString(ctx), extraText, extrafile, false);
	}

	/**
	 * The only overload that can put extraText before the report.
	 */
	public static void send(Context ctx, String subject, String extraText, String extrafile,
			boolean extraTextAsHeader) {
		SendErrorMail(ctx, subject, CreateInformationString(ctx), extraText, extrafile, extraTextAsHeader);
	}

	/**
	 * Custom subject, with extraText placed after the report.
	 */
	public static void send(Context ctx, String subject, String extraText, String extrafile) {
		SendErrorMail(ctx, subject, CreateInformationString(ctx), extraText, extrafile, false);
	}

}
