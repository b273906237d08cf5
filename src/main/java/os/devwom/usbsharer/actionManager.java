/*
 * Runs mount, unmount, share and unshare of a configImage for the activity ac. Before acting it
 * may ask the user, through dialogs, to create a missing mount directory, enter a LUKS password,
 * confirm an unshare, or choose read-only versus read-write. Each dialog's button re-enters the
 * same method with the answer gathered, so the checks run again before configImage or
 * ConfigImageSharer is finally called. The listener's updateContent is then called to refresh the
 * caller's view.
 */
package os.devwom.usbsharer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.text.method.PasswordTransformationMethod;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

import os.devwom.smbrowserlibrary.utils.SMsg;
import os.devwom.usbsharer.databases.configImage;
import os.devwom.usbsharer.kerneldrivers.nbdDownloaderDilalog;
import os.devwom.usbsharer.sharer.ConfigImageSharer;
import os.devwom.usbsharer.sharer.sysManager;
import os.devwom.utils.Fileroot;

public class actionManager {

	final private static String LOG_TAG=actionManager.class.getName();

	/**
	 * Activity used as the Context for every dialog and toast here.
	 */
	final nbdDownloaderDilalog.nbdDialogManager ac;
	public interface ActionDoneListener {
		public void updateContent();
	}
	public enum ShareAction {
		SHARE,FORCE_SHARE,UNSHARE
	}

