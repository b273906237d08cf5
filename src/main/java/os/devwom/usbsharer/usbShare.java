/*
 * Runs the main sharing screen. It takes files handed in by a send intent, lists them with
 * checkboxes, keeps a running size total of the checked ones, and shows the selected LUN's share
 * state through one menu item whose title picks share, force share or unshare. executeShare picks
 * one of three routes: export a single file directly as an image, symlink the checked files into a
 * virtual folder, or copy them into a memory disk built on a worker thread behind a progress
 * dialog. USB, LUN, sharing, size, spinner and checkbox events all lead to realUpdateShareable,
 * which recomputes the menu item, the status line and the free-memory check. A cached static
 * evaluation check runs before any UI is built, and again before the menu is inflated.
 */
package os.devwom.usbsharer;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.StatFs;
import android.provider.MediaStore;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.Callable;

import os.devwom.usbsharer.databases.configImage;
import os.devwom.usbsharer.dialogs.QuickLunKindDialog;
import os.devwom.usbsharer.kerneldrivers.KernelDriver;
import os.devwom.usbsharer.sharer.ConfigImageSharer;
import os.devwom.usbsharer.sharer.sysManager;
import os.devwom.smbrowserlibrary.utils.FileUtils;
import os.devwom.utils.Fileroot;
import os.devwom.smbrowserlibrary.utils.SuperUser;
import os.devwom.smbrowserlibrary.utils.Misc;
import os.devwom.utils.myProgressDialog;
import os.devwom.utils.myUtils;
import os.devwom.widget.ConfigureSharingDevices;
import os.devwom.widget.LunsWidget;
import os.devwom.widget.SizeTextController;
import os.devwom.widget.SizeTextView;

/**
 * Main activity.
 */
