/*
 * Holds the views of one list row so an adapter can reuse them from a recycled row's tag.
 */
package com.lanrenix.adapter;

import android.widget.ImageView;
import android.widget.TextView;

public class CommonHolder {
	
	 public ImageView iv01;
	 public ImageView iv02;
	 public ImageView iv03;
	 
	 public TextView tv01;
	 public TextView tv02;
	 public TextView tv03;
	 
	 public TextView[] tvs;
}
