package com.galnonex.app.watchsnow.myinterface;

public interface IChangeMainFragment
{
   /**
    * 切换页面
    * @param isMenuClose : 是否等菜单关闭后再切换
    * @param id : 目标Fragment ID
    * @param titleRes ：标题的字符串资源ID
    * @param extrasTask ：切换时要调用的方法
    */
   void changeTo(boolean isMenuClose, int id, int titleRes, Runnable extrasTask);
   /**
    * Position names which of the three page slots to restart.
    */
   void restart(Position position);

   enum Position {Left, Middle, Right}
}
