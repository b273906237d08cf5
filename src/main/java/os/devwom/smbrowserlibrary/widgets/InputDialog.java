/*
 * Builds a single-line text prompt made of a question label, an EditText with an optional default
 * value and, optionally, a button that asks an external scanner activity for a QR code. Both the
 * OK button and the keyboard's Done action pass the current text to the subclass's OnOKAction. The
 * dialog closes only when OnOKAction returns true, and Cancel closes it in any case. The scan is
 * started with startActivityForResult on the given fragment, so its reply arrives in that fragment
 * under request code RQ_BARCODE.
 */
package os.devwom.smbrowserlibrary.widgets;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import os.devwom.smbrowserlibrary.R;
import os.devwom.smbrowserlibrary.base.SMFragment;
import os.devwom.smbrowserlibrary.utils.Misc;

public abstract class InputDialog extends FloatingDialogBuilder {
    EditText input;
    public InputDialog ( SMFragment ac, int idTitle, int idQuest) {
        // Delegates to the full constructor with no default text and no scan button.
        this ( ac, idTitle, idQuest, null, false );

    }
    public InputDialog ( SMFragment ac, int idTitle, int idQuest,
                         boolean qrcode) {
        this ( ac, idTitle, idQuest, null, qrcode );
    }
    public InputDialog ( SMFragment ac, int idTitle, int idQuest,
                         String aDefault) {
        this ( ac, idTitle, idQuest, aDefault, false );
    }

    /**
     * Request code for the scan activity; the fragment must compare against it to recognise the
     * scan reply among its activity results.
     */
    public final static int RQ_BARCODE=9999;
    public InputDialog ( final SMFragment ac, int idTitle, int idQuest,
                         String aDefault, boolean qrcode) {
        // ac.getActivity() is used as the context for every view, so the fragment must be attached
        // when the dialog is built.
        super( ac.getActivity() );
        final Activity ctx=ac.getActivity();

        setTitle ( idTitle );

        final TextView tv = ViewsFactory.createTextView(ctx);
        tv.setText(idQuest);

        final LinearLayout ll=new LinearLayout(ctx);
        ll.setOrientation(LinearLayout.VERTICAL);
        ViewGroup.LayoutParams params=new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ll.setLayoutParams(params);
        ll.addView(tv);

        // Set up the input
        input = ViewsFactory.createEditText ( ctx );

        if ( aDefault != null )
            input.setText ( aDefault );

        // Specify the type of input expected
        input.setInputType( InputType.TYPE_CLASS_TEXT );
        input.setOnEditorActionListener ( new TextView.OnEditorActionListener () {
            @Override
            public boolean onEditorAction ( TextView v, int actionId, KeyEvent event ) {
                boolean handled = false;
                // Only the Done action is consumed; other IME actions return false and keep their
                // default handling. dismiss goes through the builder's stored dialog, which create
                // has set by the time the dialog is visible.
                if ( actionId == EditorInfo.IME_ACTION_DONE ) {
                    if ( OnOKAction ( input.getText ().toString () ) )
                        dismiss ();

                    handled = true;
                }
                return handled;
            }
        } );
        ll.addView ( input );

        if ( qrcode ) {
            final Button qr=ViewsFactory.createButton ( ctx );
            qr.setText ( R.string.qrcode );
            qr.setOnClickListener ( new View.OnClickListener () {
                @Override
                public void onClick ( View v ) {
                    final Intent intent = new Intent ( "com.google.zxing.client.android.SCAN" );
                    // Limiting the intent to one package means only that app can answer it. If it
                    // is not installed, the catch shows a toast and opens its store listing.
                    intent.setPackage ( "com.google.zxing.client.android" );
                    intent.putExtra ( "SCAN_MODE", "QR_CODE_MODE" );

                    try {
                        ac.startActivityForResult( intent, RQ_BARCODE );
                    } catch ( ActivityNotFoundException e ) {
                        Toast.makeText ( ctx,
                                "com.google.zxing.client.android must be installed", Toast.LENGTH_LONG ).show ();
                        Misc.launchMarket ( ctx, "com.google.zxing.client.android" );
                    }
                }
            } );

            ll.addView ( qr );
        }

        setView( ll );

        // A no-dismiss OK keeps the dialog open when OnOKAction returns false, for example on
        // invalid text, so the user can correct the input.
        setPositiveButtonNoDismiss( R.string.ok, new View.OnClickListener () {
            @Override
            public void onClick ( View v ) {
                if ( OnOKAction ( input.getText ().toString () ) )
                    dismiss ();

            }
        } );

        setNegativeButton( R.string.cancel, null );

    }

    /**
     * These accessors use the input field created in the constructor, so they work both before and
     * after the dialog is shown.
     */
    public void setHint( int resid ) {
        input.setHint ( resid );
    }

    public void setText( String text ) {
        input.setText ( text );
    }

    public String getText() {
        return input.getText ().toString ();
    }

    /**
     * Devuelve false si hay algun problema tal que se deba mantener visible el dialogo.
     */
    protected abstract boolean OnOKAction( String text );
}
