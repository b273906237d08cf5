package os.devwom.smbrowserlibrary.plugins;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import dalvik.system.DexClassLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

import os.devwom.smbrowserlibrary.R;
import os.devwom.smbrowserlibrary.base.SMBFileroot;
import os.devwom.smbrowserlibrary.base.SMBFilerootFile;
import os.devwom.smbrowserlibrary.base.StaticInterface;
import os.devwom.smbrowserlibrary.utils.Misc;
import os.devwom.smbrowserlibrary.widgets.FloatingDialogBuilder;

public class PluginManager {

	/**
	 * Number of local plugins at the front of the list; newConnectionDialog starts its menu after
	 * them.
	 */
	private static int numLocalPlugins;
	private static ArrayList<PluginInterface> plugins = new ArrayList<PluginInterface>();
	/**
	 * Index-aligned with packages_description; registerAddOns checks that the two lengths match.
	 */
	private static String[] packages = { "os.devwom.smanager.ssh",
			"os.devwom.smanager.ftp", "os.devwom.smanager.cifs",
			"os.devwom.smanager.dropbox" };
	private static String[] packages_description = { "Install ssh/sftp module",
			"Install ftp module", "Install Windows/cifs/samba module",
			"Install Dropbox module" };

	public static void registerAddOns(Context ctx,
			boolean registerNetworkPlugins, PluginInterface... localInterfaces) {
		if (packages.length != packages_description.length)
			throw new RuntimeException("Unexpected");
		// Index 0 is the file plugin, and returnConnections skips it by starting at 1.
		if (localInterfaces == null || localInterfaces.length < 1
				|| !localInterfaces[0].parsesUri(Uri.parse("file:///")))
			throw new RuntimeException(
					"First localInterface must parse \"file\"");

		final String classe_leer = "os.devwom.smbrowserlibrary.plugins.Plugin";
		synchronized (PluginManager.class) {
			// The lock is the class, since a new list replaces the old one here.
			plugins = new ArrayList<PluginInterface>();
			numLocalPlugins = localInterfaces.length;
			for (int i = 0; i < localInterfaces.length; i++) {
				plugins.add(localInterfaces[i]);
			}
			if (registerNetworkPlugins) {
				// Any failure inside the try, such as a missing package, a signature mismatch, a
				// missing class or a rejected check, ends in the catch and adds a DummyPlugin
				// instead. Each package therefore yields exactly one entry.
				for (int i = 0; i < packages.length; i++)
					try {

						PackageManager pm = ctx.getPackageManager();
						// Only packages signed with the same certificate as this app are loaded.
						if (pm.checkSignatures(ctx.getPackageName(),
								packages[i]) != PackageManager.SIGNATURE_MATCH)
							throw new Exception("Signature mismatch "
									+ packages[i]);

						String apkName = pm
								.getApplicationInfo(packages[i], 0).sourceDir;

						// Per-package directory under the app's files directory, used as the
						// DexClassLoader's optimized output directory.
						File f = new File(ctx.getFilesDir().getAbsoluteFile(),
								packages[i]);
						if (!f.exists()) {
							if (!f.mkdir()) {
								throw new Exception("Unable mkdir"
										+ f.getAbsolutePath());
							}
						}

						// The parent is this app's class loader, so the loaded class resolves
						// shared types such as PluginInterface from here.
						DexClassLoader classLoader = new DexClassLoader(
								apkName, f.getAbsolutePath(),
								null, ctx.getClassLoader());
						Class<?> clase = classLoader.loadClass(classe_leer);
						PluginManager.parseClass(clase, ctx, packages[i]);

					} catch (Exception e) {
						plugins.add(new DummyPlugin(packages[i],
								packages_description[i]));
					}

			}
		}
	}

	/**
	 * Invokes the loaded class's static check(Context, String) and adds the returned plugin only
	 * when it is non-null with version 3 or more. A version-2 plugin throws here, and
	 * registerAddOns registers a DummyPlugin instead. If check is absent, getMethod throws
	 * NoSuchMethodException, which has the same outcome.
	 */
	private static void parseClass(Class<?> clazz, Context ctx,
			String packagename) throws Exception {

		Method method = clazz.getMethod("check", new Class[] { Context.class,
				String.class });
		if (method == null)
			throw new Exception("Unable found check");
		PluginInterface res = (PluginInterface) method.invoke(null, ctx,
				packagename);
		if (res == null)
			throw new Exception("Unable invoque check");
		if (res.getVersion() < 3)
			throw new Exception("Out of version " + res.getVersion());
		plugins.add(res);
	}

	/**
	 * Produces one connectionInfo per preferred connection of each plugin, in plugin order;
	 * callers can sort the result with compareTo. A plugin returning null or an empty array, as
	 * DummyPlugin always does, contributes nothing.
	 */
	public static ArrayList<connectionInfo> getUris(Context ctx) {
		ArrayList<connectionInfo> ret = new ArrayList<PluginManager.connectionInfo>();
		Uri[] uris;
		synchronized (PluginManager.class) {
			for (PluginInterface plugin : plugins) {
				if ((uris = plugin.getPreferredConnections(ctx)) != null
						&& uris.length > 0)
					for (int i = 0; i < uris.length; i++)
						ret.add(new connectionInfo(plugin.getUriDescriptionSort(ctx,
								uris[i]), uris[i], getFolderIcon(uris[i])));
			}

		}
		return ret;
	}