public class usbShare extends usbEventsHandler implements
		View.OnClickListener, CompoundButton.OnCheckedChangeListener,
		actionManager.ActionDoneListener {
	private static final String LOG_TAG = usbShare.class.getName();

	/**
	 * Eight days in milliseconds: 8 * 24 * 3600 * 1000 = 691,200,000. The first factor is long, so
	 * the product is computed in long arithmetic.
	 */
	private static final long ELATIME = 8L * 24 * 3600 * 1000;

	/**
	 * Both are parsed with the pattern yyyy-MM-dd in vencido. The first is the earliest instant
	 * the base-directory clock may start from. The second is a fixed end for evaluation builds,
	 * whatever the install time.
	 */
	private static final String ACTIVATE_DATE = "2015-05-13";
	private static final String FINAL_DATE = "2015-09-13";

	/**
	 * Carries the file adapter and any running memory-disk progress dialog across configuration
	 * changes. It is also the lock shared by the UI thread and the disk-building thread. It stays
	 * null when the evaluation has expired or sysManager.init fails or throws.
	 */
	RetainConfig retainConfig = null;
	/**
	 * Created in onResume only for compatible devices, and unregistered and cleared in onPause, so
	 * it exists only while the activity is resumed.
	 */
	private usbEventsListener usbEventListener;
	// Menu objects.
	private MenuItem menuUnshareItem;
	/**
	 * Shows the free megabytes under /dev, as written by updateMemory.
	 */
	private TextView avamem;

	/**
	 * Uses multiple choice mode. Its checked positions, not the adapter contents, decide which
	 * entries are shared, counted in the size total and linked or copied.
	 */
	private ListView fts;
	MultiDirAdapter myArrayAdapter;

	/**
	 * Set to true only once the evaluation check passes, and reset to false if sysManager.init
	 * throws. onResume and onCreateOptionsMenu test it before touching the UI.
	 */
	private boolean compatibleDevice;
	/**
	 * Sums the sizes of the checked entries. Share actions stay disabled until its status is
	 * SHOWING with a non-negative size.
	 */
	private LocalSizeTextController size;

	// Possible extensions of the file in order to open dialog o open as image
	// file.
	private static final String[] imageExtensions = { "adf", "adz", "bin",
			"ccd", "cso", "cue", "daa", "dcf", "dd", "dmf", "dmg", "dms",
			"dsk", "ibp", "ibq", "ima", "img", "imz", "iso", "isz", "mdf",
			"mds", "mdx", "nrg", "qcow", "sub", "udif", "uif", "vdi", "vfd",
			"vhd", "vmdk", "wim" };

	/**
	 * These icons are scaled to the status-bar icon size once, at class load, through the
	 * application context. That lets the static updateShareAndStatus use them for any activity.
	 */
	private static Drawable dw_disconected = getInfoDrawable(R.drawable.warning);
	private static Drawable dw_externalgob = getInfoDrawable(android.R.drawable.ic_menu_help);

	private static Drawable dw_folder = getInfoDrawable(R.drawable.file_folder);
	private static Drawable dw_multiFolder = getInfoDrawable(R.drawable.multi_folder);
	private static Drawable dw_image = getInfoDrawable(R.drawable.mediaflash);
	private static Drawable dw_encryptedImage = getInfoDrawable(R.drawable.lmediaflash);
	/**
	 * A one-pixel-high gray line, as wide as the longer screen side plus 100 pixels, so it spans
	 * the status text in either orientation. Every call that sets it passes it in the top drawable
	 * slot.
	 */
	private static Drawable dw_bottom = getBottomDrawable();

	/**
	 * With proChecked set, vencido returns the cached haVencido without recomputing it, so the
	 * evaluation state is worked out once per process. expDays stays -1 until an unexpired
	 * evaluation build computes its remaining whole days.
	 */
	private static boolean proChecked = false;
	private static boolean haVencido = false;
	private static long expDays = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		compatibleDevice = false;

		// compruebaVencido shows the purchase dialog and returns true when the evaluation has
		// expired. In that case no layout is set and compatibleDevice stays false.
		if (!compruebaVencido(this)) {
			compatibleDevice = true;

			// requestWindowFeature must come before setContentView, or Android throws. The spinner
			// in the title is later toggled by updateShareAndStatus.
			requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
			setContentView(R.layout.usbshare);
			setProgressBarIndeterminateVisibility(false);

			// Must run after compruebaVencido, because the purchase text is formatted with
			// expDays, which vencido fills in.
			setPurchasing(this);

			// The direct-share checkbox stays hidden unless exactly one non-directory file
			// arrives.
			final CompoundButton sharedir = (CompoundButton) findViewById(R.id.sharedirectly);
			sharedir.setChecked(false);
			sharedir.setVisibility(View.GONE); // By default is hide.

			// Files received through the share intent.
			Vector<String> receivedFiles = new Vector<String>();

			try {
				// If init returns false, the activity simply finishes. If it throws,
				// compatibleDevice becomes false, so the rest of the setup below is skipped while
				// the report dialog is shown.
				if (!sysManager.init(this)) {
					finish();
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
				compatibleDevice = false;

				sysManager.askReportAndClose(this, e);
			}

			SuperUser.checkCompatible(this);

			if (compatibleDevice) {

				configureActionBar();

				Intent rIntent = getIntent();

				// If we are called because we are a shared manager.
				if (rIntent.getAction().equals(Intent.ACTION_SEND)) {
					Uri rec = rIntent
							.getParcelableExtra(Intent.EXTRA_STREAM);

					// A content URI is turned into a filesystem path through the MediaStore DATA
					// column, and a file URI gives its path directly. Any other scheme aborts
					// creation with an exception.
					if (rec.getScheme().equals("content")) {
						receivedFiles.add(getRealPathFromURI(rec));
					} else if (rec.getScheme().equals("file")) {
						receivedFiles.add(rec.getPath());
					} else
						throw new RuntimeException("Uncoun scheme "
								+ rec.getScheme());
				} else if (rIntent.getAction()
						.equals(Intent.ACTION_SEND_MULTIPLE)) {
					ArrayList<Uri> all = rIntent
							.getParcelableArrayListExtra(Intent.EXTRA_STREAM);

					// Each URI in the EXTRA_STREAM list is resolved with the same scheme rules as
					// a single send.
					for (Uri rec : all) {
						if (rec.getScheme().equals("content")) {
							receivedFiles.add(getRealPathFromURI(rec));
						} else if (rec.getScheme().equals("file")) {
							receivedFiles.add(rec.getPath());
						} else
							throw new RuntimeException("Uncoun scheme "
									+ rec.getScheme());
					}
				}

				// Update buttons.
				Button openasimage = (Button) findViewById(R.id.openasimage);
				openasimage.setVisibility(View.GONE);
				// Disable openAsImagebutton

				if (receivedFiles.size() == 1) {
					// A lone block device is handed to imgManager and this activity closes. A lone
					// regular file makes direct sharing available. When its extension is in
					// imageExtensions, for example "disk.ISO" matching "iso" ignoring case, direct
					// sharing is pre-checked and the open-as-image button is shown.
					Fileroot f = new Fileroot(receivedFiles.get(0));
					if (f.isBlock()) {
						Intent i = new Intent(this, imgManager.class);
						i.setData(Uri.parse(receivedFiles.get(0)));
						startActivity(i);
						finish();
						return; /* Block devices go to the image manager. */
					}

					if (!f.isDirectory()) {
						sharedir.setVisibility(View.VISIBLE);
						if (posibleImage(f.getExtension())) {
							// If extension is image type, default to image.
							sharedir.setChecked(true);
							openasimage.setVisibility(View.VISIBLE);
						}
					}
				}

				// Holds whatever onRetainNonConfigurationInstance returned from the previous
				// instance, or null on a first launch.
				retainConfig = (RetainConfig) getLastNonConfigurationInstance();

				// This activity is passed as the controller's status-change listener. The
				// controller draws into the R.id.size view, so it must be created after
				// setContentView.
				size = new LocalSizeTextController(this);

				((SizeTextView) findViewById(R.id.size))
						.setSizeText(R.string.reqmem);
				avamem = (TextView) findViewById(R.id.avamem);

				// Event listeners.
				openasimage.setOnClickListener(this);
				sharedir.setOnCheckedChangeListener(this);
				((CompoundButton) findViewById(R.id.usefolder))
					.setOnCheckedChangeListener(this);

				// Prepare file list.
				if (retainConfig == null) { // First time.
					// On a first launch each received path is added as a CURR entry. After
					// recreation the retained adapter is reused and the intent's files are not
					// added again.
					myArrayAdapter = new MultiDirAdapter(this, true);

					for (String fic : receivedFiles) {
						myArrayAdapter.add(new configImage.MultiDirEntry(fic,
								configImage.MultiDirEntry.Type.CURR));
					}

					retainConfig = new RetainConfig(this, myArrayAdapter);
				} else {
					myArrayAdapter = retainConfig.myArrayAdapter;
				}

				fts = (ListView) findViewById(R.id.filestoshare);
				fts.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
				fts.setFocusableInTouchMode(true);
				fts.setItemsCanFocus(false); /* Allow checkbox events */

				myArrayAdapter.updateUiControls(fts, size);
				fts.setAdapter(myArrayAdapter);

				// The list's choice mode toggles the row's check state before this runs.
				// updateAsParent then re-sums only the checked rows, and the adapter redraw
				// reflects the new state.
				fts.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						size.updateAsParent();

						myArrayAdapter.notifyDataSetChanged();
					}
				});

				// Every entry starts checked, so by default everything received is shared and
				// counted.
				for (int i = 0; i < myArrayAdapter.getCount(); i++) {
					fts.setItemChecked(i, true);
				}
			}
		}
	}

	private void configureActionBar() {
		// The action bar spinner selects the LUN that getUsingLun reads. Any selection change, or
		// a cleared selection, re-evaluates the share state for that LUN.
		final ActionBar actionBar = getActionBar();

		LunsWidget.configureActionBarSpinner(actionBar,
				new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						realUpdateShareable();
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
						realUpdateShareable();
					}
				});
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// This locks the same monitor as the worker thread in runCreateMemoryDisk, so the dialog
		// cannot be ended and cleared while it is being stopped here. An expired trial or a
		// failed init leaves it null.
		if (retainConfig == null) {
			return null;
		}
		synchronized (retainConfig) {
			if (retainConfig.img != null) {
				retainConfig.img.stopUpdater();
			}

			// The same object becomes getLastNonConfigurationInstance in the next instance, along
			// with its adapter and dialog.
			return retainConfig;
		}
	}

	private boolean posibleImage(String extension) {
		// A linear, case-insensitive scan of imageExtensions. extension must be non-null.
		for (int i = 0; i < imageExtensions.length; i++) {
			if (extension.equalsIgnoreCase(imageExtensions[i])) {
				return true;
			}
		}

		return false;
	}

	public String getRealPathFromURI(Uri contentUri) {
		String[] proj = { MediaStore.Images.Media.DATA };
		// managedQuery ties the cursor to this activity's lifecycle. getColumnIndexOrThrow throws
		// IllegalArgumentException when the DATA column is absent, and the first row's value is
		// returned.
		Cursor cursor = managedQuery(contentUri, proj, null, null, null);

		int column_index = cursor
				.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

		cursor.moveToFirst();

		return cursor.getString(column_index);
	}

	@Override
	protected void onResume() {
		if (compatibleDevice) {
			// A new listener is built on each resume, because onPause unregisters and drops the
			// old one. The status is refreshed right away, since events may have been missed while
			// paused.
			usbEventListener = new usbEventsListener(this);
			realUpdateShareable();
		}

		// If we does not have folder by default drivers (is uncompatible) or
		// driver is not loaded, set to false.
		if (findViewById(R.id.usefolder) != null && !KernelDriver.hasVFolderDriver(this)) {
			((CompoundButton) findViewById(R.id.usefolder)).setChecked(false);
		}

		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (usbEventListener != null) {
			usbEventListener.unregister();
		}

		usbEventListener = null;

	}

	/**
	 * Updates memory status.
	 * 
	 * @return true if memory is enough for selection.
	 */
	private boolean updateMemory() {
		// Get free space in /dev.
		StatFs dev = new StatFs("/dev/");
		// The casts to long come before the multiplication to avoid int overflow. Shifting right
		// by 20 gives whole megabytes: 5000 free blocks of 4096 bytes is 20,480,000 bytes, which
		// becomes 19. The result must be strictly greater than megsTotSize(), so an exact fit
		// counts as not enough.
		long availableMegs = (((long) dev.getFreeBlocks()
				* (long) dev.getBlockSize()) >> 20);

		avamem.setText(getResources().getString(R.string.avamem, availableMegs));

		return availableMegs > megsTotSize();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.openasimage:
			Intent i = new Intent(this, imgManager.class);
			// Only the open-as-image button registers this listener, and it is shown only for a
			// single item, so item 0 is the file to open.
			i.setData(Uri.parse(myArrayAdapter.getItem(0).getPath()));
			startActivity(i);
			break;
		default:
			throw new RuntimeException("Unexpected");
		}
	}

	private int getUsingLun() {
		return LunsWidget.getUsingLun(getActionBar());

	}

	/**
	 * Links the selected files in a temporary folder and shares that folder.
	 * 
	 * @param force
	 *            True to proactively unshare, and shared.
	 */
	private void executeShareWithFolder(boolean force) {
		int usingLun = getUsingLun();

		// The LUN's virtual folder is deleted and then made again empty, so links from an earlier
		// share on this LUN do not carry over. Failing to create it throws.
		Fileroot folderFile = sysManager.getVirtualFolderName(usingLun);
		// Lun usage has already been checked by the caller.
		folderFile.rmDir(true);
		if (!folderFile.mkdirs(true)) {
			throw new RuntimeException("Unable create dir");
		}

		String destDir = folderFile.getRealPath();
		SparseBooleanArray checkedItemPositions = fts.getCheckedItemPositions();
		int itemCount = fts.getCount();
		// Each checked entry gets a symbolic link in the folder, named after the last component of
		// its unemulated path. Both paths go through validNameForShell before being wrapped in
		// single quotes. Entries with the same final name map to the same link path.
		for (int i = 0; i < itemCount; ++i) {
			if (checkedItemPositions.get(i)) {
				SizeTextController item = myArrayAdapter.getItem(i);

				String path = sysManager.getUnemulatedPath(item.getPath());

				Fileroot.run("ln -s '" + Fileroot.validNameForShell(path)
						+ "' '" + Fileroot.validNameForShell(destDir + "/"
								+ FileUtils.splitName(path)[1]) + "'");
			}
		}

		// The folder is shared read-only. force selects FORCE_SHARE over SHARE, and the
		// controller's byte and file counts go along with the action.
		configImage image = new configImage(destDir, null);
		image.setShareMode(configImage.ShareMode.RO);
		retainConfig.doShareAction(this, image, force ? actionManager.ShareAction.FORCE_SHARE
				: actionManager.ShareAction.SHARE, usingLun, size.getSizeInBytes(),
				size.getNumFiles());
	}

	private Vector<String> getCheckedNames() {
		// Returns the unemulated paths of the checked positions in list order. runCreateMemoryDisk
		// calls it from its worker thread.
		Vector<String> ret = new Vector<String>();

		SparseBooleanArray checkedItemPositions = fts.getCheckedItemPositions();
		int itemCount = fts.getCount();
		for (int i = 0; i < itemCount; ++i) {
			if (checkedItemPositions.get(i)) {
				SizeTextController item = myArrayAdapter.getItem(i);

				String path = sysManager.getUnemulatedPath(item.getPath());
				ret.add(path);
			}
		}

		return ret;
	}

	/**
	 * Obtiene el tamaño in megas selected.
	 * 
	 * @return Tamaño in megas.
	 */
	private int megsTotSize() {
		// Truncates bytes to whole megabytes: 5,767,168 bytes (5.5 MB) gives 5. A negative size
		// stays negative, because >> keeps the sign.
		return (int) (size.getSizeInBytes() >> 20);
	}

	/**
	 * Do an Imagem-share Mount a filesystem in memory y comparte the resulting
	 * image.
	 * 
	 * @param force
	 *            True to proactively unshare, and shared.
	 * 
	 */
	private void executeShareWithMemory(final boolean force) {
		final int usingLun = getUsingLun();

		// Only one memory disk can be in progress at a time. A non-null img means another build
		// has not yet reached its cleanup.
		if (retainConfig.img != null) {
			throw new RuntimeException("Unexpected");
		}

		Callable<Integer> sizeTask = new Callable<Integer>() {
			@Override
			public Integer call() throws Exception {
				// Gives the progress dialog a count equal to megsTotSize() minus what sysManager
				// reports as available for a mounted virtual image of that size.
				return (int) (megsTotSize() - sysManager
						.getAvailableMegasForVirtualImageMounted(megsTotSize()));
			}
		};

		// Stored in retainConfig, so a rotation during the build keeps the same dialog.
		// runCreateMemoryDisk starts it.
		retainConfig.img = new myProgressDialog(megsTotSize(), sizeTask,
				R.string.copyingfiles, R.string.sharingimage);

		// Lun usage has already been checked by the caller.
		final Fileroot imageFile = sysManager
				.getVirtualMemoryLoopImageName(usingLun);
		// An image file left at this LUN's memory path by an earlier run is deleted, with a toast,
		// before a new one is made.
		if (imageFile.exists()) {
			Toast.makeText(this, R.string.removingorphanimage,
					Toast.LENGTH_SHORT).show();
			imageFile.rm();
		}

		int shareEmulation = Preferences.getEmulationType(usingLun);
		// An unknown emulation kind means none has been chosen yet, so the user is asked. A CD
		// maps to image type 1, and any other kind maps to 0.
		if (shareEmulation != ConfigureSharingDevices.EMULATION_UNKNOWN) {
			int imageType = shareEmulation == ConfigureSharingDevices.EMULATION_CD_2048 ? 1 : 0;

			runCreateMemoryDisk(usingLun, imageFile.getRealPath(), force,
					imageType);
		} else {
			QuickLunKindDialog dialog = new QuickLunKindDialog(this, false,
					usingLun, new QuickLunKindDialog.OnOk() {
						@Override
						public void onOk(int emulationType) {
							// The dialog must never return an unknown kind, because that would
							// mean no kind was chosen.
							if (emulationType == ConfigureSharingDevices.EMULATION_UNKNOWN) {
								throw new RuntimeException("UX");
							}

							int imageType = emulationType == ConfigureSharingDevices.EMULATION_CD_2048 ? 1 : 0;

							runCreateMemoryDisk(usingLun,
									imageFile.getRealPath(), force, imageType);
						}
					});
			// On this path the disk is built only after the user confirms a kind in the dialog.
			dialog.show();
		}
	}

	private void runCreateMemoryDisk(final int usingLun, final String path,
			final boolean force, final int imageType) {
		// DynamicDisk receives the target path, the size in megabytes, the checked paths and the
		// image type. All of these are read when the thread runs.
		Thread t = new Thread() {
			public void run() {
				final boolean ret = usbSharerManager.DynamicDisk(path,
						megsTotSize(), getCheckedNames(), imageType);

				final usbShare finallMe;
				// This uses the same monitor as onRetainNonConfigurationInstance. Ending the
				// dialog, taking its parent activity and clearing img therefore happen as one step
				// with respect to a configuration change. The result is posted to the activity
				// that the dialog's getParent() returns, not to the one captured here.
				synchronized (retainConfig) {
					retainConfig.img.doEnd();
					finallMe = (usbShare) retainConfig.img.getParent();
					retainConfig.img = null;
				}

				finallMe.runOnUiThread(new Runnable() {
					public void run() {
						// On success the new image is shared under a label made from the
						// memoryimage string and the LUN number. On failure only a short toast is
						// shown.
						if (ret) {
							ConfigImageSharer.shareImage(true, finallMe,
									usingLun, path, true, force,
									finallMe.getString(R.string.memoryimage, usingLun));
						} else {
							Toast.makeText(finallMe,
									R.string.unableshare,
									Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		};

		// Bloquea la interface y muestra barra de progreso.
		retainConfig.img.startDialog(this);
		// The dialog is started before the thread, so the worker's doEnd cannot run before
		// startDialog.
		t.start();
	}

	/**
	 * Realiza una accion de compartir. Si "force" is true, continua a pesar de
	 * que ya se esté compartiendo.
	 * 
	 * @param force
	 */
	private void executeShare(boolean force) {
		int usingLun = getUsingLun();
		// A LUN already in use stops the action with a long toast. Otherwise the routes are tried
		// in order: direct single file, then folder, then memory disk.
		if (sysManager.isLunUsed(usingLun)) {
			Toast.makeText(this, R.string.usboccupied,
					Toast.LENGTH_LONG).show();
			return;
		}
		if (myArrayAdapter.getCount() == 1
				&& ((CompoundButton) findViewById(R.id.sharedirectly))
						.isChecked()) {
			String realName;

			try {
				// The single file is unemulated and resolved through realpath before being shared.
				// The label is the file string followed by the resolved file name.
				realName = usbSharerManager
						.realpath(sysManager.getUnemulatedPath(myArrayAdapter
								.getItem(0).getPath()));
			} catch (FileNotFoundException e) {
				// It's impossible.
				throw new RuntimeException(e);
			}

			ConfigImageSharer.shareImage(true, this, usingLun, realName, true,
					force, getString(R.string.file) + " "
							+ FileUtils.splitName(realName)[1]);
		} else if (((CompoundButton) findViewById(R.id.usefolder)).isChecked()) {
			// The folder route is taken only when the virtual folder driver is present.
			if (KernelDriver.hasVFolderDriver(this)) {
				executeShareWithFolder(force);
			}
		} else
			executeShareWithMemory(force);
	}

	private static Drawable getInfoDrawable(int id) {
		// Uses the application context, so it can run from static initialisers before any activity
		// exists.
		Drawable dw = myUtils.getScaledDrawable(id, (int) (USApp.getContext()
				.getResources()
				.getDimension(R.dimen.status_bar_iconSize)));

		return dw;
	}

	private static Drawable getBottomDrawable() {
		// For a 1080x1920 screen the line is 1920 + 100 = 2020 pixels wide.
		int sz = Math.max(
				USApp.getContext().getResources().getDisplayMetrics().widthPixels,
				USApp.getContext().getResources().getDisplayMetrics().heightPixels)
				+ 100;
		Bitmap bmp = Bitmap.createBitmap(sz, 1, Bitmap.Config.ARGB_8888);

		Canvas c = new Canvas(bmp);
		Paint pt = new Paint();
		pt.setColor(USApp.getContext().getResources().getColor(android.R.color.darker_gray));
		c.drawLine(0, 0, sz, 0, pt);

		return new BitmapDrawable(USApp.getContext().getResources(), bmp);
	}

	protected static void updateShareAndStatus(Activity ac, int nLun, MenuItem unshareMenuItem,
			TextView message, boolean hideSharemenuitem, boolean isShared,
			SizeTextController sizeControler) {

		String imageFile = sysManager.getSharedImage(nLun);
		boolean visible = false;
		int txtId;
		boolean enabled = false;
		boolean externalGobern = false;

		message.setTextColor(Color.LTGRAY);
		// The outcome is decided in three stages. First comes who owns the LUN's image: nobody,
		// this app, or something else. Next comes whether the cable is connected. Last comes
		// whether a size computation or an intermediate share state is running, and in that case
		// the menu item is hidden.
		if (imageFile == null) { // No share
			// Normal status. Allow share
			message.setCompoundDrawablesWithIntrinsicBounds(null, null, null,
					null);
			txtId = R.string.share;
			visible = !hideSharemenuitem;
			enabled = true;
			message.setText(""); // None
		} else if (sysManager.isImageOurs(ac, imageFile)) {
			// Our share
			visible = true;
			txtId = R.string.unshare;
			enabled = true;

			// A virtual image is shown by its folder name, with a single-folder or multi-folder
			// icon. Any other image is shown by its path.
			if (sysManager.isVirtualImage(imageFile)) {
				message.setText(sysManager
						.getVirtualImageName(ac, imageFile));

				if (sysManager.isMultiFolder(imageFile)) {
					message.setCompoundDrawablesWithIntrinsicBounds(
							dw_multiFolder, dw_bottom, null, null);
				} else {
					message.setCompoundDrawablesWithIntrinsicBounds(dw_folder,
							dw_bottom, null, null);
				}
			} else {
				if (usbSharerManager.isLuksDevice(imageFile)) {
					message.setCompoundDrawablesWithIntrinsicBounds(
							dw_encryptedImage, dw_bottom, null, null);

					usbSharerManager.luksStatus luks = new usbSharerManager.luksStatus(
							usbSharerManager.getLuksName(imageFile));

					// From here on imageFile names the LUKS loop device. It is used both for the
					// text and for the ownership check in the disconnected branch.
					imageFile = luks.loop;
				} else {
					message.setCompoundDrawablesWithIntrinsicBounds(dw_image,
							dw_bottom, null, null);
				}

				message.setText(ac.getString(R.string.sharedimage,
						imageFile));
			}
		} else {
			// Another owner's share shows as unshare, but disabled.
			message.setCompoundDrawablesWithIntrinsicBounds(dw_externalgob,
					dw_bottom, null, null);
			visible = true;
			txtId = R.string.unshare;
			enabled = false;
			message.setText(R.string.externalgovernment);

			externalGobern = true;
		}

		// While the cable is disconnected, our image can still be unshared. A foreign image with
		// isShared false offers force share, and with isShared true it shows a disabled unshare.
		if (usbEventsListener.isConnected()) {
			// Does not need update. Cable is not disconnected
			message.setTextColor(Color.LTGRAY);
		} else {
			// Cable disconnected
			message.setTextColor(Color.RED);
			message.setCompoundDrawablesWithIntrinsicBounds(dw_disconected,
					dw_bottom, null, null);

			if (externalGobern) {
				// External gobern
				message.setText(ac.getString(R.string.cabledisconnected)
						+ " ( " + ac.getString(R.string.externalgovernment) + " )");
			} else {
				// Normal status. Allow force to share
				message.setText(R.string.cabledisconnected);
				if (sysManager.isImageOurs(ac, imageFile)) {
					visible = true;
					txtId = R.string.unshare;
					enabled = true;
				} else {
					if (!isShared) {
						visible = !hideSharemenuitem;
						txtId = R.string.forceshare;
						enabled = true;
					} else {
						// External gobern (prevent force share).
						visible = true;
						txtId = R.string.unshare;
						enabled = false;
					}
				}
			}
		}

		// Example: a title of share while the controller is LOADING shows the computing text,
		// turns the title-bar spinner on and hides the item.
		boolean isComputingSize = (txtId == R.string.forceshare || txtId == R.string.share)
				&& sizeControler != null
				&& sizeControler.getStatus() == SizeTextController.Status.LOADING;

		if (isComputingSize
				|| ConfigImageSharer.isIntermediateStatus(nLun)) {
			if (isComputingSize) {
				message.setTextColor(Color.LTGRAY);
				message.setText(R.string.computingreequestedsize);
				message.setCompoundDrawablesWithIntrinsicBounds(dw_externalgob,
						dw_bottom, null, null);
			}
			ac.setProgressBarIndeterminateVisibility(true);

			visible = false;
		} else {
			ac.setProgressBarIndeterminateVisibility(false);
		}

		if (unshareMenuItem != null) { // On config change, no exists here.
			// Menu button
			unshareMenuItem.setTitle(txtId);
			unshareMenuItem.setEnabled(enabled);
			unshareMenuItem.setVisible(visible);
		}
	}

	/**
	 * Updates share button, and informative message.
	 */
	private void realUpdateShareable() {
		// If menu yet is not ready, nothing to do, we will fall again when menu
		// be ready.
		if (menuUnshareItem != null) {
			// Does nothing until onCreateOptionsMenu has set menuUnshareItem, and that method
			// calls back in once it has.
			TextView message = (TextView) findViewById(R.id.status_bar);

			CompoundButton sharedirect = ((CompoundButton) findViewById(R.id.sharedirectly));

			CompoundButton useFolder = ((CompoundButton) findViewById(R.id.usefolder));
			useFolder.setEnabled(!sharedirect.isChecked());

			updateShareAndStatus(this, getUsingLun(),
					menuUnshareItem, message, false,
					false, size);

			// Read from the title that updateShareAndStatus has just set. It is true when a share
			// or force share is possible.
			boolean shareText = menuUnshareItem.getTitle().toString()
					.equals(getString(R.string.share))
					|| menuUnshareItem.getTitle().toString()
							.equals(getString(R.string.forceshare));

			// The direct-share checkbox is enabled only for a single non-directory item while
			// sharing is possible.
			if (myArrayAdapter.getCount() == 1) {
				Fileroot f = new Fileroot(myArrayAdapter.getItem(0).getPath());

				if (!f.isDirectory()) {
					sharedirect.setEnabled(shareText);
				}
			}

			// The folder checkbox is enabled only while sharing is possible and direct sharing is
			// not checked.
			useFolder.setEnabled(!shareText || sharedirect.isChecked() ? false
					: true);

			// Sharing stays disabled until the size total has finished and is non-negative.
			if (shareText
					&& (size.getStatus() != SizeTextController.Status.SHOWING || size
							.getSizeInBytes() < 0)) {
				menuUnshareItem.setEnabled(false);
			}

			// Always follows available memory feedback.
			if (!updateMemory()) {
				// Low memory blocks only the memory-disk route. Direct sharing, or a checked and
				// enabled folder option, still proceeds.
				if (shareText && !sharedirect.isChecked()
						&& (!useFolder.isChecked() || !useFolder.isEnabled())) {
					menuUnshareItem.setEnabled(false);
					message.setText(R.string.notenoughmemory);
					message.setTextColor(Color.RED);
				}
			}

			Button openasimage = (Button) findViewById(R.id.openasimage);

			// The open-as-image button is shown only when direct sharing is checked and sharing is
			// possible.
			openasimage
					.setVisibility(sharedirect.isChecked() && shareText ? View.VISIBLE
							: View.GONE);
		}
	}

	/**
	 * Muestra información del estado del compartir.
	 */
	@Override
	public void onUsbEventEvent(usbEventsListener.Event event) {
		realUpdateShareable();
	}

	@Override
	public void onLunChange(int nLun, String image, String prevImage) {
		realUpdateShareable();
	}

	@Override
	public void onSharingChange() {
		realUpdateShareable();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.sharedirectly:
			realUpdateShareable();
			// Forces every list row to redraw after the direct-share mode changes.
			fts.invalidateViews();
			break;
		case R.id.usefolder:
			if (isChecked && !KernelDriver.hasVFolderDriver(this)) {
				// Folder sharing needs the virtual folder driver.
				buttonView.setChecked(false);
			}

			realUpdateShareable();
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (!compruebaVencido(this) && compatibleDevice) {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.menushare, menu);

			// realUpdateShareable waits for this reference to be set. true is returned even when
			// nothing was inflated.
			menuUnshareItem = menu.findItem(R.id.unshare);

			realUpdateShareable();
		}

		return true;
	}

	/**
	 * Options menu listener.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
		case R.id.unshare:
			// The item's current title, set by updateShareAndStatus, chooses the action.
			String text = item.getTitle().toString();
			if (text.equals(getString(R.string.share))
					|| text.equals(getString(R.string.forceshare))) {
				executeShare(text.equals(getString(R.string.forceshare)));
			} else if (text.equals(getString(R.string.unshare))) {
				ConfigImageSharer.unShare(this, getUsingLun(), true);
			} else {
				throw new RuntimeException("Unexpected tag " + text);
			}
			break;
		case R.id.help:
			help.show(this);
			break;
		case R.id.config:
			startActivity(new Intent(this, os.devwom.usbsharer.Preferences.class));
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	/**
	 * Comprueba si la demo ha caduncado. Si ha caducado muestra un diálogo
	 * ofreciendo la compra.
	 * 
	 * @return true si la demo ha caducado.
	 */
	public static boolean compruebaVencido(final Activity activity) {
		if (vencido(activity)) {
			// The dialog cannot be cancelled, and either button finishes the activity. The
			// positive button first opens the market listing.
			AlertDialog.Builder dlg = new AlertDialog.Builder(activity);

			dlg.setTitle(R.string.evalexpired);
			dlg.setMessage(R.string.wantbuy);
			DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == DialogInterface.BUTTON_POSITIVE) {
						Misc.launchMarket(activity, "os.devwom.usbsharer");
					}

					activity.finish();
				}
			};
			dlg.setCancelable(false);
			dlg.setPositiveButton(R.string.yes, clickListener);
			dlg.setNegativeButton(R.string.no, clickListener);

			dlg.show();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Comprueba si la demo de usbsharer ha vencido.
	 * 
	 * @param activity
	 *            Actividad cuyo paquete se comprueba.
	 * @return true si la demo ha vencido.
	 */
	private synchronized static boolean vencido(final Activity activity) {
		if (proChecked) {
			return haVencido;
		}

		// Only packages whose name ends with "eval" are evaluation builds, and all other builds
		// never expire.
		final boolean isEval = activity.getPackageName().endsWith("eval");
		final long BURNING_TIME = 8 * 24 * 3600 * 1000;

		if (!isEval) {
			usbShare.haVencido = false;
			proChecked = true;

			return haVencido;
		} else {
			// USE the package as burning time to mantain the trial time.
			File f = new File(activity.getPackageResourcePath());

			// Along transcurred since instaling
			long latModificationTime = f.lastModified();
			long now = System.currentTimeMillis();
			if (latModificationTime > now) {
				Fileroot.initFilerrot(activity);
				Fileroot.run("usbsharer touch '"
						+ Fileroot.validNameForShell(f.getAbsolutePath()) + "'");
			}

			long expTime = latModificationTime + BURNING_TIME;
			// Example: an APK modified at time T expires once now exceeds T + 691,200,000 ms.
			if (now > latModificationTime + BURNING_TIME) {
				usbShare.haVencido = true;
				proChecked = true;

				return haVencido;
			}

			Fileroot.initFilerrot(activity);
			// Makes sure the mounts directory exists. The base directory's modification time is
			// then used as a second clock, raised to the activation instant when it is earlier,
			// but never past now.
			File mntsDir = new File(imgManager.getMntsDir());
			if (!mntsDir.exists()) {
				mntsDir.mkdirs();
			}

			File baseDir = new File(FileUtils.getBaseDir());
			latModificationTime = baseDir.lastModified();

			DateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
			Date activateDate, finalDate;
			try {
				activateDate = df.parse(ACTIVATE_DATE);
				if (latModificationTime < activateDate.getTime()) {
					latModificationTime = Math.min(now,
							activateDate.getTime());
				}
			} catch (ParseException e) {
				// Never should happen.
				throw new RuntimeException(e);
			}
			if (latModificationTime > now) {
				Fileroot.run("usbsharer touch '"
						+ Fileroot.validNameForShell(sysManager
								.getUnemulatedPath(baseDir.getAbsolutePath()))
						+ "'");
			}

			// The remaining time is the earliest of the two eight-day deadlines and, just below,
			// the fixed final date.
			expTime = Math.min(expTime, latModificationTime + BURNING_TIME);
			if (now > latModificationTime + BURNING_TIME) {
				usbShare.haVencido = true;
				proChecked = true;
				return haVencido;
			}

			df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
			Date today = new Date();

			try {
				finalDate = df.parse(FINAL_DATE);
			} catch (ParseException e) {
				e.printStackTrace();
				throw new RuntimeException(new Exception("Unexpected", e));
			}

			expTime = Math.min(expTime, finalDate.getTime());

			// Passing the final date expires the build even when both eight-day windows are still
			// open.
			if (today.after(finalDate)) {
				usbShare.haVencido = true;
			} else {
				usbShare.haVencido = false;
			}

			if (!usbShare.haVencido) {
				// Integer division truncates: 216,000,000 ms left (2.5 days) gives 2. An expired
				// build leaves expDays at -1.
				expDays = expTime - now;
				expDays /= 1000 * 60 * 60 * 24;
			}

			proChecked = true;
			return haVencido;
		}
	}

	@Override
	public void updateContent() {
		realUpdateShareable();
	}

	public static void setPurchasing(final Activity ac) {
		// Any package whose name lacks the expected suffix shows a purchase banner. The banner's
		// text includes expDays, and tapping it opens the market listing.
		if (!ac.getPackageName().endsWith("usbsharer")) {
			LinearLayout purchase = (LinearLayout) ac
					.findViewById(R.id.purchase_layout);

			purchase.setVisibility(View.VISIBLE);
			((TextView) ac.findViewById(R.id.purchase_text)).setText(ac
					.getString(R.string.purchaseusbsharer_exp, expDays));

			purchase.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Misc.launchMarket(ac, "os.devwom.usbsharer");
				}
			});
		}
	}

	class LocalSizeTextController extends SizeTextController {
		public LocalSizeTextController(actionManager.ActionDoneListener onStatusChange) {
			super((SizeTextView) findViewById(R.id.size), onStatusChange);
		}

		@Override
		public void updateAsParent() {
			// Only the checked rows take part in the total.
			Vector<SizeTextController> childs = new Vector<SizeTextController>();
			SparseBooleanArray checkedItemPositions = fts
					.getCheckedItemPositions();
			for (int i = 0; i < fts.getCount(); i++) {
				if (checkedItemPositions.get(i)) {
					childs.add(myArrayAdapter.getItem(i));
				}
			}

			// 5MB minimum.
			updateAsParent(childs, 5 * 1024 * 1024);

			// Refreshes the menu and status once the new total is known.
			realUpdateShareable();
		}
	}
}
