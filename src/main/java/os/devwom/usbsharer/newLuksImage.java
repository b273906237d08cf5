/*
 * Builds a non-cancelable dialog that asks for a cipher, a key size and a password entered twice.
 * On confirmation it passes them to imgManager.createImage, together with the file, size, mount
 * point and image type given to the constructor. A separate button lists the kernel's available
 * ciphers by showing the output of reading /proc/crypto. The cipher and key size fields start
 * filled with defaults.
 */
package os.devwom.usbsharer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;

import os.devwom.utils.Fileroot;

public class newLuksImage extends AlertDialog.Builder implements DialogInterface.OnClickListener, View.OnClickListener{
	
	imgManager parent;
	final int tam;
	final int imageType;
	
	Fileroot f;
	
	String mountpoint;

	private final View base;			

	public newLuksImage(imgManager parent, Fileroot f, int tam, String mountpoint, int imageType) {
		super(parent);
		
		this.f = f;
		this.tam = tam;
		this.imageType = imageType;
		this.mountpoint = mountpoint;
		this.parent = parent;
		
		this.base = parent.getLayoutInflater().inflate(R.layout.newluksimage, null);
		
		setView(this.base);						
		setTitle(R.string.encrypt);
		((EditText)base.findViewById(R.id.cipher)).setText("aes-plain");
		((EditText)base.findViewById(R.id.keysize)).setText("256");
		
		setPositiveButton(android.R.string.yes, this);
		setNegativeButton(android.R.string.no, null);

		base.findViewById(R.id.ciphers).setOnClickListener(this);
		
		setCancelable(false);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch(which){
		case AlertDialog.BUTTON_POSITIVE:
			EditText cipher;
			EditText pass;
			EditText pass2;
			EditText keysize;

			int ks;
			String pwd;
			String cip;

			cipher = ((EditText)base.findViewById(R.id.cipher));
			pass = ((EditText)base.findViewById(R.id.password));
			pass2 = ((EditText)base.findViewById(R.id.confirmpassword));
			keysize = ((EditText)base.findViewById(R.id.keysize));
			// A non-numeric key size becomes -1, so it fails the check below in the same way as an
			// empty field.
			try {
				ks = Integer.parseInt(keysize.getText().toString());
			} catch (NumberFormatException e) {
				ks = -1;
			}
			pwd = pass.getText().toString();
			cip = cipher.getText().toString();

			// A failed check only shows a toast; the button still dismisses the dialog, and no
			// image is created.
			if (pwd.length() < 1 || cip.length() < 1 || ks < 0)
				Toast.makeText(base.getContext(), R.string.emptyfield, Toast.LENGTH_SHORT).show();
			else if (!pwd.equals(pass2.getText().toString())){			
				Toast.makeText(base.getContext(), R.string.passnomatch, Toast.LENGTH_SHORT).show();
			}else{
				parent.createImage(f, tam, mountpoint, cip, pwd, ks, imageType);
			}
			break;
		}
	}

	/**
	 * Runs the shell command through Fileroot.run, joins the captured lines with newlines and
	 * shows the result in a second dialog.
	 */
	private void showCommandOut(String command) {
		ArrayList<String> lines = new ArrayList<String>();

		Fileroot.run(command, lines);

		String text = "";

		for (String s : lines)
			text += s + "\n";

		AlertDialog.Builder b = new AlertDialog.Builder(parent);

		b.setTitle(R.string.crypthelp);
		b.setPositiveButton(R.string.ok, null);
		b.setMessage(text);
		b.setCancelable(false);

		b.show();
	}

	@Override
	public void onClick(View arg0) {
		switch(arg0.getId()){
		case R.id.ciphers:										
			showCommandOut("cat /proc/crypto");
			break;
		}
	}
}
