/*
 * Builds a dialog where the user picks how one sharing LUN is emulated: a CD with 2048-byte
 * sectors, a CD with 512-byte sectors, or a disk. The radio button for the type stored in
 * Preferences is checked before the dialog is shown. On OK, the listener reads the buttons back
 * and saves the type when the dialog was opened from preferences or "don't ask again" is ticked.
 * It then passes the type to the OnOk callback. Help opens a separate help dialog, and that
 * dialog's OK rebuilds this one with the same arguments.
 */
package os.devwom.usbsharer.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import os.devwom.usbsharer.Preferences;
import os.devwom.usbsharer.R;
import os.devwom.usbsharer.sharer.sysManager;
import os.devwom.widget.ConfigureSharingDevices;

public class QuickLunKindDialog extends AlertDialog.Builder {

    /**
     * Callback for the OK button; it receives the chosen emulation type whether or not the choice
     * was saved to Preferences.
     */
    public static interface OnOk {
        public void onOk(int emulationType);
    }

    /**
     * Inflated layout, kept so the OK listener reads the selection from the same views that were
     * pre-checked.
     */
    final private LinearLayout v;
    public QuickLunKindDialog(final Context ctx,final boolean isFromPreferences,final int nLun,final OnOk onOk) {
        super(ctx);
        v = (LinearLayout) LayoutInflater.from(ctx).inflate(R.layout.quick_lun_kind_dialog,null);
        if (isFromPreferences) {
            // The LUN number goes into the title only when more than one LUN exists; with a single
            // LUN an empty string is passed instead.
            setTitle(ctx.getString(R.string.configure_sharing_device, sysManager.getLuns().size()>1 ? nLun+"" : ""));
            setNegativeButton(android.R.string.cancel, null);
            // From preferences the choice is always saved on OK, so the "don't ask again" box and
            // the explanation are hidden.
            v.findViewById(R.id.dontaskagain).setVisibility(View.GONE);
            ((TextView)v.findViewById(R.id.message)).setVisibility(View.GONE);
        } else {
            setTitle(ctx.getString(R.string.unconfigured_sharing_device_title, sysManager.getLuns().size()>1 ? nLun+"" : ""));
            ((TextView)v.findViewById(R.id.message)).setText(ctx.getString(R.string.unconfigured_sharing_device,sysManager.getLuns().size()>1 ? " "+nLun : "",ctx.getString(R.string.configure_sharing_devices),ctx.getString(R.string.dont_ask_again)));
        }

        setNeutralButton(R.string.help, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AlertDialog.Builder helpDialog = new AlertDialog.Builder(ctx);
                helpDialog.setTitle(R.string.help);
                helpDialog.setMessage(ctx.getString(R.string.usbemulationhelp, sysManager.getLuns().size()));
                helpDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clicking a button dismisses both dialogs, so a fresh one is built here;
                        // it pre-checks the stored type, so an unsaved pick made before Help is
                        // not kept.
                        new QuickLunKindDialog(ctx,isFromPreferences,nLun,onOk).show();
                    }
                });
                helpDialog.show();
            }
        });
        int emulationType= Preferences.getEmulationType(nLun);
        int id;
        // A CD, a CD with 512 byte sectors, anything else: disk
        switch (emulationType) {
            case ConfigureSharingDevices.EMULATION_CD_2048 : id=R.id.se_cd;break;
            case ConfigureSharingDevices.EMULATION_CD_512 : id=R.id.se_cd512;break;
            default
                    : id=R.id.se_disk;
        }
        ((CompoundButton)v.findViewById(id)).setChecked(true);
        setView(v);
        // Not cancelable, and outside preferences there is no negative button, so the dialog only
        // closes through OK or Help.
        setCancelable(false);
        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {

                final int emulationType;
                if (((CompoundButton)v.findViewById(R.id.se_cd)).isChecked()) {
                    emulationType=ConfigureSharingDevices.EMULATION_CD_2048;
                } else if (((CompoundButton)v.findViewById(R.id.se_cd512)).isChecked()) {
                    emulationType=ConfigureSharingDevices.EMULATION_CD_512;
                } else {
                    // Every value other than the CDs is read back as disk, so EMULATION_DISK
                    // round-trips to the disk button.
                    emulationType=ConfigureSharingDevices.EMULATION_DISK;
                } 
                // Saved only on the preferences path or when the user asks not to be asked again;
                // otherwise the choice applies just to this OK.
                if (isFromPreferences || ((CompoundButton)v.findViewById(R.id.dontaskagain)).isChecked()) {
                    Preferences.setEmulationType(nLun,emulationType);
                } 
                // A null callback is allowed; the choice is then only saved, or dropped if it was
                // not saved.
                if (onOk!=null) onOk.onOk(emulationType);
            }
        });
    }
}
