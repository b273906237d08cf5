/*
 * Static file helpers: path splitting, name checks against a set of forbidden characters,
 * whole-file reading, readable byte sizes, usage ratios, and MD5 or SHA-1 digests as uppercase hex
 * from Misc.getHex. Every stream digest goes through computeMd5Sum, which reads to the end but
 * leaves closing to the caller. The file wrappers close their streams in finally blocks.
 */
package os.devwom.smbrowserlibrary.utils;

import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;

import os.devwom.smbrowserlibrary.base.SMBFileroot;

public class FileUtils {
    // Names go into shell commands inside single quotes and into URIs.
    private static final String INVALID_CHARS = "/\\'\"*?:<>|#%";

    /** The app's folder on the external storage, ending in "/". */
    public static String getBaseDir() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/usbsharer/";
    }

    /** [0] is the folder and [1] the name: "/a/b" gives "/a" and "b", "/a" gives "/" and "a", "/" gives "/" twice. */
    public static String[] splitName(String path) {
        // A path with no slash, such as "abc", has idx -1 and gives "/" and "abc". A trailing
        // slash, as in "/a/", gives "/a" and an empty name.
        int idx = path.lastIndexOf('/');
        if (path.equals("/")) {
            return new String[] {"/", "/"};
        }
        return new String[] {idx <= 0 ? "/" : path.substring(0, idx), path.substring(idx + 1)};
    }

    /**
     * An empty name passes, since no character gets checked.
     */
    public static boolean validName(String name) {
        for (int i = 0; i < name.length(); i++) {
            if (INVALID_CHARS.indexOf(name.charAt(i)) >= 0) {
                return false;
            }
        }
        return true;
    }

    public static String getInvalidChars() {
        // The lookahead skips the final character, so every character but the last is followed by
        // a space.
        return INVALID_CHARS.replaceAll("(.)(?!$)", "$1 ");
    }

    public static String readFile(String path) throws Exception {
        InputStream is = new FileInputStream(path);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int len;
            while ((len = is.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            // Bytes are decoded with the platform default charset.
            return out.toString();
        } finally {
            is.close();
        }
    }

    private static char unit_chars[] = {'b', 'K', 'M', 'G', 'T', 'P', 'E', 'Z', 'Y'};
    /**
     * Read once from the default locale when the class loads, so later locale changes are not
     * seen.
     */
    private static char decimalSeparator = ((DecimalFormat)DecimalFormat.getInstance()).getDecimalFormatSymbols()
    		.getDecimalSeparator();
    
    /**
     * Divides by 1024 until the value is under 1024, keeping the last remainder as rounded tenths.
     * For 1536, frac is (512*10+512)/1024=5, giving "1.5K" with the locale separator. For 2047
     * frac rounds to 10, giving "2K". Results of 1000 or more drop the tenth and round instead:
     * 1024600 gives "1001K". Input of zero or less gives an empty string, and values under 1024
     * end in 'b'.
     */
    public static String byteCountToDisplaySize(long val) {
		long u, frac;
		StringBuilder sb;
		if (val <= 0) {
			return ("");
		}
		frac = 0;
		u = 0;
		for (u = 0; val >= 1024; u++) {
			frac = ((val % 1024) * 10 + 512) / 1024;
			val /= 1024;
		}
		if (frac >= 10) {
			val++;
			frac = 0;
		}
		if (val >= 1000 && frac > 0) {
			if (frac >= 5) val++;
			frac = 0;
		}
		sb = new StringBuilder();
		sb.append(val);
		if (frac > 0) {
			sb.append(decimalSeparator);
			sb.append(frac);
		}	
		sb.append(unit_chars[(int)u]);
		return (sb.toString());
    }
    
    /**
     * Returns 0 when deviceSize is not positive.
     */
    public static int getUsedPerThousand(final long deviceSize, final long used) {
    	int usedRet = 0;
    	if (deviceSize > 0) {
        	// For a 2000-byte device with 500 used, this is 500*1000/2000=250.
        	usedRet = (int) (used * 1000 / deviceSize);
    	}
    	return usedRet;
    }
    
    public static String getMd5(String data) {
    	MessageDigest algorithm;
        try {
			algorithm = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException("No Md5 algorithm");
		}
        algorithm.reset();
        // getBytes uses the platform default charset, so for non-ASCII text the digest depends on
        // that default; getSha1 works the same way.
        byte[] bytes = data.getBytes();
		algorithm.update(bytes, 0, bytes.length);
        byte[] digest = algorithm.digest();
        String res = Misc.getHex(digest);
        return res;
    }
    
    public static String getSha1(String data) {
    	MessageDigest algorithm;
        try {
			algorithm = MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException("No SHA-1 algorithm");
		}
        algorithm.reset();
        byte[] bytes = data.getBytes();
		algorithm.update(bytes, 0, bytes.length);
        byte[] digest = algorithm.digest();
        String res = Misc.getHex(digest);
        return res;
    }
    
    public static String getMd5(InputStream is) throws IOException {
    	byte[] digest = computeMd5Sum(is);
        return Misc.getHex(digest);
    }
    /**
     * A missing file throws RuntimeException. A read error is printed and the method returns null.
     */
    public static String getMd5File(File fic) {
    	if (!fic.exists()) {
    		throw new RuntimeException("File "+fic.getAbsolutePath()+" not exists");
    	}
    	String r = null;
    	try {
			InputStream is = new FileInputStream(fic);
			try {
				r = getMd5(is);
			} finally {
				is.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
    	return r;
    }
    /**
     * The stream is closed also if hashing throws.
     */
    public static String getMd5File(SMBFileroot fic) throws IOException {
    	if (!fic.exists()) {
    		throw new IOException(fic.getEncodedPath() + " not exists");
    	}
    	InputStream is = fic.getInputStream();
    	byte[] digest;
    	try {
    		digest = computeMd5Sum(is);
    	} finally {
    		is.close();
    	}
    	String res = Misc.getHex(digest);
    	return res;
    }
    
    /**
     * Reads in 10240-byte blocks until read returns 0 or less. The stream is not closed here; the
     * caller owns it.
     */
    public static byte[] computeMd5Sum(InputStream is_fic) throws IOException {
    	MessageDigest algorithm;
        try {
			algorithm = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException("No Md5 algorithm");
		}
        algorithm.reset();
        int len;
    	byte buf[] = new byte[10240];
        
        while ((len = is_fic.read(buf)) > 0) {
        	algorithm.update(buf, 0, len);
        }
        byte[] digest = algorithm.digest();
        return (digest);
    }
}
