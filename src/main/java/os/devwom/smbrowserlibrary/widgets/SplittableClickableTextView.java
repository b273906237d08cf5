/*
 * Horizontal row of TextViews built from plain text or from a directory path. A path gives one
 * element per directory from the root, and each element holds its SMBFileroot as the tag. Every
 * child comes from createTextView, so they share the stored XML attributes, style and text size.
 * Clicks and long clicks on tagged children reach the path listeners with the tagged directory.
 * The standard View listener setters clear the path listeners, and setting a path listener clears
 * the layout's own View listener.
 */
package os.devwom.smbrowserlibrary.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import os.devwom.smbrowserlibrary.R;
import os.devwom.smbrowserlibrary.base.SMBFileroot;
import os.devwom.smbrowserlibrary.base.SMBFilerootPacked;
import os.devwom.smbrowserlibrary.utils.Misc;

/**Permite disponer de una línea de texto formada por elementos de texto clickeables y no clickeables.
 * Esto es distinto de tener un texto "selectable" que podría ser entrecomillado.<br/><br/>
 * El tamaño por defecto es de 10sp*/
public class SplittableClickableTextView extends LinearLayout implements View.OnClickListener, View.OnLongClickListener
{
  /**
   * Kept so each child TextView is built with the same XML attributes and default style as this
   * layout.
   */
  private AttributeSet attrs;
  private float textSize = 10;
  private int defStyle = 0;
  /**Por defecto sp*/
  private int sizeUnit = TypedValue.COMPLEX_UNIT_SP;
  private OnClickListener onClickListener = null;
  private OnLongClickListener onLongClickListener = null;

  public SplittableClickableTextView(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
    init(context, attrs, defStyle);
  }

  public SplittableClickableTextView(Context context)
  {
    this(context, null, 0);
  }

  public SplittableClickableTextView(Context context, AttributeSet attrs)
  {
    this(context, attrs, 0);
  }

