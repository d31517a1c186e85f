/*
 * Records score changes for the current user on Bmob as ScoreAction rows, each carrying a running
 * total and the grade that total falls into. addScore chains three async steps: fetch the user's
 * newest ScoreAction, fetch up to 15 ScoreName grade rows sorted by grade (cached one day), then
 * save a new action and copy its grade, name and total onto the User before showing a message and
 * broadcasting. addScoreForLogin wraps the same chain in a once-per-day check, first against local
 * preferences and then against the newest saved action. The remaining methods run read-only count
 * or latest-action queries and hand the results to the caller's listener.
 */
package com.galnonex.app.watchsnow.proxy;

import android.content.Context;
import android.text.TextUtils;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.listener.CountListener;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.SaveListener;

import com.galnonex.app.watchsnow.entity.Collect;
import com.galnonex.app.watchsnow.entity.Diary;
import com.galnonex.app.watchsnow.entity.ScoreAction;
import com.galnonex.app.watchsnow.entity.ScoreName;
import com.galnonex.app.watchsnow.entity.User;
import com.galnonex.app.watchsnow.fdata.FData;
import com.galnonex.app.watchsnow.utils.PreUtils;
import com.galnonex.app.watchsnow.utils.Utils;

import java.util.List;

/**
 * 积分处理类
 */
public class ScoreMgr
{
  /**
   * 新增积分
   * @param context
   * @param num 积分数量，允许负数
   * @param description 积分描述
   * @param tips 新增积分时的提示语
   */
  public static void addScore(final Context context, final int num, final String description, final String tips)
  {
    //查询当前用户总积分、积分等级变化
    final BmobQuery<ScoreAction> scoreActionBmobQuery = new BmobQuery<ScoreAction>();
    // Only the newest action is needed: its total is the base that num is added to, so the running
    // total is carried on the latest row rather than summed over all rows.
    scoreActionBmobQuery.setLimit(1);
    final User user = User.getCurrentUser(context, User.class);
    scoreActionBmobQuery.addWhereEqualTo("user", user);
    // "-createdAt" sorts newest first; with limit 1 this yields the most recent action, or an
    // empty list for a user with none.
    scoreActionBmobQuery.order("-createdAt");
    scoreActionBmobQuery.findObjects(context, new FindListener<ScoreAction>()
    {
      @Override
      public void onSuccess(final List<ScoreAction> latest)
      {
        //查询积分等级名
        BmobQuery<ScoreName> query = new BmobQuery<>();
        query.setCachePolicy(BmobQuery.CachePolicy.CACHE_ELSE_NETWORK);  // 先从缓存取数据，如果没有的话，再从网络取。
        query.setMaxCacheAge(24 * 60 * 60 * 1000L);  //此表示缓存一天
        // Ordering by grade matters because the band search below compares each row's min_score
        // with the next row's, so min_score must rise with grade.
        query.setLimit(15);
        query.order("grade");
        query.findObjects(context, new FindListener<ScoreName>()
        {
          @Override
          public void onSuccess(final List<ScoreName> grades)
          {
            final ScoreAction scoreAction = new ScoreAction();
            scoreAction.setDescription(description);
            scoreAction.setNumber(num);
            //计算积分等级
            scoreAction.setClientTime(System.currentTimeMillis());
            // A first action starts the total at num; otherwise num is added to the latest total,
            // e.g. latest 120 and num -20 give 100.
            if(latest == null || latest.size() == 0)
            {
              scoreAction.setTotalNumber(num);
            }
            else
            {
              scoreAction.setTotalNumber(latest.get(0).getTotalNumber() + num);
            }

            //设置总积分、积分等级
            boolean found = false;
            // Row i covers totals from its min_score up to, but not including, row i+1's
            // min_score. With minimums 0, 100, 300 a total of 150 fails i=0 and matches i=1, so
            // the second row's grade is used.
            for(int i = 0; i < grades.size() - 1; i++)
            {
              if(scoreAction.getTotalNumber() >= grades.get(i).getMin_score() && scoreAction.getTotalNumber() < grades.get(i+1).getMin_score())
              {
                scoreAction.setGrade(grades.get(i).getGrade());
                scoreAction.setGradeName(grades.get(i).getName());
                found = true;
                break;
              }
            }
            // Totals matching no band take the last grade when at or above the last minimum, and
            // the first grade when below the first minimum.
            if(!found)
            {
              // With those minimums, a total of 500 takes index 2 and a total of -10 takes index
              // 0.
              int band = scoreAction.getTotalNumber() < grades.get(0).getMin_score() ? 0 : grades.size() - 1;
              scoreAction.setGrade(grades.get(band).getGrade());
              scoreAction.setGradeName(grades.get(band).getName());
            }

            scoreAction.setUser(user);
            // The User fields are changed only inside the save's success callback; a failed save
            // is dropped with no message and leaves the user untouched.
            scoreAction.save(context, new SaveListener()
            {
              @Override
              public void onSuccess()
              {
                user.setGrade(scoreAction.getGrade());
                user.setGradeName(scoreAction.getGradeName());
                user.setScoreNum(scoreAction.getTotalNumber());
                // update is called without a listener, so its outcome is not observed here.
                user.update(context);

                //提示并广播积分等级更新
                Utils.showMsg(context, tips + "");
                Utils.sendBroadcast(context, FData.Action_Update_ScoreGrade);
              }

              @Override
              public void onFailure(int i, String s)
              {
              }
            });
          }

          @Override
          public void onError(int i, String s)
          {
          }
        });
      }

      // An error at any of the three steps ends the chain with nothing saved and no message shown.
      @Override
      public void onError(int i, String s)
      {

      }
    });
  }


