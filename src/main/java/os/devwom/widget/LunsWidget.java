/*
 * Builds a spinner for picking which LUN to share through, sets it as the action bar's custom
 * view, and reads or drives its selection. It is built only when there is more than one LUN or
 * DevelOptions.FORCE_SHOW_LUNS is set. The other action bar methods cast getCustomView() to
 * Spinner, so configureActionBarSpinner must run before them. With at most one LUN, getUsingLun
 * answers 0 and setToImage does nothing.
 */
package os.devwom.widget;

import android.app.ActionBar;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Spinner;

import java.util.ArrayList;

import os.devwom.usbsharer.R;
import os.devwom.usbsharer.databases.configImage;
import os.devwom.usbsharer.sharer.LunControler;
import os.devwom.usbsharer.sharer.sysManager;
import os.devwom.utils.DevelOptions;

public class LunsWidget{

    private static void setToImage(Spinner lun, configImage image){
        int sharer = sysManager.getSharerLun(image.getUnEmulatedPath());
        // A negative result means no LUN currently shares this image, so the selection is left
        // unchanged; so is a selection already on the sharing LUN.
        if (sharer >=0 && lun.getSelectedItemPosition() != sharer){
            lun.setSelection(sharer);
        }
    }

    /**
     * Takes the context from the spinner itself, while configureActionBarSpinner passes the action
     * bar's themed context instead.
     */
    public static void configureSpinner(Spinner spinner, OnItemSelectedListener onItemSelectedListener){
        configureSpinner(spinner.getContext(), spinner, onItemSelectedListener);
    }
    private static void configureSpinner(Context ctx, Spinner spinner, OnItemSelectedListener onItemSelectedListener){
                ArrayList<LunControler> luns = sysManager.getLuns();
                // With zero or one LUN and no forcing, the spinner is hidden and left without an
                // adapter.
                if (!DevelOptions.FORCE_SHOW_LUNS && luns.size() <= 1){
                    if (spinner != null) spinner.setVisibility(View.GONE);
                    return ;
                }
                String[]deviceNames = new String[luns.size()];
                if (luns.size() > 0){
                    int i = 0;
                    for (@SuppressWarnings("unused") LunControler ld: luns) {
                        // Each label is formatted with the LUN's index, counting from 0.
                        deviceNames[i] = ctx.getString(R.string.use_device_to_share, i);
                        i++;
                    }
                }else{
                    // Reached only when FORCE_SHOW_LUNS is set and no LUN exists.
                    throw new RuntimeException("Unexpected");
                }
                LunsArrayAdapter adapter = new LunsArrayAdapter(ctx, R.layout.simple_spinner_item_action_bar, deviceNames);
                // The closed spinner uses the action bar item layout and the open list uses the
                // platform dropdown layout.
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinner.setAdapter(adapter);
                spinner.setOnItemSelectedListener(onItemSelectedListener);
    }
    
    public static void configureActionBarSpinner(ActionBar actionBar, OnItemSelectedListener onItemSelectedListener){
        ArrayList<LunControler> luns = sysManager.getLuns();
        // Returning here leaves no custom view in the action bar, which is why the accessors below
        // guard on the LUN count.
        if (!DevelOptions.FORCE_SHOW_LUNS && luns.size() <= 1) return ; 
        // The themed context makes the spinner match the action bar's styling.
        Context themedContext = actionBar.getThemedContext();
        Spinner spinner = new Spinner(themedContext);
        configureSpinner(themedContext, spinner, onItemSelectedListener);
        actionBar.setCustomView(spinner);
        // ORing keeps the existing display options and adds showing the custom view.
        actionBar.setDisplayOptions(actionBar.getDisplayOptions() | ActionBar.DISPLAY_SHOW_CUSTOM);
    }

    public static void setLunToUse(ActionBar actionBar, int nLun){
        // With one or no LUN only index 0 is accepted, and any other index throws.
        if (sysManager.getLuns().size() > 1)
            ((Spinner)actionBar.getCustomView()).setSelection(nLun);
        else if (nLun != 0) throw new RuntimeException("Unexpected nlun greather than nLuns");
        
    }

    public static int getUsingLun(ActionBar actionBar) {
        if (sysManager.getLuns().size() <= 1) return 0;
        return ((Spinner)actionBar.getCustomView()).getSelectedItemPosition();
    }
    

    public static void setEnabled(ActionBar actionBar, boolean enabled){
        if (DevelOptions.FORCE_SHOW_LUNS || sysManager.getLuns().size() > 1)
            ((Spinner)actionBar.getCustomView()).setEnabled(enabled);
    }
    


    public static void setToImage(ActionBar actionBar, configImage image) {
        if (sysManager.getLuns().size() > 1)
            setToImage((Spinner) actionBar.getCustomView(), image);
    }	
}
