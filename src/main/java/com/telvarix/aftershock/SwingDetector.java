/*
 * Turns accelerometer events into left and right swing callbacks by tracking how the gravity
 * direction in the x-y plane turns. onAccelerate keeps a sliding window of up to ten angle
 * changes, taken at most every tenth of a second, and sums the recent ones. A summed turn of 0.7
 * rad or more becomes a pending notable tilt, and a notable tilt of opposite sign within a second
 * of it completes a swing. The window, the last angle and the pending tilt persist between events.
 */
package com.telvarix.aftershock;

import android.hardware.SensorEvent;

public class SwingDetector {
	
	private static final int ZERO_GRAVITY_THRESHOLD = 5;
	private static final float TILT_ANGLE_THRESHOLD = (float)(0.7);
	private static final int MAX_TILT_INTERVAL = 1000000000;  // one second, in nanoseconds
	private static final int MIN_UPDATE_INTERVAL = 100000000; // tenth of second, in nanoseconds
	
	private static final int TILT_DATA_SIZE = 10;
	
	public interface OnSwingListener {
		public void onSwingLeft();
		public void onSwingRight();
	}

	private class Tilt {
		float tilt;
		long timestamp;
	}	
	
	private OnSwingListener sl = null;
	
	/**
	 * Oldest first; ztiltSamples counts the filled slots, and 0 means the next event only records
	 * a start angle.
	 */
	private Tilt ztiltData[];
	private int ztiltSamples;
	
	/**
	 * Signed sum and event time of the last tilt that reached the threshold; time 0 means none is
	 * pending.
	 */
	private float notableTilt;
	private long notableTiltTime;
	
	private float lastXYAngle;
	
	public SwingDetector(){
		ztiltData = new Tilt[TILT_DATA_SIZE];
		for(int i = 0; i < ztiltData.length; i++){
			ztiltData[i] = new Tilt();
		}
		ztiltSamples = 0;
		notableTilt = 0;
		notableTiltTime = 0;
	}
	
	public void setSwingListener(OnSwingListener sl){
		this.sl = sl;
	}
	
	public void onAccelerate(SensorEvent event){
		// detect swing left and right
		float gx = event.values[0];
		float gy = event.values[1];	
		
		if((Math.abs(gx) + Math.abs(gy)) < ZERO_GRAVITY_THRESHOLD){
			return;	// no data collection in Z-gravity mode
		}
		
		float vl = (float) Math.sqrt(gx * gx + gy * gy);
		// E.g. gx 0 and gy -9.8 give acos(0) = π/2, reflected below to 3π/2.
		float angle = (float) Math.acos(gx / vl);
		if(gy < 0){
			angle = (float) (2 * Math.PI) - angle; // 0-360 degrees
		}
		angle = (float) (Math.rint(100.0 * angle) / 100); //round with 2 digits to reduce noise
		
        if(ztiltSamples <= 0){
        	// first data event	
        	ztiltData[0].tilt = 0.0f;
    		ztiltData[0].timestamp = event.timestamp;
            lastXYAngle = angle;
        	ztiltSamples = 1;
        } else {
            long sampleInterval = event.timestamp - ztiltData[ztiltSamples - 1].timestamp;
            if(sampleInterval >= MIN_UPDATE_INTERVAL){
            	int newTiltIdx = ztiltSamples;
            	// When full, entries shift down one, the oldest is dropped and the new change
            	// takes the last slot.
            	if(ztiltSamples >= ztiltData.length){
            		newTiltIdx--;
            		for(int i = 0; i < newTiltIdx; i++){
            			// rotate data
            			ztiltData[i].tilt = ztiltData[i + 1].tilt;
            			ztiltData[i].timestamp = ztiltData[i + 1].timestamp;
            		}
            	} else {
            		ztiltSamples++;
            	}
        		// Entries hold angle changes in radians, not angles. A change across 0 and 2π takes
        		// the short way round, so 6.25 to 0.03 is a change of about 0.06.
        		ztiltData[newTiltIdx].tilt = (angle - lastXYAngle);
        		if(ztiltData[newTiltIdx].tilt > Math.PI){
        			ztiltData[newTiltIdx].tilt -= 2 * Math.PI;
        		} else if(ztiltData[newTiltIdx].tilt < -Math.PI){
        			ztiltData[newTiltIdx].tilt += 2 * Math.PI;
        		}
        		ztiltData[newTiltIdx].timestamp = event.timestamp;
	            lastXYAngle = angle;
	            float intTilt = 0.0f;
	            // Sums from newest back until the total reaches the threshold or an entry is over
	            // a second old; later entries are then skipped.
	            for(int i = newTiltIdx; i >= 0; i--){
	            	// integrate fast sequential tilts only
	            	if(Math.abs(intTilt) < TILT_ANGLE_THRESHOLD){
		            	if((event.timestamp - ztiltData[i].timestamp) <= MAX_TILT_INTERVAL){
		            		intTilt += ztiltData[i].tilt;
		            	} else {
		            		break;
	            		}
	            	}
	            }
	            intTilt = intTilt % (float) Math.PI;
	            if(Math.abs(intTilt) >= TILT_ANGLE_THRESHOLD){
	            	// A tilt more than a second after the pending one replaces it; within a
	            	// second, the same sign only refreshes it.
	            	if((event.timestamp - notableTiltTime) > MAX_TILT_INTERVAL){
	            		notableTiltTime = event.timestamp;
	            		notableTilt = intTilt;
	            	} else {
	            	    if(Math.signum(intTilt) != Math.signum(notableTilt)){
	            	    	//swing detected
	            			if(null != sl){
	            				// The first tilt of the pair sets the direction: negative gives
	            				// left.
	            				if(notableTilt < 0){
		            				sl.onSwingLeft();
	            				} else {
		            				sl.onSwingRight();
	            				}
	            			}
	            			// Both resets make the next event start a fresh window and no pending
	            			// tilt.
	            			notableTiltTime = 0;
	            			ztiltSamples = 0;
	            		} else {
		            		notableTiltTime = event.timestamp;
		            		notableTilt = intTilt;
	            		}
	            	}
	            }
            }
        }
	}

}
