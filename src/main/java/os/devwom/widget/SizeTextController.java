/*
 * Tracks the size in bytes, file count and stat errors of an image, a folder or a set of folders.
 * It moves through NONE, EDIT, LOADING and SHOWING and mirrors each state onto an optional
 * UIWrapper. Controllers form a tree: a change in a child goes through updateParent to its parent,
 * whose updateAsParent sums the children. Folder sizes come back from duDaemon and are applied
 * through a Handler made on the constructing thread.
 */
package os.devwom.widget;

import android.os.Handler;
import android.renderscript.Long2;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Vector;

import os.devwom.usbsharer.MultiDirAdapter;
import os.devwom.usbsharer.actionManager;
import os.devwom.usbsharer.databases.configImage;
import os.devwom.usbsharer.databases.configImage.MultiDirEntry;
import os.devwom.usbsharer.sharer.sysManager;
import os.devwom.smbrowserlibrary.utils.FileUtils;
import os.devwom.utils.Fileroot;

public class SizeTextController implements Comparable<SizeTextController> {

	private Vector<SizeTextController> childs;
	private UIWrapper uiWrapper;
	private MultiDirEntry entry;
	/**
	 * Set once a size computation has been started, so updateSize does not start another for the
	 * same entry.
	 */
	private boolean hasComputedSize;
	/**
	 * size is kept in bytes, and EDIT converts to and from megabytes with shifts by 20.
	 */
	private long numFiles,size;
	private ArrayList<String> errors;
	private SizeTextController parent;
	private Status status;
	private final Handler handler;
	
    onUpdatedTextListener listener = null;
    private final actionManager.ActionDoneListener onStatusChange;
	
	public enum Status{NONE,EDIT,LOADING,SHOWING}
	public interface UIWrapper{
		public void setLoading();
		public void setEditableSizeInMb(int sz);
		public void setTxtSize(String txt, ArrayList<String> errors);
		public void showSZTexts(boolean show);
		public int getEditingValueInMb();
	}
	
	boolean showSZText;
	public SizeTextController(UIWrapper ui, actionManager.ActionDoneListener onStatusChange ){
		this.listener = null;
		this.onStatusChange = onStatusChange;
		status = Status.NONE;
		hasComputedSize = false;
		showSZText = true;
		// new Handler() binds to the current thread's Looper, so the controller must be built on a
		// thread that has one.
		handler = new Handler();
		attachUIWrapper(ui);
	}
	public SizeTextController(actionManager.ActionDoneListener onStatusChange ){
		this(null,onStatusChange);
	}
	

	public void setParent(SizeTextController parent){
		this.parent = parent;
		if (parent != null){
			if (parent.childs == null) parent.childs = new Vector<SizeTextController>();
			parent.childs.add(this);
		}
		updateParent();
	}
	/**
	 * The child list must already exist, from setParent or setChilds, before a child can be
	 * removed.
	 */
	public void removeChild(SizeTextController child) {
		childs.remove(child);
		updateAsParent();
        	
	}

	
	public void deattachUIWrapper(){
	    // Stores the edited value first, since getSizeInBytes reads the edit field only while a
	    // wrapper is attached.
	    if (uiWrapper != null)
	        size = getSizeInBytes();
	    uiWrapper = null;
	}

	public void attachUIWrapper(UIWrapper ui){
		uiWrapper = ui;
		//Detecta el estado actual y mete la info.
		switch(status){
			// Converts bytes back to megabytes, e.g. 5242880 >> 20 = 5. This passes through
			// setEditableSizeinMb, so it also notifies the parent again.
			case EDIT: 	setEditableSizeinMb((int)(size >> 20));
			break;
			case LOADING: setLoading();
			break;
			case SHOWING: setTxtSize(size,numFiles,errors);
			break;
			case NONE:
			default:
		}
		showSZTexts(showSZText);
		
	}
	
