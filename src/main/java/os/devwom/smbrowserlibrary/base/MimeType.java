package os.devwom.smbrowserlibrary.base;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import os.devwom.smbrowserlibrary.R;
import os.devwom.smbrowserlibrary.utils.Bitmaps;
import os.devwom.smbrowserlibrary.utils.SMsg;

/**
 * Esta clase analiza un SMBFileroot y estima que tipo es.
 * Existen utilidades para obtener el icono al mostrar el objeto
 * y para extraer el mimetype real.
 *
 */
public class MimeType {
    
    private static final String LOG_TAG = MimeType.class.getName();

    private static final String M_ELF = "application/x-executable";
    private static final String M_AUDIO = "audio/*";
    private static final String M_IMAGE = "image/*";
    private static final String M_VIDEO = "video/*";
    private static final String M_UNK = "UNK";
    private static final String M_FOLDER = "application/x-directory";
    private static final String M_COMPRESS = "SMWPRcompressed/*";
    private static final String M_SCRIPT = "text/script";
    private static final String M_YAFFS2 = "application/x-yaffs2-flashimage";
    private static final String M_UND = "UND";
    private static final String M_APK = "application/apk";
    
    /**
     * Enumeración de tipos:
     * <ul>
     * <li><b>T_UNKNOWN</b>: Tipo desconocido
     * <li><b>T_SCRIPT</b>: Tipo script bash
     * <li><b>T_ELF</b>: Ejecutable de linux
     * <li><b>T_FOLDER</b>: Un directorio
     * <li><b>T_AUDIO</b>: Archivo de audio
     * <li><b>T_IMAGE</b>: Archivo de imagen
     * <li><b>T_VIDEO</b>: Archivo de vídeo
     * <li><b>T_APK</b>: Paquete de aplicación android
     * <li><b>T_COMPRESS</b>: Un archivo comprimido
     * <li><b>T_YAFFS2</b>: Una imagen en formato yaffs2
     * <li><b>T_UNDEFINED</b>: Autoexclusión...
     * </ul>
     */
    public static enum TiposMime {
        T_UNKNOWN,
        T_SCRIPT,
        T_ELF,
        T_FOLDER,
        T_AUDIO,
        T_IMAGE,
        T_VIDEO,
        T_APK,
        T_COMPRESS,
        T_YAFFS2,
        /** Para excluirme. Nunca es útil*/
        T_UNDEFINED
    }
    /**
     * Estructura que asocia un tipo de la enumeración a una lista de mimetype 
     * y un icono. Si el mimetype acaba en asterisco lo entenderá como un prefijo
     */
    private static class structTiposMime {

        private TiposMime Tipo;
        // de la forma a/b
        private String Mime;
        // mimetype terminado en '*' para englobar mutiples
        private boolean englobaMultiple = false;
        private Bitmap icon;
        private Bitmap linkIcon;

        /**
         * El Constructor sin icono
         * 
         * @param Tipo El tipo
         * @param Mime El mimetype
         */
        private structTiposMime(TiposMime Tipo, String Mime) {
            this.Tipo = Tipo;
            this.Mime = Mime;
            if (Mime.endsWith("*")) {
                englobaMultiple = true;
                this.Mime = Mime.substring(0, Mime.indexOf('*'));
            }
            linkIcon = null;
            icon = null;
        }

        /**
         * El constructor con Icono.
         * 
         * @param Tipo El tipo
         * @param Mime El mimetype
         * @param resource El icono
         */
        private structTiposMime(TiposMime Tipo, String Mime, int resource) {
            this(Tipo, Mime);
            try {
                icon = Bitmaps.getBitmapResource(resource);
                linkIcon = Bitmaps.convertToLink(icon);
            } catch (OutOfMemoryError e) {
                SMsg.e(LOG_TAG, "Out of memmory for " + Tipo + " " + Mime);
                e.printStackTrace();
                // Falls back to the T_UNKNOWN icons. This works only because tipos[0] is built
                // first; if memory runs out while tipos[0] itself is being built, tipos is still
                // null here.
                icon = tipos[0].icon;
                linkIcon = tipos[0].linkIcon;
            }
        }