	/**
	 * Menu of the network plugins (local ones excluded): a loaded plugin starts its own connection
	 * dialog, and a placeholder opens its market page.
	 */
	public abstract static class newConnectionDialog extends FloatingDialogBuilder
			implements PluginInterface.onCreateConectionListener {
		public newConnectionDialog(final FileBrowserExecutor browser) {
			super(browser.getActivity());
			setNegativeButton(android.R.string.cancel, null);
			String[] names;
			PluginInterface[] fPlugins;
			int i = 0;
			synchronized (PluginManager.class) {
				names = new String[plugins.size()];
				fPlugins = new PluginInterface[plugins.size()];

				// names and fPlugins are sized for all plugins but filled from numLocalPlugins
				// onward, so i ends as the number of network entries. For example, 2 local and 4
				// network plugins give arrays of length 6 with i = 4, and fNames is trimmed to 4.
				for (int j = numLocalPlugins; j < plugins.size(); j++) {
					PluginInterface plugin = plugins.get(j);
					names[i] = plugin.getSortDescription(browser.getActivity());
					fPlugins[i] = plugin;
					if (names[i] == null)
						names[i] = "<NULL>";
					i++;
				}
			}
			DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int idx) {
					// idx is a position in the trimmed list and matches fPlugins, because both
					// were filled with the same i.
					PluginInterface plugin = fPlugins[idx];
					if (plugin.isUpdated())
						plugin.createConnection(browser, newConnectionDialog.this);
					else
						Misc.launchMarket(browser.getActivity(),
								plugin.getPackageName());
				}
			};

