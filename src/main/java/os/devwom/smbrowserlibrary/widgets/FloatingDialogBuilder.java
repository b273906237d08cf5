/*
 * Extends AlertDialog.Builder so that buttons can keep the dialog open, can be disabled before the
 * dialog exists, and share a styled title. The set*Button overrides and the *NoDismiss methods
 * record a per-button View.OnClickListener in a three-slot array indexed through getIDX_BUTTON.
 * create() then installs a one-shot show listener. That listener puts those listeners on the real
 * buttons, applies the pending enabled flags and the dismiss listener, wraps the list adapter and
 * calls the toShow hook. The built dialog is kept in theDialog, which dismiss, isShowing,
 * getListView and post-creation setButtonEnabled all rely on, so create must run before them.
 */
package os.devwom.smbrowserlibrary.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import os.devwom.smbrowserlibrary.R;
import os.devwom.smbrowserlibrary.utils.Misc;

public class FloatingDialogBuilder extends AlertDialog.Builder {
	// Equivalencia de botones
	private static int IDX_OK = 0;
	private static int IDX_NEUTRAL = 1;
	private static int IDX_NEGATIVE = 2;
	/**
	 * IDX_MAP is the inverse of getIDX_BUTTON: slot i holds the button code whose state lives at
	 * index i in the arrays below, so the two orders must match.
	 */
	private static int[] IDX_MAP = new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL,
			AlertDialog.BUTTON_NEGATIVE };

	/**
	 * A null slot means the button keeps the dialog's own click handling, which closes the dialog
	 * after the DialogInterface listener runs.
	 */
	private View.OnClickListener[] noDismisListenersButtons = new View.OnClickListener[3];
	private DialogInterface.OnDismissListener onDismissListener = null;
	private boolean[] creationButtonEnabled = new boolean[] { true, true, true };
	private AlertDialog theDialog = null;

	@Override
	public AlertDialog.Builder setPositiveButton(int resIdButton, DialogInterface.OnClickListener dismiss) {
		// Clears any no-dismiss listener recorded earlier for this button, so whichever setter is
		// called last decides the button's behaviour.
		setButton(DialogInterface.BUTTON_POSITIVE, null);
		return super.setPositiveButton(resIdButton, dismiss);
	}

	@Override
	public AlertDialog.Builder setPositiveButton(CharSequence resIdButton, DialogInterface.OnClickListener dismiss) {
		setButton(DialogInterface.BUTTON_POSITIVE, null);
		return super.setPositiveButton(resIdButton, dismiss);
	}

	@Override
	public AlertDialog.Builder setNegativeButton(int resIdButton, DialogInterface.OnClickListener dismiss) {
		setButton(DialogInterface.BUTTON_NEGATIVE, null);
		return super.setNegativeButton(resIdButton, dismiss);
	}

	@Override
	public AlertDialog.Builder setNegativeButton(CharSequence resIdButton, DialogInterface.OnClickListener dismiss) {
		setButton(DialogInterface.BUTTON_NEGATIVE, null);
		return super.setNegativeButton(resIdButton, dismiss);
	}

	@Override
	public AlertDialog.Builder setNeutralButton(int resIdButton, DialogInterface.OnClickListener dismiss) {
		setButton(DialogInterface.BUTTON_NEUTRAL, null);
		return super.setNeutralButton(resIdButton, dismiss);
	}

	@Override
	public AlertDialog.Builder setNeutralButton(CharSequence resIdButton, DialogInterface.OnClickListener dismiss) {
		setButton(DialogInterface.BUTTON_NEUTRAL, null);
		return super.setNeutralButton(resIdButton, dismiss);
	}

	private static int getIDX_BUTTON(int buttonCode) {
		int ret;
		switch (buttonCode) {
		case DialogInterface.BUTTON_POSITIVE:
			ret = IDX_OK;
			break;
		case DialogInterface.BUTTON_NEUTRAL:
			ret = IDX_NEUTRAL;
			break;
		case DialogInterface.BUTTON_NEGATIVE:
			ret = IDX_NEGATIVE;
			break;
		default:
			// Any code other than the three dialog button codes is rejected here, so no caller can
			// index outside the three-slot arrays.
			throw new RuntimeException("UX " + buttonCode);
		}
		return ret;
	}

	private void setButton(int typeOfButton, View.OnClickListener listener) {
		noDismisListenersButtons[getIDX_BUTTON(typeOfButton)] = listener;
	}

	protected void setPositiveButtonNoDismiss(int idMessage, View.OnClickListener listener) {
		// First registers the button with no DialogInterface listener so that the label exists,
		// then records the View listener. The order matters because setPositiveButton clears the
		// slot.
		setPositiveButton(idMessage, (DialogInterface.OnClickListener) null);
		setButton(DialogInterface.BUTTON_POSITIVE, listener);
	}

	public void setNeutralButtonNoDismiss(int idMessage, View.OnClickListener listener) {
		setNeutralButton(idMessage, (DialogInterface.OnClickListener) null);
		setButton(DialogInterface.BUTTON_NEUTRAL, listener);
	}

	public void setNegativeButtonNoDismiss(int idMessage, View.OnClickListener listener) {
		setNegativeButton(idMessage, (DialogInterface.OnClickListener) null);
		setButton(DialogInterface.BUTTON_NEGATIVE, listener);
	}

	public void setButtonEnabled(int typeOfButton, boolean enabled) {
		// Before create(), the flag is only stored and is applied later in onShow; afterwards the
		// live button is changed directly. For example, setButtonEnabled(BUTTON_NEGATIVE, false)
		// before create stores false at index 2, and onShow then disables
		// getButton(BUTTON_NEGATIVE).
		if (theDialog == null) {
			creationButtonEnabled[getIDX_BUTTON(typeOfButton)] = enabled;
		} else {
			theDialog.getButton(typeOfButton).setEnabled(enabled);
		}
	}

	public FloatingDialogBuilder(Context context) {
		super(context);
	}

	@Override
	public AlertDialog.Builder setItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
		return super.setItems(items, listener);
	}

	protected void toShow(AlertDialog dialog) {
	};

	@Override
	public AlertDialog create() {
		final AlertDialog d = super.create();
		d.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(final DialogInterface dialog) {
				// Change OK no dismiss
				for (int i = 0; i < noDismisListenersButtons.length; i++) {
					Button b = ((AlertDialog) dialog).getButton(IDX_MAP[i]);
					if (noDismisListenersButtons[i] != null) {
						// Replacing the button's View listener skips the dialog's own handler, so
						// the dialog stays open unless this listener dismisses it.
						b.setOnClickListener(noDismisListenersButtons[i]);
					}
					if (!creationButtonEnabled[i]) {
						b.setEnabled(false);
					}
				}
				// Si se necesita
				if (onDismissListener != null) {
					((AlertDialog) dialog).setOnDismissListener(onDismissListener);
				}

				ListView lv = getListView();
				if (lv != null) {
					ListAdapter adap = lv.getAdapter();
					// The list's current adapter is wrapped in a WrapperListAdapter and set back
					// on the same list.
					WrapperListAdapter adapWrapper = new WrapperListAdapter(adap);
					lv.setAdapter(adapWrapper);
				}

				// Solo la primera vez que se muestra
				((AlertDialog) dialog).setOnShowListener(null);
				// toShow runs after the buttons, the dismiss listener and the adapter are set up,
				// so a subclass overriding it sees the final state.
				toShow((AlertDialog) dialog);

			}
		});
		// Storing the dialog here is what switches setButtonEnabled to live updates and lets
		// dismiss, isShowing and getListView work.
		theDialog = d;
		return d;
	}

	public void dismiss() {
		theDialog.dismiss();
	}

	public boolean isShowing() {
		return theDialog.isShowing();
	}

	public ListView getListView() {
		return theDialog.getListView();
	}

	public void setOnDismissListenerCompat(DialogInterface.OnDismissListener onDismissListener) {
		this.onDismissListener = onDismissListener;
	}

	@Override
	public AlertDialog.Builder setTitle(CharSequence title) {
		// The title is a centred TextView passed through setCustomTitle. It takes its text
		// appearance and accent colour from theme attributes and its minimum height from a
		// dimension resource.
		final TextView tv = new TextView(getContext());
		tv.setTextAppearance( getContext(), Misc.getFromAttribute_ResId(getContext(), R.attr.textAppearanceSearchResultTitle));
		tv.setMinHeight(getContext().getResources().getDimensionPixelSize(R.dimen.abc_action_button_min_height_material));
		tv.setText(title);
		tv.setGravity(Gravity.CENTER);
		tv.setTextColor(Misc.getFromAttribute_Color(getContext(), R.attr.colorAccent));
		return setCustomTitle(tv);
	}

	@Override
	public AlertDialog.Builder setTitle(int titleId) {
		// Resolves the resource text and delegates, so both title overloads get the same custom
		// view.
		return setTitle(getContext().getText(titleId));
	}
}
