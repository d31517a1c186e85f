/*
 * Hosts the main diary screen between a left and a right sliding menu, starts a background core
 * service on creation and schedules an app update check. Menu fragments report item choices
 * through changeTo. The choice runs at once, runs once the menu finishes closing, or waits behind
 * a login screen: for login-gated items the action is wrapped in lastExtrasTask and replayed from
 * onActivityResult. Broadcasts from other components reach a receiver that turns each action into
 * a Handler message, and the handler refreshes counts and state in the menus or the main fragment.
 * Pressing back with no menu open asks for confirmation; confirming stops the service, clears
 * cached images, detaches the menus and finishes.
 */
package com.galnonex.app.watchsnow;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import cn.bmob.v3.update.BmobUpdateAgent;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.galnonex.app.fognotes.R;
import com.galnonex.app.hisdiary.views.MyDialog;
import com.galnonex.app.watchsnow.entity.Diary;
import com.galnonex.app.watchsnow.entity.User;
import com.galnonex.app.watchsnow.fdata.FData;
import com.galnonex.app.watchsnow.fragments.LeftMenuFragment;
import com.galnonex.app.watchsnow.fragments.MainFragment;
import com.galnonex.app.watchsnow.fragments.RightMenuFragment;
import com.galnonex.app.watchsnow.myinterface.IChangeMainFragment;
import com.galnonex.app.watchsnow.proxy.ScoreMgr;
import com.galnonex.app.watchsnow.utils.ImgLoaderMgr;
import com.galnonex.app.watchsnow.utils.NetTypeUtils;
import com.galnonex.app.watchsnow.utils.Utils;
import com.tencent.stat.StatService;
import com.wandoujia.ads.sdk.AdListener;
import com.wandoujia.ads.sdk.Ads;

/**
 * Implements IChangeMainFragment so that both menu fragments, which receive this activity through
 * setIChangeMainFragment, can route their item selections to changeTo.
 */
public class MainActivity extends SlidingFragmentActivity implements IChangeMainFragment {

    protected ListFragment mFrag;

    /**
     * Content fragment that receives every list load, collect update and diary reload or delete;
     * it is set in initFragment and cleared by releaseReferences.
     */
    private MainFragment mainFragment;

    private LeftMenuFragment leftMenu;

    private RightMenuFragment rightMenu;

    /**
     * Bound in findViews and retitled by doWhenMenuNoClose whenever a selection carries a positive
     * title resource.
     */
    private TextView mTitle;

    // sdk 提供的默认广告消失监听器
    AdListener adl = new AdListener() {

        @Override
        public void onLoadFailure() {

        }

        @Override
        public void onAdReady() {

        }

        @Override
        public void onAdPresent() {

        }

        @Override
        public void onAdDismiss() {

        }
    };

    /**
     * Pending action for a login-gated selection, set when the item is chosen without a session
     * and run by runTask after the matching login result; a newer gated choice replaces it.
     */
    private Runnable lastExtrasTask = null;
    /**
     * Created on the first back press that needs confirmation and reused afterwards, with its
     * texts and button actions set again each time.
     */
    private MyDialog dialog = null;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The core service is started on every creation; a start request for a service that is
        // already running reuses that instance, and closeService stops it on exit.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // 启动核心服务
        Intent serviceIntent = new Intent(this, CoreService.class);
        startService(serviceIntent);

        // Any Error or Exception thrown while building the menus and fragments sends the user back
        // through WelcomeActivity via restart; onCreate still runs its remaining steps afterwards
        // because finish only schedules teardown.
        try {

            // 初始化侧滑菜单栏
            initSliding();

            // 初始化Fragment
            initFragment(savedInstanceState);

        } catch (Error e) {
            restart();

        } catch (Exception e1) {
            restart();
        }

        // 控件初始化
        findViews();

        // 加登陆分
        if(Utils.isLogin(this)) {
            // Runs on every creation while a session exists, including recreation after a
            // configuration change.
            ScoreMgr.addScoreForLogin(this, FData.Score_Login, "每天登陆奖励积分");
        }

