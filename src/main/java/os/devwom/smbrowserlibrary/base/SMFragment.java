/*
 * A base fragment that puts a subclass's content under a toolbar in a vertical layout and gives
 * fragments activity-like helpers: intent, title, dialogs by id, key events and posting to the UI
 * thread. onCreate chooses the intent. onCreateView then calls onCreateViewSMFragment, which the
 * subclass overrides to fill mainView through the variant that takes a layout id. rootView then
 * stacks the default title layout (unless getToolbarView supplies a view) above mainView, and the
 * toolbar wrapper is built over the title view. Dialogs are retained MisDialogos fragments tagged
 * "dialog"+id; they call back onCreateDialog and onPrepareDialog here and report dismissals. Every
 * toolbar method needs onCreateView to have run, because toolbar is only assigned there.
 */
package os.devwom.smbrowserlibrary.base;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.util.Pair;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.Vector;

import os.devwom.smbrowserlibrary.R;
import os.devwom.smbrowserlibrary.widgets.FloatingDialogBuilder;
import os.devwom.smbrowserlibrary.widgets.MyToolbarWrapper;

public abstract class SMFragment extends Fragment implements KeyEvent.Callback{

	private final static String LOG_TAG=SMFragment.class.getName();

	/**
	 * Subclasses inspect the host activity's intent; returning true makes it this fragment's
	 * intent, and returning false leaves the FAKE_ACTION placeholder in its place.
	 */
	public abstract boolean parseIntent(Intent i);
	protected static String FAKE_ACTION="os.tools.main.FAKE_ACTION";

