/*
 * Holds the app's single BMapManager: it is built and started in onCreate and handed out by
 * getBMapManager, which tries setup again if the earlier attempt failed. MyGeneralListener reports
 * network and permission states with toasts and clears m_bKeyRight on a key error.
 */
package com.galnonex.app.watchsnow;

import android.app.Application;
import android.content.Context;
import android.widget.Toast;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.MKGeneralListener;

public class DApplication extends Application {

	private BMapManager mBMapManager = null;

	 /**
	  * Starts true and only the permission callback changes it; nothing shown here reads it.
	  */
	 boolean m_bKeyRight = true; // 授权Key正确，验证通过

	  class MyGeneralListener implements MKGeneralListener {
	    
	    @Override
	    public void onGetNetworkState(int iError) {
	      if (iError == 3) {
	        Toast.makeText(DApplication.this.getApplicationContext(), "输入正确的检索条件！",
	            Toast.LENGTH_LONG).show();
	      }
	   
	    }

	    @Override
	    public void onGetPermissionState(int iError) {
	      // Every permission state code is shown as a toast before the key check.
	      Toast.makeText(DApplication.this.getApplicationContext(), "iError : " + iError,
	          Toast.LENGTH_LONG).show();
	      if (iError == 300) {
	        // 授权Key错误：
	        Toast.makeText(DApplication.this.getApplicationContext(),
	            "请输入正确的授权Key！", Toast.LENGTH_LONG).show();
	        m_bKeyRight = false;
	      }
	    }
	  }

	/**
	 * Reuses an existing manager and starts it when init succeeds. If init fails, the manager is
	 * stopped and set to null, so the next getBMapManager call tries again.
	 */
	public void initEngineManager(Context context) {
		if (mBMapManager == null) {
			mBMapManager = new BMapManager(context);
		}
		if(mBMapManager.init(new MyGeneralListener())){
			mBMapManager.start();
		}else{
			if (mBMapManager != null) {
				mBMapManager.stop();
			}
			mBMapManager = null;
		}
		
		
	}

	/**
	 * Can still return null when setup fails again, so callers such as CoreService check for null.
	 */
	public BMapManager getBMapManager() {
		if (mBMapManager == null) {
			initEngineManager(this);
		}

		return mBMapManager;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		initEngineManager(this);
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		if (mBMapManager != null) {
			mBMapManager.destroy();
		}
	}


}
