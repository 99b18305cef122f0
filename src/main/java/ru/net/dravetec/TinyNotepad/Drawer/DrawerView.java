/*
 * Finger-painting view backed by an off-screen bitmap. Touches build a smoothed path, which is
 * drawn into the bitmap on release, or on every move while erasing; onDraw shows the bitmap plus
 * the pending stroke. load only records a path, and the bitmap is read from it, scaled to the
 * view, on each size change. save picks the target path and writeBitmap writes the drawing cache
 * there, clearing the modified flag on success.
 */
package ru.net.dravetec.TinyNotepad.Drawer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import ru.net.dravetec.TinyNotepad.Settings.AppSettings;
import ru.net.dravetec.TinyNotepad.Utils.BitmapScaler;
import ru.net.dravetec.TinyNotepad.Utils.FileUtils;
import ru.net.dravetec.TinyNotepad.Utils.UiHelper;
import ru.net.dravetec.tinynotepad.R;

public class DrawerView extends View {

	private static final String TAG = DrawerView.class.getSimpleName();
	private final Context context;

	private Canvas canvas = null;
	private Bitmap bitmap = null;
	private Path path;
	private Paint bitmapPaint;
	private Paint paint;

	/**
	 * Holds the width of whichever mode is inactive; setEraseMode swaps it with the paint's
	 * current width.
	 */
	private float normalWidth = 3;
	private float eraserWidth = 12;
	/**
	 * While erasing, holds the brush colour so it can be restored when erase mode ends.
	 */
	private int drawColor = Color.parseColor("#141455");

	private boolean eraseMode = false;
	private boolean modified = false;

	private String fileName = null;
	
	/**
	 * Last accepted touch point, used as the control point of the next quadratic segment.
	 */
	private float lastX, lastY;

	public boolean save(String fileName)
	{
		// A known file keeps its name only when its folder equals the image store folder.
		// Otherwise a new store path is built from its base name, e.g. /sdcard/Pictures/cat.png
		// yields newImagePath with "cat", falling back to an unnamed path if that file exists.
		if(this.fileName!=null && !this.fileName.isEmpty())
		{
			fileName = this.fileName;
			String pathPart = this.fileName.substring(0, this.fileName.lastIndexOf(File.separator)+1);
			String storePart = AppSettings.getImageStorePath(this.context);
			if(!storePart.endsWith(File.separator)) storePart+=File.separator;
			Log.d(TAG, "PATH PART="+pathPart+" STORE PATH="+storePart);
			if(!pathPart.equals(storePart)) //Здесь надо сохранить в другой файл
			{
				String sName = this.fileName.substring(this.fileName.lastIndexOf(File.separator)+1, this.fileName.lastIndexOf('.'));
				fileName = FileUtils.newImagePath(this.context, sName);
				if(FileUtils.exists(fileName)) fileName = FileUtils.newImagePath(this.context, null);
			}
		}
		else
		{
			fileName = FileUtils.newImagePath(this.context, fileName);
			Log.d(TAG, "saveImage() fileName = "+fileName);
			if(FileUtils.exists(fileName))
				fileName = FileUtils.newImagePath(this.context, null);
		}

		return writeBitmap(fileName);
	}


	/**
	 * Записать в файл все нужные вещи из Bitmap или "канвы"
	 * @param fileName Имя файла
	 * @return true если сохранение удалось
	 */
	private boolean writeBitmap(String fileName)
	{
		setDrawingCacheEnabled(true);
		Log.d(TAG, fileName);

		File newFile=new File(fileName);
		Bitmap sbmp;
		FileOutputStream fOut = null;
		try{
			fOut = new FileOutputStream(newFile);
			Bitmap.CompressFormat cf;
			Rect boundaries=new Rect();
			// A non-empty clip gives a PNG cropped to the clip's width and height from the
			// top-left of the cache; otherwise the whole cache is written as JPEG, at quality 100
			// either way.
			if(canvas.getClipBounds(boundaries))
			{
				cf= Bitmap.CompressFormat.PNG;
				sbmp=Bitmap.createBitmap(getDrawingCache(), 0,0,boundaries.width(), boundaries.height());
			}
			else
			{
				cf= Bitmap.CompressFormat.JPEG;
				sbmp=getDrawingCache();
			}
			sbmp.compress(cf, 100, fOut);
			this.modified = false;
			fOut.close();
			this.fileName = fileName;
		} catch (Exception e) {
			e.printStackTrace();
			org.apache.commons.io.IOUtils.closeQuietly(fOut);
			UiHelper.showLongToastText(context, e.getLocalizedMessage());
			// A failed write drops the file name, so hasFile turns false.
			this.fileName = null;
		}
		if(this.fileName==null)
			UiHelper.showLongToast(this.context, R.string.toast_image_not_saved);
		else // удалить ранее созданные масштабированные изображения
			FileUtils.deleteCachedImages(this.context, this.fileName);
		destroyDrawingCache();
		return this.fileName!=null;
	}

