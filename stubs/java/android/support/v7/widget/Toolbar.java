/*
 * Stand-in for appcompat-v7's Toolbar, which no registry here serves: only the members that the
 * bundled file browser calls. It is a row with a title, a subtitle and an overflow button; the
 * menu lives in a PopupMenu, whose visible items the overflow button shows, and a picked item is
 * reported to the OnMenuItemClickListener.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

public class Toolbar extends LinearLayout {

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(MenuItem item);
    }

    private final TextView title;
    private final TextView subtitle;
    private final PopupMenu popup;

    public Toolbar(Context context) {
        this(context, null);
    }

    public Toolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
        title = new TextView(context);
        subtitle = new TextView(context);
        subtitle.setSingleLine(true);
        ImageButton overflow = new ImageButton(context);
        overflow.setImageResource(android.R.drawable.ic_menu_more);
        overflow.setBackgroundColor(0);
        overflow.setContentDescription("More");
        addView(title, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(subtitle, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(overflow, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        popup = new PopupMenu(context, overflow);
        overflow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showOverflowMenu();
            }
        });
    }

    public Menu getMenu() {
        return popup.getMenu();
    }

    /**
     * Every item goes to the popup; appcompat would put showAsAction items on the bar.
     */
    public void inflateMenu(int resId) {
        popup.getMenuInflater().inflate(resId, popup.getMenu());
    }

    public void setOnMenuItemClickListener(final OnMenuItemClickListener listener) {
        popup.setOnMenuItemClickListener(listener == null ? null : new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return listener.onMenuItemClick(item);
            }
        });
    }

    /**
     * Always true, unlike appcompat, which returns false when it cannot show an overflow.
     */
    public boolean showOverflowMenu() {
        popup.show();
        return true;
    }

    public void setTitle(CharSequence text) {
        title.setText(text);
    }

    public void setTitle(int resId) {
        title.setText(resId);
    }

    public void setSubtitle(CharSequence text) {
        subtitle.setText(text);
    }

    public void setTitleTextColor(int color) {
        title.setTextColor(color);
    }
}