        // 检查版本
        startChechUpdate(false);

        // 设置默认选中项
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                // Posted with a 1 ms delay so it runs on a later main-loop pass, after onCreate
                // has returned and the fragment transactions committed in initFragment have been
                // queued ahead of it.
                leftMenu.setDefaultChoose(getApplication());

            }
        }, 1);

        // Registered once here and unregistered in onDestroy, so broadcasts sent while another
        // screen is in front still update the menus.
        register();
    }

    /**
     * Relaunches the app through WelcomeActivity and finishes this activity. Used when setup in
     * onCreate fails and when the network-change handling throws. NEW_TASK allows the start from
     * the application context, and CLEAR_TOP removes activities stacked above an existing
     * WelcomeActivity.
     */
    public void restart() {

        Intent i = new Intent(getApplicationContext(), WelcomeActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
        finish();
    }

    private void startChechUpdate(final boolean isShowMsg) {
        // The check runs three seconds after this call on the main thread, and the update listener
        // is set to null immediately before each check.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                BmobUpdateAgent.setUpdateListener(null);
                BmobUpdateAgent.update(MainActivity.this);

            }
        }, 3000);

    }

    /**
     * Configures both sliding menus: shadows, the width of the content that stays visible while a
     * menu is open, fade, touch mode and background. It also adds the listener that refreshes the
     * cache size whenever the right menu opens.
     */
    private void initSliding() {
        // 初始化左侧Menu，右侧Menu
        final SlidingMenu sm = getSlidingMenu();
        sm.setShadowWidthRes(R.dimen.shadow_width);
        sm.setShadowDrawable(R.drawable.shadow);
        sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        // Replaces the resource offset set just above with 3/11 of the screen width. Multiplying
        // before dividing keeps precision: for 720 px, 720*3/11 = 2160/11 = 196, whereas 720/11*3
        // would give 65*3 = 195.
        sm.setBehindOffset(getResources().getDisplayMetrics().widthPixels * 3
                / 11);
        // A fade degree of 0 keeps the menu underneath at full brightness while it slides.
        sm.setFadeDegree(0.0F);
        sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        sm.setBackgroundResource(R.drawable.bg3);
        // LEFT_RIGHT enables a primary left menu and a secondary right menu; the secondary layout
        // and its shadow are attached in initFragment.
        sm.setMode(SlidingMenu.LEFT_RIGHT);
        sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);

        // 添加监听打开事件
        sm.setOnOpenedListener(new SlidingMenu.OnOpenedListener() {

            @Override
            public void onOpened() {
                // 每当右侧菜单显示时候刷新缓存大小
                if (sm.isSecondaryMenuShowing()) {
                    // The opened listener fires for either menu, so this check restricts the
                    // refresh to the right one. The broadcast comes back to this activity's
                    // receiver, which posts R_Action_Update_Cache_Size and leads to
                    // rightMenu.loadCacheFileSize.
                    Utils.sendBroadcast(getApplicationContext(),
                            FData.Action_Update_Cache_Size);
                }

            }
        });
    }

    /**
     * Creates or reuses the three fragments, wires the two menus to this activity and the sliding
     * menu, and places each fragment in its container: content_frame, then the left menu frame,
     * then the right menu frame.
     */
    private void initFragment(Bundle savedInstanceState) {

        if (savedInstanceState != null) {
            // This edits only this Bundle object; super.onCreate has already received the same
            // bundle earlier in onCreate.
            String FRAGMENTS_TAG = "android:support:fragments";
            savedInstanceState.remove(FRAGMENTS_TAG);
        }

        // 判断是否是手机销毁后重启，若是的话Fragment加载恢复销毁前的
        if (savedInstanceState != null) {
            // These lookups read entries stored in the bundle under each fragment's class name;
            // when none is found the field stays null and a new fragment is built below.
            leftMenu = (LeftMenuFragment) getSupportFragmentManager()
                    .getFragment(savedInstanceState,
                            LeftMenuFragment.class.getName());
            rightMenu = (RightMenuFragment) getSupportFragmentManager()
                    .getFragment(savedInstanceState,
                            RightMenuFragment.class.getName());
            mainFragment = (MainFragment) getSupportFragmentManager()
                    .getFragment(savedInstanceState,
                            MainFragment.class.getName());
        }

        // A fragment is reused only if it is non-null and still attached (getActivity is
        // non-null); otherwise a fresh one replaces it.
        if (mainFragment == null || mainFragment.getActivity() == null) {
            mainFragment = new MainFragment().setActivity(this);
        }
        if (leftMenu == null || leftMenu.getActivity() == null) {
            leftMenu = new LeftMenuFragment();
        }
        if (rightMenu == null || rightMenu.getActivity() == null) {
            rightMenu = new RightMenuFragment();
        }

        // Fragment commits run later on the main thread, so the fragments' views are not ready
        // when initFragment returns; this is why setDefaultChoose is posted instead of being
        // called directly.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, mainFragment).commit();

        // 加载左滑菜单界面
        leftMenu.setSlidingMenu(getSlidingMenu())
                .setIChangeMainFragment(this)
                .setActivity(this);
        // The behind view must be set to menu_frame_left before the transaction below executes,
        // because that container exists only in this layout.
        setBehindContentView(R.layout.menu_frame_left);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.menu_frame_left, leftMenu).commit();

        // 加载右滑菜单界面
        rightMenu.setSlidingMenu(getSlidingMenu())
                .setIChangeMainFragment(this)
                .setActivity(this);
        // This layout provides menu_frame_right, which the next transaction fills with the right
        // menu.
        getSlidingMenu().setSecondaryMenu(R.layout.menu_frame_right);
        getSlidingMenu().setSecondaryShadowDrawable(R.drawable.shadowright);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.menu_frame_right, rightMenu).commit();

    }

    private void findViews() {
        // The title view must be bound before any selection reaches doWhenMenuNoClose, which calls
        // setText on it without a null check.
        mTitle = (TextView) findViewById(R.id.top_title);
        // 去除撰写日记
        findViewById(R.id.top_write).setVisibility(View.GONE);
    }

    /**
     * Public with a single View parameter, the form the platform requires for a click handler
     * named in a layout.
     */
    public void onClickLeftMenu(View view) {
        getSlidingMenu().showMenu(true);
    }

    public void onClickRightMenu(View view) {
        getSlidingMenu().showSecondaryMenu(true);
    }

    /**
     * With a session the write screen opens at once. Otherwise the login screen opens with
     * Request_Write_Login, and onActivityResult opens the write screen only if a session exists
     * afterwards.
     */
    public void writeDiary(View view) {
        if (isLogin()) {
            doWrite();
        } else {
            enterToLogin(Request_Write_Login);
        }
    }

    private void enterToLogin(int requestCode) {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivityForResult(intent, requestCode);
    }

    /**
     * With isMenuClose true the action waits for the menu's next close event. Otherwise any close
     * listener left by an earlier deferred call is removed first, so that older action cannot fire
     * on a later close, and the action runs now.
     */
    @Override
    public void changeTo(boolean isMenuClose, int id, int titleRes,
                         final Runnable extrasTask) {
        if (isMenuClose) {
            doWhenMenuClose(id, titleRes, extrasTask);
        } else {
            getSlidingMenu().setOnClosedListener(null);
            doWhenMenuNoClose(id, titleRes, extrasTask);
        }

    }

    /**
     * Carries out a menu selection. Login-gated items either run their action followed by
     * extrasTask, or, without a session, store both in lastExtrasTask and open the login screen
     * with a request code that onActivityResult recognises. The other items run immediately. A
     * titleRes of 0 or below leaves the current title unchanged.
     */
    private void doWhenMenuNoClose(int id, int titleRes, final Runnable extrasTask) {

        if (titleRes > 0) {
            if (getResources().getString(titleRes) != null) {
                mTitle.setText(titleRes);
            }
        }
        // The switch mixes two id spaces: Request_Nearby, Request_Plaza and Request_Search (4, 5,
        // 6) and layout view ids. Java rejects duplicate case labels, so none of these R.id values
        // can equal 4, 5 or 6.
        switch (id) {
            // For the nearby, plaza and search request codes only extrasTask is gated; no fragment
            // load is triggered here. After login, the matching result case replays the stored
            // task through runTask.
            case Request_Nearby:
                if (isLogin()) {
                    if (extrasTask != null) {
                        extrasTask.run();
                    }
                } else {
                    lastExtrasTask = new Runnable() {

                        @Override
                        public void run() {
                            if (extrasTask != null) {
                                extrasTask.run();
                            }
                        }
                    };
                    enterToLogin(Request_Nearby);
                }
                break;
            case Request_Plaza:
                if (isLogin()) {
                    if (extrasTask != null) {
                        extrasTask.run();
                    }
                } else {
                    lastExtrasTask = new Runnable() {

                        @Override
                        public void run() {
                            if (extrasTask != null) {
                                extrasTask.run();
                            }
                        }
                    };
                    enterToLogin(Request_Plaza);
                }
                break;
            case Request_Search:
                if (isLogin()) {
                    if (extrasTask != null) {
                        extrasTask.run();
                    }
                } else {
                    lastExtrasTask = new Runnable() {

                        @Override
                        public void run() {
                            if (extrasTask != null) {
                                extrasTask.run();
                            }
                        }
                    };
                    enterToLogin(Request_Search);
                }
                break;
            // The three personal lists need a session. After a login, their result cases call
            // runTask, which performs the load and then extrasTask; staying logged out calls
            // leftMenu.rollback.
            case R.id.l_my_diary:
                if (isLogin()) {
                    doLoadMyDiary();
                    if (extrasTask != null) {
                        extrasTask.run();
                    }
                } else {
                    lastExtrasTask = new Runnable() {

                        @Override
                        public void run() {
                            doLoadMyDiary();
                            if (extrasTask != null) {
                                extrasTask.run();
                            }
                        }
                    };
                    enterToLogin(Request_My_Diary);
                }
                break;
            case R.id.l_my_collection:
                if (isLogin()) {
                    doLoadMyCollect();
                    if (extrasTask != null) {
                        extrasTask.run();
                    }
                } else {
                    lastExtrasTask = new Runnable() {

                        @Override
                        public void run() {
                            doLoadMyCollect();
                            if (extrasTask != null) {
                                extrasTask.run();
                            }
                        }
                    };
                    enterToLogin(Request_My_Collect);
                }
                break;
            case R.id.l_my_un_upload:
                if (isLogin()) {
                    doLoadMyUnUpload();
                    if (extrasTask != null) {
                        extrasTask.run();
                    }
                } else {
                    lastExtrasTask = new Runnable() {

                        @Override
                        public void run() {
                            doLoadMyUnUpload();
                            if (extrasTask != null) {
                                extrasTask.run();
                            }
                        }
                    };
                    enterToLogin(Request_My_Un_Upload);
                }
                break;
            // Public lists and the ranking screen open without a login check.
            case R.id.l_ta_near_diary:
                doLoadNear();
                if (extrasTask != null) {
                    extrasTask.run();
                }
                break;
            case R.id.l_ta_pazza_diary:
                doLoadPlaza();
                if (extrasTask != null) {
                    extrasTask.run();
                }
                break;
            case R.id.l_ta_search_diary:
                doLoadSearch();
                if (extrasTask != null) {
                    extrasTask.run();
                }
                break;
            case R.id.l_ta_sort_diary:
                doLoadSort();
                if (extrasTask != null) {
                    extrasTask.run();
                }
                break;
            // Opens the app wall of the ads SDK from this activity.
            case R.id.l_more_app:
                doLoadMore();
                if (extrasTask != null) {
                    extrasTask.run();
                }
                break;
            // For portrait, password and info, the result handler calls the action itself after a
            // login; see the note in onActivityResult.
            case R.id.r_my_portrait:
                if (isLogin()) {
                    doSetPortrait();
                    if (extrasTask != null) {
                        extrasTask.run();
                    }
                } else {
                    lastExtrasTask = new Runnable() {

                        @Override
                        public void run() {
                            doSetPortrait();
                            if (extrasTask != null) {
                                extrasTask.run();
                            }
                        }
                    };
                    enterToLogin(Request_My_Portrait);
                }
                break;
            case R.id.r_my_pwd:
                if (isLogin()) {
                    doSetPwd();
                    if (extrasTask != null) {
                        extrasTask.run();
                    }
                } else {
                    lastExtrasTask = new Runnable() {

                        @Override
                        public void run() {
                            doSetPwd();
                            if (extrasTask != null) {
                                extrasTask.run();
                            }
                        }
                    };
                    enterToLogin(Request_My_Pwd);
                }
                break;
            case R.id.r_my_info:
                if (isLogin()) {
                    doSetInfo();
                    if (extrasTask != null) {
                        extrasTask.run();
                    }
                } else {
                    lastExtrasTask = new Runnable() {

                        @Override
                        public void run() {
                            doSetInfo();
                            if (extrasTask != null) {
                                extrasTask.run();
                            }
                        }
                    };
                    enterToLogin(Request_My_Info);
                }
                break;
            case R.id.r_clear_cache:
                doClearCache();
                if (extrasTask != null) {
                    extrasTask.run();
                }
                break;
            case R.id.r_version:
                doUpdateVersion();
                if (extrasTask != null) {
                    extrasTask.run();
                }
                break;
            case R.id.r_about_diary:
                doShowAbout();
                if (extrasTask != null) {
                    extrasTask.run();
                }
                break;
            case R.id.r_feedback:
                doFeedback();
                if (extrasTask != null) {
                    extrasTask.run();
                }
                break;
            // This item toggles the session: with a session it logs out, and without one it opens
            // login with Request_Login, whose result case replays the stored task.
            case R.id.r_login_diary:
                if (isLogin()) {
                    doLogout();
                    if (extrasTask != null) {
                        extrasTask.run();
                    }
                } else {
                    lastExtrasTask = new Runnable() {

                        @Override
                        public void run() {
                            doLogin();
                            if (extrasTask != null) {
                                extrasTask.run();
                            }
                        }
                    };
                    enterToLogin(Request_Login);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Installs a one-shot close listener: when the menu finishes closing, the selection is carried
     * out and the listener removes itself so later closes do not repeat it. The menu keeps a
     * single close listener, so a second deferred call before the close replaces this one.
     */
    private void doWhenMenuClose(final int id, final int titleRes,
                                 final Runnable extrasTask) {
        getSlidingMenu().setOnClosedListener(new SlidingMenu.OnClosedListener() {

            @Override
            public void onClosed() {
                doWhenMenuNoClose(id, titleRes, extrasTask);
                getSlidingMenu().setOnClosedListener(null);
            }
        });

    }

    /**
     * Each doLoad helper forwards to a MainFragment fetch method and relies on mainFragment being
     * non-null, which holds from initFragment until releaseReferences.
     */
    private void doLoadMyDiary() {
        mainFragment.fetchMyDiaryData();
    }

    private void doLoadMyCollect() {
        mainFragment.fetchMyCollectData();
    }

    private void doLoadMyUnUpload() {
        mainFragment.fetchMyNoUploadData();
    }

    private void doLoadNear() {
        mainFragment.fetchNearData();
    }

    private void doLoadPlaza() {
        mainFragment.fetchPlazaData();
    }

    private void doLoadSearch() {
        mainFragment.fetchSearchData();
    }

    /**
     * Started without a result code; the Request_Sort case in onActivityResult does nothing.
     */
    private void doLoadSort() {
        Intent intent = new Intent(this, UserSortActivity.class);
        startActivity(intent);
    }

    private void doLoadMore() {
        Ads.showAppWall(this,
                "YOUR_APP_WALL_ID");
    }

    private void doSetPortrait() {
    }

    private void doSetPwd() {
        Intent intent = new Intent(this, ChangePwdActivity.class);
        startActivity(intent);
    }

    /**
     * Started for a result so that, on return, the Request_Change_Info case reloads the right
     * menu's user info whenever a session exists.
     */
    private void doSetInfo() {
        Intent intent = new Intent(this, ChangeInfoActivity.class);
        startActivityForResult(intent, Request_Change_Info);
    }

    private void doClearCache() {
    }

    private void doUpdateVersion() {
    }

    private void doShowAbout() {
    }

    private void doFeedback() {
        Intent intent = new Intent(this, FeedbackActivity.class);
        startActivity(intent);
    }

    private void doLogin() {
    }

    private void doLogout() {
        User.logOut(this);
    }

    /**
     * On RESULT_OK with a "diary" extra, the Request_Write case hands the returned Diary to
     * mainFragment.reLoadDiary.
     */
    private void doWrite() {
        Intent intent = new Intent(this, WriteDiaryActivity.class);
        startActivityForResult(intent, Request_Write);
    }

    /**
     * Checks the login state through the application context, so the answer does not depend on
     * this activity's lifecycle.
     */
    private boolean isLogin() {

        return Utils.isLogin(getApplication());
    }

    /**
     * Replays the deferred selection, then reloads the right menu's user info so it shows the
     * account that has just logged in.
     */
    private void runTask() {
        if (lastExtrasTask != null) {
            lastExtrasTask.run();
        }
        if (rightMenu != null) {
            rightMenu.loadMyInfo();
        }
    }

    /**
     * Request codes are the distinct values 1 through 16, so each login or editing flow can be
     * told apart in onActivityResult. Codes 4 to 6 double as selection ids passed to changeTo.
     */
    public final static int Request_My_Diary = 1;
    public final static int Request_My_Collect = 2;
    public final static int Request_My_Un_Upload = 3;
    public final static int Request_Nearby = 4;
    public final static int Request_Plaza = 5;
    public final static int Request_Search = 6;
    public final static int Request_Sort = 7;
    public final static int Request_My_Portrait = 8;
    public final static int Request_My_Pwd = 9;
    public final static int Request_My_Info = 10;
    public final static int Request_Login = 11;
    public final static int Request_Write_Login = 12;
    public final static int Request_Change_Info = 13;
    public final static int Request_Write = 14;
    public final static int Request_Edit = 15;
    public final static int Request_Delete = 16;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The first switch runs whatever the resultCode is and decides from the current session,
        // not from the result. Only the second switch depends on RESULT_OK.
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // For the three left-menu personal lists, leaving the login screen without a session
            // calls leftMenu.rollback; the other cases simply do nothing when no login happened.
            case Request_My_Diary:
                if (isLogin()) {
                    runTask();
                } else {
                    leftMenu.rollback();
                }
                break;
            case Request_My_Collect:
                if (isLogin()) {
                    runTask();
                } else {
                    leftMenu.rollback();
                }
                break;
            case Request_My_Un_Upload:
                if (isLogin()) {
                    runTask();
                } else {
                    leftMenu.rollback();
                }
                break;
            case Request_Nearby:
                if (isLogin()) {
                    runTask();
                }
                break;
            case Request_Plaza:
                if (isLogin()) {
                    runTask();
                }
                break;
            case Request_Search:
                if (isLogin()) {
                    runTask();
                }
                break;
            case Request_Sort:
                break;
            // After a successful login these cases call the original action directly, not through
            // lastExtrasTask, and refresh the right menu's user info first; the login item replays
            // its stored task through runTask.
            case Request_My_Portrait:
                if (isLogin()) {
                    rightMenu.loadMyInfo();
                    doSetPortrait();
                }
                break;
            case Request_My_Pwd:
                if (isLogin()) {
                    rightMenu.loadMyInfo();
                    doSetPwd();
                }
                break;
            case Request_My_Info:
                if (isLogin()) {
                    rightMenu.loadMyInfo();
                    doSetInfo();
                }
                break;
            case Request_Login:
                if (isLogin()) {
                    runTask();
                }
                break;
            case Request_Write_Login:
                if (isLogin()) {
                    rightMenu.loadMyInfo();
                    doWrite();
                }
                break;
            case Request_Change_Info:
                if (isLogin()) {
                    rightMenu.loadMyInfo();
                }
                break;
        }

        // Write and Edit share the reload path, and Delete removes the diary. A missing data
        // Intent skips both. A missing "diary" extra makes getSerializableExtra return null, and
        // that null is passed on.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case Request_Write:
                case Request_Edit:
                    if (data != null) {
                        Diary diary = (Diary) data.getSerializableExtra("diary");
                        mainFragment.reLoadDiary(diary);
                    }
                    break;
                case Request_Delete:
                    if (data != null) {
                        Diary diary = (Diary) data.getSerializableExtra("diary");
                        mainFragment.deleteDiary(diary);
                    }
                    break;
            }
        }

    }

    // 点击退出
    @Override
    public void onBackPressed() {

        // With either menu showing, back goes to the superclass handling. The exit dialog appears
        // only when neither menu is showing, and a null sliding menu falls back to the default
        // behaviour.
        if(getSlidingMenu() != null) {
            if (getSlidingMenu().isSecondaryMenuShowing()) {
                super.onBackPressed();
                return;
            }
            if (getSlidingMenu().isMenuShowing()) {
                super.onBackPressed();
                return;
            } else {
                showExitDialog();
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The left button exits the app and the right one only dismisses. The listeners read the
     * dialog field, which is assigned before any click can arrive.
     */
    private void showExitDialog() {
        if(dialog == null) {
            dialog = new MyDialog(this, "确定退出？", "忍痛退出",
                    "舍不得").setLeftAction(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // doExit runs before dismiss. finish only schedules destruction, so the dialog
                    // is still attached when it is dismissed.
                    doExit();
                    dialog.dismiss();

                }
            }).setRightAction(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog.dismiss();

                }
            }).show();
        }else {
            dialog.setShowMsg("确定退出？", "忍痛退出",
                    "舍不得").setLeftAction(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    doExit();
                    dialog.dismiss();

                }
            }).setRightAction(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog.dismiss();

                }
            }).show();
        }

    }

    /**
     * Order: stop the core service, clear the image memory cache, detach the menus from this
     * activity, then finish. After releaseReferences the three fragment fields are null.
     */
    private void doExit() {

        // 关闭核心服务
        closeService();

        // 资源清理
        clearData();

        // 解除各菜单与Activity的引用
        releaseReferences();

        finish();

    }

    private void closeService() {
        Intent serviceIntent = new Intent(this, CoreService.class);
        // A single stopService stops the service however many times startService was called.
        stopService(serviceIntent);
    }

    private void clearData() {
        // Only the in-memory image cache is cleared here.
        ImgLoaderMgr loader = ImgLoaderMgr.getInstance(getApplicationContext());
        loader.clearMemory();
    }

    /**
     * Each menu's callback, activity and sliding-menu references are set to null before its field
     * is dropped, so those fragment objects no longer point back at this activity.
     */
    private void releaseReferences() {
        if(leftMenu != null) {
            leftMenu.setIChangeMainFragment(null);
            leftMenu.setActivity(null);
            leftMenu.setSlidingMenu(null);
            leftMenu = null;
        }

        if(rightMenu != null) {
            rightMenu.setIChangeMainFragment(null);
            rightMenu.setSlidingMenu(null);
            rightMenu.setActivity(null);
            rightMenu = null;
        }

        mainFragment = null;
    }

    /**
     * Maps each registered broadcast action to a handler message code. The collect broadcast may
     * carry a "data" Bundle, which travels as msg.obj; without it an empty message is sent.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (FData.Action_Update_Diary_Num.equals(intent.getAction())) {
                handler.sendEmptyMessage(L_Action_Update_Diary_Num);
            } else if (FData.Action_Update_Collect_Num.equals(intent.getAction())) {
                if (intent != null) {
                    Bundle data = intent.getBundleExtra("data");
                    if (data != null) {
                        Message msg = handler.obtainMessage(
                                L_Action_Update_Collect_Num, data);
                        handler.sendMessage(msg);
                    } else {
                        handler.sendEmptyMessage(L_Action_Update_Collect_Num);
                    }
                } else {
                    handler.sendEmptyMessage(L_Action_Update_Collect_Num);
                }
            } else if (FData.Action_Update_ScoreGrade.equals(intent.getAction())) {
                handler.sendEmptyMessage(R_Action_Update_ScoreGrade);
            } else if (FData.Action_Update_Cache_Size.equals(intent.getAction())) {
                handler.sendEmptyMessage(R_Action_Update_Cache_Size);
            } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                // CONNECTIVITY_ACTION is a sticky broadcast, so registering in onCreate usually
                // delivers the current network state straight away.
                handler.sendEmptyMessage(B_Action_Net_Change);
            } else if (FData.Action_Update_No_Upload_Num.equals(intent.getAction())) {
                handler.sendEmptyMessage(L_Action_Update_No_Upload_Num);
            } else if(FData.Action_Response_Location.equals(intent.getAction())) {
                handler.sendEmptyMessage(L_Action_Response_Location);
            }
        }
    };

    /**
     * Prefixes match the targets in handleMessage: L codes refresh the left menu, R codes refresh
     * the right menu, and B refreshes both.
     */
    private static final int L_Action_Update_Diary_Num = 1;
    private static final int L_Action_Update_Collect_Num = 2;
    private static final int R_Action_Update_ScoreGrade = 3;
    private static final int R_Action_Update_Cache_Size = 4;
    private static final int B_Action_Net_Change = 5;
    private static final int L_Action_Update_No_Upload_Num = 6;
    protected static final int L_Action_Response_Location = 7;

    /**
     * Created in a field initializer while the activity is constructed on the main thread, so it
     * is bound to the main looper and every refresh runs on the UI thread.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case L_Action_Update_Diary_Num:
                    leftMenu.loadDiaryCount();
                    break;
                case L_Action_Update_Collect_Num:
                    leftMenu.loadCollectCount();
                    // A Bundle is present only when the collect broadcast carried one; it is
                    // passed to mainFragment.dealCollect after the left menu's count reloads.
                    Object obj = msg.obj;
                    if (obj != null) {
                        mainFragment.dealCollect((Bundle) obj);
                    }
                    break;
                case R_Action_Update_ScoreGrade:
                    rightMenu.loadScoreAndGrade();
                    break;
                case R_Action_Update_Cache_Size:
                    rightMenu.loadCacheFileSize();
                    break;
                case B_Action_Net_Change:
                    // Runs only when a network is available. If any of the three refresh calls
                    // throws, the app restarts through WelcomeActivity instead of propagating the
                    // exception.
                    if (NetTypeUtils.hasNetWork(getApplication())) {
                        try {
                            leftMenu.doWhenConnectNet();
                            rightMenu.doWhenConnectNet();
                            leftMenu.loadNoUploadNum();
                        } catch (Exception e) {
                            restart();
                        }
                    }
                    break;
                case L_Action_Update_No_Upload_Num:
                    leftMenu.loadNoUploadNum();
                    break;
                case L_Action_Response_Location:
                    leftMenu.loadAQIData();
                    break;
            }
        }
    };

    private void register() {
        // Listens for seven actions, one for each branch in receiver.
        IntentFilter filter = new IntentFilter();
        filter.addAction(FData.Action_Update_Diary_Num);
        filter.addAction(FData.Action_Update_Collect_Num);
        filter.addAction(FData.Action_Update_ScoreGrade);
        filter.addAction(FData.Action_Update_Cache_Size);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(FData.Action_Update_No_Upload_Num);
        filter.addAction(FData.Action_Response_Location);
        registerReceiver(receiver, filter);

    }

    private void unregister() {
        unregisterReceiver(receiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregister();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with StatService.onResume below so the statistics service sees each visible
        // period of this activity.
        StatService.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatService.onResume(this);
    }

    /**
     * The position is not used.
     */
    @Override
    public void restart(Position position) {
        // Logs at error level under the tag "TAG" before delegating to restart(), so every restart
        // requested through this interface appears in logcat.
        Log.e("TAG", "restartrestartrestartrestartrestart");
        restart();
    }
}
