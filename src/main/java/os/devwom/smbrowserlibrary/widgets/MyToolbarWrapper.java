/*
 * Wraps a RelativeLayout that holds an appcompat Toolbar, a small title TextView and two spacer
 * views, and adds a close button and an overflow button to it. The layout switches between three
 * heights: full action-bar height, title-strip height, and a brief half height. The constructor
 * reads the fragment's flags and puts the gesture listener on the views that already exist. It
 * then adds the close button before the overflow button. adjustSize, setVisibility and the gesture
 * handlers share the visible and useSmallTitle fields. A downward fling shows the bar, and an
 * upward fling that ends over the title shrinks it after a short pause.
 */
package os.devwom.smbrowserlibrary.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import os.devwom.smbrowserlibrary.R;
import os.devwom.smbrowserlibrary.base.SMFragment;
import os.devwom.smbrowserlibrary.base.StaticInterface;
import os.devwom.smbrowserlibrary.utils.Misc;

/**Wrapper do toobar.<br/>
 * El toolbar, visualmente, es el superior de la pantalla. En el tenemos
 * el título (titulares, subtítulos, botón close, botón overflow y botones del menú<br/><br/><br/>
 * Requiere de un SMFragment para alguna opción*/
public class MyToolbarWrapper
{
  /**
   * Overflow icon turned 90 degrees. Because the field is static, the first small overflow button
   * builds it and every later instance reuses it.
   */
  private static Bitmap rotatedOverflow = null;
  private static final String LOG_TAG = MyToolbarWrapper.class.getName();
  /**
   * Container passed to the constructor. Every lookup by id goes through it: the title, the inner
   * Toolbar, the close button and the spacers.
   */
  private final RelativeLayout toolbar;
  /**@see #addMenuOverflow(boolean)*/
  private final ImageButton localMenuOverflow;
  /**@see #setBarsHiddeners(SMFragment)*/
  private GestureDetector statusGestureDetector;
  /**@see #setBarsHiddeners(SMFragment)*/
  private boolean visible = true;
  /**@see #setBarsHiddeners(SMFragment)*/
  private final boolean canBeMinimiced;
  /**see {@link #adjustSize(boolean)}*/
  private boolean useSmallTitle;
  /**see {@link #MyToolbarWrapper(SMFragment, View)}*/
  private final boolean leaveNavigationButonsSpace;


  /**
   * Throws a RuntimeException unless the view is a RelativeLayout. canBeMinimiced and toolbar are
   * assigned first because setBarsHiddeners and addButtonClose read them.
   */
  public MyToolbarWrapper(SMFragment parent, View toolbar)
  {
    if (!(toolbar instanceof RelativeLayout))
    {
      throw new RuntimeException("Arg must be instanceof toolbar");
    }

    canBeMinimiced = parent.titleCanBeCollapsed();
    this.toolbar = (RelativeLayout) toolbar;

    boolean useFloatingMenuOverflowOnHide = parent.useFloatingMenuOverflowOnHide();
    // Touch listeners go only onto the views present at this point. The buttons added by the next
    // two calls do not get them.
    setBarsHiddeners(parent);
    // Must run before addMenuOverflow, because the small overflow button is laid out LEFT_OF
    // R.id.title_close.
    addButtonClose(parent);
    localMenuOverflow = addMenuOverflow(useFloatingMenuOverflowOnHide);
    leaveNavigationButonsSpace = parent.leaveNavigationButonsSpace();
  }

