/*
 * Implements the size UI as a LinearLayout built from size_text_view, showing one mode at a time
 * by switching child visibility. The modes are a progress bar while loading, an editable megabyte
 * field with its unit label, or a size text with a warning mark. When errors are given, tapping
 * the view opens a dialog listing them.
 */
package os.devwom.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import os.devwom.usbsharer.R;

public class SizeTextView extends LinearLayout implements SizeTextController.UIWrapper{

	public SizeTextView(Context context) {
		this(context,null);
	}
	public SizeTextView(Context context, AttributeSet attrs) {
		this(context, attrs,0);
	}
	public SizeTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// attachToRoot true makes the inflated views children of this view, so findViewById on
		// this finds them.
		inflater.inflate(R.layout.size_text_view, this, true);
		
		
	}

	@Override
	public void setLoading() {
		findViewById(R.id.stv_size_progress).setVisibility(View.VISIBLE);
		findViewById(R.id.stv_size_txt).setVisibility(View.GONE);
		findViewById(R.id.stv_size_edit).setVisibility(View.GONE);
		findViewById(R.id.stv_mb).setVisibility(View.GONE);
		findViewById(R.id.stv_warning).setVisibility(View.GONE);
		
	}

	@Override
	public void setEditableSizeInMb(int size) {
		findViewById(R.id.stv_size_progress).setVisibility(View.GONE);
		findViewById(R.id.stv_size_txt).setVisibility(View.GONE);
		findViewById(R.id.stv_warning).setVisibility(View.GONE);
		findViewById(R.id.stv_size_edit).setVisibility(View.VISIBLE);
		findViewById(R.id.stv_mb).setVisibility(View.VISIBLE);
		((TextView)findViewById(R.id.stv_size_edit)).setText(size + "");
		
	}


	@Override
	public void showSZTexts(boolean show) {
		int vis = show ? VISIBLE:GONE;
		findViewById(R.id.stv_txt_sz).setVisibility(vis);
		findViewById(R.id.stv_warning).setVisibility(vis);
		
	}

	@Override
	public void setTxtSize(String txt, final ArrayList<String> errors) {
		findViewById(R.id.stv_size_progress).setVisibility(View.GONE);
		findViewById(R.id.stv_size_txt).setVisibility(View.VISIBLE);
		findViewById(R.id.stv_mb).setVisibility(View.GONE);
		findViewById(R.id.stv_size_edit).setVisibility(View.GONE);
		((TextView)findViewById(R.id.stv_size_txt)).setText(txt);
		boolean hayErrors = errors!= null && errors.size() > 0;
		findViewById(R.id.stv_warning).setVisibility(hayErrors ? VISIBLE:GONE);
		if (!hayErrors){
			// Clearing the listener stops a view that once had errors from still opening the old
			// list.
			setOnClickListener(null);
		}
		else {
			setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					AlertDialog.Builder d = new AlertDialog.Builder(getContext());
					StringBuilder msg = new StringBuilder();
					// Each error goes on its own line, taken from the list captured when
					// setTxtSize ran.
					for (int i = 0; i < errors.size(); i++){
						msg.append(errors.get(i));
						msg.append('\n');
					}
					d.setMessage(msg);
					d.setTitle(R.string.followingerrorsdetedted);
					d.setPositiveButton(R.string.ok,null);
					d.show();
				}
			});
		}
		
	}


	@Override
	public int getEditingValueInMb() {
		int n = 0;
		try{
			// Empty, non-numeric or out-of-int-range text throws NumberFormatException and yields
			// 0, while "12" yields 12.
			n = Integer.parseInt(((TextView)findViewById(R.id.stv_size_edit)).getText().toString());
		}catch(NumberFormatException e){}
		return n;
	}
	/**
	 * Takes a string resource id for the stv_txt_sz label, the one that showSZTexts toggles.
	 */
	public void setSizeText(int txt) {
		((TextView)findViewById(R.id.stv_txt_sz)).setText(txt);
	}
}
