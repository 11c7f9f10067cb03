/*
 * Draws a route on a Baidu map. On each redraw it projects the stored GeoPoints to screen pixels
 * and joins consecutive points with thick green lines, and when drawCircle is true it also marks
 * each point with a blue dot. Points are appended one at a time with addGeoPoint or replaced all
 * at once with setmList, and getmList returns the same list object the overlay draws from.
 */
package com.ys;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Point;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.Overlay;
import com.baidu.mapapi.Projection;

import java.util.ArrayList;
import java.util.List;

public class RunLineOverlay extends Overlay
{
	private List<GeoPoint> mList=new ArrayList<GeoPoint>();
	public boolean drawCircle=false;
  	@Override
  	public void draw(Canvas canvas, MapView mapview, boolean shadow) {
		super.draw(canvas, mapview, shadow);
		
		Projection projection = mapview.getProjection();

		Paint paintCircle = new Paint();
		paintCircle.setColor(Color.BLUE);
		paintCircle.setAntiAlias(true);
		paintCircle.setStyle(Style.FILL);
		
	    Paint paint = new Paint();
	  	paint.setColor(Color.GREEN);
	  	paint.setStyle(Style.STROKE);
	  	paint.setStrokeWidth(10f);
	  	// With no points nothing is drawn.
	  	if(mList.size()==0)
	  	{
	  		return;
	  	}
	  	GeoPoint firstGP = mList.get(0);
	    Point screenPoint00 = projection.toPixels(firstGP, null);
	    // Both points start at the first GeoPoint, so the first pass draws a zero-length line at
	    // the start. Each later pass draws from the previous point to the current one: n points
	    // give n-1 visible segments.
	    Point screenPoint0 = projection.toPixels(firstGP, null);
	    for(GeoPoint gp:mList)
	    {
		    //设置起始点
		    screenPoint00.x=screenPoint0.x;
		    // The previous coordinates are copied into screenPoint00 before screenPoint0 moves to
		    // the current point, so each line starts where the last one ended.
		    screenPoint00.y=screenPoint0.y;
		    screenPoint0 = projection.toPixels(gp, null);
		    //绘制路线
		    canvas.drawLine(screenPoint00.x, screenPoint00.y, screenPoint0.x, screenPoint0.y, paint);
		    if(drawCircle)
		    {
		    	// A 12-pixel-radius dot is drawn at every point, including the first.
		    	canvas.drawCircle(screenPoint0.x, screenPoint0.y, 12, paintCircle);
		    }
	    }
	}
  	public List<GeoPoint> getmList() {
		return mList;
	}
	public void setmList(List<GeoPoint> mList) {
		this.mList = mList;
	}
	public void addGeoPoint(GeoPoint gp)
  	{
  		this.mList.add(gp);
  	}
}
