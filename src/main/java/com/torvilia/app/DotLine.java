/*
 * Draws a centred horizontal row of dots, one per item, and marks the item at the selected index
 * with a different paint or bitmap. Callers set the cell size, paints, count and selection, and
 * onDraw lays the row out from these.
 */
package com.torvilia.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class DotLine extends View {
	int total=0,selected=-1;
	Paint paintSelect=new Paint(Paint.ANTI_ALIAS_FLAG),paintNormal=new Paint(Paint.ANTI_ALIAS_FLAG);
	Bitmap imageNormal, imageSelect;
	float width,height,radius;
	
	public DotLine(Context context) {
        super(context);
    }

    public DotLine(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DotLine(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    public void setSelected(int sel) {
    	selected=sel;
    	// invalidate only takes effect on the UI thread, while postInvalidate also queues a redraw
    	// from other threads.
    	invalidate();
    	postInvalidate();
    }
    public void setTotal(int tot) {
    	total=tot;
    	invalidate();
    	postInvalidate();
    }
    
    /**
     * width is the horizontal step from one dot to the next, height the vertical cell size, and
     * radius the circle drawn. This does not redraw, so set it before setTotal or setSelected.
     */
    public void setIndividualSize(int widthd, int heightd, int radiusd) {
		width=widthd;
		height=heightd;
		radius=radiusd;
	}
    public void setPaints(Paint norm, Paint sel) {
    	paintNormal=norm;
    	paintSelect=sel;
    }
    public void setColors(int norm, int sel) {
    	paintNormal.setColor(getContext().getResources().getColor(norm));
    	paintSelect.setColor(getContext().getResources().getColor(sel));
    }
    
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int i;
		
		float x,y;
		
		// Worked example: 5 dots of width 20 in a 200-wide view give dif=100 and x=50, so circle
		// centres fall at 60, 80, 100, 120 and 140.
		float dif=total*width;
		x=(getWidth()-dif)/2;
		y=(getHeight()-height)/2;
		// Bitmaps are drawn only when both images are set; otherwise circles are drawn with the
		// two paints.
		boolean useImage=imageNormal!=null&&imageSelect!=null;
		for(i=0;i<total;i++) {
			if(useImage) {
				Bitmap bitmap=(i==selected)?imageSelect:imageNormal;
				canvas.drawBitmap(bitmap, x+width*i, y, paintNormal);
			}
			else canvas.drawCircle(x+width/2+width*i, y+height/2, radius, (i==selected)?paintSelect:paintNormal);
		}
	}
	 
}
