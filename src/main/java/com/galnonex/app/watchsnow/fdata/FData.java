/*
 * Shared constants for the app: preference keys for the saved position, paging and image-ratio
 * values, diary type codes, score rewards per action, broadcast action names, sex codes and
 * third-party identifiers. Everything is public static final, so other classes read these values
 * directly and never create this class.
 */
package com.galnonex.app.watchsnow.fdata;

/**
 * 静态数据
 */
public class FData {
	/**
	 * 位置分隔符
	 */
	public static final String Value_Position_Divider = ".";

	/**
	 * 经度key
	 */
	public static final String Key_Longitude = "key_longitude";

	/**
	 * 纬度key
	 */
	public static final String Key_Latitude = "key_latitude";

	/**
	 * 地址key
	 */
	public static final String Key_Address = "key_address";
	
	/**
	 * 数字间隔
	 */
	public static final int Number_Interval = 5;
	
	/**
	 * 图片宽高比
	 */
	public static final float Modulus =0.5625f;


	/**
	 * 一页显示数量
	 */
	public static final int NUMBERS_PER_PAGE = 10;
	
	/**
	 * 选中无效type
	 */
	public static final int InValidType=-100;
	
	/**
	 * 日记类型：广告
	 */
	public static final int TypeAD=0;
	
	/**
	 * 日记类型：正常日记
	 */
	public static final int TypeDiary=1;
	
	/**
	 * 注册得分
	 */
	public static final int Score_Register=20;
	
	/**
	 * 登录得分
	 */
	public static final int Score_Login=5;
	
	/**
	 * 完善资料得分
	 */
	public static final int Score_Write_Info=30;
	
	/**
	 * 写日记得分
	 */
	public static final int Score_Write=10;
	
	/**
	 * 意见反馈得分
	 */
	public static final int Score_Feedback=10;
	
	/**
	 * 点赞得分
	 */
	public static final int Score_Praise=1;
	
	/**
	 * 评论得分
	 */
	public static final int Score_Comment=3;
	
	/**
	 * 通知程序更新缓存图标
	 */
	public static final String Action_Update_Cache_Size="com.galnonex.app.hisdiary.UPDATE_CACHE_SIZE";
	
	/**
	 * 请求更新等级
	 */
	public static final String Action_Update_ScoreGrade="com.galnonex.app.hisdiary.UPDATE_SCORE_GRADE";
	
	/**
	 * 网络状态改变
	 */
	public static final String Action_Net_Change="android.net.conn.CONNECTIVITY_CHANGE";

	
	/**
	 * 请求位置信息
	 */
	public static final String Action_Request_Location="com.galnonex.app.hisdiary.REQUEST_LOCATION";

	
	/**
	 * 返回位置信息
	 */
	public static final String Action_Response_Location="com.galnonex.app.hisdiary.RESPONSE_LOCATION";

	
	/**
	 * 收集日记数
	 */
	public static final String Action_Update_Collect_Num="com.galnonex.app.hisdiary.UPDATE_COLLECT_NUM";
	
	/**
	 * 我的日记数
	 */
	public static final String Action_Update_Diary_Num="com.galnonex.app.hisdiary.UPDATE_DIARY_NUM";
	
	/**
	 * 没有上传日记数
	 */
	public static final String Action_Update_No_Upload_Num="com.galnonex.app.hisdiary.UPDATE_NO_UPLOAD_NUM";
	
	
	/**
	 * Sex codes: 0 is female.
	 */
	public static final int Sexy_Female=0;
	
	/**
	 * 1 is male.
	 */
	public static final int Sexy_Male=1;
	
	//微网通
	public static final String w_banner_list_1="YOUR_W_BANNER_LIST_1";
	
	public static final String w_banner_list_2="YOUR_W_BANNER_LIST_2";
	
	public static final String w_banner_list_3="YOUR_W_BANNER_LIST_3";
	
	public static final String w_banner_diary_page="YOUR_W_BANNER_DIARY_PAGE";
	
	public static final String w_app_wall="YOUR_W_APP_WALL";
	
	public static final String w_id="YOUR_W_ID";
	
	public static final String w_key="YOUR_W_KEY";
	
	//易推
	public static final String b_aid="YOUR_B_AID";

	/**
	 * 截取标识
	 */
	public static final String Value_Fog_Divider="____";
	
}
