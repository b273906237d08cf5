package os.devwom.smbrowserlibrary.base;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.IOException;
import java.util.HashMap;

import os.devwom.smbrowserlibrary.R;
import os.devwom.smbrowserlibrary.plugins.FileBrowserExecutor;
import os.devwom.smbrowserlibrary.utils.Bitmaps;

public class SMBFilerootException extends Exception {
	private static final long serialVersionUID = 1L;

	public interface onClickListener {
		/*
		 * @return verdadero si se ha atendido el click (no se deberá notificar a la clase superior
		 * para que siga informando)
		 */
		public boolean onClick(FileBrowserExecutor fvj);
	}

	public interface onLongClickListener {
		/*
		 * @return verdadero si se ha atendido el click (no se deberá notificar a la clase superior
		 * para que siga informando)
		 */
		public boolean onLongClick(FileBrowserExecutor fvj);
	}

	/**
	 * Shared instances compared by identity elsewhere, so they must be reused, not recreated.
	 */
	public static final IOException PermissionDenied = new IOException(
			"Permission denied");
	public static final IOException Retry = new IOException("Retry");
	public static final IOException NotFound = new IOException("Not found");

	/**
	 * Almacena los mensajes de error por errno
	 */
	private static HashMap<Integer, String> errnos = new HashMap<Integer, String>();
	private boolean allowUp = false;
	public static final int ENOENT = 2;
	public static final int EACCES = 13;
	public static final int SM_FILE_ERROR = 20000;

	/**
	 * Must run before any lookup; until then every errno takes the generic message and
	 * getErrnoString returns null.
	 */
	public static void fillErrno(Context ctx) {
		// fill all messages for exceptions and errnos
		errnos.put(ENOENT, ctx.getString(R.string.errno2));
		errnos.put(EACCES, ctx.getString(R.string.errno13));
		errnos.put(SM_FILE_ERROR, ctx.getString(R.string.errno_sm_fileerror));
	}

	/**
	 * A partir de un errno copia el texto de error y los botones/iconos necesarios
	 * 
	 */
	private static SMBFilerootException FilerootParseErrno(int num) {
		SMBFilerootException ret = null;
		String msg = errnos.get(num);
		if (msg != null) {
			ret = new SMBFilerootException(msg, new UpLoadOnClickListener(),
					null, Bitmaps.getBitmapResource(R.drawable.arrow_up), num);

		}
		if (ret == null) {
			ret = new SMBFilerootException("Forbidden " + num + "!!",
					new UpLoadOnClickListener(), null, null, num);
		}

		return ret;
	}

	/**
	 * Zero means success; any other value throws.
	 */
	public static void checkException(int errno) throws SMBFilerootException {
		if (errno != 0) {
			throw FilerootParseErrno(errno);
		}
	}

	public static String getErrnoString(int errno) {
		return errnos.get(errno);
	}

	/**
	 * -1 when not built from an errno.
	 */
	public final int id;

	/**
	 * @return Icono a mostrar
	 */
	public Bitmap getIcon() {
		return bmp;
	}

	/**
	 * @param mens
	 *            Mensaje a mostrar
	 */
	public SMBFilerootException(String mens) {
		this(mens, null, null, null, -1);
	}

	/**
	 * @param mens
	 *            Mensaje a mostrar
	 */
	public SMBFilerootException(String mens, Bitmap bitmap) {
		this(mens, null, null, bitmap, -1);
	}

	/**
	 * @param mens
	 *            Mensaje a mostrar
	 * @param buttonlis
	 *            Escuchador para el boton (si es null no se muestra)
	 * @param bitmap
	 *            Icono a mostrar
	 */
	public SMBFilerootException(String mens, onClickListener buttonlis,
			Bitmap bitmap) {
		this(mens, buttonlis, null, bitmap, -1);
	}

	/**
	 * @param mens
	 *            Mensaje a mostrar
	 * @param buttonlis
	 *            Escuchador para el boton (si es null no se muestra)
	 */
	public SMBFilerootException(String mens, onClickListener buttonlis) {
		this(mens, buttonlis, null, null, -1);
	}

	/**
	 * @param mens
	 *            Mensaje a mostrar
	 * @param buttonlis
	 *            Escuchador para el boton (si es null no se muestra)
	 * @param longbuttonlis
	 */
	public SMBFilerootException(String mens, onClickListener buttonlis,
			onLongClickListener longbuttonlis) {
		this(mens, buttonlis, longbuttonlis, null, -1);
	}

	Bitmap bmp;

	/**
	 * @param mens
	 *            Mensaje a mostrar
	 * @param buttonlis
	 *            Escuchador para el boton (si es null no se muestra)
	 * @param bitmap
	 *            Icono a mostrar
	 * @param id
	 *            ID del mensaje
	 */
	public SMBFilerootException(String mens, onClickListener onCLickListener,
			onLongClickListener onLongClickListener, Bitmap bitmap, int id) {
		super(mens);
		this.onClickListener = onCLickListener;
		this.onLongClickListener = onLongClickListener;
		bmp = bitmap;
		this.id = id;
	}

	/**
	 * A packed file can go up only when it has an enclosing root file; any other non-null file
	 * always can.
	 */
	private static boolean allowUp(SMBFileroot file2) {
		boolean puedesubir = false;
		if (file2 != null) {
			if (file2 instanceof SMBFilerootPacked) {
				SMBFilerootPacked packed = (SMBFilerootPacked) file2;
				if (packed.getRootFile() != null) {
					puedesubir = true;
				}
			} else
				puedesubir = true;
		}

		return puedesubir;
	}

	private final onLongClickListener onLongClickListener;

	private final onClickListener onClickListener;

	/**
	 * Retry gets a reload button and no class prefix in the message; other errors get an up button
	 * only when allowUp(file) holds, otherwise reload. Equality is by identity with the shared
	 * Retry instance.
	 */
	public SMBFilerootException(SMBFileroot file, IOException io) {
		this(((io.equals(Retry) ? ""
				: (io.getClass().getSimpleName() + ": "))
				+ (io.getMessage())), !io.equals(Retry) && allowUp(file) ? new UpLoadOnClickListener()
				: new ReloadOnCLickListener(),

				Bitmaps.getBitmapResource(
						!io.equals(Retry) && allowUp(file) ? R.drawable.arrow_up
								: R.drawable.arrow_refresh));
		// allowUp is recorded only for Retry, so the caller can still offer going up alongside the
		// reload button.
		if (io.equals(Retry)) {
			allowUp = allowUp(file);
		}

	}

	public onClickListener getOnClickListener() {
		return this.onClickListener;
	}

	public onLongClickListener getOnLongClickListener() {
		return this.onLongClickListener;
	}

	public boolean allowUp() {
		return allowUp;
	}

	public static class PermissionDenied extends IOException {
		private static final long serialVersionUID = 1L;

		public PermissionDenied(String file) {
			super(file);
		}
	}

}