	boolean hasCustomTitle;
	private View mainView;
	private LinearLayout rootView;
	private OnTitleVisibilityChangeListener onTitleVisibilityChangeListener=null;
	private MyToolbarWrapper toolbar;
	private Handler mHandler;
	/**
	 * Filled from onRetainNonConfigurationInstance each time the view is destroyed and handed back
	 * by getLastNonConfigurationInstance.
	 */
	private Object retained=null;
	private boolean allowLeave=true;
	private Intent myIntent;
	private boolean slowScrollProduced=false;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The instance is retained, so fields such as retained and myIntent keep their values
		// while onCreateView runs again for a new activity.
		setRetainInstance(true);
		allowLeave=true;
		slowScrollProduced=false;
		hasCustomTitle=false;
		Intent i=getActivity().getIntent();
		// parseIntent runs before any view exists, so state it sets up is ready for onCreateView.
		if (parseIntent(i)) myIntent=i;
		// After onCreate, getIntent is non-null until setIntent changes it.
		if (myIntent==null) myIntent=new Intent(FAKE_ACTION);
		// The Handler binds to the looper of the thread running onCreate (the main thread), which
		// is where runOnUiThread posts.
		mHandler=new Handler();
	}

	/**
	 * Must be overridden; subclasses call the variant taking a layout resource.
	 */
	public void onCreateViewSMFragment(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState){
		// The default throws, so a subclass that doesn't override this fails here rather than
		// leaving the fragment without content.
		throw new RuntimeException("Use onCreateViewSMFragment passing resId");
	}

	/**
	 * Inflates the given layout resource as the fragment content.
	 * @param layoutResID layout to inflate
	 */
	public final void onCreateViewSMFragment(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState, int layoutResID){
		// Inflated with no parent; its layout params are given later, when onCreateView adds it to
		// rootView.
		mainView=inflater.inflate(layoutResID,null);
	}

	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Routed through rootView so the title row also gets the event; rootView only exists after
		// onCreateView.
		return rootView.dispatchTouchEvent(ev);
	}
	
	public boolean dispatchKeyEvent(KeyEvent event) {
		// KeyEvent.dispatch calls this fragment's onKeyDown/onKeyUp/onKeyLongPress/onKeyMultiple;
		// only when none of them handles the key does mainView see it. For example, a MENU key-up
		// opens the overflow menu and stops here.
		if (event.dispatch(this, null, this)) {
			return true;
		}
		if (mainView!=null){
			return mainView.dispatchKeyEvent(event);
		} else return false;
	}

	/**
	 * A non-null return means onCreateView adds no title layout to rootView; the returned view is
	 * still wrapped as the toolbar, so the subclass must place it in its own layout.
	 */
	protected RelativeLayout getToolbarView() {
		/**
		 * can be overridden returning NULL or specific View 
		 */
		return null;
	}

	public void setOnTitleVisibilityChangeListener(
			OnTitleVisibilityChangeListener listener) {
		onTitleVisibilityChangeListener=listener;
	}
	
	/**
	 * Needs toolbar from onCreateView; the listener is told after the visibility has changed.
	 */
	protected void setToolbarVisibility(boolean show) {
		toolbar.setVisibility(show);
		if (onTitleVisibilityChangeListener!=null){
			onTitleVisibilityChangeListener.onTitleVisibilityChange(this, show);
		}
	}
	
	public final boolean getToolbarVisibility() {
		// Before onCreateView there is no toolbar, and it is reported as visible.
		return toolbar==null ? true : toolbar.getVisibility();
	}

	public final View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState) {
		onCreateViewSMFragment(inflater, container, savedInstanceState);
		// Catches an override that never called the variant taking a layout id.
		if (mainView==null) throw new RuntimeException("No view");
		rootView=new LinearLayout(getBaseContext());
		rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
		rootView.setOrientation(LinearLayout.VERTICAL);
		// Order matters in the vertical LinearLayout: the title view is added first, so it sits
		// above mainView.
		RelativeLayout titleView = getToolbarView();
		if (titleView==null) {
			titleView=(RelativeLayout)inflater.inflate(R.layout.smfragment_title,null);
			rootView.addView(titleView,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		rootView.addView(mainView,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
		toolbar=new MyToolbarWrapper(this, titleView);
		// Sized again in onSharedPreferenceChanged when the navigation-buttons preference changes.
		toolbar.adjustSize(useSmallTitle());
		return rootView;
	}
	
	public boolean useFloatingMenuOverflowOnHide(){
		/**
		 * can be overridden returning true if we use FloatingMenuOverflowOnHide from menu button
		 */
		return false;
	}
	
	public boolean useSmallTitle(){
		/**
		 * can be overridden returning true to use small title
		 */
		return false;
	}

	public boolean titleCanBeCollapsed(){
		/**
		 * can be overridden returning true to hide toolbar on swipe
		 */
		return false;
	}

	/**
	 * Searches mainView only, so views in the default title row are not found.
	 */
	public final View findViewById(int resId) {
		if (mainView==null) throw new RuntimeException("No view");
		return mainView.findViewById(resId);
	}	
	
	public final void runOnUiThread(Runnable r){
		// Always posts, even from the main thread, so r runs later and never within this call.
		mHandler.post(r);
	}
	
	public Context getBaseContext(){
		return getActivity();
	}

	/**
	 * Set a {@link android.view.View.OnTouchListener}.
	 */
	protected void setOnTouchListener(View.OnTouchListener onTLis) {
		if (mainView==null) throw new RuntimeException("No view");
		mainView.setOnTouchListener(onTLis);
	}

	public Intent getIntent() {
		return myIntent;
	}	
	
	public void onNewIntent(Intent i){
		
	}
	
	@Override
	public void onDestroyView(){
		super.onDestroyView();
		// Captured on each view teardown so a subclass can hand state to the next onCreateView of
		// the same retained instance. The listener is dropped and must be set again for the new
		// view.
		retained=onRetainNonConfigurationInstance();
		onTitleVisibilityChangeListener=null;
	}
	
    /**
     * Do not use this method... it's needed for fast change origientation
     */
	protected Object onRetainNonConfigurationInstance() {
		return null;
	}
	
    /**
     * Do not use this method... it's needed for fast change origientation
     */
	protected Object getLastNonConfigurationInstance(){
		return retained;
	}
	
	/**
	 * 
	 * @return return 'true' if it's disabled to go back
	 */
	public boolean onBackPressed() {
		// Default: finish the host activity and report that going back is not blocked.
		finish();
		return false;
	}

	public final void setTitle(int resid){
		toolbar.setTitle(resid);
	}
	
	public final void setTitle(CharSequence text){
		toolbar.setTitle(text);
	}
	
	public final void setSubtitle(int resid){
		toolbar.setSubtitle(resid);
	}
	
	public final void setSubtitle(CharSequence subtitle){
		toolbar.setSubtitle(subtitle);
	}

	public final void setTitleColor(int textColor){
		toolbar.setTitleTextColor(textColor);
	}
	
	protected final void inflateToolbar(int menuRes,
			Toolbar.OnMenuItemClickListener listener){
		toolbar.inflateToolbar(menuRes, listener);
	}
	
	protected final void showOverflowMenu(){
		toolbar.showOverflowMenu();
	}
	
	protected final void setMenuItemVisibility(int menuItemId,boolean visible) {
		toolbar.setMenuItemVisibility(menuItemId, visible);
	}
	
	protected final int getMenuOverflowWidth() {
		return toolbar.getMenuOverflowWidth();
	}
	
	public void setCloseClickListener(View.OnClickListener oclic) {
		toolbar.setCloseClickListener(oclic);
	}
	
	public void finish() {
		getActivity().finish();
	}
	
	/**
	 * If the activity has an existing dialog with the given ID, then the dialog will be dismissed.
	 * Annoying, but you need an id for this
	 * @param id 
	 */
	public final void removeDialog(int id){
		// Same tag scheme as showDialog, so removeDialog(3) removes the fragment added by
		// showDialog(3).
		String tag="dialog"+id;
		FragmentTransaction ft=getFragmentManager().beginTransaction();
		Fragment prev=getFragmentManager().findFragmentByTag(tag);
		if (prev != null) {
		   ft.remove(prev);
		}
		// The transaction is committed even when no fragment matched; nothing here runs it
		// immediately.
		ft.commit();
	}
	
	protected void setIntent(Intent i) {
		myIntent=i;
	}
	
	/**
	 * Can be overriden.
	 */
	protected Dialog onCreateDialog(int id){ return null;}
	/**
	 * Can be overriden.
	 */
	protected void onPrepareDialog (int id, Dialog dialog){}
	
	/**
	 * Simple a simple way for creating a dialog box. Don't be lazy
	 * @param id
	 */
	public void showDialog(int id){
		// For example, id 3 gives tag "dialog3".
		String tag="dialog"+id;
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		Fragment prev = getFragmentManager().findFragmentByTag(tag);
		if (prev != null) {
		   // An existing dialog with the same id is replaced inside the same transaction.
		   ft.remove(prev);
		}
		MisDialogos m=new MisDialogos();
		Bundle b=new Bundle();
		b.putInt("id", id);
		m.setArguments(b);
		// The request code is the id, and the target lets MisDialogos reach this fragment's
		// onCreateDialog, onPrepareDialog and onDismisedDialog.
		m.setTargetFragment(this, id);
		ft.add(m, tag);
		ft.commit();
		// Runs the transaction now, so the dialog fragment is added before showDialog returns.
		getFragmentManager().executePendingTransactions();
	}

	public void onDismisedDialog(DialogInterface dialog) {
		
	}
	
	public final synchronized boolean allowLeave() {
		// Calls from any thread other than the main thread throw, even though the method is also
		// synchronized.
		if(Looper.getMainLooper().getThread().equals(Thread.currentThread())) {
			return allowLeave;
		} else throw new RuntimeException("call allowLeave and setallowLeave only in UI thread");
	}

	protected synchronized void setAllowLeave(boolean leave) {
		if(Looper.getMainLooper().getThread().equals(Thread.currentThread())) {
			allowLeave=leave;
		} else throw new RuntimeException("call allowLeave and setallowLeave only in UI thread");
	}

	public synchronized void setSlowScrollProduced(boolean produced) {
		slowScrollProduced=produced;
	}
	
	public synchronized boolean getSlowScrollProduced() {
		return slowScrollProduced;
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		return false;
	}

	public boolean onKeyMultiple(int keyCode, int count, KeyEvent event) {
		return false;
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean handled=false;
		// Only a MENU key-up is consumed, and it opens the toolbar's overflow menu.
		if(keyCode == KeyEvent.KEYCODE_MENU) {
			showOverflowMenu();
			handled=true;
		}
		return handled;
	}
	
	public void onSMHide() {
		
	}

	public void onSMShow() {
		
	}

    /**
     * Toast whose makeText accepts an SMFragment and uses its activity as context, so
     * Activity-style calls like Toast.makeText(this, ...) compile inside subclasses.
     */
    public static class Toast extends android.widget.Toast {
        public Toast(Context context) {
            super(context);
        }

        public static android.widget.Toast makeText (SMFragment me, int resId, int duration) {
            return android.widget.Toast.makeText(me.getBaseContext(), resId, duration);
        }


        public static android.widget.Toast makeText (SMFragment me, CharSequence text, int duration) {
            return android.widget.Toast.makeText(me.getBaseContext(), text, duration);
        }
    }


    /**
     * Dialogs this builder shows are kept in a shared static list, so MisDialogos can send dismiss
     * and cancel events to onDismissIface and onCancelIface; setting those listeners directly
     * throws instead.
     */
    public static abstract class FloatingDialogCancelableDismissableBuilder extends FloatingDialogBuilder {
		/**
		 * Shared by all builders and guarded by synchronizing on the vector; an entry leaves only
		 * through dismiss.
		 */
		private static Vector<Pair<AlertDialog,FloatingDialogCancelableDismissableBuilder>> createdDialogs=new Vector<Pair<AlertDialog,FloatingDialogCancelableDismissableBuilder>>();
    	public FloatingDialogCancelableDismissableBuilder(Context context) {
			super(context);
		}

		public abstract void onDismissIface();

		public void onCancelIface() {}
		
		protected void toShow(AlertDialog a){
			super.toShow(a);
			// Registered at show time; showing the same AlertDialog again before it is dismissed
			// makes add throw.
			add(a,this);
		}
		
		/**
		 * Not supported; override onCancelIface instead.
		 */
		public AlertDialog.Builder setOnCancelListener(DialogInterface.OnCancelListener oncanc){
			throw new RuntimeException("NO");
		}

	    /**
	     * Not supported; override onDismissIface instead.
	     */
		public void setOnDismissListenerCompat (DialogInterface.OnDismissListener oDismisListener){ 
			throw new RuntimeException("NO");
		};
		
		private static void add(AlertDialog a,FloatingDialogCancelableDismissableBuilder build){
			synchronized(createdDialogs){
				for (Pair<AlertDialog,FloatingDialogCancelableDismissableBuilder> p : createdDialogs){ 
					// Each dialog may be registered only once.
					if (p.first.equals(a)) throw new RuntimeException("UX");
				}
				createdDialogs.add(new Pair<AlertDialog, FloatingDialogCancelableDismissableBuilder>(a,build));
			}
		}

		static void dismiss(AlertDialog a){
			synchronized(createdDialogs){
				for (Pair<AlertDialog,FloatingDialogCancelableDismissableBuilder> p : createdDialogs){ 
					if (p.first.equals(a)) {
						p.second.onDismissIface();
						// Breaking right after the removal also stops the for-each iterator from
						// advancing over the modified vector, which would throw
						// ConcurrentModificationException.
						createdDialogs.remove(p);
						// each dialog is registered only once
						break;
					}
				}
			}
		}
		
		/**
		 * The entry is not removed here; a cancelled Dialog is then dismissed, and dismiss removes
		 * it.
		 */
		static void cancel(AlertDialog a){
			synchronized(createdDialogs){
				for (Pair<AlertDialog,FloatingDialogCancelableDismissableBuilder> p : createdDialogs){ 
					if (p.first.equals(a)) {
						p.second.onCancelIface();
					}
				}
			}
		}
	}

	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// Only the navigation-buttons key resizes the toolbar; this needs toolbar from
		// onCreateView.
		if (key.equals(StaticInterface.PreferencesInterface.MOD_HIDENAVIGATIONBUTTONS)){
			toolbar.adjustSize(useSmallTitle());
		}
	}

	/**
	 * Static, so the framework can build it again after the process was killed; its target is the
	 * SMFragment that created it, which it asks to build the dialog by id.
	 */
	public static class MisDialogos extends DialogFragment {
		
		@Override
		public void onCreate(Bundle b){
			super.onCreate(b);
			// Retained so the dialog fragment survives configuration changes along with its
			// target.
			setRetainInstance(true);
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// The id that showDialog stored in the arguments.
			int id=getArguments().getInt("id");
			// The base onCreateDialog returns null, so each id that gets shown needs a subclass
			// override.
			Dialog d=((SMFragment) getTargetFragment()).onCreateDialog(id);
			((SMFragment) getTargetFragment()).onPrepareDialog(id, d);
			return d;
		}
		
		@Override
		public View onCreateView(LayoutInflater i, ViewGroup c, Bundle s) {
			View v=super.onCreateView(i, c, s);
			// Sets the fragment and its dialog not cancelable, so back presses and outside touches
			// do not cancel it.
			setCancelable(false);
			return v;
		};

		/**
		 * For a retained dialog fragment, the dialog would otherwise be dismissed when its view is
		 * torn down on rotation; clearing the dismiss message keeps it open.
		 */
		public void onDestroyView(){
			if (getDialog()!=null && getRetainInstance()) {
				/**
				 * Fix compatibility library fail
				 */
				getDialog().setDismissMessage(null);
			}
			super.onDestroyView();
		}
		
		@Override
		public void onDismiss(DialogInterface dialog) {
			super.onDismiss(dialog);
			// Only AlertDialogs can have been registered by the builder; for others the target is
			// still notified.
			if (dialog instanceof AlertDialog){
				FloatingDialogCancelableDismissableBuilder
				.dismiss((AlertDialog)dialog);
			}
			((SMFragment) getTargetFragment()).onDismisedDialog(dialog);
		}
		
		@Override
        public void onCancel(DialogInterface dialog) {
			super.onCancel(dialog);
			if (dialog instanceof AlertDialog){
				FloatingDialogCancelableDismissableBuilder
				.cancel((AlertDialog)dialog);
			}
		}

    }
	
    public void onFlingToolbarVisivilityChange(boolean visiblePre) {
    }
    
    public boolean showCloseButton(){
    	return true;
    }
    
    protected void setShowCloseButton(boolean show){
    	toolbar.setShowCloseButton(show);
    }
    
    public boolean leaveNavigationButonsSpace(){
    	return false;
    }

    /**
     * Told from setToolbarVisibility each time the toolbar is shown or hidden.
     */
    public interface OnTitleVisibilityChangeListener {
    		public void onTitleVisibilityChange(SMFragment __this,boolean visible);
    }
    
}