        /**
         * Pregunta si el mime dado está englobado bajo este tipo
         * 
         * @param mime El mimetype examinado
         * @return si pertenece a ella
         */
        public boolean engloba(String mime) {
            if (englobaMultiple) {
                // Besides the prefix, the audio entry also accepts "application/ogg", which the
                // prefix alone would miss.
                if (mime.startsWith(Mime)
                        || (Tipo == TiposMime.T_AUDIO && mime
                                                        .equals("application/ogg")))
                    return true;
            } else if (mime.equals(Mime))
                return true;
            return false;
        }

        /**
         * Devuelve el icono con o sin link
         * 
         * @param link Si es enlace
         * @return El icono
         */
        public Bitmap getIcon(boolean link) {
            return link ? linkIcon : icon;
        }
    }
    
    /**
     * Tabla de tipos y mimes reconocidos
     * los primeros tipos tienen prioridad en caso de conflicto
     */
    private static structTiposMime[] tipos = {
                    new structTiposMime(TiposMime.T_UNKNOWN,
                                    M_UNK,
                                    R.drawable.file_default),
                    new structTiposMime(TiposMime.T_FOLDER,
                                    M_FOLDER,
                                    R.drawable.file_folder),
                    new structTiposMime(TiposMime.T_SCRIPT,
                                    M_SCRIPT,
                                    R.drawable.file_script),
                    new structTiposMime(TiposMime.T_ELF,
                                    M_ELF,
                                    R.drawable.file_executable),
                    new structTiposMime(TiposMime.T_AUDIO,
                                    M_AUDIO,
                                    R.drawable.file_audio),
                    new structTiposMime(TiposMime.T_IMAGE,
                                    M_IMAGE,
                                    R.drawable.file_image),
                    new structTiposMime(TiposMime.T_VIDEO,
                                    M_VIDEO,
                                    R.drawable.file_video),
                    new structTiposMime(TiposMime.T_COMPRESS, M_COMPRESS,
                                    R.drawable.file_compress),
                    new structTiposMime(TiposMime.T_YAFFS2, M_YAFFS2,
                                    R.drawable.file_yaffs2),
                    new structTiposMime(TiposMime.T_APK,
                                    M_APK,
                                    R.drawable.file_apk),
                    new structTiposMime(TiposMime.T_UNDEFINED,
                                    M_UND,
                                    R.drawable.file_default),
    };
    
    /**
     * La misma información que tipos pero organizado para
     * detectar el mimetype real a partir de la extensión.
     */
    private static Map<String, String> extensions = new HashMap<String, String>() {
        private static final long serialVersionUID = 1L;
        {
            // Hay más entradas en {@link android.webkit.MimeTypeMap}
            // ¿Porqué aqui también?
            put("mp3", M_AUDIO);
            put("wav", M_AUDIO);
            put("jpg", M_IMAGE);
            put("jpeg", M_IMAGE);
            put("bmp", M_IMAGE);
            put("png", M_IMAGE);
            put("gif", M_IMAGE);
            put("3gp", M_VIDEO);
            put("mp4", M_VIDEO);
            put("m4v", M_VIDEO);
            put("avi", M_VIDEO);
            put("mpeg", M_VIDEO);
            put("mov", M_VIDEO);
            put("rar", M_COMPRESS);
            put("gz", M_COMPRESS);
            put("tgz", M_COMPRESS);
            put("tar", M_COMPRESS);
            put("gtar", M_COMPRESS);
            put("gzip", M_COMPRESS);
            put("bz2", M_COMPRESS);
            put("tbz", M_COMPRESS);
            put("tbz2", M_COMPRESS);
            put("tb2", M_COMPRESS);
            put("ab", M_COMPRESS);
            put("zip", M_COMPRESS);
            put("arj", M_COMPRESS);
            put("jar", M_COMPRESS);
            put("apk", M_APK);
        }
    };
    
    
    /**
     * Utilidad para obtener el icono correspondiente al tipo dado
     * y si hubo o no un enlace (se consideran por separado).
     * 
     * @param Tipo El tipo
     * @param link Es link?
     * @return El icono
     */
    private static Bitmap getIcon(TiposMime Tipo, boolean link) {
        // A linear scan by type. It only falls back to the unknown icon if a type has no row in
        // tipos.
        for (int i = 0; i < tipos.length; i++) {
            if (tipos[i].Tipo == Tipo) {
                return tipos[i].getIcon(link);
            }
        }
        return tipos[0].getIcon(link);
    }
    
