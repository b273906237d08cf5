/*
 * Wraps one LUN's control files: the file that names the shared image, a read-only flag file and
 * an optional cdrom flag file, the last two found under the LUN path. Reads go through Fileroot,
 * and the image file's content decides whether the LUN is in use.
 */
package os.devwom.usbsharer.sharer;

import android.content.Context;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;

import os.devwom.usbsharer.R;
import os.devwom.usbsharer.USApp;
import os.devwom.utils.DevelOptions;
import os.devwom.utils.Fileroot;

public class LunControler {
    public final Fileroot file;
    public final Fileroot ro;
    public final Fileroot cdrom;
    public final String name;

    LunControler(Fileroot file, String lun, String name) {
        this.file = file;
        Fileroot cdrom;
        // cdrom stays null when no cdrom file exists under the LUN, and isCdrom then throws
        // NoCdromException.
        this.cdrom= (cdrom = new Fileroot(lun + "/cdrom")).exists()?cdrom:null;
        this.ro = new Fileroot(lun+"/ro");
        this.name = name;
    }

    boolean isUsed(){  return getSharedImage()!=null;   }

    public String getSharedImage(){
        // On an emulator no image is ever reported, so isUsed is false there.
        if(DevelOptions.IS_EMULATOR){
            return null;
        }
        ArrayList<String> x;
        // A read failure becomes unchecked, so isUsed throws rather than returning false.
        try { x = file.dump(); } catch (IOException e) { throw new RuntimeException(e); }
        // No lines or a blank first line mean no image. Exactly one line gives that line
        // untrimmed, and more than one line is an error.
        if (x.size() > 0 && x.get(0).trim().length() > 0) {
            if(x.size()>1) throw new RuntimeException("Multiple content "+x);
            return x.get(0);
        }
        return null;
    }

    public boolean isRO() {
        if(ro.exists()){
            try {
                // Any content starting with "1" means read-only. A read failure is only logged and
                // gives false.
                return ro.readText().startsWith("1");
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        return false;
    }

    public void setRO(Context cntx, boolean b) {
        if(ro.exists()){
            try {
                ro.createWithText(b?"1":"0");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }else {
            // Without a ro file only a request for read-only is reported, and only when a context
            // is passed. Clearing it does nothing.
            if(b && cntx!=null)
                USApp.toastShowInMain(R.string.rodisabled, Toast.LENGTH_LONG);
        }
    }

    public boolean isCdrom() throws sysManager.NoCdromException {
        if(cdrom==null) throw new sysManager.NoCdromException();
        try {
            return cdrom.readText().startsWith("1");
        } catch (IOException e) {
            // A read failure is reported the same way as a missing cdrom file.
            throw new sysManager.NoCdromException();
        }
    }
}
