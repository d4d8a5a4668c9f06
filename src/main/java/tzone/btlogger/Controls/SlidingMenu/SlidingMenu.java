/*
 * Stacks two frames, the menu behind and the content above. Showing the menu makes the back frame
 * visible and slides the front frame right by the view width minus the behind offset. A shadow is
 * then drawn along the moved edge. attachToActivity moves the activity's content into the front
 * frame and puts this view in its place. setMenu inflates a layout into the back frame.
 */
package tzone.btlogger.Controls.SlidingMenu;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A menu behind the content: opening it moves the content aside, leaving the behind offset of it in view.
 */
public class SlidingMenu extends FrameLayout {
    public static final int LEFT = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int SLIDING_CONTENT = 1;

    private final FrameLayout _Behind, _Above;
    private Drawable _Shadow;
    private int _ShadowWidth, _BehindOffset;
    private boolean _IsMenuShowing = false;

    public SlidingMenu(Context context) {
        super(context);
        _Behind = new FrameLayout(context);
        _Above = new FrameLayout(context);
        // Hidden until the menu is shown; adding _Above second puts it on top, so it draws over
        // the menu.
        _Behind.setVisibility(INVISIBLE);
        addView(_Behind);
        addView(_Above);
    }

    public void setMode(int mode) { }

    public void setTouchModeAbove(int touchMode) { }

    public void setShadowWidthRes(int resId) { _ShadowWidth = getResources().getDimensionPixelSize(resId); }

    public void setShadowDrawable(int resId) { _Shadow = getResources().getDrawable(resId); }

    public void setBehindOffsetRes(int resId) {
        _BehindOffset = getResources().getDimensionPixelSize(resId);
        // Right padding keeps the menu out of the strip the content still covers, e.g. width 1080
        // and offset 200 put the content at x=880 and the menu in 0..880.
        _Behind.setPadding(0, 0, _BehindOffset, 0);
    }

    public void setFadeDegree(float degree) { }

    /** Moves the activity's content into this view, which takes its place. */
    public void attachToActivity(Activity activity, int slideStyle) {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        // Always takes child 0 and detaches it before adding it here, since a view with a parent
        // cannot be added elsewhere; this keeps the original order.
        while (content.getChildCount() > 0) {
            android.view.View v = content.getChildAt(0);
            content.removeViewAt(0);
            _Above.addView(v);
        }
        content.addView(this);
    }

    public void setMenu(int layoutResId) {
        _Behind.removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutResId, _Behind);
    }

    public boolean isMenuShowing() { return _IsMenuShowing; }

    public void showMenu() { Show(true); }

    public void toggle() { Show(!_IsMenuShowing); }

    private void Show(boolean menu) {
        _IsMenuShowing = menu;
        _Behind.setVisibility(menu ? VISIBLE : INVISIBLE);
        // Uses the width at call time; onLayout recomputes the shift so a later size change keeps
        // the offset right.
        _Above.setTranslationX(menu ? getWidth() - _BehindOffset : 0);
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        _Above.setTranslationX(_IsMenuShowing ? right - left - _BehindOffset : 0);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (_IsMenuShowing && _Shadow != null) {
            int x = (int) _Above.getTranslationX();
            // The shadow is _ShadowWidth pixels wide and full height, ending at the content's
            // moved left edge; it is drawn after the children, so it lies over the menu.
            _Shadow.setBounds(x - _ShadowWidth, 0, x, getHeight());
            _Shadow.draw(canvas);
        }
    }
}
