package com.galnonex.app.watchsnow.myinterface;

public interface IChangeMainFragment
{
   /**
    * 切换页面
    * @param isLeft : 动画方向
    * @param fragid : 目标Fragment ID
    * @param direction ：目标Fragment开程方向
    * @param action ：动画执行过程要调用的方法
    */
   void changeTo(boolean isLeft, int fragid, int direction, Runnable action);
   /**
    * Position names which of the three page slots to restart.
    */
   void restart(com.galnonex.app.watchsnow.myinterface.IChangeMainFragment.Position position);

   enum Position {Left, Middle, Right}
}