	protected void setLoading(){
		status = Status.LOADING;
		if (uiWrapper != null)
			uiWrapper.setLoading();
		updateParent();
		callUpdateContent();
	}
	
	
	public void setEditableSizeinMb(int sizeinmb){
		status = Status.EDIT;
		size = sizeinmb;
		// The shift is done on the long field, so large values keep their range: 4096 MB becomes
		// 4294967296 bytes, more than an int shift could hold.
		size <<= 20;
		if (uiWrapper != null)
			uiWrapper.setEditableSizeInMb(sizeinmb);
		updateParent();
		callUpdateContent();
	}
	private void callUpdateContent() {
	    if (onStatusChange != null){
	        // Posting defers the callback until the current call chain returns, and runs it on the
	        // handler's thread.
	        handler.post(new Runnable(){
                public void run(){
	                    onStatusChange.updateContent();	
	                }
	            });
	    }
	}

	protected void setTxtSize(long size, long nFiles, ArrayList<String> errorsOfStat){
		// Only a real change of state, size, count or errors updates the fields and notifies the
		// parent. Equal input just redraws the text, which also stops the climb when a parent's
		// recomputation gives the same totals.
		if (status != Status.SHOWING || this.size != size || numFiles != nFiles
				|| (errors == null ? errorsOfStat != null : !errors.equals(errorsOfStat))){
		status = Status.SHOWING;
		this.size = size;
		this.numFiles = nFiles;
		this.errors = errorsOfStat;
		if (uiWrapper != null)
			uiWrapper.setTxtSize(getPretySize(),errors);
		updateParent();
		callUpdateContent();
		}else{
			if (uiWrapper != null)
				uiWrapper.setTxtSize(getPretySize(),errors);
		}
	}
	