			String[] fNames = new String[i];
			System.arraycopy(names, 0, fNames, 0, i);
			setItems(fNames, onClickListener);
			setTitle(R.string.addconnection);
		}

		@Override
		public abstract void onCreateConnection(Uri uri);
	}

	/**
	 * Every non-placeholder plugin that parses the Uri is asked to remove it, so two plugins
	 * claiming the same Uri both act. A null Uri does nothing.
	 */
	public static void removeConfig(FileBrowserExecutor browser, Uri uri) {
		if (uri != null) {
			synchronized (PluginManager.class) {
				for (PluginInterface plugin : plugins) {
					if (!(plugin instanceof DummyPlugin)) {
						if (plugin.parsesUri(uri)) {
							plugin.removeConnection(browser, uri);
						}
					}
				}

			}
		}
	}

	public static void editConfig(FileBrowserExecutor browser, Uri uri,
			PluginInterface.onCreateConectionListener listener) {
		if (uri != null) {
			synchronized (PluginManager.class) {
				for (PluginInterface plugin : plugins) {
					if (!(plugin instanceof DummyPlugin)) {
						if (plugin.parsesUri(uri))
							plugin.editConnection(browser, uri, listener);
					}
				}
			}
		}
	}

	/**
	 * True if any non-placeholder plugin claims the Uri; false for null.
	 */
	public static boolean parsesUri(Uri uri) {
		if (uri != null) {
			synchronized (PluginManager.class) {
				for (PluginInterface plugin : plugins) {
					if (!(plugin instanceof DummyPlugin)) {
						if (plugin.parsesUri(uri)) {
							return true;
						}
					}
				}

			}
		}
		return false;
	}

	public static View getPropertiesView(Activity context, SMBFileroot file,
			Button apply) {
		// Delegates to the plugin instance that the file reports through getPluginInstance.
		return file.getPluginInstance().getPropertiesView(context, file, apply);
	}

	/**
	 * Sets RESULT_CANCELED first, so that result stands when no plugin reports connections.
	 * RESULT_OK with data replaces it only when at least one plugin does. The loop starts at 1,
	 * skipping the first local plugin.
	 */
	public static void returnConnections(Activity ac) {
		ac.setResult(Activity.RESULT_CANCELED);
		if (!StaticInterface.cmds.initFilerrot(ac))
			throw new RuntimeException("Unable reinit");

		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		ArrayList<String> names = new ArrayList<String>();
		synchronized (PluginManager.class) {
			for (int index = 1; index < plugins.size(); index++) {
				PluginInterface plugin = plugins.get(index);
				ArrayList<String> connectionNames = new ArrayList<String>();
				ArrayList<String> connectionUris = new ArrayList<String>();
				if (!(plugin instanceof DummyPlugin)) {
					Uri[] uris = plugin.getConnections(ac);
					if (uris != null && uris.length > 0) {
						String name = plugin.getSortDescription(ac);
						names.add(name);
						Bitmap icon = plugin.getIcon(ac);
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						icon.compress(Bitmap.CompressFormat.PNG, 100, baos);
						byte[] iconBytes = baos.toByteArray();
						// Bundle layout: "PLUGINS" holds the list of short descriptions. For each
						// description N, key N holds PNG icon bytes, and N+"_NAMES" and N+"_URIS"
						// hold parallel lists. Two plugins with the same description write to the
						// same keys.
						bundle.putByteArray(name, iconBytes);
						for (int i = 0; i < uris.length; i++) {
							connectionNames.add(plugin
									.getUriDescriptionSort(ac, (uris[i])));
							connectionUris.add(uris[i].toString());
						}
						bundle.putStringArrayList(name + "_NAMES",
								connectionNames);
						bundle.putStringArrayList(name + "_URIS", connectionUris);
					}
				}
			}

		}
		if (names.size() > 0) {
			bundle.putStringArrayList("PLUGINS", names);
			intent.putExtra("data", bundle);
			ac.setResult(Activity.RESULT_OK, intent);
		}
	}

	/**
	 * A null name is stored as "", so compareTo can call equals on it.
	 */
	public static class connectionInfo implements Comparable<connectionInfo> {
		public final String name;
		public final Uri uri;
		public final Bitmap bmp;

		public connectionInfo(String name, Uri uri, Bitmap bmp) {
			this.name = name == null ? "" : name;
			this.uri = uri;
			this.bmp = bmp;
		}

		@Override
		public int compareTo(connectionInfo another) {
			String s = uri.getScheme();
			String so = another.uri.getScheme();
			return s.equals(so) ? (name.equals(another.name) ? (uri
					.compareTo(another.uri)) : (name.compareTo(another.name)))
					: (s.equals("file") ? -1 : (so.equals("file") ? 1 : (s
							.compareTo(so))));
		}
	}

	/**
	 * Callers receive the list object itself; registerAddOns assigns a new list rather than
	 * clearing this one.
	 */
	public static ArrayList<PluginInterface> getPlugins() {
		return plugins;
	}

	public static SMBFileroot parseUri(FileBrowserExecutor browser, Uri uri,
			PluginInterface.OnSubFileroot onSubFile)
			throws PluginInterface.MalformedUri, IOException {
		// Wraps the Uri in an Intent, so Uri and Intent parsing share one path.
		return parseIntent(browser, new Intent().setData(uri), onSubFile);
	}

	/**
	 * The first non-null icon in plugin order wins, so local plugins are asked first.
	 */
	public static Bitmap getFolderIcon(Uri uri) {
		Bitmap ret = null;
		for (int i = 0; i < plugins.size(); i++) {
			PluginInterface plugin = plugins.get(i);
			if ((ret = plugin.getFolderIcon(uri)) != null)
				return ret;
		}
		return null;
	}

	/**
	 * Tries plugins in registration order, so the file plugin sees every Intent first. The first
	 * non-null root is passed to onSubFile, if given, and then returned. Each plugin's parseIntent
	 * is looked up by reflection on its own class.
	 */
	public static SMBFileroot parseIntent(FileBrowserExecutor browser,
			Intent intent, PluginInterface.OnSubFileroot onSubFile)
			throws PluginInterface.MalformedUri, IOException {
		if (intent != null) {
			for (int i = 0; i < plugins.size(); i++) {
				PluginInterface plugin = plugins.get(i);
				try {
					Method parseIntentMethod = plugin
							.getClass()
							.getMethod(
									"parseIntent",
									new Class[] { FileBrowserExecutor.class,
											Intent.class,
											PluginInterface.OnSubFileroot.class });
					SMBFileroot ret = (SMBFileroot) parseIntentMethod.invoke(
							plugin, new Object[] { browser, intent, onSubFile });
					if (ret != null) {
						if (onSubFile != null)
							onSubFile.run(ret);
						return ret;
					}
				} catch (NoSuchMethodException e) {
					e.printStackTrace();
					throw new RuntimeException("UX", e);
				} catch (IllegalAccessException e) {
					e.printStackTrace();
					throw new RuntimeException("UX", e);
				} catch (InvocationTargetException e) {
					// Unwraps the plugin's own exception: IOException and MalformedUri are
					// rethrown as they are, and anything else is wrapped in a RuntimeException.
					Throwable cause = e.getTargetException();
					if (cause instanceof IOException) {
						throw ((IOException) cause);
					} else if (cause instanceof PluginInterface.MalformedUri)
						throw ((PluginInterface.MalformedUri) cause);
					else {
						e.printStackTrace();
						throw new RuntimeException("Unexpected throwable",
								cause);
					}
				}

			}
			// Reached when every plugin returned null; the message names the Intent's data scheme.
			throw new RuntimeException("Unexpected scheme "
					+ intent.getData().getScheme());
		}
		// Only a null intent leads here.
		return null;
	}

	public static SMBFilerootFile getNewSMBFilerootFile(String path) {
		try {
			return (SMBFilerootFile) parseUri(null,
					Uri.parse("file://" + path), null);
		} catch (PluginInterface.MalformedUri e) {
			throw new RuntimeException("UX ", e);
		} catch (IOException e) {
			throw new RuntimeException("UX ", e);
		}
	}

}
