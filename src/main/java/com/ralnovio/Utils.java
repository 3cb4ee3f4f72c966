package com.ralnovio;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.TypedValue;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Small helpers shared by the screens: density conversion and rescaling of downloaded images.
 */
public class Utils {

	/**
	 * Converts a size in density-independent pixels to whole pixels for the display of the given
	 * context.
	 */
	public static int dipToPixels(Context context, float dipValue) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue,
				context.getResources().getDisplayMetrics());
	}

	/**
	 * Scales the image stored at path by scaleFactor in both directions and writes it back to the
	 * same file as PNG, so transparency is kept. A file that cannot be decoded (not an image, or an
	 * error page) is left untouched; only a failed write throws.
	 */
	public static void resizeImageFile(String path, float scaleFactor) throws IOException {
		Bitmap original = BitmapFactory.decodeFile(path);
		if (original == null) {
			return;
		}

		int width = Math.max(1, Math.round(original.getWidth() * scaleFactor));
		int height = Math.max(1, Math.round(original.getHeight() * scaleFactor));
		Bitmap scaled = Bitmap.createScaledBitmap(original, width, height, true);

		FileOutputStream out = new FileOutputStream(path);
		try {
			scaled.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}

		if (scaled != original) {
			scaled.recycle();
		}
		original.recycle();
	}
}
