/*
 * Wraps the library-wide ImageLoader singleton. getInstance creates this manager once, and its
 * constructor performs the one global init with default options and disc-cache settings. Every
 * display method builds a new DisplayImageOptions and hands it, with the URL and view, to
 * ImageLoader.getInstance(). The placeholder drawables and corner rounding differ by method. The
 * cache accessors and clear methods act on that same global loader. No display method can be
 * reached before getInstance has run the init, since they are instance methods.
 */
package com.galnonex.app.watchsnow.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.galnonex.app.fognotes.R;
import com.galnonex.app.watchsnow.proxy.FixWidthProcessor;
import com.nostra13.universalimageloader.cache.disc.DiscCacheAware;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.MemoryCacheAware;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

public class ImgLoaderMgr {

	public final static String PIC_SUFFIX = ".png";

	/**
	 * Runs only once, from getInstance. Images written to the disc cache are limited to the
	 * screen's width and height and re-encoded as PNG at quality 90. Files are named by an MD5 of
	 * the URL. The LIFO queue loads the most recently requested image first, which favours views
	 * currently on screen over ones scrolled past.
	 */
	private ImgLoaderMgr(Context context) {
		DisplayImageOptions opts = new DisplayImageOptions.Builder()
				.cacheInMemory(true) // 设置下载的图片是否缓存在内存中
				.cacheOnDisc(true) // 设置下载的图片是否缓存在SD卡中
				.imageScaleType(ImageScaleType.EXACTLY) // 设置图片以如何的编码方式显示
				.build(); // 构建完成

		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				context)
				.defaultDisplayImageOptions(opts)
				.discCacheExtraOptions(
						context.getResources().getDisplayMetrics().widthPixels,
						context.getResources().getDisplayMetrics().heightPixels,
						Bitmap.CompressFormat.PNG, 90, null)
				.discCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.build();
		// Initialize ImageLoader with configuration
		ImageLoader.getInstance().init(config);
	}

	/**
	 * Created lazily by getInstance and kept for the life of the process.
	 */
	private static ImgLoaderMgr loader = null;
	/**
	 * Codes for the type argument of display(context, iv, url, width, height, type). Only
	 * TYPE_ROUND_ANGLE and TYPE_SCALE have their own branch in createOpts.
	 */
	public final static int TYPE_CLIP = 1;
	public final static int TYPE_SCALE = 2;
	public final static int TYPE_TOTAL = 3;
	public final static int TYPE_ROUND_ANGLE = 4;

	/**
	 * Double-checked creation under the class lock. Only the context from the first call reaches
	 * the constructor; contexts passed later are ignored.
	 */
	public static ImgLoaderMgr getInstance(Context context) {
		if (null == loader) {
			synchronized (ImgLoaderMgr.class) {
				if (null == loader) {
					loader = new ImgLoaderMgr(context);
				}
			}
		}
		return loader;
	}

	@SuppressWarnings("deprecation")
	private DisplayImageOptions createOpts(int type, int width,
			int height) {
		DisplayImageOptions opts = null;
		switch (type) {
		// 圆角，宽度参数作为圆角半径
		case TYPE_ROUND_ANGLE:
			// The width argument is reused as the corner radius. A width of 0 or less gives a
			// radius of 8, while a width of 12 gives 12.
			int angle = width <= 0 ? 8 : width;
				opts = new DisplayImageOptions.Builder()
						.showStubImage(R.drawable.img_loading)
						.showImageForEmptyUri(R.drawable.img_loading_error)
						.showImageOnFail(R.drawable.img_loading_error)
						.imageScaleType(ImageScaleType.EXACTLY)
						.cacheInMemory(true).cacheOnDisc(true)
						.displayer(new RoundedBitmapDisplayer(angle)).build();
			break;
		// IN_SAMPLE_POWER_OF_2 lets the library decode at a reduced size by powers of two instead
		// of scaling exactly. This uses less memory for large images.
		case TYPE_SCALE:
			opts = new DisplayImageOptions.Builder()
					.showStubImage(R.drawable.img_loading)
					.showImageForEmptyUri(R.drawable.img_loading_error)
					.showImageOnFail(R.drawable.img_loading_error)
					.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
					.cacheInMemory(true).cacheOnDisc(true).build();
			break;
		// TYPE_CLIP, TYPE_TOTAL and any unknown code all get this plain, exactly scaled option set
		// with loading and error placeholders.
		default:
			opts = new DisplayImageOptions.Builder()
					.showStubImage(R.drawable.img_loading)
					.showImageForEmptyUri(R.drawable.img_loading_error)
					.showImageOnFail(R.drawable.img_loading_error)
					.imageScaleType(ImageScaleType.EXACTLY).cacheInMemory(true)
					.cacheOnDisc(true).build();
			break;
		}
		return opts;
	}

	/**
	 * Options are rebuilt on each call from type and width. Width matters only when type is
	 * TYPE_ROUND_ANGLE.
	 */
	public void display(Context context, ImageView iv, String url, int width,
			int height, int type) {
		ImageLoader.getInstance().displayImage(url, iv,
				createOpts(type, width, height));
	}

	/**
	 * 加载大图，按屏幕宽度处理后显示
	 */
	public void displayBig(Context context, ImageView iv, String url,
			ImageLoadingListener listener) {
		// Unlike the other loaders, the stub, empty and failure cases all show img_loading rather
		// than the error image. The post-processor receives the current screen width in pixels.
		DisplayImageOptions opts = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.img_loading)
				.showImageForEmptyUri(R.drawable.img_loading)
				.showImageOnFail(R.drawable.img_loading)
				.imageScaleType(ImageScaleType.EXACTLY).cacheInMemory(true)
				.cacheOnDisc(true)
				.postProcessor(
						new FixWidthProcessor(context.getResources()
								.getDisplayMetrics().widthPixels)).build();
		ImageLoader.getInstance().displayImage(url, iv, opts, listener);
	}

	/**
	 * The portrait variants show default_portrait for the stub, empty and failure cases. radius is
	 * the corner radius passed to RoundedBitmapDisplayer.
	 */
	public void displayPersonIcon(Context context, ImageView iv, String url,
			int radius, ImageLoadingListener listener) {
		DisplayImageOptions opts = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.default_portrait)
				.showImageForEmptyUri(R.drawable.default_portrait)
				.showImageOnFail(R.drawable.default_portrait)
				.imageScaleType(ImageScaleType.EXACTLY)
				.cacheInMemory(true).cacheOnDisc(true)
				.displayer(new RoundedBitmapDisplayer(radius)).build();
		ImageLoader.getInstance().displayImage(url, iv, opts, listener);
	}

	/**
	 * The radius goes straight to RoundedBitmapDisplayer. Unlike createOpts, a radius of 0 or less
	 * gets no default of 8.
	 */
	public void display(Context context, ImageView iv, String url, int radius,
			ImageLoadingListener listener) {
		DisplayImageOptions opts = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.img_loading)
				.showImageForEmptyUri(R.drawable.img_loading_error)
				.showImageOnFail(R.drawable.img_loading_error)
				.imageScaleType(ImageScaleType.EXACTLY)
				.cacheInMemory(true).cacheOnDisc(true)
				.displayer(new RoundedBitmapDisplayer(radius)).build();
		ImageLoader.getInstance().displayImage(url, iv, opts, listener);
	}

	public void displayPersonIcon(Context context, ImageView iv, String url,
			int radius) {
		DisplayImageOptions opts = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.default_portrait)
				.showImageForEmptyUri(R.drawable.default_portrait)
				.showImageOnFail(R.drawable.default_portrait)
				.imageScaleType(ImageScaleType.EXACTLY)
				.cacheInMemory(true).cacheOnDisc(true)
				.displayer(new RoundedBitmapDisplayer(radius)).build();
		ImageLoader.getInstance().displayImage(url, iv, opts);
	}

	/**
	 * Same portrait placeholders as the other overloads but no rounding displayer, so the image
	 * keeps its square corners.
	 */
	public void displayPersonIcon(Context context, ImageView iv, String url) {
		DisplayImageOptions opts = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.default_portrait)
				.showImageForEmptyUri(R.drawable.default_portrait)
				.showImageOnFail(R.drawable.default_portrait)
				.imageScaleType(ImageScaleType.EXACTLY)
				.cacheInMemory(true).cacheOnDisc(true).build();
		ImageLoader.getInstance().displayImage(url, iv, opts);
	}

	/**
	 * Sets no stub, empty or failure drawables, only caching and exact scaling.
	 */
	public void displayPNG(Context context, ImageView iv, String url) {
		DisplayImageOptions opts = new DisplayImageOptions.Builder().cacheOnDisc(true)
				.cacheInMemory(true)
				.imageScaleType(ImageScaleType.EXACTLY).build();
		ImageLoader.getInstance().displayImage(url, iv, opts);
	}

	/**
	 * Returns the global loader's caches, shared with every other user of ImageLoader in the
	 * process.
	 */
	public DiscCacheAware getDiscCache() {
		return ImageLoader.getInstance().getDiscCache();
	}

	public MemoryCacheAware<String, Bitmap> getMemoryCache() {
		return ImageLoader.getInstance().getMemoryCache();
	}

	/**
	 * Empties only the disc cache. Bitmaps already in memory stay until clearMemory is called.
	 */
	public void clear() {
		ImageLoader.getInstance().clearDiscCache();
	}
	
	public void clearMemory(){
		ImageLoader.getInstance().clearMemoryCache();
	}
}
