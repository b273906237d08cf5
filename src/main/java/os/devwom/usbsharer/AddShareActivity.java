/*
 * Lists the kinds of share from a string array, starts imgManager with an intent chosen by
 * position, then finishes. The folder choice goes through FileBrowserActivity for a result and
 * forwards to imgManager only once a folder comes back.
 */
package os.devwom.usbsharer;

import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import os.devwom.smbrowserlibrary.utils.FileUtils;
import os.devwom.usbsharer.browser.FileBrowserActivity;

/**
 * Asks what to add, then opens the editor for it: a new disk image, a new encrypted image, a
 * folder picked in the file browser, or a new group of folders.
 */
public class AddShareActivity extends ListActivity {

    /**
     * Request code that onActivityResult matches to recognise the folder pick.
     */
    private static final int RQ_FOLDER = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.add_share);
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.add_share_kinds)));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Intent i = new Intent(this, imgManager.class);
        // Positions follow the order of R.array.add_share_kinds. Position 0 sends imgManager an
        // intent with no action or data. A position outside 0 to 3 means the array and this switch
        // disagree.
        switch (position) {
            case 0:
                break;
            case 1:
                i.setAction(imgManager.ACTION_VIRTUAL_IMAGE_ENCRYPTED);
                break;
            case 2:
                Intent pick = new Intent(this, FileBrowserActivity.class);
                pick.setAction("org.openintents.action.PICK_DIRECTORY");
                pick.setData(Uri.parse("file://" + FileUtils.getBaseDir()));
                startActivityForResult(pick, RQ_FOLDER);
                // Returns without finish so this activity stays alive to receive the picked
                // folder.
                return;
            case 3:
                i.setAction(imgManager.ACTION_MULTIFOLDER);
                break;
            default:
                throw new RuntimeException("Unexpected");
        }
        startActivity(i);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick, or one without data, leaves this list open so the user can choose
        // again.
        if (requestCode == RQ_FOLDER && resultCode == RESULT_OK && data != null && data.getData() != null) {
            Intent i = new Intent(this, imgManager.class);
            i.setData(Uri.parse(data.getData().getPath()));
            startActivity(i);
            finish();
        }
    }
}
