// Stand-in for the SlidingMenu library's SlidingMenu: a frame holding the left menu, the right
// (secondary) menu and the content; an open menu shows beside the content, shifted aside so that
// behindOffset pixels of it stay in sight. No gestures, no animation, no shadows.
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	public static final int LEFT_RIGHT = 2;
	public static final int TOUCHMODE_FULLSCREEN = 1;

	public interface OnOpenedListener {
		void onOpened();
	}

	public interface OnClosedListener {
		void onClosed();
	}

	private final FrameLayout behind;
	private final FrameLayout secondary;
	private final FrameLayout content;
	private int behindOffset;
	// 0 closed, 1 left menu, 2 right menu
	private int showing;
	private OnOpenedListener openedListener;
	private OnClosedListener closedListener;

	public SlidingMenu(Context context) {
		super(context);
		behind = new FrameLayout(context);
		secondary = new FrameLayout(context);
		content = new FrameLayout(context);
		// the content stands on the window's background of the activity's theme; only the menus
		// show the SlidingMenu's own
		TypedArray theme = context.obtainStyledAttributes(new int[] { android.R.attr.windowBackground });
		content.setBackground(theme.getDrawable(0));
		theme.recycle();
		addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(secondary, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		place();
	}

	/**
	 * The mode is ignored, so both menus can always be opened; in the library, the mode decides
	 * whether the left menu, the right menu or both exist.
	 */
	public void setMode(int mode) {
	}

	public void setTouchModeAbove(int mode) {
	}

	public void setShadowWidthRes(int resId) {
	}

	public void setShadowDrawable(int resId) {
	}

	public void setSecondaryShadowDrawable(int resId) {
	}

	public void setFadeDegree(float degree) {
	}

	public void setBehindOffsetRes(int resId) {
		setBehindOffset(getResources().getDimensionPixelSize(resId));
	}

	public void setBehindOffset(int offset) {
		behindOffset = offset;
		((LayoutParams) behind.getLayoutParams()).rightMargin = offset;
		((LayoutParams) secondary.getLayoutParams()).leftMargin = offset;
		requestLayout();
		place();
	}

	public void setSecondaryMenu(int layoutId) {
		LayoutInflater.from(getContext()).inflate(layoutId, secondary, true);
	}

	public void showMenu(boolean animate) {
		change(1);
	}

	public void showSecondaryMenu(boolean animate) {
		change(2);
	}

	public void toggle() {
		change(showing == 0 ? 1 : 0);
	}

	public boolean isMenuShowing() {
		return showing != 0;
	}

	public boolean isSecondaryMenuShowing() {
		return showing == 2;
	}

	public void setOnOpenedListener(OnOpenedListener listener) {
		openedListener = listener;
	}

	public void setOnClosedListener(OnClosedListener listener) {
		closedListener = listener;
	}

	/**
	 * The listeners run on the next main-thread message right after the switch, while in the
	 * library they fire once the open or close scroll has finished.
	 */
	private void change(final int to) {
		if (to == showing) {
			return;
		}
		showing = to;
		place();
		post(new Runnable() {
			@Override
			public void run() {
				if (to == 0) {
					if (closedListener != null) {
						closedListener.onClosed();
					}
				} else if (openedListener != null) {
					openedListener.onOpened();
				}
			}
		});
	}

	private void place() {
		behind.setVisibility(showing == 1 ? VISIBLE : GONE);
		secondary.setVisibility(showing == 2 ? VISIBLE : GONE);
		int shift = getWidth() - behindOffset;
		content.setTranslationX(showing == 1 ? shift : showing == 2 ? -shift : 0);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		place();
	}
}
