/*
 * Draws a pool table with sixteen balls that the user can drag by touch and send home with a
 * double tap. On the first draw it measures the tab content area, loads the table and ball images
 * chosen by a preference, and scales them to fit that area. It then lines the balls up in the side
 * margins. Touch events go through a GestureDetector whose listener picks a ball, moves it while
 * the finger scrolls, or starts a background animation back to its start. Every draw after the
 * first reloads images only when the preference has changed.
 */
package com.qualevel.android.activity.tools;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Build;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.qualevel.android.R;
import com.qualevel.android.activity.MainActivity;
import com.qualevel.android.tools.Tools;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class DrawView extends View {
	
	private static final String TAG = DrawView.class.getName();
	
	private Bitmap poolTableResize;
	private Bitmap whiteResize;
	private Bitmap blackResize;
	private Bitmap redResize;
	private Bitmap yellowResize;
	private GestureDetector gestureDetector;
	/**
	 * Filled only on the first draw, with each slot holding the Ball whose index equals the slot
	 * number; onScroll relies on this to address colorballs[balID].
	 */
	private Ball[] colorballs = new Ball[16];
	
	/**
	 * Index of the ball being dragged, or -1 when none; onDown sets it and onScroll reads it and
	 * may set it.
	 */
	private int balID = 0;
	private int canvasWidth;
	private int canvasHeight;
	private int widthOffset;
	private int realImageBallSize;
	private int bgColor;
	/**
	 * Table choice currently loaded. It starts at 0, which differs from the preference default of
	 * 1, so the first setResizedPoolTable call always loads bitmaps.
	 */
	private int currentImgIdx;
	/**
	 * Percentage by which the source image exceeds the canvas, on the tighter axis. Sizes are
	 * scaled as size*100/ratio; for example a 2000x1000 table on a 1000x800 canvas gives ratios
	 * 125 and 200, ratio 200, and a 1000x500 result.
	 */
	private float ratio;
	
	private MainActivity mainActivity;
	
	public DrawView(MainActivity mainActivity) {
		super(mainActivity);
		this.mainActivity = mainActivity;		
		setFocusable(true);
	    gestureDetector = new GestureDetector(mainActivity, new GestureListener());
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		prepareCanvas(canvas);
	}
	
	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
	    if (visibility == View.VISIBLE) {
	        invalidate();
	    }
	}
	
	/**
	 * Scales the table to fit the canvas and scales the balls by the same ratio, so the balls keep
	 * their size relative to the table. Each result is copied to a mutable ARGB_8888 bitmap, and
	 * the ball sources are recycled. Any error, including OutOfMemoryError, is only logged, which
	 * leaves the previous resized fields in place. The ratio recomputed here from the decoded
	 * table replaces the one set in setResizedPoolTable.
	 */
	private void prepareResizedImages(Bitmap poolTable, Bitmap white, Bitmap black, Bitmap red, Bitmap yellow, int wWidth, int wHeight) {
		
		int oHeight = 0;
		int oWidth = 0;
		float heightRatio;
		float widthRatio;
		
		try {	
			
			oHeight = poolTable.getHeight();
			oWidth = poolTable.getWidth();
			heightRatio = ((oHeight*100.0f)/wHeight);
			widthRatio = ((oWidth*100.0f)/wWidth);
			// Taking the larger ratio makes both dimensions fit and keeps the aspect ratio.
			ratio = Math.max(heightRatio, widthRatio);
			oHeight = (int) ((oHeight*100.0f)/ratio);
			oWidth = (int) ((oWidth*100.0f)/ratio);
			poolTableResize = Bitmap.createScaledBitmap(poolTable, oWidth, oHeight, true);
			poolTableResize = poolTableResize.copy(Bitmap.Config.ARGB_8888, true);
			
			oHeight = white.getHeight();
			oWidth = white.getWidth();
			// White's dimensions are used for all four colours, so every ball ends up the same
			// size.
			oHeight = (int) ((oHeight*100.0f)/ratio);
			oWidth = (int) ((oWidth*100.0f)/ratio);
			whiteResize = Bitmap.createScaledBitmap(white, oWidth, oHeight, true);
			whiteResize = whiteResize.copy(Bitmap.Config.ARGB_8888, true);
			white.recycle();
			blackResize = Bitmap.createScaledBitmap(black, oWidth, oHeight, true);
			blackResize = blackResize.copy(Bitmap.Config.ARGB_8888, true);
			black.recycle();
			redResize = Bitmap.createScaledBitmap(red, oWidth, oHeight, true);
			redResize = redResize.copy(Bitmap.Config.ARGB_8888, true);
			red.recycle();
			yellowResize = Bitmap.createScaledBitmap(yellow, oWidth, oHeight, true);
			yellowResize = yellowResize.copy(Bitmap.Config.ARGB_8888, true);
			yellow.recycle();
			
		} catch(OutOfMemoryError oome) {
			Log.e(TAG, "prepareResizedImages", oome);
		} catch(NullPointerException npe) {
			Log.e(TAG, "prepareResizedImages", npe);
		} catch(Exception e) {
			Log.e(TAG, "prepareResizedImages", e);
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Redraws after every touch event, not only recognised gestures, so a dragged ball follows
		// the finger.
		boolean onEvent = gestureDetector.onTouchEvent(event);
		invalidate();
		return onEvent;
	}
	
	/**
	 * Moves the ball back to its start on a new thread in 100 steps 5 ms apart, about half a
	 * second. postInvalidate is used because the redraw is requested off the UI thread. Calling it
	 * again on a ball already moving starts a second thread that animates from wherever the ball
	 * is then.
	 */
	private void restoreBall(final Ball ball) {
		if (ball != null) {
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
				    int steps = 100;
				    // The step is a float so that short distances still move; for example a ball
				    // at x=300 that started at x=100 moves 2 pixels per step.
				    float deltaX = (((float)ball.getX()) - ball.getStartingX()) / steps;
				    float deltaY = (((float)ball.getY()) - ball.getStartingY()) / steps;				    
				    float startX = ball.getX();
				    float startY = ball.getY();
				    				    
				    for (int i = 0; i < steps; ++i) {
				    	startX -= deltaX;
				    	startY -= deltaY;
				    	ball.setX((int)startX);
				    	ball.setY((int)startY);
				    	postInvalidate();
						try {
							Thread.sleep(5);
						} catch (InterruptedException e) {
							// ignoring
						}
				    }
				    
				    // Snapping to the exact start removes the error left by truncating each float
				    // step to int.
				    ball.setX(ball.getStartingX());
				    ball.setY(ball.getStartingY());
				    postInvalidate();
				}
			});
			t.start();
	    }
	}

	public class GestureListener extends GestureDetector.SimpleOnGestureListener {
		
		/**
		 * A hit means the point lies strictly inside the ball's square of side realImageBallSize.
		 * When several squares overlap the point, the ball whose centre has the smallest Manhattan
		 * distance to it is chosen.
		 */
		private Ball getBallUnder(int eventX, int eventY) {
		    List<Ball> ballsUnder = new ArrayList<Ball>();
			for (Ball b:colorballs) {
				if ((eventX > b.getX()) && (eventX < (b.getX()+realImageBallSize))
						&& (eventY > b.getY()) && (eventY < (b.getY()+realImageBallSize))) {
					ballsUnder.add(b);
				}
			}
			
			// return the center ball if there have been more than one under
		    if (ballsUnder.size() == 0) {
		    	// nothing here
				return null;
			} else if (ballsUnder.size() == 1) {
				return ballsUnder.get(0);
			} else {
				TreeMap<Integer, Ball> orderedBalls = new TreeMap<Integer, Ball>();
				int totalDist;
				for (Ball b:ballsUnder) {
					// manhattan distance
					totalDist = Math.abs(eventX-(b.getX()+(realImageBallSize/2))) + Math.abs(eventY-(b.getY()+(realImageBallSize/2)));
					// Equal distances share a key, so the ball that comes later in the array
					// replaces the earlier one.
					orderedBalls.put(totalDist, b);
				}
				
				// A TreeMap iterates keys in ascending order, so the first entry holds the nearest
				// centre.
				return (orderedBalls.entrySet().iterator().next()).getValue();
			}		    
		}
		
		@Override
		public boolean onDoubleTap(MotionEvent event) {
			int eventX = (int)event.getX();
			int eventY = (int)event.getY();
			Ball currentBall = getBallUnder(eventX, eventY);
			if (currentBall != null && currentBall.wasMoved()) {
				restoreBall(currentBall);
			}
			 return true;
		}

		@Override
		public boolean onDown(MotionEvent event) {
			int eventX = (int)event.getX();
		    int eventY = (int)event.getY();
			   		    
		    balID = -1;
		    
		    Ball currentBall = getBallUnder(eventX, eventY);
			if (currentBall != null) {
				balID = currentBall.getIndex();
			}

		    return true;
		 }
		
		@Override
		 public boolean onScroll(MotionEvent e1, MotionEvent e2, 
		                    float distanceX, float distanceY) {

			 if (balID > -1) {
				// Places the ball centred horizontally on the finger and two ball sizes above it.
				// Each axis is checked against the canvas bounds on its own, so an out-of-range
				// axis keeps its old value while the other still moves.
				int aX = (int)e2.getX() - (realImageBallSize/2);
				int aY = (int)e2.getY() - (realImageBallSize*2);
				 
				if (aX > 0 && aX < canvasWidth - realImageBallSize) {
					colorballs[balID].setX(aX);
				}
				if (aY > 0 && aY < canvasHeight - realImageBallSize){
					colorballs[balID].setY(aY);
				}
			 } else {	
				 // no ball selected yet: pick one whose center is near the finger
				 int x1 = (int)e2.getX() - realImageBallSize;
				 int x2 = (int)e2.getX() + realImageBallSize;
				 int y1 = (int)e2.getY() - realImageBallSize;
				 int y2 = (int)e2.getY() + realImageBallSize;
				 
				 int xBall;
				 int yBall;
				 for (Ball b:colorballs) {
					 xBall = b.getX()+realImageBallSize/2;
					 yBall = b.getY()+realImageBallSize/2;
					 if (x2 > xBall && xBall > x1 && y2 > yBall && yBall > y1) {
						balID = b.getIndex();
					 }
				 }
			 }
			 return true;
		 }
	}
	
	/**
	 * Starts one animation thread for each moved ball, so they all return at the same time.
	 */
	public void replaceBalls() {	
		for (Ball b:colorballs) {
			if (b.wasMoved()) { 
				restoreBall(b);
			}
		}
	}
	
	private void setResizedPoolTable() {
		
		Bitmap poolTable = null;
		Bitmap yellow;
		Bitmap red;
		Bitmap white;
		Bitmap black;
		
		SharedPreferences sp = Tools.getSharedPreferences(mainActivity);
		// Does nothing unless the table preference differs from the table already loaded.
		if (sp.getInt("set_replay_billiard", 1) != currentImgIdx) {
			
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			// With inJustDecodeBounds set, only the image sizes are read and no pixels are
			// decoded; the same options object is reused for each size query.
			bounds.inJustDecodeBounds = true;
			BitmapFactory.decodeResource(getResources(), R.drawable.billard1_big, bounds);
			
			int bigPoolHeight = bounds.outHeight;
			int bigPoolWidth = bounds.outWidth;
			
			BitmapFactory.decodeResource(getResources(), R.drawable.billard1_small, bounds);
			
			int smallPoolHeight = bounds.outHeight;
			int smallPoolWidth = bounds.outWidth;
			
			// The large images are used only when the canvas is wider than the small table and the
			// API level is at least 11.
			boolean isHD =  (canvasWidth > smallPoolWidth) && (Build.VERSION.SDK_INT >= 11);
			
			if (isHD) {
				float heightRatio = ((bigPoolHeight*100.0f)/canvasHeight);
				float widthRatio = ((bigPoolWidth*100.0f)/canvasWidth);
				ratio = Math.max(heightRatio, widthRatio);
			} else {
				float heightRatio = ((smallPoolHeight*100.0f)/canvasHeight);
				float widthRatio = ((smallPoolWidth*100.0f)/canvasWidth);
				ratio = Math.max(heightRatio, widthRatio);
			}
			
			// Preference values 1 to 4 each select one table image, in its large or small form
			// depending on isHD.
			if (sp.getInt("set_replay_billiard", 1) == 1) {
				
				currentImgIdx = 1;
				
				if (isHD) {	
					poolTable = Tools.decodeSampledBitmapFromResource(getResources(), R.drawable.billard1_big, canvasWidth, canvasHeight);	
	        	} else {
	        		poolTable = Tools.decodeSampledBitmapFromResource(getResources(), R.drawable.billard1_small, canvasWidth, canvasHeight);	
	        	}
				
	        	
	        } else if (sp.getInt("set_replay_billiard", 1) == 2) {
	        	
	        	currentImgIdx = 2;
	        	
	        	if (isHD) {	
					poolTable = Tools.decodeSampledBitmapFromResource(getResources(), R.drawable.billard2_big, canvasWidth, canvasHeight);	
	        	} else {
	        		poolTable = Tools.decodeSampledBitmapFromResource(getResources(), R.drawable.billard2_small, canvasWidth, canvasHeight);	
	        	}
	        
	        } else if (sp.getInt("set_replay_billiard", 1) == 3) {
	        	
	        	currentImgIdx = 3;
	        	
	        	if (isHD) {	
					poolTable = Tools.decodeSampledBitmapFromResource(getResources(), R.drawable.billard3_big, canvasWidth, canvasHeight);	
	        	} else {
	        		poolTable = Tools.decodeSampledBitmapFromResource(getResources(), R.drawable.billard3_small, canvasWidth, canvasHeight);	
	        	}
	        	
	        } else if (sp.getInt("set_replay_billiard", 1) == 4) {
	        	
	        	currentImgIdx = 4;
	        	
	        	if (isHD) {	
					poolTable = Tools.decodeSampledBitmapFromResource(getResources(), R.drawable.billard4_big, canvasWidth, canvasHeight);	
	        	} else {
	        		poolTable = Tools.decodeSampledBitmapFromResource(getResources(), R.drawable.billard4_small, canvasWidth, canvasHeight);	
	        	}
	        }
			
			BitmapFactory.decodeResource(getResources(), R.drawable.b8_big, bounds);
			// The ball target size always comes from the large black ball's bounds scaled by the
			// table ratio, whether or not isHD is set.
			int height = (int) ((bounds.outHeight*100.0f)/ratio);
			int width = (int) ((bounds.outWidth*100.0f)/ratio);
			
			if (isHD) {
				white = Tools.decodeSampledBitmapFromResource(mainActivity.getResources(), R.drawable.bwhite_big, width, height);
				black = Tools.decodeSampledBitmapFromResource(mainActivity.getResources(), R.drawable.b8_big, width, height);
				red = Tools.decodeSampledBitmapFromResource(mainActivity.getResources(), R.drawable.bred_big, width, height);
				yellow = Tools.decodeSampledBitmapFromResource(mainActivity.getResources(), R.drawable.byellow_big, width, height);
			} else {
				white = Tools.decodeSampledBitmapFromResource(mainActivity.getResources(), R.drawable.bwhite_small, width, height);
				black = Tools.decodeSampledBitmapFromResource(mainActivity.getResources(), R.drawable.b8_small, width, height);
				red = Tools.decodeSampledBitmapFromResource(mainActivity.getResources(), R.drawable.bred_small, width, height);
				yellow = Tools.decodeSampledBitmapFromResource(mainActivity.getResources(), R.drawable.byellow_small, width, height);
			}
			
			prepareResizedImages(poolTable, white, black, red, yellow, canvasWidth, canvasHeight);
			
			// Requests a collection after the sources have been replaced by their scaled copies.
			System.gc();
		}
	}
	
	/**
	 * On the first draw it lays the balls out in two columns centred in the side margins, in eight
	 * rows at y = k times the ball size. White and the reds take indices 0 to 7 on the left; black
	 * and the yellows take 8 to 15 on the right. For example, with a 1000 canvas, an 800 table and
	 * a 40 ball, widthOffset is 100, li is 30 and re is 930.
	 */
	private void prepareCanvas(Canvas canvas) {
	
		/* onCreate before 'onDraw' is done -> calculate/set here the right values/ressources */
		if (poolTableResize == null) {
			  		
			// The size is read from the tab content view because the Canvas gives no layout size
			// at this point.
			canvasHeight = mainActivity.tabHost.getTabContentView().getHeight();
			canvasWidth = mainActivity.tabHost.getTabContentView().getWidth();
			
			setResizedPoolTable();

		    // free space to the left since the pool table is in the middle
		    realImageBallSize = yellowResize.getWidth();
		    widthOffset = (canvasWidth-(poolTableResize.getWidth())) / 2;  
		    int li = (widthOffset / 2) - (realImageBallSize / 2);
		    int re = (widthOffset + li + poolTableResize.getWidth());
		    
		    // initialize the 16 balls
		    colorballs[0] = new Ball(whiteResize, li, realImageBallSize*1, 0);
		    colorballs[8] = new Ball(blackResize, re, realImageBallSize*1, 8);
		    colorballs[1] = new Ball(redResize, li, realImageBallSize*2, 1);
		    colorballs[9] = new Ball(yellowResize, re, realImageBallSize*2, 9);
		    colorballs[2] = new Ball(redResize, li, realImageBallSize*3, 2);
		    colorballs[10] = new Ball(yellowResize, re, realImageBallSize*3, 10);
		    colorballs[3] = new Ball(redResize, li, realImageBallSize*4, 3);
		    colorballs[11] = new Ball(yellowResize, re, realImageBallSize*4, 11);
		    colorballs[4] = new Ball(redResize, li, realImageBallSize*5, 4);
		    colorballs[12] = new Ball(yellowResize, re, realImageBallSize*5, 12);
		    colorballs[5] = new Ball(redResize, li, realImageBallSize*6, 5);
		    colorballs[13] = new Ball(yellowResize, re, realImageBallSize*6, 13);
		    colorballs[6] = new Ball(redResize, li, realImageBallSize*7, 6);
		    colorballs[14] = new Ball(yellowResize, re, realImageBallSize*7, 14);
		    colorballs[7] = new Ball(redResize, li, realImageBallSize*8, 7);
		    colorballs[15] = new Ball(yellowResize, re, realImageBallSize*8, 15);
		    
		    bgColor = mainActivity.getResources().getColor(R.color.poolbg);
		    
		} else {
			// Later draws only pick up a changed table preference; the Ball objects and offsets
			// from the first draw are kept.
			setResizedPoolTable();
		}
	    
	    // draw everything, and the balls
	    canvas.drawColor(bgColor);
	    // The table is drawn centred horizontally at the top, and the balls are drawn in array
	    // order, so a higher index is drawn over a lower one.
	    canvas.drawBitmap(poolTableResize, widthOffset, 0, null);	        
	      
	    for (Ball b:colorballs) {
	    	canvas.drawBitmap(b.getBitmap(), b.getX(), b.getY(), null);
	    }
	}
	
}
