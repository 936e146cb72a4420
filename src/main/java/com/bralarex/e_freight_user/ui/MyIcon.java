/*
 * A view that draws one bitmap horizontally centred, with its bottom edge at the view's vertical
 * middle; the bitmap and coordinates are static, so every instance shares them.
 */
package com.bralarex.e_freight_user.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.View;

import com.bralarex.e_freight_userr.R;

public class MyIcon extends View {
	public static Bitmap mBitmap; // 图标
	public static int w; // 图标坐标
	public static int h; // 图标坐标

	public MyIcon(Context context) {
		super(context);
		mBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.locate); // 导入图标

	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		w = this.getWidth() / 2 - mBitmap.getWidth() / 2; // 图标横坐标
		// For a 400-pixel-high view and a 50-pixel icon, h = 200 - 50 = 150.
		h = this.getHeight() / 2 - mBitmap.getHeight(); // 图标纵坐标
		canvas.drawBitmap(mBitmap, w, h, null); // 绘制图标
	}
}