    /**
     * Toma el nombre de un archivo apk para obtener el icono
     * de la aplicación que contiene.
     * 
     * @param ctx El contexto
     * @param path El path del archivo
     * @param link Si es enlace
     * @return El icono
     */
    private static Bitmap getApkIcon(Context ctx, String path, boolean link) {
        PackageManager pm = ctx.getPackageManager();
        PackageInfo pAi = pm.getPackageArchiveInfo(path, 0);
        Bitmap b = null;
        // getPackageArchiveInfo gives null when the file cannot be read as a package, so the
        // generic icon is used instead.
        if (pAi == null) {
            b = tipos[0].getIcon(link);
        } else {
            ApplicationInfo ai = pAi.applicationInfo;

            // Sin las rutas del archivo no se puede cargar el icono
            // The archive info has no source paths, and loading the icon needs them, so both are
            // pointed at the apk file itself.
            ai.sourceDir = path;
            ai.publicSourceDir = path;

            Drawable d = pm.getApplicationIcon(ai);
            // Not every icon is a BitmapDrawable (adaptive or vector icons, for example), so other
            // drawables are rasterized first.
            if (d instanceof BitmapDrawable) {
                b = Bitmaps.getZoomSquaredBitmap(((BitmapDrawable) d).getBitmap(),
                                                Bitmaps.Sizes.DPI32);
            } else {
                b = Bitmaps.getZoomSquaredBitmap(Bitmaps.drawableToBitmap(d), Bitmaps.Sizes.DPI32);
            }
            if (link) {
                b = Bitmaps.convertToLink(b);
            }
        }
        return b;
    }
    
    /**
     * Dado un archivo se busca en la lista si tiene un mimetype conocido
     * y se devuelve su icono. Si se pide un enlace este es generado con
     * superposición del simbolo correspondiente.
     * 
     * @param ctx El contexto
     * @param fic El archivo
     * @return El icono
     */
    public static Bitmap getQuickIcon(Context ctx, SMBFileroot fic) {
        if (fic.isDirectory())
            return getIcon(TiposMime.T_FOLDER, fic.isLink());
        structTiposMime tipo = getTipo(fic);
        // Only files whose mime matches nothing are resolved through the app that opens their
        // extension; that result is cached per extension.
        return tipo.Tipo == TiposMime.T_UNKNOWN ? serchPorExtension(ctx, fic) : tipo
                        .getIcon(fic.isLink());
    }