	/**
	 * Update the showing text in a ui of (dir,type)
	 */
	public void updateSize(String dir, MultiDirEntry.Type type){
		// Skips while a computation is running. Otherwise it starts one only if the directory or
		// type differs from the last entry or nothing has been computed yet.
		if (status != Status.LOADING && (entry == null || !dir.equals(entry.getDir()) || entry.getType() != type || !hasComputedSize)){
			entry = new MultiDirEntry(dir, type);
			hasComputedSize = true;
			setLoading();
			duDaemon.addFileDir(dir, type == MultiDirEntry.Type.ALLDIRS, new duDaemon.onComputed() {
				@Override
				public void onCompute(final String fileDir,final Long2 Nf_Sz, final ArrayList<String> errors) {
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							// y is taken in kibibytes and shifted to bytes, e.g. 3 becomes 3072.
							// Zero or negative values pass through unchanged, and x is the file
							// count.
							long sz = Nf_Sz.y;
							if (sz > 0)
							sz <<= 10;
							setTxtSize( sz  , Nf_Sz.x, errors);
						}
					});
				}
			});
			duDaemon.start();
		}
	}
	
	/**
	 * Image files get their size straight from the file with a count of 1, and a missing file
	 * first shows size -1 and then throws. MULTI_FOLDER passes the fixed size -333 without
	 * touching disk.
	 */
	@SuppressWarnings("deprecation")
	public void updateSize(configImage Image) throws FileNotFoundException {
	    long sz;
		switch(Image.getImageType()){
			case IMAGE:
			case IMAGE_ENCRYPTED:
                Fileroot f = new Fileroot(Image.getUnEmulatedPath());
                if (f.exists() == false){
                    setTxtSize(-1,0,null);
                    throw new FileNotFoundException();
                }
				sz = f.getSize();
	            
				break;
			case MULTI_FOLDER:
				sz = -333;
			break;
			case FOLDER:
				// A folder is measured once per controller and asynchronously. Existence is
				// checked on the unemulated path, but duDaemon runs on the emulated path with a
				// null type, so its all-dirs flag is false.
				if (status != Status.LOADING && !hasComputedSize ){
					hasComputedSize = true;
	                Fileroot file = new Fileroot(Image.getUnEmulatedPath());
	                if (file.exists() == false){
	                    setTxtSize(-1,0,null);
	                    throw new FileNotFoundException();
	                }					
					updateSize(Image.getEmulatedPath(), null);
				}
			return;
			default:
				throw new RuntimeException("UX");
		}
		setTxtSize(sz, 1, null);
	}
	
	protected void updateAsParent(){
		updateAsParent(childs, 0);
	}
	/**
	 * If any child is still LOADING or NONE, this shows loading. Otherwise sizes add up, any
	 * negative child makes the total -1, and inc is added only to a non-negative total: children
	 * 100 and 200 with inc 10 give 310, while 100 and -1 give -1. No children gives size inc.
	 */
	protected final void updateAsParent(Vector<SizeTextController> childs, long inc) {
		boolean loading = false;
		long sz = 0;
		long nf = 0;
		ArrayList<String> errors = new ArrayList<String>() ;
		if (childs != null)
		for(SizeTextController c: childs){
			if (c.status == Status.LOADING || c.status == Status.NONE){
				loading = true;
				break;
			}
			long v = c.getSizeInBytes();
			if (v < 0) sz = -1;
			if (sz >= 0 && v >= 0) sz += v;
			if (c.numFiles > 0) nf += c.numFiles;
			if (c.errors != null) errors.addAll(c.errors);
		}
		if (loading){
			setLoading();
		}else{
			setTxtSize(sz >= 0 ?sz+inc:sz,nf, errors);
		}
	}

	public void setOnUpdatedTextListener(onUpdatedTextListener listener){
		this.listener = listener;
	}
	
	private void updateParent() {
		if (listener != null) listener.onUpdatedText();
		if (parent != null) parent.updateAsParent();
	}

	public long getSizeInBytes() {
		// While editing with a wrapper attached, the field's current megabytes are read through
		// the wrapper and cached.
		if (status == Status.EDIT && uiWrapper != null){
			size = uiWrapper.getEditingValueInMb();
			size <<= 20;
		}
		return size;
	}

	/**
	 * entry is set only by updateSize(String, type), so calling this before that throws a
	 * NullPointerException.
	 */
	public String getPath() {
		return entry.getDir();
	}

    @Override
    public int compareTo(SizeTextController b) {
        // Compares the unemulated paths first and then the type ordinal. A controller without an
        // entry always compares as less, so two empty ones are never equal, and one with an entry
        // compares as greater than one without.
        return compareTo(b.entry);
    }
	private int compareTo(MultiDirEntry b) {
        int cmp = -1;
        if (entry == null || entry.getDir() == null ) return cmp;
        if (b == null || b.getDir() == null) return 1;
        // Comparing unemulated paths makes an emulated and an unemulated spelling of the same
        // folder compare equal.
        String pA = sysManager.getUnemulatedPath(entry.getDir());
        String pB = sysManager.getUnemulatedPath(b.getDir()); 
	    cmp = pA.compareTo(pB);	
        if (cmp == 0) cmp = entry.getType().ordinal() - b.getType().ordinal();
        return cmp;
    }
    
    @Override
    public boolean equals(Object oB) {
        // Accepts only controllers and MultiDirEntry, and any other type throws.
        boolean eq = false;
	    if (oB instanceof SizeTextController){
	        eq = compareTo((SizeTextController)oB) == 0;	
	    }else if (oB instanceof MultiDirEntry){
            eq = compareTo((MultiDirEntry)oB) == 0;   
	    }else{
	        throw new RuntimeException("UX " + oB.getClass());
	    }
        return eq;
    }
    public MultiDirEntry getEntry() {
        return entry;
    }

    public static interface onUpdatedTextListener{
    	public void onUpdatedText();
    }
 
    
    public void showSZTexts(boolean show){
    	showSZText = show;
    	if (uiWrapper != null) uiWrapper.showSZTexts(show);

    }

	public void removeChilds() {
		if (childs != null) childs.clear();
		childs = null;
	}

	/**
	 * Replaces the children with the adapter's items and sets this as their parent.
	 */
	public void setChilds(MultiDirAdapter adapter) {
		// Unlike setParent, this neither recomputes the totals nor notifies the listener. That
		// waits for the next child change or updateAsParent call.
		if (childs != null) childs.clear();
		childs = new Vector<SizeTextController>();
		for(int i = 0; i < adapter.getCount();i++){
			adapter.getItem(i).parent = this;
			childs.add(adapter.getItem(i));
		}
	}
	public String getPretySize(){
		String sunit;
		// Only LOADING and SHOWING have a text, so NONE or EDIT throw.
		switch(status){
		case LOADING:	sunit = "?";break;
		case SHOWING:	sunit = FileUtils.byteCountToDisplaySize(size);break;
		default: throw new RuntimeException("Unexpected read size in status "+ status);
		}
		return sunit;
	}

	public Status getStatus() {
		return status;
	}

	public void setUninit() {
		setTxtSize(0, 0, null);
	}
	public long getNumFiles() {
		return numFiles;
	}
}
