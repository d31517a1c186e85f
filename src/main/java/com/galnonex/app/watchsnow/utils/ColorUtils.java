/*
 * Sorts an air-quality index into one of six bands, each with a display colour, a text label and a
 * drawable. All three static methods run the same threshold chain over Grade_1 to Grade_5, so they
 * agree on a band only because they share these constants. Each bound is inclusive, and any value
 * above Grade_5 falls into the last band.
 */
package com.galnonex.app.watchsnow.utils;

import com.galnonex.app.fognotes.R;

public class ColorUtils {
	  public static final int Green  = 0xff00e400;
	  public static final int Yellow = 0xffffff00;
	  public static final int Orange = 0xffff7e00;
	  public static final int Red    = 0xffff0000;
	  public static final int Purple = 0xff99004c;
	  public static final int Brown  = 0xff7e0023;
	  /**
	   * Inclusive upper bounds of the first five bands. A value of 50 is still band one and 51
	   * starts band two. Zero and negative numbers also land in band one.
	   */
	  public static final int Grade_1  = 50;
	  public static final int Grade_2  = 100;
	  public static final int Grade_3  = 150;
	  public static final int Grade_4  = 200;
	  public static final int Grade_5  = 300;
		
	  /**
	   * Holds a band colour and its label, filled in by getPollution; a fresh instance is built on
	   * every call.
	   */
	  public static class Pollution {
		  public int color;
		  public String pollution;
	  }
	  public static final Pollution getPollution(int number){
		  Pollution info = new Pollution();
			// 0-50, 51-100, 101-150, 151-200, 201-300,301-500
			// 优、良、轻度污染、中度污染、重度污染、严重污染
			if (number <= Grade_1) {
				info.color = Green;
				info.pollution = "优";
			} else if (number <= Grade_2) {
				info.color = Yellow;
				info.pollution = "良";
			} else if (number <= Grade_3) {
				info.color = Orange;
				info.pollution = "轻度污染";
			} else if (number <= Grade_4) {
				info.color = Red;
				info.pollution = "中度污染";
			} else if (number <= Grade_5) {
				info.color = Purple;
				info.pollution = "重度污染";
			} else {
				info.color = Brown;
				info.pollution = "严重污染";
			}
			return info;
	  }
	  /**
	   * Gives the same colour getPollution would. For example, 120 is above 100 but not above 150,
	   * so the result is Orange.
	   */
	  public static final int getColor(int number) {
		  Pollution info = new Pollution();
		  // 0-50, 51-100, 101-150, 151-200, 201-300,301-500
		  // 优、良、轻度污染、中度污染、重度污染、严重污染
		  if (number <= Grade_1) {
			  info.color = Green;
		  } else if (number <= Grade_2) {
			  info.color = Yellow;
		  } else if (number <= Grade_3) {
			  info.color = Orange;
		  } else if (number <= Grade_4) {
			  info.color = Red;
		  } else if (number <= Grade_5) {
			  info.color = Purple;
		  } else {
			  info.color = Brown;
		  }
		  return info.color;
	  }
	  /**
	   * Returns a drawable resource id instead of a colour. There is no upper cap, so 301 and 5000
	   * both get the last image.
	   */
	  public static final int getPollutionPic(int number){
		  int pic;
			if (number <= Grade_1) {
				pic = R.drawable.k_1_you;
			} else if (number <= Grade_2) {
				pic = R.drawable.k_2_liang;
			} else if (number <= Grade_3) {
				pic = R.drawable.k_3_qing;
			} else if (number <= Grade_4) {
				pic = R.drawable.k_4_zhong;
			} else if (number <= Grade_5) {
				pic = R.drawable.k_5_zhongdu;
			} else {
				pic = R.drawable.k_6_yan;
			}
			return pic;
	  }
	  
}