    /**
     * Dado un archivo se busca en la lista si tiene un mimetype conocido
     * y se devuelve su icono rico. Si se pide un enlace este es generado con
     * superposición del simbolo correspondiente.
     * 
     * @param ctx El contexto
     * @param fic El archivo
     * @return El icono
     */
    @TargetApi(8) public static Bitmap getDepthIcon(Context ctx, SMBFileroot fic) {
        if (fic.isDirectory())
            return getIcon(TiposMime.T_FOLDER, fic.isLink());
        structTiposMime tipo = getTipo(fic);
        // An apk that is not an SMBFilerootFile skips the if below and falls through to the
        // generic apk icon at the end.
        if (tipo.Tipo == TiposMime.T_APK) {
            if (fic instanceof SMBFilerootFile)
                return getApkIcon(ctx, fic.getRealPath(), fic.isLink());
        } else if (tipo.Tipo == TiposMime.T_UNKNOWN) {
            return serchPorExtension(ctx, fic);
        } else if (fic instanceof SMBFilerootFile
                        && (tipo.Tipo == TiposMime.T_IMAGE || tipo.Tipo == TiposMime.T_VIDEO)
                        && StaticInterface.pref.getShowthumbnail()) {
            // Image and video thumbnails are built at DPI16; apk icons use DPI32.
            Bitmaps.Sizes size = Bitmaps.Sizes.DPI16;

            Bitmap bmp = null;
            if (tipo.Tipo == TiposMime.T_IMAGE) {
                bmp = Bitmaps.decodeSquaredSampledBitmap(fic.getRealPath(),
                                                                Bitmaps.getPxSize(size));
            } else if (tipo.Tipo == TiposMime.T_VIDEO && Build.VERSION.SDK_INT >= 8) {
                bmp = ThumbnailUtils.createVideoThumbnail(fic.getRealPath(),
                                                                MediaStore.Images.Thumbnails.MICRO_KIND);
            } else {
                throw new RuntimeException("Unexpected");
            }

            // If thumbnail creation fails and returns null, the type's static icon is used
            // instead.
            if (bmp != null) {
                if (tipo.Tipo == TiposMime.T_VIDEO) {
                    Bitmap image = Bitmaps.getZoomSquaredBitmap(bmp, size);
                    Bitmap imgoverlay = Bitmaps.getZoomSquaredBitmapResource(
                                    R.drawable.video_overlay, size);
                    return Bitmaps.overlay(image, imgoverlay);
                }
                return bmp;
            }
        }
        return tipo.getIcon(fic.isLink());
    }
    


    /**
     * Dado un archivo se devuelve el tipo que le corresponde.
     * 
     * @param fic archivo dado
     * @return su tipo
     */
    private static structTiposMime getTipo(SMBFileroot fic) {
        // Every tipos entry calls mime.startsWith or mime.equals on this value, so getMime must
        // not return null.
        String mime = fic.getMime();
        for (int i = 0; i < tipos.length; i++) {
            if (tipos[i].engloba(mime)) {
                return tipos[i];
            }
        }
        return tipos[0];
    }
    
    /**
     * Dado un archivo se devuelve el tipo que le corresponde.
     * 
     * @param fic archivo dado
     * @return su tipo
     */
    public static TiposMime getType(SMBFileroot fic) {
        return getTipo(fic).Tipo;
    }
    
    /**
     * Dado un archivo se devuelve el icono de la aplicación que
     * abre su extensión.
     * 
     * @param ctx El contexto
     * @param fic archivo dado
     * @return El icono
     */
    private static Bitmap serchPorExtension(Context ctx, SMBFileroot fic) {
        ExtIconPair s = getPorExtensions(ctx, fic);
        return fic.isLink() ? s.linkicon : s.icon;
    }

    static class ExtIconPair {
        String ext;
        Bitmap icon;
        Bitmap linkicon;
        boolean hasApp;
    }

    /**
     * A cache of one entry per extension, shared across threads through the monitor on the list
     * itself. It grows with each new extension and is emptied only by updateMimes.
     */
    private static ArrayList<ExtIconPair> extIconPair = new ArrayList<ExtIconPair>();