  private void init(Context context, AttributeSet attrs, int defStyle)
  {
    final TypedArray stdAttrs = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.textSize });
    this.attrs = attrs;
    this.defStyle = defStyle;
    if (stdAttrs != null)
    {
      // Without a textSize attribute the default of 10 sp is taken, in pixels.
      textSize = stdAttrs.getDimensionPixelSize(0, (int) TypedValue.applyDimension(sizeUnit, textSize, context.getResources().getDisplayMetrics()));
      // The stored size is now in pixels, so the unit becomes PX. For example, 10 sp at a scaled
      // density of 2 becomes 20 px.
      sizeUnit = TypedValue.COMPLEX_UNIT_PX;
      stdAttrs.recycle();
    }
    // The row starts with a single empty TextView.
    addView(createTextView(getContext()));
    setShowDividers(LinearLayout.SHOW_DIVIDER_NONE);
  }

  /**TextView Factory*/
  private TextView createTextView(Context ctx)
  {
    // Builds the view with the layout's attributes, then applies the stored size explicitly on top
    // of it.
    TextView tv = new TextView(ctx, this.attrs, defStyle);
    tv.setTextSize(sizeUnit, textSize);
    return tv;
  }

  /**
   * Stored for children created later and applied to the existing ones. The cast relies on every
   * child being a TextView.
   */
  public void setTextSize(int unit, float size)
  {
    sizeUnit = unit;
    textSize = size;
    for (int i = 0; i < getChildCount(); i++)
    {
      ((TextView) getChildAt(i)).setTextSize(unit, size);
    }
  }

  /**Para manipular el aspecto final (tamaño, fuente, color, etc..) del texto mostrado*/
  public TextView getReferenceTextView()
  {
    // Returns a new, detached view, so changing it does not affect the children already shown.
    return createTextView(getContext());
  }

  /**Crea una jerarquía de TextView.<br/>
   * Si se le asigna un fileroot entonces los TextView se ponen clickables*/
  private void baseSetText(String text, SMBFileroot dir)
  {
    TextView tv;

    Context ctx = getContext();
    if (dir != null)
    {
      // estilo de botón para los elementos clickables
      ctx = new ContextThemeWrapper(ctx, R.style.Widget_AppCompat_ActionButton);
    }
    tv = createTextView(ctx);
    tv.setText(text);
    // set the appearance
    if (dir != null)
    {
      // The text size is set again after setTextAppearance, because the appearance style can carry
      // its own size.
      tv.setTextAppearance(ctx, Misc.getFromAttribute_ResId(ctx, R.attr.textAppearanceListItem));
      tv.setTextSize(sizeUnit, textSize);
    }

    // A listener is attached only if one is already set. The setters further down update the
    // tagged children that already exist.
    if (onClickListener != null && dir != null)
    {
      tv.setOnClickListener(this);
    }

    if (onLongClickListener != null && dir != null)
    {
      tv.setOnLongClickListener(this);
    }

    // The tag marks a clickable element. Plain text gets null here, and separators get no tag at
    // all.
    tv.setTag(dir);
    addView(tv);
  }

  public void setText(String text)
  {
    removeAllViews();
    baseSetText(text, null);
  }

  /**
   * Tags are cleared before removal, so removed views keep no reference to directories.
   */
  public void removeAllViews()
  {
    for (int i = 0; i < this.getChildCount(); i++)
    {
      ((TextView) this.getChildAt(i)).setTag(null);
    }
    super.removeAllViews();
  }

  public void setText(SMBFileroot dir)
  {
    removeAllViews();
    // false for the last element, so no separator follows it.
    addChildPwd(dir, false);
  }

  /**Añade recursivamente un elemento por cada directorio de la ruta, desde la raíz.*/
  private void addChildPwd(SMBFileroot dir, boolean addBackslash)
  {
    SMBFileroot f;
    // The recursion reaches the root first, so elements are added root first. For root → a → b the
    // children are root's name, "a", "/", "b"; the root branch adds no separator after itself.
    if (dir.isRoot())
    {
      // A packed root with a root file first adds the chain of that file's parent, then one
      // element such as "arch!/r" for file arch and root r. Without a root file, the encoded path
      // becomes a single element.
      if (dir instanceof SMBFilerootPacked)
      {
        f = ((SMBFilerootPacked) dir).getRootFile();
        if (f == null)
        {
          baseSetText(dir.getEncodedPath(), dir);
        }
        else
        {
          addChildPwd(f.getParentFile(), true);
          baseSetText(f.getName() + "!/" + dir.getName(), dir);
        }
      }
      else
      {
        baseSetText(dir.getName(), dir);
      }
    }
    else
    {
      addChildPwd(dir.getParentFile(), true);
      baseSetText(dir.getName(), dir);

      // para el que corresponda
      if (addBackslash)
      {
        TextView tv = createTextView(getContext());
        tv.setText("/");
        addView(tv);
      }
    }
  }

  public void setOnClickListener(OnClickListener onClickListener)
  {
    this.onClickListener = onClickListener;

    View.OnClickListener l;

    // This layout is the dispatcher it attaches, and null detaches the children's listeners. Only
    // tagged children are touched.
    l = (onClickListener == null ? null : this);

    for (int i = 0; i < this.getChildCount(); i++)
    {
      if (this.getChildAt(i).getTag() != null)
      {
        this.getChildAt(i).setOnClickListener(l);
      }
    }

    // While a path listener is in use, the container has no View click listener of its own.
    super.setOnClickListener(null);
  }

  public void setOnLongClickListener(OnLongClickListener onLongClickListener)
  {
    this.onLongClickListener = onLongClickListener;

    View.OnLongClickListener l;

    l = (onLongClickListener == null ? null : this);

    for (int i = 0; i < this.getChildCount(); i++)
    {
      if (this.getChildAt(i).getTag() != null)
      {
        this.getChildAt(i).setOnLongClickListener(l);
      }
    }

    super.setOnLongClickListener(null);
  }

  @Override
  public void onClick(View v)
  {
    if (onClickListener != null)
    {
      onClickListener.onClick((SMBFileroot) v.getTag());
    }
  }

  @Override
  public boolean onLongClick(View v)
  {
    boolean ret = false;
    if (onLongClickListener != null)
    {
      // Returns true, consuming the long click, only when a path listener exists.
      onLongClickListener.onLongClick((SMBFileroot) v.getTag());
      ret = true;
    }
    return ret;
  }

  public interface OnClickListener
  {
    public void onClick(SMBFileroot dir);
  }

  public interface OnLongClickListener
  {
    public void onLongClick(SMBFileroot dir);
  }

  /**
   * Setting a standard long-click listener clears the path listener and its dispatch on the tagged
   * children first.
   */
  @Override
  public void setOnLongClickListener(View.OnLongClickListener l)
  {
    setOnLongClickListener((OnLongClickListener) null);
    super.setOnLongClickListener(l);
  }

  /**
   * Setting a standard click listener clears the path listener and its dispatch on the tagged
   * children first.
   */
  @Override
  public void setOnClickListener(View.OnClickListener l)
  {
    setOnClickListener((OnClickListener) null);
    super.setOnClickListener(l);
  }
}
