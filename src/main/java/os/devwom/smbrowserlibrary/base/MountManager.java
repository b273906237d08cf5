/*
 * Reads mount information through StaticInterface.cmds and remounts the mount point holding a path
 * as read-write or read-only. The command output is expected as tab-separated lines with sizes in
 * kilobytes; MountInfoFilerootFile parses one such line, and getMountInfo() builds one entry per
 * line. Before a read-only remount, remountDevicesPathChecking calls getUsinInfo to find the
 * processes holding files under that mount point. If there are any, it shows a dialog listing them
 * and lets the user retry, cancel, or kill them and remount. Retrying or killing runs the whole
 * check again, so the dialog reappears while files are still held.
 */
package os.devwom.smbrowserlibrary.base;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Vector;

import os.devwom.smbrowserlibrary.R;
import os.devwom.smbrowserlibrary.utils.RootInfo;
import os.devwom.smbrowserlibrary.utils.SMsg;
import os.devwom.smbrowserlibrary.widgets.FloatingDialogBuilder;

/**
 * Pequeña librería para leer información del sistema de montaje.
 *
 */
public class MountManager {

    private static final String LOG_TAG = MountManager.class.getName();

    /**
     * Builds a full entry for the path only to read its rw flag. When the command output is not
     * exactly one line, the placeholder entry's option field ("ERROR2" or "ERROR3") does not start
     * with "rw", so this returns false.
     */
    public static boolean isMountedRW(String path) {
        MountInfoFilerootFile mt = new MountInfoFilerootFile(path);
        return mt.rw;
    }
    
    public static RootInfo getMountInfo(String file){
        return new MountInfoFilerootFile(file);
    }

    /**
     * Returns null, not an empty array, when the output is null or empty. Each line needs at least
     * eight tab-separated fields, or the constructor's array access throws.
     */
    public static MountInfoFilerootFile[] getMountInfo() {
        MountInfoFilerootFile[] r = null;
        ArrayList<String> lines = StaticInterface.cmds.getDFInfoKb();
        if (lines == null || lines.size() < 1) {
            SMsg.e(LOG_TAG, "Error reading dir info unexpected output");
        } else {
            r = new MountInfoFilerootFile[lines.size()];
            for (int i = 0; i < lines.size(); i++) {
                String ret[] = lines.get(i).split("\t");
                r[i] = new MountInfoFilerootFile(ret);
            }
        }
        return r;
    }

    /**
     * Remonta un path de un dispositivo a una forma concreta
     * es útil cuando queremos escribir sobre una ruta y no sabemos si
     * esta tiene en modo RO, así asegurando todo el punto de montaje
     * tendremos acceso con los permisos que necesitemos.
     * 
     * @param path el directorio al punto de montaje que queremos
     * @param rwOrRo Si es true rw sinó ro
     * @return Devueve true si ok o false en otro caso
     */
    public static boolean remountDevicesPath(String path, boolean rwOrRo) {
        // Device and mount point come from the information for the path, so the whole mount point
        // containing the path is remounted, not only the path itself.
        MountInfoFilerootFile f = new MountInfoFilerootFile(path);
        return StaticInterface.cmds.remount(f.getDevice(), f.getMpoint(), rwOrRo);
    }

    /**
     * One process found using a mount point, with the paths it holds there.
     */
    private static class PidUsing {
        private final int pid;
        private final String name;
        private final Vector<String> files;

        public PidUsing(String name, int pid) {
            this.name = name;
            this.pid = pid;
            files = new Vector<String>();
        }

        void addFile(String path) {
            files.add(path);
        }
    }

    static class MPointUsed {
        private final String mPoint;
        private final Vector<PidUsing> pids;

        MPointUsed(String mPoint) {
            this.mPoint = mPoint;
            pids = new Vector<PidUsing>();
        }

        void addPid(PidUsing p) {
            pids.add(p);
        }

    }