    private static ExtIconPair getPorExtensions(Context ctx, SMBFileroot fic) {
        Bitmap retorno = null;
        String extension = fic.getExtension();
        ExtIconPair nuevo;
        // Lookup and insertion run under the same lock, so two threads cannot both add an entry
        // for the same extension.
        synchronized (extIconPair) {
            Iterator<ExtIconPair> it = extIconPair.iterator();
            while (it.hasNext()) {
                nuevo = it.next();
                if (extension.equals(nuevo.ext))
                    return nuevo;
            }
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            ResolveInfo rFound = null;
            PackageManager pm = ctx.getPackageManager();
            if (mime != null) {
                Intent i = new Intent(Intent.ACTION_VIEW, null);
                // Only the mime type drives the match. The uri just carries the file name so that
                // filters on the scheme or path can apply.
                i.setDataAndType(Uri.parse("file:///" + fic.getName()), mime);
                List<ResolveInfo> list = pm
                                .queryIntentActivities(i, 0);
                Iterator<ResolveInfo> iterarate = list.iterator();
                ResolveInfo r;
                while (iterarate.hasNext()) {
                    r = iterarate.next();
                    ActivityInfo a = r.activityInfo;

                    // An activity from this app is preferred and ends the search; otherwise the
                    // first match found is kept.
                    if (a.packageName.equals(ctx.getPackageName())) {
                        rFound = r;
                        break;
                    }
                    if (rFound == null)
                        rFound = r;
                }

            } else if (!extension.isEmpty()) {

                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("file:///" + fic.getName()));
                // With no mime type, the match is made on the file uri alone, restricted to
                // default activities, and this app's own activities are excluded.
                List<ResolveInfo> list = pm.queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
                Iterator<ResolveInfo> iterarate = list.iterator();
                ResolveInfo r;
                while (iterarate.hasNext()) {
                    r = iterarate.next();
                    ActivityInfo a = r.activityInfo;
                    if (!a.packageName.equals(ctx.getPackageName())) {
                        if (rFound == null)
                            rFound = r;
                    }
                }

            }
            nuevo = new ExtIconPair();
            nuevo.ext = extension;
            {
                if (rFound == null) {
                    nuevo.icon = tipos[0].getIcon(false);
                    nuevo.linkicon = tipos[0].getIcon(true);
                    nuevo.hasApp = false;
                } else {
                    // An icon that is no BitmapDrawable (adaptive, vector) is drawn into a bitmap.
                    Drawable icon = rFound.activityInfo.loadIcon(pm);
                    retorno = icon instanceof BitmapDrawable ? ((BitmapDrawable) icon).getBitmap() : Bitmaps.drawableToBitmap(icon);
                    // Only the width is checked. Icons wider than 72 px are squared down to 72,
                    // while smaller ones are kept as they are.
                    if (retorno.getWidth() > 72)
                        retorno = Bitmaps.getSquaredBitmap(retorno, 72);
                    nuevo.icon = retorno;
                    nuevo.linkicon = Bitmaps.convertToLink(retorno);
                    nuevo.hasApp = true;
                }
            }
            extIconPair.add(nuevo);
        }
        return nuevo;
    }

    /**
     * Dado un archivo devuelve si tiene asignada una aplicación por defecto
     * para ser abierto
     * 
     * @param ctx El contexo
     * @param fic El archivo
     * @return Si tiene o no
     */
    public static boolean hasDefaultApp(Context ctx, SMBFileroot fic) {
        return getPorExtensions(ctx, fic).hasApp;

    }

    /**
     * Detecta el mimetype separado por '/' para el mimetipo del API y
     * sinó se lo conoce devuelve null
     * 
     * @param fic El fichero
     * @return o su mimetype o null
     */
    public static String getAndroidMimetype(SMBFileroot fic) {
        // The platform map is consulted first. Only if it does not know the extension is the
        // table's mime used; its '*', stripped in the table (for example "audio/"), is put back.
        String ret = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fic.getExtension());
        if (ret == null) {
            ret = getTipo(fic).Mime;
            if (ret.equals(M_UNK) || ret.equals(M_UND)) {
                ret = null;
            } else if (ret.endsWith("/")) {
                ret += "*";
            }
        }
        return ret;
    }

    /**
     * Detecta el mimetype separado por '/' según las extensiones pensadas
     * y sinó se lo conoce devuelve M_UNK
     * 
     * @param fic El fichero
     * @return o su mimetype o M_UNK
     */
    public static String getExtensionMimetype(SMBFileroot fic) {
        String ext = fic.getExtension().toLowerCase();
        String ret = null;
        // An empty extension skips the lookup and ends as M_UNK.
        if (ext.length() > 0) {
            ret = extensions.get(ext);
        }
        if (ret == null) {
            ret = M_UNK;
        }
        return ret;
    }

    /**
     * Vacía los iconos almacenados en el ArrayList extIconPair
     * para que se vuelvan a calcular.
     */
    public static void updateMimes() {
        // Clearing the cache makes the icons and default app be looked up again, for example after
        // apps are installed or removed.
        synchronized (extIconPair) {
            extIconPair.clear();
        }
    }

}
