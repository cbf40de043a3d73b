/*
 * Keys that getScreenSize compares against to choose height or width.
 */
package com.lanrenix.framecode;

public class Constants {
    
	public static final String STR_SCREEN_HEIGHT = "HEIGHT";
	public static final String STR_SCREEN_WIDTH = "WIDTH";
	
	public Constants(){
		
	}

}
