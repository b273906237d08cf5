/*
 * Works out which su binary the device has by running "su -v" once, when the class loads. It sorts
 * the first output line into one of four kinds and stores a major and a minor version. All state
 * is static and is filled before any public method runs. Queries read it and never run the probe
 * again. Helpers compare the stored kind and version with fixed thresholds to choose su launch
 * arguments, to decide compatibility and to report an unrecognised binary.
 */
package os.devwom.smbrowserlibrary.utils;

import android.app.Activity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import os.devwom.smbrowserlibrary.base.StaticInterface;

public class SuperUser {

    public static enum Types {
        UNKNOWN, CM, SuperSU, KingUser
    }

    private static Types type;
    /**
     * Holds the raw first line of "su -v", or the stack trace text of whatever stopped detection.
     */
    private static String readVersion;
    private static int version;
    private static int subversion;

    static {
        updateInfo();
    }

    private static void updateInfo() {
        readVersion = "UNINITED";
        Process p;
        try {
            p = Runtime.getRuntime().exec(new String[]
                    {"su", "-v"});
        } catch (IOException e) {
            e.printStackTrace();
            type = Types.UNKNOWN;
            readVersion = Misc.getExceptionStackTraceToString(e);
            return;
        }
        BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
        String line;
        try {
            if ((line = br.readLine()) == null) {
                type = Types.UNKNOWN;
                // Empty output is recorded as the stack trace of a fresh Exception, so readVersion
                // still shows where detection stopped.
                readVersion = Misc.getExceptionStackTraceToString(new Exception());
                return;
            }
            readVersion = line;
            // The line is lowercased once so matching below ignores case, while readVersion keeps
            // the original text for reporting.
            line = line.toLowerCase();
        } catch (IOException e) {
            type = Types.UNKNOWN;
            readVersion = Misc.getExceptionStackTraceToString(e);
            return;
        }
        // CM is chosen when the output names either package or when the second space-separated
        // token is "cm-su"; for example "16 cm-su" gives version 16 and subversion 0.
        if (line.contains("com.android.settings") || line.contains("com.koushikdutta") || (line.split(" ").length > 1 && line.split(" ")[1].equals("cm-su"))) {
            type = Types.CM;
            String tmpstr = line.split(" ")[0];
            subversion = 0;
            try {
                // A non-numeric first token leaves version at its previous value, which is 0 on
                // first load.
                version = Integer.parseInt(tmpstr);
            } catch (Exception ee) {

            }
        } else {
            if (line.toLowerCase().contains(":supersu")) {
                type = Types.SuperSU;
                // For example "2.46:supersu" becomes "2.46", which gives version 2 and subversion
                // 46; a missing minor part throws and leaves subversion unchanged.
                String versionText = line.split(":")[0];
                String[] versionParts = versionText.split("\\.");
                try {
                    version = Integer.parseInt(versionParts[0]);
                    subversion = Integer.parseInt(versionParts[1]);
                } catch (Exception e) {
                }
            } else if (line.toLowerCase().contains(":kinguser_su")) {
                type = Types.KingUser;
                String versionText = line.split(":")[0];
                String[] versionParts = versionText.split("\\.");
                try {
                    version = Integer.parseInt(versionParts[0]);
                    subversion = Integer.parseInt(versionParts[1]);
                } catch (Exception e) {

                }
                // KingUser older than 3.35 is downgraded to UNKNOWN; for example 3.20 becomes
                // UNKNOWN, while 3.35 and 4.0 stay KingUser.
                if (version < 3)
                    type = Types.UNKNOWN;
                else
                    if (version == 3 && subversion < 35)
                        type = Types.UNKNOWN;

            } else {
                subversion = 0;
                version = 0;
                type = Types.UNKNOWN;

            }
        }
    }


    public static class SuperUserNoMatch extends Exception {
        private static final long serialVersionUID = 1L;
    }

    /*
     * -1 AA<BB
     * 0 AA==BB
     * 1 AA>BB
     */
    public static int compareTo(Types t, int ver, int subver) throws SuperUserNoMatch {
        // The sign is taken from the installed side. With 2.46 installed and 1.93 requested, tmp =
        // 1 - 2 = -1, so the method returns 1.
        if (t != type) {
            throw new SuperUserNoMatch();
        } else {
            int tmp = ver - version;
            if (tmp > 0)
                return -1;
            else
                if (tmp < 0)
                    return 1;

                else {
                    tmp = subver - subversion;
                    if (tmp > 0)
                        return -1;
                    else
                        if (tmp < 0)
                            return 1;
                        else
                            return 0;
                }
        }
    }

    private static boolean equalToOrGreat(Types t, int ver, int subver) {
        // Checking the kind first means compareTo cannot throw here, so the catch below is not
        // reached in normal flow.
        if (t != type)
            return false;
        try {
            int cmp = compareTo(t, ver, subver);
            if (cmp >= 0) {
                return true;
            } else {
                return false;
            }
        } catch (SuperUserNoMatch e) {
            throw new RuntimeException("UNEXPECTED", e);
        }
    }

    private static boolean isType(Types t) {
        return type == t;
    }

    public static String[] getSuLaunchArgs() {
        try {
            // --mount-master is only added for SuperSU 1.93 or newer; any other kind throws
            // SuperUserNoMatch and falls back to plain su.
            if (SuperUser.compareTo(SuperUser.Types.SuperSU, 1,
                    93) >= 0)
                return new String[]
                        {"su", "--mount-master"};
            else
                return new String[] {"su"};
        } catch (SuperUserNoMatch e) {
            return new String[] {"su"};
        }
    }

    public static boolean compatibleSu() {
        // Ties the rule below to exactly four kinds, so adding a kind fails loudly until the rule
        // is revisited.
        if (Types.values().length != 4)
            throw new RuntimeException("Please update");
        // CM is accepted at any version, SuperSU from 1.93 and KingUser from 3.35.
        boolean ret = isType(Types.CM) || equalToOrGreat(Types.SuperSU, 1, 93) || equalToOrGreat(Types.KingUser, 3, 35);
        SMsg.Trace.trace("compatibleSu="+ret);
        return ret;
    }

    public static String getName() {
        // Gives text such as "SuperSU 2.46".
        return type+" "+version+"."+subversion;
    }

    public static void checkCompatible(Activity ac)
    {
        // Only UNKNOWN triggers this; it logs the raw output and asks the shared command handler
        // to offer a report.
        if (type==Types.UNKNOWN)
        {
            SMsg.e("UNKNOWN_SU","Unknown su version "+readVersion);
            StaticInterface.cmds.askReportNoFullCompatible(ac);
        }
    }

    public static String getReadedVersion()
    {
        return readVersion;
    }

}
