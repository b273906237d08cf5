/*
 * Builds a confirmation dialog on top of FloatingDialogBuilder. Each constructor turns its
 * resource ids into an info message and, for the four-argument forms, a question string, then
 * hands them to init. init sets the title and message, adds an optional question view, and adds OK
 * and Cancel buttons. Pressing OK calls the subclass's onOKAction, and Cancel only closes the
 * dialog.
 */
package os.devwom.smbrowserlibrary.widgets;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.TextView;

import os.devwom.smbrowserlibrary.R;

public abstract class ConfirmDialog extends FloatingDialogBuilder {
	public ConfirmDialog( Context ctx, int idTitle, int idInfo, String ask ) {
		super( ctx );
		init( ctx, idTitle, ctx.getResources().getString( idInfo ), ask, true );

	}

	public ConfirmDialog( Context ctx, int idTitle, int idInfo, int idAsk ) {
		super( ctx );
		init( ctx, idTitle, ctx.getResources().getString( idInfo ), ctx.getString( idAsk ), true );
	}

	public ConfirmDialog( Context ctx, int idTitle, String info, int idAsk ) {
		super( ctx );
		init( ctx, idTitle, info, ctx.getString( idAsk ), true );
	}

	/**
	 * The three-argument constructors pass showQuestion as false, so the dialog shows only the
	 * title and the info message.
	 */
	public ConfirmDialog( Context ctx, int idTitle, int idInfo ) {
		super( ctx );
		init( ctx, idTitle, ctx.getResources().getString( idInfo ), null, false );

	}

	public ConfirmDialog( Context ctx, int idTitle, String info ) {
		super( ctx );
		init( ctx, idTitle, info, null, false );

	}

	/**
	 * showQuestion controls whether the question view is added; when it is false, ask is ignored.
	 */
	private void init( Context ctx, int idTitle, String info, String ask, boolean showQuestion ) {
		setTitle( idTitle );
		setMessage( info );

		if( showQuestion ) {
			TextView question = new TextView( ctx );
			question.setText( ask );
			setView( question );
		}

		// OK gets a standard DialogInterface listener rather than a no-dismiss one, so the dialog
		// closes after onOKAction runs.
		setPositiveButton( R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick( DialogInterface dialog, int whichButton ) {
				onOKAction();
			}
		} );

		// A null listener leaves Cancel with just the dialog's default behaviour of closing
		// itself.
		setNegativeButton( R.string.cancel, null );

	}

	/**
	 * La accion relacionada con el OK.
	 */
	protected abstract void onOKAction();
}
