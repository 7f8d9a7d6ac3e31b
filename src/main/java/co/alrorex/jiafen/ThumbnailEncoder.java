package co.alrorex.jiafen;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/**
 * Encodes WeChat thumbnails as JPEG at the quality WechatUtils.compressImage measures with, so a
 * thumb it has shrunk to the size limit stays within it.
 */
public final class ThumbnailEncoder {

	public static byte[] encode(Bitmap bitmap, boolean recycle) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 85, output);

		if (recycle) {
			bitmap.recycle();
		}
		return output.toByteArray();
	}
}
