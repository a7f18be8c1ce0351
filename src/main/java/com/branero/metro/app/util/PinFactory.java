/*
 * Builds and caches map marker bitmaps. Station pins are made by tinting one slice drawable per
 * line and stacking the slices under a border overlay, and vehicle markers are rotated to a
 * bearing. A static instance set by init holds the context and two in-memory caches, so init must
 * run before getInstance or any drawing call. getPin and getVehicleBitmap look up their cache and
 * call the private builders only on a miss, and overlay does the layering for buildBitmap.
 */
package com.branero.metro.app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import com.branero.metro.interfaces.Line;
import com.branero.metroapp.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PinFactory {
	
	private static final int ANGLE_STEP = 5;

	public static PinFactory instance;	
	
	private PinFactory(){}
	
	/**
	 * Each call makes a fresh instance with empty caches, dropping any bitmaps built so far.
	 */
	public static void init(Context context){
		
		instance=new PinFactory();
		instance.mContext=context;
		instance.mBitmapMap=new HashMap<>();
		instance.mTrainBitmap=new HashMap<>();
	}
	
	public static PinFactory getInstance(){
		if (instance==null) throw new ExceptionInInitializerError("Class must be initialized");
		return instance;
	}
	
	private Context mContext;
	
	private Map<String, Bitmap> mBitmapMap;
	private Map<Integer, Bitmap> mTrainBitmap;
	
	/**
	 * Slice drawables per line count; pinIds5 holds one slice for each of five lines.
	 */
	private final int[] pinIds5					= new int[]{R.drawable.ic_pin_multi_cake_5_1,
															R.drawable.ic_pin_multi_cake_5_2,
															R.drawable.ic_pin_multi_cake_5_3,
															R.drawable.ic_pin_multi_cake_5_4,
															R.drawable.ic_pin_multi_cake_5_5};
	
	private final int[] pinIds4					= new int[]{R.drawable.ic_pin_multi_cake_4_1,
															R.drawable.ic_pin_multi_cake_4_2,
															R.drawable.ic_pin_multi_cake_4_3,
															R.drawable.ic_pin_multi_cake_4_4};
	
	private final int[] pinIds3					= new int[]{R.drawable.ic_pin_multi_cake_3_1,
															R.drawable.ic_pin_multi_cake_3_2,
															R.drawable.ic_pin_multi_cake_3_3};
	
	private final int[] pinIds2					= new int[]{R.drawable.ic_pin_multi_cake_2_1,
															R.drawable.ic_pin_multi_cake_2_2};
	
	private final int[] pinIds1					= new int[]{R.drawable.ic_pin_multi_cake_1_1};
	
	/**
	 * Indexed by line count minus one, so pinIds[2] is the three-slice set.
	 */
	private final int[][] pinIds				= new int[][]{
			pinIds1,pinIds2,pinIds3,pinIds4,pinIds5};
	
	public Bitmap getPin(List<Line> lines, boolean bookmarked){
		
		StringBuilder builder = new StringBuilder();
		
		for (Line line: lines)
			builder.append(line.getId()+",");
		
		builder.append(bookmarked?"true":"false");
		
		String key=builder.toString();
		if (!mBitmapMap.containsKey(key))
			mBitmapMap.put(key, buildBitmap(lines, bookmarked));
		
		return mBitmapMap.get(key);
	}
	
	public Bitmap getVehicleBitmap(Line line, double bearing){
		// Truncates the bearing to whole degrees and wraps it at 360, so 372.8 gives 12; the cache
		// is keyed by this angle alone.
		int angle = (int)(bearing/ANGLE_STEP*ANGLE_STEP)%360;
		if (!mTrainBitmap.containsKey(angle))
			mTrainBitmap.put(angle, buildVehicleBitmap(line, angle));
		
		return mTrainBitmap.get(angle);
	}
	
	private Bitmap buildBitmap(List<Line> lines, boolean bookmarked){
		
		// Needs one to five lines; any other count falls outside pinIds.
		int[] pins = pinIds[lines.size()-1];
		
		Bitmap result = null;
		for (int i=0; i<pins.length;i++){
			
			// Decoded resources are immutable, so each slice is copied to a mutable ARGB_8888
			// bitmap before a Canvas can draw on it.
			Bitmap colored = BitmapFactory.decodeResource(mContext.getResources(), 
					pins[i]).copy(Bitmap.Config.ARGB_8888, true);
			
			Canvas canvas = new Canvas(colored);
			Paint paint = new Paint();
			paint.setColor(Color.parseColor(lines.get(i).getHtmlColor()));
			// MULTIPLY tints the slice with the line colour while keeping its shading and alpha.
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
			canvas.drawPaint(paint);
			
			// Each later slice becomes the bottom layer, with the stack built so far drawn over
			// it.
			if (i==0) result=colored;
			else result = overlay(colored, result);
		}
		
		Bitmap coloredBorders = BitmapFactory.decodeResource(mContext.getResources(),
				bookmarked? R.drawable.ic_pin_multi_overlay_bookmark:R.drawable.ic_pin_multi_overlay).copy(Bitmap.Config.ARGB_8888, true);
		
		// The border goes last so it sits above every slice.
		result = overlay(result, coloredBorders);	
		
		return result;	
	}
	
	/**
	 * The output takes the size and config of bmp1; bmp2 is drawn at the top-left and clipped to
	 * those bounds.
	 */
	public static Bitmap overlay(Bitmap bmp1, Bitmap bmp2) {
	   Bitmap bmOverlay = Bitmap.createBitmap(bmp1.getWidth(), bmp1.getHeight(), bmp1.getConfig());
	   Canvas canvas = new Canvas(bmOverlay);
	   canvas.drawBitmap(bmp1, new Matrix(), null);
	   canvas.drawBitmap(bmp2, 0,0, null);
	   
	   return bmOverlay;
	}
	
	private Bitmap buildVehicleBitmap(Line line, int angle){
		
		Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), 
				R.drawable.ic_train_marker).copy(Bitmap.Config.ARGB_8888, true);	
		
		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		
	    // Rotating with a matrix gives a bitmap sized to the rotated bounds, so it grows at angles
	    // that are not multiples of 90; true turns on filtering.
	    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		
		
		return bitmap;
	}
}
