/*
 * Static helpers that inflate single-view layout resources and cast the root to the widget type,
 * so code can create styled checkboxes, edit texts, text views and buttons. Each view is inflated
 * with no parent, so it has no layout params until it is added to a container.
 */
package os.devwom.smbrowserlibrary.widgets;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import os.devwom.smbrowserlibrary.R;

public class ViewsFactory
{
  public static CheckBox createCheckBox(Context context)
  {
    return (CheckBox) View.inflate(context, R.layout.material_factory_checkbox, null);
  }

  public static EditText createEditText(Context context)
  {
    return (EditText) View.inflate(context, R.layout.material_factory_edittext, null);
  }

  public static TextView createTextView(Context context)
  {
    return (TextView) View.inflate(context, R.layout.material_factory_textview, null);
  }

  public static Button createButton(Context context)
  {
    return (Button) View.inflate(context, R.layout.material_factory_button, null);
  }

}
