package os.devwom.smbrowserlibrary.widgets;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListPopupWindow;

/**
 * Drop-down list shown at once under the anchor view; a pick is reported to the listener with its
 * position, and the list closes.
 */
public class SpinnerButton {

    public SpinnerButton(View anchorView, final AdapterView.OnItemClickListener listener, CharSequence[] content) {
        final ListPopupWindow popup = new ListPopupWindow(anchorView.getContext());
        popup.setAdapter(new ArrayAdapter<CharSequence>(anchorView.getContext(),
                android.R.layout.simple_list_item_1, content));
        popup.setAnchorView(anchorView);
        // While the list is modal, a touch outside it closes it and does not reach the views
        // beneath.
        popup.setModal(true);
        popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list closes before the listener runs, so it is gone even if the listener
                // throws.
                popup.dismiss();
                listener.onItemClick(parent, view, position, id);
            }
        });
        popup.show();
    }
}
