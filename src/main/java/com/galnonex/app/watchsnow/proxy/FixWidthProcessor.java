/*
 * Rescales a bitmap so its width equals the width given to the constructor, scaling height by the
 * same factor to keep the aspect ratio; null or zero-sized bitmaps come back unchanged.
 */
package com.galnonex.app.watchsnow.proxy;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.nostra13.universalimageloader.core.process.BitmapProcessor;

/**
 * 修改图片宽度尺寸
 */
public class FixWidthProcessor implements BitmapProcessor
{
  private int width;

  public FixWidthProcessor(int w)
  {
    width = w;
  }

  @Override
  public Bitmap process(Bitmap bm)
  {
    //缩放图片
    if (bm != null)
    {
      int w = bm.getWidth();
      int h = bm.getHeight();

      if (w > 0 && h > 0)
      {
        // The 1.0f avoids integer division; e.g. width 100 on a 200x400 bitmap gives 0.5 and a
        // 100x200 result.
        float scaleWidth = width * 1.0f / w;
        // 取得想要缩放的matrix参数
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleWidth);
        //缩放图片
        bm = Bitmap.createBitmap(bm, 0, 0, w, h, matrix, false);
      }
    }
    return bm;
  }
}