	public boolean isModified() {
		return modified;
	}

	public boolean isEraseMode(){
		return this.eraseMode;
	}

	public boolean load(String fileName){
		if(fileName.isEmpty()) return false;
		File file = new File(fileName);
		// Only the path is stored and the pixels are read in onSizeChanged, so this must run
		// before the view is first laid out.
		if(!file.exists()) return false;
		this.fileName = fileName;
		this.modified = false;
		return true;
	}

	/**
	 * Залить канву определённым цветом
	 * @param filledColor Color int
	 */
	public void fill(int filledColor)
	{
		this.modified = true;
		Rect rect = canvas.getClipBounds();
		Paint filler = new Paint(this.paint);
			filler.setStyle(Paint.Style.FILL);
			int alpha = filler.getAlpha();
			filler.setColor(filledColor);
			// Keeps the brush alpha, so a fill at 50% opacity (alpha 127) paints the chosen colour
			// at alpha 127.
			filler.setAlpha(alpha);
			filler.setStrokeWidth(0);
		canvas.drawRect(0,0, rect.width(), rect.height(), filler);
		invalidate();
	}

	public boolean hasFile() {
		return this.fileName != null && !fileName.isEmpty();
	}

	public int getDrawAlpha() {
		return this.paint.getAlpha();
	}

	public int getDrawColor() {
		return this.paint.getColor();
	}

	public String getFileName() {
		return this.fileName;
	}

	public int getStrokeWidth() {
		return (int) paint.getStrokeWidth();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawBitmap( bitmap, 0, 0, bitmapPaint);
		if(!eraseMode) canvas.drawPath( path, paint);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Each size change builds a new bitmap, either blank or loaded from the file, so strokes
		// that exist only on the old bitmap are not carried over.
		bitmap = (this.fileName == null)
				? Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
				: BitmapScaler.loadScaledBitmap(this.fileName, w, h);
		canvas = new Canvas(bitmap);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		int TOUCH_TOLERANCE = 4;
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				path.moveTo(x, y);
				lastX = x;
				lastY = y;
				this.modified = true;
				break;

			case MotionEvent.ACTION_MOVE:
				float dx = Math.abs(x - lastX);
				float dy = Math.abs(y - lastY);
				// Moves under 4 pixels on both axes are skipped; otherwise a curve ends at the
				// midpoint. For example, last point (10,10) and new point (16,11) give
				// quadTo(10,10,13,10.5).
				if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
					path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
					lastX = x;
					lastY = y;
				}
				// Erasing writes into the bitmap on each move, because onDraw does not show the
				// pending path in erase mode.
				if (eraseMode) canvas.drawPath(path, paint);
				break;

			case MotionEvent.ACTION_UP:
				path.lineTo(x, y);
				canvas.drawPath(path, paint);
				path.reset();
				break;

			default: return false;
		}
		invalidate();
		return true;
	}

	public void setDrawAlpha(int newAlpha){
		this.paint.setAlpha(newAlpha);
	}

	public void setDrawColor(int newColor){
		// Ignored while erasing, when the paint holds transparent. setColor also overwrites alpha,
		// so the previous alpha is put back.
		if(!eraseMode) {
			int alpha = paint.getAlpha();
			this.paint.setColor(newColor);
			paint.setAlpha(alpha);
		}
	}

	public DrawerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context =  context;
		path = new Path();
		bitmapPaint = new Paint(Paint.DITHER_FLAG);
		paint = new Paint();

		paint.setColor(drawColor);
		paint.setAlpha(255);
		paint.setAntiAlias(true);
		paint.setStrokeWidth(this.normalWidth);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
	}

	public void setEraseMode(boolean eraseMode) {
		this.eraseMode = eraseMode;
		// Example: normal width 3, eraser set to 10 by the size dialog; leaving erase mode stores
		// 10 as eraserWidth and restores 3.
		if(eraseMode) {
			this.normalWidth = this.paint.getStrokeWidth();
			this.paint.setStrokeWidth(eraserWidth);
			this.drawColor = this.paint.getColor();
			paint.setXfermode(new PorterDuffXfermode(
					PorterDuff.Mode.CLEAR));
			// Setting TRANSPARENT zeroes the alpha too; leaving erase mode restores drawColor with
			// the alpha it had when stored.
			this.paint.setColor(Color.TRANSPARENT);
		}
		else
		{
			this.eraserWidth = this.paint.getStrokeWidth();
			this.paint.setStrokeWidth(this.normalWidth);
			paint.setXfermode(null);
			this.paint.setColor(this.drawColor);
		}
	}

	public void setStrokeWidth(int newStrokeWidth){
		paint.setStrokeWidth(newStrokeWidth);
	}
}
