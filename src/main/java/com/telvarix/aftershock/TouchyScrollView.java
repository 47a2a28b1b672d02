/*
 * Scroll view that offers each touch to an attached GestureDetector first, both as its own touch
 * listener and when deciding whether to take touches from its children, and falls back to normal
 * scrolling only when the detector does not consume the event.
 */
package com.telvarix.aftershock;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

public class TouchyScrollView extends ScrollView implements View.OnTouchListener {

	/**
	 * Must be set through setGestureDetector before the first touch, as both handlers call it
	 * without a null check.
	 */
	private GestureDetector myGesture = null;
	
	public TouchyScrollView(Context context){
		super(context);
		setOnTouchListener(this);
	}
	
	public TouchyScrollView(Context context, AttributeSet ats){
		super(context, ats);
		setOnTouchListener(this);
	}
	
	public void setGestureDetector(GestureDetector gd){
		this.myGesture = gd;		
	}
	
	public boolean onTouch(View arg0, MotionEvent ev) {
		if(this.myGesture.onTouchEvent(ev)){
			return true; // gesture detector must intercept touch event
		} else {
			return super.onTouchEvent(ev);
		}
	}

	public boolean onInterceptTouchEvent(MotionEvent ev){
		if(this.myGesture.onTouchEvent(ev)){
			return true; // gesture detector must intercept touch event
		} else {
			return super.onInterceptTouchEvent(ev);
		}		
	}
}
