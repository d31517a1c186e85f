/*
 * Base class for the sliding-menu fragments, which highlights the chosen menu item and asks the
 * host activity to swap the main fragment. onAttach keeps the activity and casts it to
 * IChangeMainFragment and SlidingFragmentActivity. selectItem stores the request in the current*
 * fields, optionally closes the menu, highlights the view and runs its task. A ChangeTask calls
 * changeTo, and the callback it passes copies current* into last*, which rollback later replays.
 * The items list is static, so all instances share it.
 */
package com.galnonex.app.watchsnow.fragments;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.galnonex.app.fognotes.R;
import com.galnonex.app.watchsnow.myinterface.IChangeMainFragment;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseMenuFragment extends Fragment{
	
	/**
	 * Passed as titleRes when a ChangeTask has no title string.
	 */
	public final static int InvalidResId=-1;
	
	protected Activity activity;
	protected IChangeMainFragment ichange;
	protected SlidingMenu sliding;
	/**
	 * Static, so it is shared by every instance; each constructor replaces it with a new empty
	 * list.
	 */
	protected static List<View> items;
	/**
	 * The current* fields describe the selection being processed, and the last* fields describe
	 * the one recorded by the most recent completed change callback.
	 */
	private View currentSelectView;
	private View lastSelectView;
	private Runnable lastTask;
	private Runnable currentTask;
	private boolean currentMenuClose;
	private boolean lastMenuClose;
	private boolean currentSelect;
	private boolean lastSelect;
	
	public BaseMenuFragment(){
		items=new ArrayList<View>();
	}
	
	public BaseMenuFragment setActivity(Activity activity){
		return this;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.e("TAG", "activity:"+activity);
		this.activity=activity;
		ichange=(IChangeMainFragment) activity;
		// Both casts throw ClassCastException if the host activity does not implement
		// IChangeMainFragment or is not a SlidingFragmentActivity.
		sliding=((SlidingFragmentActivity) activity).getSlidingMenu();
	}
	
	public BaseMenuFragment setSlidingMenu(SlidingMenu sliding){
		return this;
	}
	
	
	public BaseMenuFragment setIChangeMainFragment(IChangeMainFragment ichange){
		return this;
	}
	
	public abstract Activity checkActivity();
	
	/**
	 * 选中菜单项 <br/>
	 * 1、当点击菜单项后，将这个菜单项设置为选中状态<br/>
	 * 2、如果点击的是菜单项，则同时根据选择view上的title id 和对应的类型改变当前主界面<br/>
	 * @param view 用户选中的view
	 * @param isMenuClose 是否需要关闭菜单
	 * @param isItemSelected 是否需要将该项设置为选中状态
	 * @param task 改变主界面显示、取消或其它
	 */
	public void selectItem(View view,boolean isMenuClose,boolean isItemSelected,Runnable task){
		if(view!=null){
			currentSelect=isItemSelected;
			currentSelectView=view;
			currentTask=task;
			currentMenuClose=isMenuClose;
			if(items!=null){
				//如果需要关闭菜单
				if(isMenuClose&&sliding!=null)
					sliding.toggle();
				//如果这个菜单项之前没有选中，则设置为选中
				if(!view.isSelected()){
					// The toggle above runs even when the view is already selected, but the
					// highlight and the task below run only for an unselected view, so tapping the
					// active item again changes nothing. With highlighting on, exactly the tapped
					// view in items gets the pressed background.
					if(isItemSelected){
						for(View v:items){
							if(v==view){
								v.setBackgroundResource(R.drawable.menu_item_press);
								v.setSelected(true);
							}else{
								v.setBackgroundResource(R.drawable.selector_menu_item);
								v.setSelected(false);
							}
						}
					}
					if(task!=null)
						task.run();
				}
			}
		}
	}
	
	/**
	 * 重新选中上一次的菜单项
	 */
	public void rollback(){
		if(lastSelectView!=null){
			// Replays the stored selection; if lastSelectView is still selected, selectItem skips
			// it and its task does not run.
			selectItem(lastSelectView, lastMenuClose, lastSelect, lastTask);
		}
	}
	
	/**
	 * 改变主界面任务
	 *
	 */
	abstract class ChangeTask implements Runnable{
		/**
		 * Menu id and title resource passed on to changeTo.
		 */
		int id;
		int titleRes;
		
		ChangeTask(int id,int titleRes){
			this.id=id;
			this.titleRes=titleRes;
		}
		
		/**
		 * Returning false stops the change, and the last* fields stay as they were.
		 */
		abstract boolean turn();
		
		abstract void extrasTask();
		
		@Override
		public void run() {
			if(turn()){
				// The selection is recorded only inside this callback, so last* changes only when
				// the host calls it back.
				ichange.changeTo(currentMenuClose, id, titleRes, new Runnable() {
					@Override
					public void run() {
						extrasTask();
						//记录上一次的选中状态
						lastSelectView=currentSelectView;
						lastMenuClose=currentMenuClose;
						lastSelect=currentSelect;
						lastTask=currentTask;
						//置空当前任务和选中项
						currentTask=null;
						currentSelectView=null;
					}
				});
			}
		}
	}
	
	public abstract void doWhenConnectNet();
}
