// Stand-in for the map SDK, written for this project.
package com.baidu.mapapi;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/** Each item's marker is drawn with its bounds taken relative to the item's pixel; the focused item on top. */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private final Drawable defaultMarker;
	private final List<Item> items = new ArrayList<Item>();
	private Item focus;

	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	/** Keeps the bounds' size (the intrinsic size when empty) and moves (0,0) to the bottom centre. */
	protected static Drawable boundCenterBottom(Drawable d) {
		Rect b = d.getBounds();
		int w = b.width(), h = b.height();
		if (w == 0 && h == 0) {
			w = d.getIntrinsicWidth();
			h = d.getIntrinsicHeight();
		}
		d.setBounds(-w / 2, -h, w - w / 2, 0);
		return d;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	protected final void populate() {
		items.clear();
		for (int i = 0; i < size(); i++)
			items.add(createItem(i));
	}

	public void setFocus(Item item) {
		focus = item;
	}

	private Drawable markerOf(Item item) {
		return item.marker != null ? item.marker : defaultMarker;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		List<Item> order = new ArrayList<Item>(items);
		if (order.remove(focus))
			order.add(focus);
		for (Item item : order) {
			Point p = mapView.getProjection().toPixels(item.getPoint(), null);
			canvas.save();
			canvas.translate(p.x, p.y);
			markerOf(item).draw(canvas);
			canvas.restore();
		}
	}

	protected boolean onTap(int index) {
		return false;
	}

	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		Point t = mapView.getProjection().toPixels(p, null);
		for (int i = items.size() - 1; i >= 0; i--) {
			Point q = mapView.getProjection().toPixels(items.get(i).getPoint(), null);
			if (markerOf(items.get(i)).getBounds().contains(t.x - q.x, t.y - q.y))
				return onTap(i);
		}
		return false;
	}
}