    /**
     * Dada una lista de puntos de montaje averigua que procesos
     * estan accediendo a estos rutas devolviendo un vector con aquelos
     * que tienen procesos accediendo. Si la lista es null devuelve null
     */
    static Vector<MPointUsed> getUsinInfo(String... mPoints) {
        // A null list gives null, which differs from the empty vector returned when no mount point
        // is in use.
        if (mPoints == null)
            return null;

        Vector<MPointUsed> ret = new Vector<MPointUsed>();

        for (int i = 0; i < mPoints.length; i++) {
            // Each output line is read as pid, name and file, separated by tabs. parseInt throws
            // on a non-numeric pid.
            ArrayList<String> uses = StaticInterface.cmds.getMylsof(mPoints[i]);
            if (uses != null) {
                MPointUsed mPointUsed = new MPointUsed(mPoints[i]);
                String[] sp;
                int pid;
                String name;
                // Lines for the same pid must be consecutive to be grouped. For example, pids 12,
                // 12, 30, 12 produce three PidUsing entries (12, 30, 12), because only a change
                // from the previous pid opens a new entry.
                int prev_pid = 0;
                PidUsing pidUsing = null;
                for (String s : uses) {
                    sp = s.split("\t");
                    pid = Integer.parseInt(sp[0]);
                    name = sp[1];
                    if (pid != prev_pid) {
                        prev_pid = pid;
                        // Cambio de pid, lo añadimos al mPointUsed y cambiamos
                        // el pid_using
                        pidUsing = new PidUsing(name, pid);
                        mPointUsed.addPid(pidUsing);
                    }
                    pidUsing.addFile(sp[2]);
                }
                // A mount point is kept only if at least one line was read. Empty output leaves
                // pidUsing null, and the point is skipped.
                if (pidUsing != null)
                    ret.add(mPointUsed);
            }
        }
        
        return ret;
    }

    static String printUsesWarnKill(Context ctx, Vector<MPointUsed> uses) {
        return ctx.getString(R.string.warnkillrwprocesses) + "\n" + printUses(uses);
    }

    /**
     * Output shape, for example: "/system:\n    (123) name:\n        /system/file\n", with one
     * indented block per process and per file.
     */
    private static String printUses(Vector<MPointUsed> uses) {
        StringBuilder builder = new StringBuilder();
        for (MPointUsed use : uses) {
            builder.append(use.mPoint);
            builder.append(":\n");
            for (PidUsing pid : use.pids) {
                builder.append("    ");
                builder.append("(" + pid.pid + ") " + pid.name + ":\n");
                for (String file : pid.files) {
                    builder.append("        " + file + "\n");
                }
            }
        }
        return builder.toString();
    }

    static void killRWProcesses(Vector<MPointUsed> usinInfo) {
        for (MPointUsed mp : usinInfo) {
            for (PidUsing pid : mp.pids) {
                // Sends signal 9 (SIGKILL) to every process listed under every mount point,
                // without checking whether the kill succeeded.
                StaticInterface.cmds.killpid("9", pid.pid + "");
            }
        }
    }

    /**
     * Remounts with no process check. On failure a toast names the path, and the observer receives
     * the outcome in both cases.
     */
    private static void doRemountDevicesPathChecking(Context ctx, String path, boolean rwOrRo,
                    OnRemount observer) {
        MountInfoFilerootFile f = new MountInfoFilerootFile(path);
        boolean ok = StaticInterface.cmds.remount(f.getDevice(), f.getMpoint(), rwOrRo);
        if (!ok) {
            Toast.makeText(ctx, ctx.getString(R.string.unableremountfolder, path),
                            Toast.LENGTH_SHORT).show();
        }
        observer.onRemount(ok);
    }

    public static interface OnRemount {
        public void onRemount(boolean success);
    }

