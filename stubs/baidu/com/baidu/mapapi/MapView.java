// Stand-in for the map SDK, written for this project.
package com.baidu.mapapi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/** A plain ViewGroup: no tiles; draws its overlays and places child views at their GeoPoints. */
public class MapView extends ViewGroup {
	private static final int ZOOM = 12;

	GeoPoint center = new GeoPoint(0, 0);
	private final MapController controller = new MapController(this);
	private final Projection projection = new Projection(this);
	private final List<Overlay> overlays = new ArrayList<Overlay>() {
		@Override
		public boolean add(Overlay o) {
			postInvalidate();
			return super.add(o);
		}

		@Override
		public boolean remove(Object o) {
			postInvalidate();
			return super.remove(o);
		}
	};
	private float lastX, lastY;
	private boolean dragging;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public Projection getProjection() {
		return projection;
	}

	/**
	 * Always 12 here, because this view never changes zoom, whereas the SDK's map reports its
	 * current zoom, which the user can change.
	 */
	public int getZoomLevel() {
		return ZOOM;
	}

	/** No zoom buttons are shown: the map keeps one zoom level. */
	public void setBuiltInZoomControls(boolean on) {
	}

	/** Overlays are always drawn. */
	public void setDrawOverlayWhenZooming(boolean on) {
	}

	/** Pixels per microdegree: 256 pixels for the whole globe at zoom 0, doubling per level. */
	double pixelsPerE6() {
		return 256 * Math.pow(2, ZOOM) / 360 / 1e6;
	}

	void setCenter(GeoPoint point) {
		center = point;
		requestLayout();
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		for (Overlay o : overlays)
			o.draw(canvas, this, false);
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			dragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = e.getX() - lastX, dy = e.getY() - lastY;
			if (!dragging && Math.hypot(dx, dy) < ViewConfiguration.get(getContext()).getScaledTouchSlop())
				return true;
			dragging = true;
			setCenter(projection.fromPixels((int) (getWidth() / 2.0 - dx), (int) (getHeight() / 2.0 - dy)));
			break;
		case MotionEvent.ACTION_UP:
			if (!dragging) {
				GeoPoint p = projection.fromPixels((int) e.getX(), (int) e.getY());
				List<Overlay> list = new ArrayList<Overlay>(overlays);
				for (int i = list.size() - 1; i >= 0; i--)
					if (list.get(i).onTap(p, this))
						break;
				invalidate();
			}
			return true;
		default:
			return true;
		}
		lastX = e.getX();
		lastY = e.getY();
		return true;
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightSpec));
		measureChildren(widthSpec, heightSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE)
				continue;
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			Point p = lp.point == null ? new Point(getWidth() / 2, getHeight() / 2)
					: projection.toPixels(lp.point, null);
			int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
			int x = p.x + lp.x - w / 2, y = p.y + lp.y - h;
			child.layout(x, y, x + w, y + h);
		}
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof LayoutParams;
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, null, LayoutParams.BOTTOM_CENTER);
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return new LayoutParams(p.width, p.height, null, LayoutParams.BOTTOM_CENTER);
	}

	/** A child placed with its bottom centre at point (the map centre when null), moved by x, y pixels. */
	public static class LayoutParams extends ViewGroup.LayoutParams {
		public static final int BOTTOM_CENTER = 81;

		final GeoPoint point;
		final int x, y;

		public LayoutParams(int width, int height, GeoPoint point, int alignment) {
			this(width, height, point, 0, 0, alignment);
		}

		/**
		 * The alignment is ignored, so every child is placed by its bottom centre, whereas the SDK
		 * honours the alignment given.
		 */
		public LayoutParams(int width, int height, GeoPoint point, int x, int y, int alignment) {
			super(width, height);
			this.point = point;
			this.x = x;
			this.y = y;
		}
	}
}
