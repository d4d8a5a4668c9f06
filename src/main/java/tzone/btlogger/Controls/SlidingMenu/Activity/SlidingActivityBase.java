package tzone.btlogger.Controls.SlidingMenu.Activity;

import android.view.View;
import android.view.ViewGroup;

import tzone.btlogger.Controls.SlidingMenu.SlidingMenu;

/**
 * SlidingMenu activity基类
 */
public interface SlidingActivityBase {

	/**
	 * 切换侧边栏
	 */
	public void toggle();

	/**
	 * 显示内容
	 */
	public void showContent();

	/**
	 * 显示菜单
	 */
	public void showMenu();

	/**
	 * 
	 * 显示第二个菜单
	 * 
	 */
	public void showSecondaryMenu();

	/**
	 * Sets the behind content view.
	 * 
	 * @param layoutResID
	 *            the new behind content view
	 */
	public void setBehindContentView(int layoutResID);

	/**
	 * Sets the behind content view.
	 * 
	 * @param view
	 *            the behind view
	 * @param layoutParams
	 *            the layout params
	 */
	public void setBehindContentView(View view, ViewGroup.LayoutParams layoutParams);

	/**
	 * Sets the behind content view.
	 * 
	 * @param view
	 *            the new behind content view
	 */
	public void setBehindContentView(View view);

	/**
	 * Gets the sliding menu.
	 * 
	 * @return the sliding menu
	 */
	public SlidingMenu getSlidingMenu();

	/**
	 * Enable sliding action bar.
	 * 
	 * @param b
	 *            true to enable sliding, false to disable it.
	 */
	public void setSlidingActionBarEnabled(boolean b);

}
