/*
 * Shows a popup activity with an optional message and title taken from intent extras, and one
 * visible button that closes it. launchIntent writes the extras under the same keys that onCreate
 * reads, so both must keep the "MESSAGE" and "TITILE_ID" spellings in step.
 */
package os.devwom.widget;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import os.devwom.usbsharer.R;
import os.devwom.utils.myUtils;

public class DialogActivity extends Activity implements View.OnClickListener{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features are requested here, before setContentView, since they cannot be
        // requested once content is set.
        myUtils.showAsPopUp(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_activity);
        Intent intent = getIntent();
        if (intent == null) throw new RuntimeException("UX");
        String msg = intent.getStringExtra("MESSAGE");
        
        TextView message = (TextView) findViewById(R.id.message);
        // A null or empty message hides the text view instead of leaving a blank gap.
        if (msg != null && msg.length() > 0){
            message.setText(msg);
        } else{
            message.setVisibility(View.GONE);
        }
        findViewById(android.R.id.button1).setOnClickListener(this);
        findViewById(android.R.id.button2).setOnClickListener(this);
        findViewById(android.R.id.button3).setOnClickListener(this);
        // All three buttons finish the activity, but only button1 stays visible.
        findViewById(android.R.id.button2).setVisibility(View.GONE);
        findViewById(android.R.id.button3).setVisibility(View.GONE);
        findViewById(R.id.checkbox).setVisibility(View.GONE);
        
        // A missing title extra reads as -1, and only a positive resource id is shown, so 0 also
        // hides the title.
        int titleId = intent.getIntExtra("TITILE_ID", -1);
        if (titleId > 0){
            ((TextView)findViewById(R.id.title)).setText(titleId);
        }else{
            findViewById(R.id.title).setVisibility(View.GONE);
        }
        
    }

    /**
     * Adds extras to the given intent and returns that same intent. A null message or a
     * non-positive id leaves that extra off, which onCreate treats as hidden.
     */
    static public Intent launchIntent(final Intent intent, final String message,final int titleId){
        if (message != null) intent.putExtra("MESSAGE", message);
        if (titleId > 0) intent.putExtra("TITILE_ID", titleId);
        return intent;
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case android.R.id.button3:
            case android.R.id.button2:
            case android.R.id.button1:
            default:
                finish();
                break;
        }
    }

}