  private ImageButton addButtonClose(final SMFragment parent)
  {
    Context ctx = toolbar.getContext();
    ContextThemeWrapper newContext = new ContextThemeWrapper(ctx, R.style.smButton_menu_cancel);

    ImageButton closeButton = new ImageButton(newContext);

    closeButton.setBackgroundResource(Misc.getFromAttribute_ResId(ctx, R.attr.actionBarItemBackground));
    closeButton.setId(R.id.title_close);
    closeButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    RelativeLayout.LayoutParams solp = new RelativeLayout.LayoutParams(//
            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    solp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    solp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    closeButton.setPadding(0, 0, 0, 0);
    solp.height = Misc.getButtonsBarSzH(ctx);
    // The button stays in the layout and is hidden by width. It gets WRAP_CONTENT only when the
    // fragment shows the close button and uses the small title; otherwise its width is 0.
    // setShowCloseButton toggles the same width.
    solp.width = (parent.showCloseButton() && parent.useSmallTitle() ? ViewGroup.LayoutParams.WRAP_CONTENT : 0);
    toolbar.addView(closeButton, solp);
    // Replaces the buttons-bar height set above with the title height, and also applies it as the
    // minimum height.
    set2TitleSzH(closeButton);

    closeButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // Default action: finish the hosting activity. setCloseClickListener replaces it.
        parent.getActivity().finish();
      }

    });
    return closeButton;

  }

  public void setCloseClickListener(View.OnClickListener l)
  {
    toolbar.findViewById(R.id.title_close).setOnClickListener(l);
  }

  /**
   * Toggles the width between WRAP_CONTENT and 0, the same way addButtonClose sets it. The view's
   * visibility flag is not changed.
   */
  public void setShowCloseButton(boolean visible)
  {
    ViewGroup.LayoutParams lp = toolbar.findViewById(R.id.title_close).getLayoutParams();

    lp.width = visible ? ViewGroup.LayoutParams.WRAP_CONTENT : 0;
    toolbar.findViewById(R.id.title_close).setLayoutParams(lp);
  }

  /**
   * Builds one of two buttons: the floating overflow, added to the toolbar's parent under the
   * title strip, or the small rotated overflow inside the toolbar. Either one opens the inner
   * Toolbar's overflow menu when clicked.
   */
  private ImageButton addMenuOverflow(boolean useFloatingMenuOverflowOnHide)
  {
    ImageButton button;
    if (useFloatingMenuOverflowOnHide)
    {
      button = addFloatingMenuOverflow();
    }
    else
    {
      button = addSmallMenuOverflow();
    }

    button.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        getToolbar().showOverflowMenu();
      }
    });

    return button;
  }

  /**
   * Reads the laid-out width, so it returns 0 before the button has been laid out.
   */
  public int getMenuOverflowWidth()
  {
    return localMenuOverflow.getWidth();
  }


  private ImageButton addFloatingMenuOverflow()
  {
    Context ctx = toolbar.getContext();
    ContextThemeWrapper newContext = new ContextThemeWrapper(ctx, R.style.Widget_AppCompat_ActionButton_Overflow);
    ImageButton floatingOverflow = new ImageButton(newContext);

    floatingOverflow.setBackgroundResource(Misc.getFromAttribute_ResId(ctx, R.attr.actionBarItemBackground));

    RelativeLayout.LayoutParams solp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

    solp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    solp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    solp.height = Misc.getButtonsBarSzH(ctx);
    // Offsets the button by the title height plus the division line, so it sits just below the
    // title strip. The toolbar's parent must be a RelativeLayout, because of the cast on the next
    // call.
    solp.topMargin = ctx.getResources().getDimensionPixelSize(R.dimen.smButtonToolBar_title_height)
            + ctx.getResources().getDimensionPixelSize(R.dimen.smButtonToolBar_division_line_height);

    ((RelativeLayout) toolbar.getParent()).addView(floatingOverflow, solp);

    MyToolbarWrapper.set2ButtonsSzH(floatingOverflow);
    return floatingOverflow;
  }

  private ImageButton addSmallMenuOverflow()
  {
    Context ctx = toolbar.getContext();
    ContextThemeWrapper newContext = new ContextThemeWrapper(ctx, R.style.Widget_AppCompat_ActionButton_Overflow);
    ImageButton smallOverflow = new ImageButton(newContext);

    smallOverflow.setBackgroundResource(Misc.getFromAttribute_ResId(ctx, R.attr.actionBarItemBackground));
    // The themed button's own icon is drawn, rotated 90 degrees around its centre, onto a new
    // ARGB_8888 bitmap of the same width and height.
    if (rotatedOverflow == null)
    {
      Bitmap bmpOriginal = drawableToBitmap(smallOverflow.getDrawable());

      rotatedOverflow = Bitmap.createBitmap(bmpOriginal.getWidth(), bmpOriginal.getHeight(), Bitmap.Config.ARGB_8888);

      Canvas tempCanvas = new Canvas(rotatedOverflow);
      tempCanvas.rotate(90, bmpOriginal.getWidth() / 2, bmpOriginal.getHeight() / 2);
      tempCanvas.drawBitmap(bmpOriginal, 0, 0, null);
    }
    smallOverflow.setImageBitmap(rotatedOverflow);

    RelativeLayout.LayoutParams solp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

    solp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    // Anchored to the close button's id, which addButtonClose has already added to the same
    // layout.
    solp.addRule(RelativeLayout.LEFT_OF, R.id.title_close);
    solp.height = Misc.getButtonsBarSzH(ctx);
    toolbar.addView(smallOverflow, solp);
    set2TitleSzH(smallOverflow);
    return smallOverflow;
  }

  /**Convert Drawable to Bitmap*/
  private static Bitmap drawableToBitmap(Drawable drawable)
  {
    Bitmap bitmap;

    // A BitmapDrawable's bitmap is returned as is. Any other drawable is rendered at its intrinsic
    // size into a new ARGB_8888 bitmap.
    if (drawable instanceof BitmapDrawable)
    {
      bitmap = ((BitmapDrawable) drawable).getBitmap();
    }
    else
    {
      bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(bitmap);
      drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
      drawable.draw(canvas);
    }
    return bitmap;
  }

  /**Ajusta el tamaño del toolbar según se use el título pequeño o no*/
  public void adjustSize(boolean useSmallTitle)
  {
    this.useSmallTitle = useSmallTitle;

    // With the small title, the TextView is shown at title height and the inner Toolbar shrinks to
    // buttons-bar height. Otherwise the TextView is GONE and the Toolbar takes the full action-bar
    // height. The outer layout gets full height in both cases, and the setVisibility call at the
    // end may shrink it again.
    if (this.useSmallTitle)
    {
      toolbar.findViewById(R.id.toolbar_title).setVisibility(View.VISIBLE);
      set2fullSzH(toolbar);
      set2TitleSzH(toolbar.findViewById(R.id.toolbar_title));

      set2ButtonsSzH(toolbar.findViewById(R.id.toolbar_toolbar));
    }
    else
    {
      toolbar.findViewById(R.id.toolbar_title).setVisibility(View.GONE);
      set2fullSzH(toolbar);
      set2fullSzH(toolbar.findViewById(R.id.toolbar_toolbar));
    }
    int w;

    // The two spacers get the navigation-button width only when navigation buttons are shown and
    // the fragment asked for space. Otherwise they get width 1.
    if (StaticInterface.pref.hideNavigationButtons() || !leaveNavigationButonsSpace)
    {
      w = 1;
    }
    else
    {
      w = toolbar.getContext().getResources().getDimensionPixelSize(R.dimen.smButtonToolBar_nav_button_width);
    }

    int[] ids =
    {
            R.id.toolbar_left_fake, R.id.toolbar_rigth_fake
    };
    ViewGroup.LayoutParams lp;
    for (int i = 0; i < ids.length; i++)
    {
      lp = toolbar.findViewById(ids[i]).getLayoutParams();

      lp.width = w;
      toolbar.findViewById(ids[i]).setLayoutParams(lp);
    }
    // si se muestra el toolbar o no
    setVisibility(visible);
  }

  private static void set2TitleSzH(View v)
  {
    set2SzH(v, v.getContext().getResources().getDimensionPixelSize(R.dimen.smButtonToolBar_title_height));
  }

  private static void set2fullSzH(View v)
  {
    set2SzH(v, Misc.getFromAttribute_Sz(v.getContext(), R.attr.actionBarSize));
  }

  /**Cambia el tamaño del toolbar, para que sólo se muestre la mitad de éste. Es necesario
   * devolver un valor del tamaño completo con el método {@link #setVisibility(boolean)}, después de la
   * animación pertinente */
  private static void set2halfSzH(View v)
  {
    // Integer half of the theme's actionBarSize; for example, 112 px gives 56 px. onDown and
    // onFling set it temporarily.
    set2SzH(v, Misc.getFromAttribute_Sz(v.getContext(), R.attr.actionBarSize) / 2);
  }

  public static void set2ButtonsSzH(View v)
  {
    Context ctx;

    ctx = v.getContext();
    set2SzH(v, Misc.getButtonsBarSzH(ctx));
  }

  /**
   * A view with no layout params gets new MATCH_PARENT params. Only the height changes, and the
   * same value is applied as the view's minimum height.
   */
  private static void set2SzH(View v, int sz)
  {
    ViewGroup.LayoutParams lp = v.getLayoutParams();
    lp = (lp == null ? new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT) : lp);
    lp.height = sz;
    v.setMinimumHeight(lp.height);
    v.setLayoutParams(lp);
  }

  /**
   * Sends the text to the title TextView or to the inner Toolbar, depending on useSmallTitle.
   * useSmallTitle stays false until adjustSize first runs.
   */
  public void setTitle(CharSequence title)
  {
    if (useSmallTitle)
    {
      ((TextView) toolbar.findViewById(R.id.toolbar_title)).setText(title);
    }
    else
    {
      getToolbar().setTitle(title);
    }
  }

  public void setTitle(int resId)
  {
    if (useSmallTitle)
    {
      ((TextView) toolbar.findViewById(R.id.toolbar_title)).setText(resId);
    }
    else
    {
      getToolbar().setTitle(resId);
    }
  }

  public void setSubtitle(int resId)
  {
    setSubtitle(toolbar.getResources().getString(resId));
  }

  /**
   * After Toolbar creates its subtitle view, each child TextView whose text equals the subtitle is
   * set to ellipsize at the start, so long text keeps its end visible. Views are matched by text
   * alone, and a null subtitle changes no view.
   */
  public void setSubtitle(CharSequence subtitle)
  {
    TextView tv;
    Toolbar tb;
    tb = getToolbar();
    tb.setSubtitle(subtitle);

    View v;
    for (int i = 0; i < tb.getChildCount(); i++)
    {
      v = tb.getChildAt(i);
      if (v instanceof TextView)
      {
        if (subtitle != null && subtitle.equals(((TextView) v).getText()))
        {
          tv = (TextView) v;
          tv.setEllipsize(TextUtils.TruncateAt.START);
        }
      }
    }
  }

  @SuppressWarnings("ResourceType")
  public void setTitleTextColor(int color)
  {
    if (useSmallTitle)
    {
      ((TextView) toolbar.findViewById(R.id.toolbar_title)).setTextColor(color);
    }
    else
    {
      getToolbar().setTitleTextColor(color);
    }

  }

  /** Para mostrar, u ocultar, el toolbar*/
  public void setVisibility(boolean visible)
  {
    // Shown: the standalone overflow button is hidden and the layout gets full action-bar height.
    // Hidden: the layout shrinks to the title strip, and the overflow button appears only if the
    // inner Toolbar's menu has items, so those items stay reachable.
    if (visible)
    {
      localMenuOverflow.setVisibility(View.GONE);
      set2fullSzH(toolbar);
    }
    else
    {
      localMenuOverflow.setVisibility(getToolbar().getMenu().size() > 0 ? View.VISIBLE : View.GONE);
      set2TitleSzH(toolbar);
    }
    // Set after the resize. adjustSize, inflateToolbar and the gesture handlers all read it.
    this.visible = visible;
  }

  /**
   * Returns the last flag passed to setVisibility, not the View's visibility.
   */
  public boolean getVisibility()
  {
    return visible;
  }

  /**Inflar toolbar. Si no debe ser visible, se ocultará el toolbar*/
  public void inflateToolbar(int resId, Toolbar.OnMenuItemClickListener listener)
  {
    Toolbar tb;
    tb = getToolbar();
    Menu menu = tb.getMenu();
    // Cleared first because inflateMenu adds items to the existing menu, so inflating twice would
    // duplicate them.
    menu.clear();

    tb.inflateMenu(resId);

    tb.setOnMenuItemClickListener(listener);
    // Applied again so the overflow button's visibility matches the new menu's size.
    setVisibility(visible);
  }

  public void showOverflowMenu()
  {
    getToolbar().showOverflowMenu();
  }

  private Toolbar getToolbar()
  {
    return (Toolbar) toolbar.findViewById(R.id.toolbar_toolbar);
  }

  /**Cambia la visibilidad de un menú existente en el repertorio definido via
   * {@link #inflateToolbar(int, Toolbar.OnMenuItemClickListener)} */
  public void setMenuItemVisibility(int resId, boolean visible)
  {
    MenuItem it = null;
    MenuItem itAux;

    // Linear search by id over the top-level menu items only; items inside submenus are not
    // searched.
    for (int i = 0; i < getToolbar().getMenu().size(); i++)
    {
      itAux = getToolbar().getMenu().getItem(i);
      if (itAux.getItemId() == resId)
      {
        it = itAux;
        break;
      }
    }
    it.setVisible(visible);
  }

  /**Asigna el listener a la vista y a todos sus descendientes.*/
  private void setTouchListenerRecursive(View v, View.OnTouchListener tl)
  {
    v.setOnTouchListener(tl);

    if (v instanceof ViewGroup)
    {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
      {
        setTouchListenerRecursive(((ViewGroup) v).getChildAt(i), tl);
      }
    }
  }

  /**Para detectar gestos en el toolbar (the top one)*/
  private void setBarsHiddeners(final SMFragment frag)
  {
    View.OnTouchListener tl = new View.OnTouchListener()
    {
      @Override
      public boolean onTouch(View v, MotionEvent event)
      {
        // Each touch goes to the shared gesture detector, and its result decides whether the event
        // is consumed.
        boolean ret = statusGestureDetector.onTouchEvent(event);

        return ret;
      }
    };
    // Made clickable so the title consumes ACTION_DOWN and keeps receiving the rest of the
    // gesture, which a fling needs.
    toolbar.findViewById(R.id.toolbar_title).setClickable(true);
    setTouchListenerRecursive(toolbar, tl);

    GestureDetector.OnGestureListener statusGestureDetectorListener = new GestureDetector.OnGestureListener()
    {
      @Override
      public boolean onDown(MotionEvent event)
      {
        // When hiding is allowed and the bar is hidden, a press expands it to half height as
        // feedback. Returning false leaves the touch unconsumed.
        if (canBeMinimiced && StaticInterface.cmds.allowHideBrowserStBar())
        {
          if (StaticInterface.cmds.isInited(frag.getActivity()))
          {
            if (!visible)
            {
              set2halfSzH(toolbar);
            }
          }

        }

        return false;
      }

      @Override
      public void onShowPress(MotionEvent event)
      {
      }

      @Override
      public boolean onSingleTapUp(MotionEvent event)
      {
        return false;
      }

      @Override
      public void onLongPress(MotionEvent event)
      {
      }

      @Override
      public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
      {
        return false;
      }

      @Override
      public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY)
      {
        if (canBeMinimiced && StaticInterface.cmds.allowHideBrowserStBar() && StaticInterface.cmds.isInited(frag.getActivity()) &&  (event1 != null) && (event2 != null))
        {
          // Screen Y grows downward, so a positive velocityY is a downward fling, which shows the
          // bar. Zero or negative velocity takes the hide branch.
          boolean visivilityTmp = (velocityY > 0);
          if (!visivilityTmp)
          {
            // vamos a ver si el event2 se ha salido del frame
            Rect rectf = new Rect();
            toolbar.findViewById(R.id.toolbar_title).getGlobalVisibleRect(rectf);
            // An upward fling hides the bar only if it ends at or above the bottom of the title's
            // visible rectangle on screen.
            if (event2.getRawY() <= rectf.bottom)
            {
              set2halfSzH(toolbar);

              // se oculta tras una breve pausa, desde el hilo de la UI
              new Thread(){
                @Override
                public void run()
                {
                  try
                  {
                    // The pause runs on a background thread; an interrupt only shortens it.
                    Thread.sleep(100);
                  }
                  catch (InterruptedException e)
                  {
                  }
                  // The fragment may have left its activity during the pause.
                  final android.app.Activity act = frag.getActivity();
                  if (act != null)
                  act.runOnUiThread(new Runnable(){
                    @Override
                    public void run()
                    {
                      // The fragment is told before the resize, and the resize happens only while
                      // the activity is still inited.
                      frag.onFlingToolbarVisivilityChange(false);

                      if (StaticInterface.cmds.isInited(frag.getActivity()))
                      {
                        setVisibility(false);
                      }
                    }
                  });
                }
              }.start();
            }
          }
          else
          {
            frag.onFlingToolbarVisivilityChange(visivilityTmp);

            if (StaticInterface.cmds.isInited(frag.getActivity()))
            {
              setVisibility(visivilityTmp);
            }

          }

        }
        // Always false, so flings never consume the touch stream.
        return false;
      }
    };

    // Subclassed so that a finger lift while the bar is hidden restores the title height whenever
    // the detector returns false. This undoes the half height that onDown set.
    statusGestureDetector = new GestureDetector(statusGestureDetectorListener)
    {
      @Override
      public boolean onTouchEvent(MotionEvent ev)
      {
        // Read before super handles the event.
        boolean isUp = ev.getAction() == MotionEvent.ACTION_UP;

        boolean ret = super.onTouchEvent(ev);

        if (!ret && isUp && !visible)
        {
          set2TitleSzH(toolbar);
        }

        return ret;
      }
    };
  }

}