    public static void remountDevicesPathChecking(final Context ctx, final String path,
                    final boolean rwOrRo, final OnRemount observer) {

        // Going read-write skips the check, because processes holding files only block switching
        // to read-only.
        if (rwOrRo) {
            doRemountDevicesPathChecking(ctx, path, rwOrRo, observer);
            return;
        }
        // Comprobaremos quien esta accediendo
        final Vector<MPointUsed> usinInfo = getUsinInfo(new MountInfoFilerootFile(path).getMpoint());
        if (usinInfo == null || usinInfo.size() <= 0) {
            doRemountDevicesPathChecking(ctx, path, rwOrRo, observer);
        } else {
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Try-again and kill both fall through to a recursive call that repeats the
                    // whole check. Cancel reports failure to the observer, and any other button
                    // code ends with no callback.
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        observer.onRemount(false);
                        return;
                    case DialogInterface.BUTTON_NEUTRAL:
                        killRWProcesses(usinInfo);
                        break;
                    default:
                        return;
                    }
                    remountDevicesPathChecking(ctx, path, rwOrRo, observer);
                }
            };
            FloatingDialogBuilder d = new FloatingDialogBuilder(ctx);
            d.setTitle(R.string.warning);
            d.setMessage(printUsesWarnKill(ctx, usinInfo));
            d.setPositiveButton(R.string.tryagain, listener);
            d.setNegativeButton(R.string.cancel, listener);
            d.setNeutralButton(R.string.killandremount, listener);
            // With cancel disabled, back or an outside touch cannot dismiss the dialog, so it
            // closes through one of the three buttons and their listener.
            d.setCancelable(false);
            d.show();
        }

    }

    /**
     * Clase para agrupar resultados
     *
     */
    public static class MountInfoFilerootFile implements RootInfo {
        private String device;
        private final long size;
        private final long usedT;
        private final long available;
        private final int used100;
        private String mpoint;
        private boolean rw;
        private String typefs;

        /**
         * Crea una entrada para Mountinfo
         * 
         * @param data elementos del dispositivo devueltos por la salida
         */
        private MountInfoFilerootFile(String[] data) {
            // Field order: device, size, used, available, use percent, mount point, options,
            // filesystem type. The three sizes have spaces removed and are multiplied by 1024, so
            // "2048" becomes 2097152 bytes. An unparsable size becomes -1, and an unparsable
            // percent becomes 0.
            device = data[0];
            long aux;
            try{
                aux = Long.parseLong(data[1].replaceAll(" ", ""))*1024;
            }catch(Exception e){
                aux = -1;
                e.printStackTrace();
            }
            size = aux;
            try{
                aux = Long.parseLong(data[2].replaceAll(" ", ""))*1024;
            }catch(Exception e){
                aux = -1;
                e.printStackTrace();
            }
            usedT = aux;
            try{
                aux = Long.parseLong(data[3].replaceAll(" ", ""))*1024;
            }catch(Exception e){
                aux = -1;
                e.printStackTrace();
            }
            available = aux;
            try{
                aux = Integer.parseInt(data[4]);
            }catch(Exception e){
                aux = 0;
                e.printStackTrace();
            }
            used100 = (int) aux;
            mpoint = data[5];
            // Para no tener problemas con las opciones como
            // shouldcompress=yes conviene extraer así el rw:
            rw = data[6].startsWith("rw");
            typefs = data[7];
        }

        /**
         * Null output becomes an ERROR2 placeholder, and any line count other than exactly one
         * becomes ERROR3. Both give sizes of -1, 0% used and rw false.
         */
        private MountInfoFilerootFile(ArrayList<String> lines) {
            this(lines == null ? new String[] { "ERROR2", "-1", "-1", "-1", "0", "ERROR2",
                            "ERROR2", "ERROR2" } : lines.size() != 1 ? new String[] { "ERROR3",
                            "-1", "-1", "-1", "0", "ERROR3", "ERROR3", "ERROR3" } : lines.get(0)
                            .split("\t"));
        }

        public MountInfoFilerootFile(String file) {
            this(StaticInterface.cmds.getDFInfoKb(file));
        }

        @Override
        public String toString() {
            return device + " " + mpoint + " " + typefs + " rw=" + rw + " used=" + used100;
        }

        @Override
        public String getInfo() {
            StringBuilder bs = new StringBuilder();
            // A read-only ext4 mount gives "RO ext4". A read-write vfat mount gives an empty
            // string, because vfat is left out of the type.
            bs.append(rw ? "" : "RO ");
            bs.append(typefs.equals("vfat") ? "" : typefs);
            return bs.toString().trim();
        }

        public String getDevice() {
            return device;
        }

        public String getMpoint() {
            return mpoint;
        }

        @Override
		public int getUsedPerThousand() {
            // Turns the percentage into per-thousand, so 45 becomes 450.
            return used100*10;
        }
        
        @Override
		public long getSize() {
            return size;
        }

        @Override
		public long getUsed() {
            return usedT;
        }

        @Override
		public long getAvailable() {
            return available;
        }

        public boolean isMountedRW() {
            return rw;
        }
    }

}