	public actionManager(nbdDownloaderDilalog.nbdDialogManager ac) {
		this.ac=ac;
	}
	/**
	 * Starts with no password, so a LUKS image will be prompted for one.
	 */
	public void doMountAction(final ActionDoneListener lst,final configImage Image,final boolean doMount){
		doMountAction(lst,Image,doMount,null);
	}
	/**
	 * Shows a toast when it refuses. With external storage at /storage/emulated/0,
	 * "/storage/usb/img" is refused, while "/storage/emulated/0/img" and "/mnt/img" pass.
	 */
	public final boolean checkValidMountPoint(String path){
		// Only on emulated storage, and only for paths under /storage/ that are not inside the
		// external storage directory; a null path is no such path.
		if(sysManager.isStorageEmulated() && path!=null && !path.startsWith(Environment.getExternalStorageDirectory().toString()+"/") && path.startsWith("/storage/")){
			Toast.makeText(ac, R.string.invalidmountpoint, Toast.LENGTH_LONG).show();
			return false;
		}
		return true;
	}
	/**
	 * Steps in order: make sure the mount directory exists, get a password for a LUKS image, then
	 * mount. A missing step shows a dialog whose answer calls back here.
	 */
	private void doMountAction(final ActionDoneListener lst,final configImage Image,final boolean doMount,final String pass){
		if(doMount){
			Fileroot f=new Fileroot(Image.getUnEmulatedMountPoint());
			if(!f.isDirectory()){
				AlertDialog.Builder dlg=new AlertDialog.Builder(ac);
				dlg.setTitle(R.string.mountdirnotexist);
				dlg.setMessage(ac.getString(R.string.create)+"?");
				DialogInterface.OnClickListener accion=new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						switch(which){
						case DialogInterface.BUTTON_POSITIVE:{
							Fileroot f=new Fileroot(Image.getUnEmulatedMountPoint());
							// Checked again because the directory may have appeared while the
							// dialog was open. A mkdirs failure toasts and breaks out, so no mount
							// is retried.
							if(!f.isDirectory()){
								try {
									f.mkdirs();
								} catch (IOException e) {
									SMsg.e(LOG_TAG, "Unable create dir X"+f.getRealPath()+"X");
									Toast.makeText(ac, R.string.unablecreatedir, Toast.LENGTH_SHORT).show();
									break;
								}
							}
							// Re-enters the whole flow so the LUKS password check still runs.
							doMountAction(lst,Image,doMount,pass);

						}break;
						default:

						}
					}
				};
				dlg.setPositiveButton(android.R.string.yes,accion);
				dlg.setNegativeButton(android.R.string.no,accion);
				dlg.show();
			}else{
				// An empty password counts as none.
				if(Image.isLuks() && (pass==null || pass.length()<=0)){
					AlertDialog.Builder dlg=new AlertDialog.Builder(ac);
					dlg.setTitle(R.string.mount);
					LinearLayout v=new LinearLayout(ac);
					v.setOrientation(LinearLayout.VERTICAL);
					final EditText passEdit=new EditText(ac);
					TextView p=new TextView(ac);

					p.setText(R.string.password);
					passEdit.setMaxLines(1);
					passEdit.setSingleLine();
					passEdit.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
					passEdit.setTransformationMethod(new PasswordTransformationMethod());
					v.addView(p);
					v.addView(passEdit);
					dlg.setView(v);
					DialogInterface.OnClickListener accion=new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							switch(which){
							case DialogInterface.BUTTON_POSITIVE:{
								String pwd=passEdit.getText().toString();
								// Empty input reopens the prompt through the public overload, with
								// a null password.
								if(pwd.length()<=0){
									Toast.makeText(ac, R.string.emptyfield, Toast.LENGTH_SHORT).show();
									doMountAction(lst,Image,doMount);
									return;
								}
								doMountAction(lst,Image,doMount,pwd);
							}break;
							}
							// Reached only after a non-empty password; the empty case returned
							// above, and "no" has no listener.
							InputMethodManager imm = (InputMethodManager)ac.getSystemService(
									Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(passEdit.getWindowToken(), 0);
						}
					};

					dlg.setPositiveButton(android.R.string.yes,accion);
					dlg.setNegativeButton(android.R.string.no,null);
					dlg.show();
				}else{
					// A failed mount only shows a toast.
					if(!Image.mount(pass)){
						Toast.makeText(ac, R.string.unablemount, Toast.LENGTH_SHORT).show();
					}
				}
			}
		}else if(!Image.umount())
				Toast.makeText(ac, R.string.unableumount, Toast.LENGTH_SHORT).show();
		// Runs on every call, even right after a dialog is shown, so the view refreshes once now
		// and again when the dialog re-enters.
		lst.updateContent();
	}
	/**
	 * Unshare asks for confirmation if getAskUnshare is set. Share needs the cable connected
	 * unless forced, then the image's share mode decides read-only.
	 */
	public void doShareAction(final ActionDoneListener lst,final configImage Image,final ShareAction shareAction, final int nLun, final long size,
			final long numFiles){
		if(shareAction==ShareAction.UNSHARE){
			if(Preferences.getAskUnshare(ac)){
				AlertDialog.Builder dlg=new AlertDialog.Builder(ac);
				dlg.setTitle(R.string.unshare);
				dlg.setMessage(ac.getString(R.string.sureunshare,Image.getEmulatedPath()));
				DialogInterface.OnClickListener accion=new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						switch(which){
						case DialogInterface.BUTTON_POSITIVE:
							doRealShareAction(lst,Image,true, null,shareAction,  nLun,  size, numFiles);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							break;
						}
					}
				};
				dlg.setPositiveButton(R.string.yes,accion);
				dlg.setNegativeButton(R.string.no,accion);
				dlg.show();
				return;
			}
			doRealShareAction(lst,Image, true, null,shareAction, nLun, size, numFiles);
			return;
		}
		// FORCE_SHARE skips the cable check.
		if(!usbEventsListener.isConnected()&&shareAction!=ShareAction.FORCE_SHARE){
			Toast.makeText(ac, R.string.cabledisconnected, Toast.LENGTH_LONG).show();
			return;
		}
		// In Ask mode the positive button, labelled ro, passes read-only true, and the negative,
		// labelled rw, passes false.
		switch(Image.getShareMode()){
		case Ask:
			if(shareAction!=ShareAction.SHARE&&shareAction!=ShareAction.FORCE_SHARE){
				throw new RuntimeException("Unexpected action "+shareAction);
			}
			AlertDialog.Builder dlg=new AlertDialog.Builder(ac);
			dlg.setTitle(R.string.share);
			dlg.setMessage(ac.getString(R.string.whatmode)+"?");
			DialogInterface.OnClickListener accion=new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					switch(which){
					case DialogInterface.BUTTON_POSITIVE:
						doRealShareAction(lst,Image,true, null,shareAction, nLun, size, numFiles);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						doRealShareAction(lst,Image,false, null,shareAction, nLun, size, numFiles);
					}
				}
			};
			dlg.setPositiveButton(R.string.ro,accion);
			dlg.setNegativeButton(R.string.rw,accion);
			dlg.show();
			break;
		case RO:
			doRealShareAction(lst,Image,true, null,shareAction, nLun, size, numFiles);
			break;
		case RW:
			doRealShareAction(lst,Image,false, null,shareAction, nLun, size, numFiles);
			break;
		}


	}
	/**
	 * Share first refuses an occupied lun, then may prompt for a LUKS password. Unshare goes
	 * straight to ConfigImageSharer.unShare.
	 */
	private void doRealShareAction(final ActionDoneListener lst,final configImage Image,final boolean ro,String pass,final ShareAction shareAction,final int nLun,final long size,
			final long numFiles){
		if(shareAction==ShareAction.SHARE||shareAction==ShareAction.FORCE_SHARE){
			boolean force_share=shareAction==ShareAction.FORCE_SHARE;
			if(sysManager.isLunUsed(nLun)){
				Toast.makeText(ac, R.string.usboccupied, Toast.LENGTH_LONG).show();
				return;
			}
			boolean isLuks=Image.isLuks();
			// Prompts only for a LUKS image not set to share as an encrypted partition, with no
			// password yet. With that flag set, the image is shared directly with pass null.
			if(isLuks&&(!isLuks||!Image.getEncryptedPartitionedShare())&&(pass==null||pass.length()<=0)){
				AlertDialog.Builder dlg=new AlertDialog.Builder(ac);
				dlg.setTitle(R.string.share);
				LinearLayout v=new LinearLayout(ac);
				v.setOrientation(LinearLayout.VERTICAL);
				final EditText passEdit=new EditText(ac);
				TextView p=new TextView(ac);

				p.setText(R.string.password);
				passEdit.setMaxLines(1);
				passEdit.setSingleLine();
				passEdit.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
				passEdit.setTransformationMethod(new PasswordTransformationMethod());
				v.addView(p);
				v.addView(passEdit);
				dlg.setView(v);
				final boolean forceShare=force_share;
				DialogInterface.OnClickListener accion=new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						switch(which){
						// "Share encrypted" shares with a null password instead of the typed one.
						case DialogInterface.BUTTON_NEUTRAL:
							ConfigImageSharer.shareConfigImage(ac,lst, Image, nLun, forceShare, ro, size, numFiles,null);
							break;
						case DialogInterface.BUTTON_POSITIVE:{
							String pwd=passEdit.getText().toString();
							if(pwd.length()<=0){
								Toast.makeText(ac, R.string.emptyfield, Toast.LENGTH_SHORT).show();
								// An empty password reopens the prompt.
								doRealShareAction(lst,Image, ro, null,shareAction,nLun,size,numFiles);
								return;
							}
							doRealShareAction(lst,Image, ro,pwd,shareAction,nLun,size,numFiles);
						}break;
						case DialogInterface.BUTTON_NEGATIVE:{

						}
						}
						// The keyboard is hidden after neutral, or after positive with a non-empty
						// password.
						InputMethodManager imm = (InputMethodManager)ac.getSystemService(
								Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(passEdit.getWindowToken(), 0);
					}
				};
				dlg.setPositiveButton(android.R.string.yes,accion);
				dlg.setNeutralButton(R.string.shareencrypted,accion);
				dlg.setNegativeButton(android.R.string.no,null);
				dlg.show();
				return;
			}else
				ConfigImageSharer.shareConfigImage(ac,lst, Image, nLun, force_share, ro, size, numFiles,pass);

		}else if(shareAction==ShareAction.UNSHARE){
			ConfigImageSharer.unShare(ac,nLun,true);
		}else {
			throw new RuntimeException("Unexpected action "+shareAction);
		}
		// Skipped when the lun was occupied or a password prompt was shown, since those paths
		// return early.
		lst.updateContent();
	}

}