  /**
   * Awards num at most once per calendar day as formatted by Utils.getFormatDate. The local record
   * is checked first and can skip the network entirely; the server check then looks at the newest
   * action of any kind, so any score action already saved today, not only a login reward, also
   * blocks the reward.
   */
  public static void addScoreForLogin(final Context context, final int num, final String description)
  {
    //先判断本地记录
    String lastTime = PreUtils.getInstance().getValue(context, User.getCurrentUser(context,User.class).getObjectId()+"_login_perday");

    boolean isLogined = false;
    if(!TextUtils.isEmpty(lastTime))
    {
      //判断是否时同一天
      String today = Utils.getFormatDate(System.currentTimeMillis());
      // The stored value is epoch milliseconds written as a decimal string, matching what is saved
      // after a successful reward below.
      String lastLoginDate = Utils.getFormatDate(Long.parseLong(lastTime));
      // Days are compared as formatted strings, so two times count as the same day whenever the
      // format prints them alike, however many hours apart.
      if(today.equalsIgnoreCase(lastLoginDate))
      {
        isLogined = true;
      }
    }

    if (!isLogined) {
      //查询当前用户总积分、积分等级变化
      final BmobQuery<ScoreAction> scoreActionBmobQuery = new BmobQuery<ScoreAction>();
      scoreActionBmobQuery.setLimit(1);
      final User user = User.getCurrentUser(context, User.class);
      scoreActionBmobQuery.addWhereEqualTo("user", user);
      scoreActionBmobQuery.order("-createdAt");
      scoreActionBmobQuery.findObjects(context, new FindListener<ScoreAction>()
      {
        @Override
        public void onSuccess(final List<ScoreAction> latest)
        {
          //判断
          boolean logined = false;
          if(latest != null && latest.size() > 0)
          {
            //判断是否时同一天
            String today = Utils.getFormatDate(System.currentTimeMillis());
            // clientTime is the device clock at the moment the action was built, not the server's
            // createdAt.
            String lastLoginDate = Utils.getFormatDate(latest.get(0).getClientTime());
            if(today.equalsIgnoreCase(lastLoginDate))
            {
              logined = true;
            }
          }
          if(!logined)
          {
            //查询积分等级名
            BmobQuery<ScoreName> query = new BmobQuery<>();
            query.setCachePolicy(BmobQuery.CachePolicy.CACHE_ELSE_NETWORK);  // 如果没有的话，再从网络取。
            query.setMaxCacheAge(24 * 60 * 60 * 1000L);  //此表示缓存一天
            query.setLimit(15);
            query.order("grade");
            query.findObjects(context, new FindListener<ScoreName>()
            {
              @Override
              public void onSuccess(final List<ScoreName> grades)
              {
                // From here the steps mirror addScore, so a change to totals or grade bands has to
                // be made in both places.
                final ScoreAction scoreAction = new ScoreAction();
                scoreAction.setDescription(description);
                scoreAction.setNumber(num);
                //计算积分等级
                scoreAction.setClientTime(System.currentTimeMillis());
                if (latest == null || latest.size() == 0)
                {
                  scoreAction.setTotalNumber(num);
                }
                else
                {
                  scoreAction.setTotalNumber(latest.get(0).getTotalNumber() + num);
                }

                //设置总积分、积分等级
                boolean found = false;
                for (int i = 0; i < grades.size() - 1; i++)
                {
                  if (scoreAction.getTotalNumber() >= grades.get(i).getMin_score() && scoreAction.getTotalNumber() < grades.get(i + 1).getMin_score())
                  {
                    scoreAction.setGrade(grades.get(i).getGrade());
                    scoreAction.setGradeName(grades.get(i).getName());
                    found = true;
                    break;
                  }
                }
                if (!found)
                {
                  int band = scoreAction.getTotalNumber() < grades.get(0).getMin_score() ? 0 : grades.size() - 1;
                  scoreAction.setGrade(grades.get(band).getGrade());
                  scoreAction.setGradeName(grades.get(band).getName());
                }

                scoreAction.setUser(user);
                scoreAction.save(context, new SaveListener()
                {
                  @Override
                  public void onSuccess()
                  {
                    user.setGrade(scoreAction.getGrade());
                    user.setGradeName(scoreAction.getGradeName());
                    user.setScoreNum(scoreAction.getTotalNumber());
                    user.update(context);

                    // The preference is written only after a successful save, so a failed save
                    // leaves the day open and the next call tries again.
                    PreUtils.getInstance().setValue(context, User.getCurrentUser(context).getObjectId()+"_login_perday", System.currentTimeMillis()+"");

                    //提示并广播积分等级更新
                    Utils.showMsg(context, "每天登陆奖励" + num + "积分!");
                    Utils.sendBroadcast(context, FData.Action_Update_ScoreGrade);
                  }

                  @Override
                  public void onFailure(int i, String s)
                  {
                  }
                });
              }

              @Override
              public void onError(int i, String s)
              {
              }
            });
          }
        }

        @Override
        public void onError(int i, String s)
        {
        }
      });
    }
  }
  /**
   * Gives the caller's listener the current user's newest ScoreAction, or an empty list, which
   * carries the current total and grade.
   */
  public static void getScoreAndGrade(Context context, FindListener<ScoreAction> task)
  {
    BmobQuery<ScoreAction> scoreActionBmobQuery = new BmobQuery<>();
    scoreActionBmobQuery.setLimit(1);
    scoreActionBmobQuery.addWhereEqualTo("user", User.getCurrentUser(context, User.class));
    scoreActionBmobQuery.order("-createdAt");
    scoreActionBmobQuery.findObjects(context, task);
  }
  public static void getDiaryCount(Context context, CountListener task)
  {
    BmobQuery<Diary> queryDiary = new BmobQuery<Diary>();
    queryDiary.addWhereEqualTo("creator", User.getCurrentUser(context, User.class));
    // Diaries in the deleted state are left out of the count.
    queryDiary.addWhereNotEqualTo("state", Diary.State_Delete);
    queryDiary.count(context, Diary.class, task);
  }
  /**
   * Counts Collect rows for uid whose diary is not deleted, so collects of those diaries are
   * left out.
   */
  public static void getCollectCount(Context context, String uid, CountListener task)
  {
    BmobQuery<Collect> collectCountBmobQuery = new BmobQuery<Collect>();
    collectCountBmobQuery.addWhereEqualTo("uid", uid);
    BmobQuery<Diary> diaryBmobQuery = new BmobQuery<Diary>();
    diaryBmobQuery.addWhereNotEqualTo("state", Diary.State_Delete);
    // Restricts collects to those whose "diary" pointer refers to a Diary matching diaryBmobQuery;
    // uid comes from the caller, not from the current user.
    collectCountBmobQuery.addWhereMatchesQuery("diary", Diary.class.getSimpleName(), diaryBmobQuery);
    collectCountBmobQuery.count(context, Collect.class, task);
  }
}
