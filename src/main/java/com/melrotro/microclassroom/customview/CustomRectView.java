/*
 * Draws a horizontal bar whose length is proportional to a number held as text, animating from
 * empty to full over about a second while a counter shows the growing value with thousands
 * separators. The constructor records the screen size and reads text, colour and size from XML
 * attributes. onMeasure sets the width as a share of the screen width proportional to the number,
 * and onDraw advances currentTime by 100 each frame and reposts itself until it reaches 1000.
 * mText must hold a parseable integer before measuring or drawing.
 */
package com.melrotro.microclassroom.customview;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import com.melrotro.microclassroom.activity.R;
import com.melrotro.microclassroom.util.LogUtil;

public class CustomRectView extends View{
	 private String mText;  
	
    private int mTextColor;  
 
    private int mTextSize;  
    
    private Paint mPaint;
    
    private int mScreenHeight,mScreenWidth;
    
    private Rect mBound = new Rect();
    
    /**
     * Elapsed animation time starting at 0; onDraw steps it by DELAY_TIME up to TOTAL_TIME, after
     * which no more redraws are scheduled.
     */
    private int currentTime;
    
    private static final int TOTAL_TIME = 1000;
    
    private static final int DELAY_TIME = 100;
    
    Rect tempBound = new Rect();
    
    public CustomRectView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// The cast means the view can only be created from an Activity context.
		Activity activity = (Activity) context;
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		mScreenWidth = dm.widthPixels;
		mScreenHeight = dm.heightPixels;
		LogUtil.i("whw", "mScreenWidth="+mScreenWidth+"  mScreenHeight="+mScreenHeight);
		TypedArray   typedArray = context.getTheme().obtainStyledAttributes(
			attrs, R.styleable.CustomRectView, defStyle, 0);  
		int n = typedArray.getIndexCount();  
		for(int i = 0; i < n; i++){  
			int  attr = typedArray.getIndex(i);  
			switch(attr){   
				case R.styleable.CustomRectView_rectText:  
					mText = typedArray.getString(attr);  
					break;  
				case R.styleable.CustomRectView_rectTextColor:  
					mTextColor = typedArray.getColor(attr,Color.BLACK); 
					break;  
				case R.styleable.CustomRectView_rectTextSize:  
					// The 16sp default is converted to pixels with the display metrics.
					mTextSize = typedArray.getDimensionPixelSize(attr,  
					           (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16,  
					                   getResources().getDisplayMetrics()));  
					break;  
				}  
		}  
		typedArray.recycle();   
		mPaint = new Paint();  
		mPaint.setTextSize(mTextSize);   
	}
	
	public CustomRectView(Context context, AttributeSet attrs) {  
	    this(context, attrs, 0);  
	}
	
	public CustomRectView(Context context) {  
	    this(context, null);  
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);  
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);  
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);  
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);  		
		int width,height;
		if(widthMode ==MeasureSpec.EXACTLY) {
			width = widthSize;
		}else {
			mPaint.setTextSize(mTextSize);
			mPaint.getTextBounds(mText, 0, mText.length(), mBound);  
		    float textWidth = mBound.width();  
		    int desired = (int) (getPaddingLeft() + textWidth + getPaddingRight());  
		}
	    // The width ignores the measure spec and is always derived from the number.
	    width = getRectWidth(Integer.parseInt(mText));
	    if(heightMode == MeasureSpec.EXACTLY){
	    	height = heightSize;
	    }else{
	    	mPaint.setTextSize(mTextSize);  
	    	String temp = getText(Integer.parseInt(mText));
	    	mPaint.getTextBounds(temp,0, temp.length(), mBound);  
		    float textHeight = mBound.height();  
		    int desired = (int) (getPaddingTop() + textHeight + getPaddingBottom());  
		    height = desired;  
	    }
	    setMeasuredDimension(width, height); 
	}
	
	private int getRectWidth(int clickNums){
		// Scales the number against 2500: on a 1080-pixel-wide screen, 500 clicks give 216 px and
		// 2500 give the full 1080.
		int tempWidth = (int) (mScreenWidth * clickNums/2500.0);
		return tempWidth;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		LogUtil.i("whw", "onDraw");
		// Mid-animation frame: the bar fills the same fraction of the width as currentTime is of
		// 1000 (40% at 400), and the counter shows that fraction of the number, right-aligned to
		// where a bar for that count would end.
		if(currentTime < TOTAL_TIME && currentTime > 0){
			mPaint.setColor(Color.YELLOW);
			int rectWidth = getMeasuredWidth() * currentTime / TOTAL_TIME;
			canvas.drawRect(0,0,rectWidth,getMeasuredHeight(),mPaint);
			mPaint.setColor(mTextColor); 
			int click = Integer.parseInt(mText) * currentTime / TOTAL_TIME;
			String temp = getText(click);
			mPaint.getTextBounds(temp, 0, temp.length(), tempBound);
			int tempWidth = getRectWidth(click);
			
			LogUtil.i("whw", "tempWidth ="+tempWidth+"  tempBound.width()="+tempBound.width());
			canvas.drawText(temp, tempWidth - tempBound.width(),  
		    		 getHeight()/2 + tempBound.height()/2,  mPaint);   
			currentTime += DELAY_TIME;
			postInvalidateDelayed(DELAY_TIME);  
		}else if(currentTime == 0){
			currentTime += DELAY_TIME;
			postInvalidateDelayed(DELAY_TIME);  
		}else if(currentTime == TOTAL_TIME){
			mPaint.setColor(Color.YELLOW);
			canvas.drawRect(0,0,getMeasuredWidth(),getMeasuredHeight(),mPaint);
			mPaint.setColor(mTextColor); 
			int click = Integer.parseInt(mText) * currentTime / TOTAL_TIME;
			String temp = getText(click);
			mPaint.getTextBounds(temp, 0, temp.length(), tempBound);
			
			int tempWidth = getRectWidth(click);
			LogUtil.i("whw", "tempWidth2 ="+tempWidth+"  tempBound.width()="+tempBound.width());
			canvas.drawText(temp, tempWidth - tempBound.width() - 5,  
				    		 getHeight()/2 + tempBound.height()/2,  mPaint);    
		}
	}
	
	/**
	 * Inserts a comma every three digits from the right: 1234567 has 7 digits, so the first group
	 * takes 7%3=1 digit and the result is 1,234,567, while a six-digit number splits into two full
	 * groups.
	 */
	private String getText(int clickNum){
		String temp = String.valueOf(clickNum);
		StringBuffer str = new StringBuffer();
		int time = 0;
		int len = temp.length();
		
		if(len%3 == 0){
			time = len/3;
		}else{
			time = (len/3)+1;
		}
		int start = 0;
		for(int i=0;i<time;i++){
			if(i == 0){
				if((len%3) != 0){
					str.append(temp.subSequence(i*3,len%3));
					start = len%3;
				}else{
					str.append(temp.subSequence(i*3,(i+1)*3));
					start += 3;
				}
			}else{
				// Later groups begin after the leading group of length start and take three digits
				// each.
				str.append(temp.subSequence(start + (i-1)*3, start + i*3));
			}
			
			if(i<time-1){
				str.append(",");
			}
		}
		return str.toString();
	}

	/**
	 * Only stores the text and measures its formatted width; it neither requests layout nor
	 * redraws, and currentTime is left as it was.
	 */
	public void  setText(String text){
		mText = text;
		mBound = new Rect();
		String temp = getText(Integer.parseInt(mText));
		mPaint.getTextBounds(temp, 0, temp.length(), mBound);
		LogUtil.i("whw", "temp="+temp+"   mBound width="+mBound.width());
	}

}
