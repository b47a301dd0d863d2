/*
 * Loads a remote image into an ImageView with Glide and fades it in. For views whose class is
 * exactly YLImageView or YLImageButton, it then resets the view's height from its measured width
 * and ratio just before the next draw. It also reads a display size from the file name of asset
 * URLs recognised by YLUri, and wraps image alpha get and set across API levels.
 */
package li.yapp.sdk.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import java.util.List;

import li.yapp.sdk.module.GlideApp;
import li.yapp.sdk.view.YLImageButton;
import li.yapp.sdk.view.YLImageView;

public class YLImageUtil
{
	private static final String TAG = "YLImageUtil";

	@Deprecated
	public static void setImageWithUri(final Activity activity, final ImageView view, String url)
	{
		// A null or empty URL returns at once and leaves any current drawable in place.
		if (url == null || url.equals("")) return;
		// Clearing first keeps the previous image from showing while the new bitmap loads.
		view.setImageDrawable(null);
		// Glide is bound to the activity, so the request follows that activity's lifecycle, and
		// the bitmap is delivered on the main thread in onResourceReady.
		GlideApp
			.with(activity)
			.asBitmap()
			.load(url)
			.into(new SimpleTarget<Bitmap>()
			{
				@Override
				public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition)
				{
					// Bitmap読み込み完了
					view.setImageBitmap(resource);
					// Fades from fully transparent to opaque over 300 ms each time a bitmap
					// arrives.
					AlphaAnimation aa = new AlphaAnimation(0f, 1f);
					aa.setDuration(300);
					view.startAnimation(aa);
				}
			});
		// ----------------------------------------------------------------------
		// 比率が設定されている場合、描画前に幅から高さを計算してレイアウトに反映する
		// ----------------------------------------------------------------------
		// This is an exact class match, so subclasses of YLImageView or YLImageButton get no
		// height listener.
		if (view.getClass().equals(YLImageView.class))
		{
			final YLImageView imageView = (YLImageView) view;
			ViewTreeObserver viewTreeObserver = imageView.getViewTreeObserver();
			// The listener removes itself on the first draw. Returning true lets the draw proceed.
			viewTreeObserver.addOnPreDrawListener(
				new ViewTreeObserver.OnPreDrawListener()
				{
					@Override
					public boolean onPreDraw()
					{
						imageView.getViewTreeObserver().removeOnPreDrawListener(this);
						// With a ratio of 0 the height is left alone.
						if (imageView.getRatio() != 0f)
						{
							int width = imageView.getMeasuredWidth();
							// Height is width times ratio, rounded: width 300 and ratio 0.5 give
							// 150.
							int height = Math.round(width * imageView.getRatio());

							// Only a changed height is written back, since setLayoutParams
							// requests another layout pass.
							if (height != imageView.getMeasuredHeight())
							{
								ViewGroup.LayoutParams lp = imageView.getLayoutParams();
								lp.height = height;
								imageView.setLayoutParams(lp);
							}
						}
						return true;
					}

				});
		}
		else if (view.getClass().equals(YLImageButton.class))
		{
			final YLImageButton imageView = (YLImageButton) view;
			ViewTreeObserver viewTreeObserver = imageView.getViewTreeObserver();
			viewTreeObserver.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
			{
				@Override
				public boolean onPreDraw()
				{
					imageView.getViewTreeObserver().removeOnPreDrawListener(this);
					if (imageView.getRatio() != 0f)
					{
						int width = imageView.getMeasuredWidth();
						int height = Math.round(width * imageView.getRatio());
						// Unlike the YLImageView branch, this writes the height even when it
						// already equals the measured height.
						ViewGroup.LayoutParams lp = imageView.getLayoutParams();
						lp.height = height;
						imageView.setLayoutParams(lp);
					}
					return true;
				}
			});
		}
	}

	/**
	 * Plain width and height pair; the constructor always replaces the -1 defaults.
	 */
	public static class Size
	{
		private int width = -1;
		private int height = -1;

		public Size(int width, int height)
		{
			this.width = width;
			this.height = height;
		}

		public int getWidth()
		{
			return width;
		}

		public int getHeight()
		{
			return height;
		}

		public boolean isEmpty()
		{
			// Zero or negative in either dimension counts as empty.
			if (width <= 0 || height <= 0) return true;
			return false;
		}
	}

	/**
	 * Returns null for a null URL, for any URL that YLUri.isYappliAsset rejects, and when the last
	 * path segment does not split into exactly 8 dot-separated parts.
	 */
	public static Size parseImageUrlToSize(Context context, String url)
	{
		if (url == null) return null;
		YLUri uri = new YLUri(context, url);
		if (uri.isYappliAsset())
		{
			List<String> param = uri.getHttpUrl().pathSegments();
			String lastSegments = param.get(param.size() - 1);
			String[] splitSegments = lastSegments.split("\\.");
			if (splitSegments.length == 8)
			{
				// Parts 3 and 4 are the source width and height, and part 5 is the target width; a
				// non-numeric part throws NumberFormatException.
				int sourceWidth = Integer.parseInt(splitSegments[3]);
				int sourceHeight = Integer.parseInt(splitSegments[4]);
				int width = Integer.parseInt(splitSegments[5]);
				// Height keeps the source aspect ratio through integer division, which truncates:
				// source 800x600 with width 400 gives 300, and source 1000x333 with width 100
				// gives 33.
				int height = (sourceHeight * width) / sourceWidth;
				return new Size(width, height);
			}
		}
		return null;
	}

	public static void setImageAlpha(ImageView imageView, int alpha)
	{
		// ImageView.setImageAlpha does not exist below API 16, so the older setAlpha(int) is
		// called there instead.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
		{
			imageView.setAlpha(alpha);
		}
		else
		{
			imageView.setImageAlpha(alpha);
		}
	}

	public static int getImageAlpha(ImageView imageView)
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
		{
			// View alpha is a float from 0 to 1, scaled and truncated to 0–255: 0.5 gives 127.
			return (int) (imageView.getAlpha() * 255);
		}
		else
		{
			return imageView.getImageAlpha();
		}
	}
}
