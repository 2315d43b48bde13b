/*
 * Measures and draws the angle at a vertex between two arms, with control point 1 as the vertex
 * and points 0 and 2 as the arm ends. updatePath rebuilds the triangle outline and hit region and
 * computes the signed start and sweep angles that draw uses for the small arc at the vertex. The
 * label shows the absolute sweep in degrees and starts at the average of the three points.
 */
package com.melmelor.graphic;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;
import android.text.Spannable;
import android.text.SpannableString;

import com.melmelor.graphic.element.ControlPoint;
import com.melmelor.graphic.element.ShapeLabel;
import com.melmelor.toupview.GraphicType;

import java.util.Locale;

public class CornerShape extends BaseShape{
	/**
	 * Both angles are in degrees as Path.addArc expects, and only updatePath sets them, so draw
	 * needs updatePath to have run since the points last changed.
	 */
	private float startAngle = 0f;
	private float sweepAngle = 0f;
	
	public CornerShape(PointF point0, PointF point1, PointF point2, float scale) {
		super(scale);
		this.type = GraphicType.TYPE_CORNER;
		// The first constructor argument is the vertex and is stored at index 1; copy passes its
		// arguments in the same order.
		controlPoints.add(new ControlPoint(point1));
		controlPoints.add(new ControlPoint(point0));
		controlPoints.add(new ControlPoint(point2));

		label = new ShapeLabel(getCenter());

		updatePath();
	}

	/**
	 * Unsigned angle between two vectors in 0..180 degrees; a zero-length vector gives 0. For
	 * (1,0) and (0,1) the dot product is 0, cos 0, angle 90.
	 */
	private float angleBetween(PointF v1, PointF v2) {
		double length1 = Math.hypot(v1.x, v1.y);
		double length2 = Math.hypot(v2.x, v2.y);
		if (length1 == 0 || length2 == 0) return 0.0f;

		double dot = v1.x * v2.x + v1.y * v2.y;
		double cos = dot / (length1 * length2);
		// Rounding can push the cosine slightly past ±1, where Math.acos would return NaN.
		if (cos > 1.0) cos = 1.0;
		else if (cos < -1.0) cos = -1.0;

		double radians = Math.acos(cos);
		double angle = radians / Math.PI * 180;

		return (float) angle;
	}

	@Override
	public void updateLabel() {
		String text = GraphicFactory.angleLabel + " "
				+ String.format(Locale.getDefault(), "%.2f", Math.abs(sweepAngle));
		// The "o" after the number gets a superscript span so it reads as a degree mark.
		SpannableString styledText = new SpannableString(text + "o");
		styledText.setSpan(new BaseShape.SuperscriptSpan(0.2f), text.length(), text.length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		label.setText(styledText);
	}

	@Override
	public void updatePath() {
		this.path = new Path();

		PointF center = controlPoints.get(1).getPoint();
		PointF start =  controlPoints.get(0).getPoint();
		PointF end = controlPoints.get(2).getPoint();

		path.moveTo(start.x, start.y);
		path.lineTo(center.x, center.y);
		path.lineTo(end.x, end.y);
		// Closing the triangle gives the region a filled area to hit test, unlike the open
		// polyline that draw strokes.
		path.lineTo(start.x, start.y);

		PointF v1 = new PointF(start.x - center.x, start.y - center.y);
		PointF v2 = new PointF(end.x - center.x, end.y - center.y);
		float angle = angleBetween(v1, new PointF(1.0f, 0.0f));
		// The sign follows v1.y, so in y-down canvas coordinates the start angle matches addArc's
		// clockwise measure.
		startAngle = v1.y > 0 ? angle : -angle;
		sweepAngle = angleBetween(v1, v2);
		float cross = v1.x * v2.y - v2.x * v1.y;
		// The cross product sets the sweep direction: v1 = (10,0), v2 = (0,10) gives start 0,
		// sweep 90, cross 100 > 0, so the arc runs clockwise on screen from the first arm to the
		// second.
		sweepAngle = cross < 0 ? -sweepAngle : sweepAngle;

		RectF rect = new RectF();
		path.computeBounds(rect, true);
		region.setPath(this.path, new Region((int)rect.left, (int)rect.top, (int)rect.right, (int)rect.bottom));

		updateLabel();
	}

	@Override
	public CornerShape copy() {
		PointF center = new PointF();
		PointF start = new PointF();
		PointF end = new PointF();
		center.set(controlPoints.get(1).getPoint());
		start.set(controlPoints.get(0).getPoint());
		end.set(controlPoints.get(2).getPoint());

		CornerShape corner = new CornerShape(center, start, end, this.scale);
		corner.setLabelVisible(this.labelVisible);
		PointF p = this.label.getPosition();
		corner.setLabelPosition(new PointF(p.x, p.y));
		corner.color = this.color;
		corner.lineWidth = this.lineWidth;

		return corner;
	}

	@Override
	public PointF getCenter() {
		// The label anchor is the average of all three points, roughly the middle of the triangle.
		if(controlPoints.isEmpty())
			return null;
		
		float x = 0f;
		float y = 0f;
		
		for(int i=0; i<controlPoints.size(); i++) {
			x += controlPoints.get(i).getPoint().x;
			y += controlPoints.get(i).getPoint().y;
		}
		
		x /= controlPoints.size();
		y /= controlPoints.size();

		return new PointF(x, y);
	}

	@Override
	public void draw(Canvas canvas) {
		Paint paint = new Paint();
		paint.setStrokeWidth(lineWidth);
		paint.setColor(color);
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);

		PointF center = controlPoints.get(1).getPoint();
		PointF start = controlPoints.get(0).getPoint();
		PointF end = controlPoints.get(2).getPoint();

		Path polyline = new Path();
		polyline.moveTo(start.x, start.y);
		polyline.lineTo(center.x, center.y);
		polyline.lineTo(end.x, end.y);
		// The arc has a fixed radius of 25 canvas units around the vertex, independent of arm
		// length.
		RectF rect = new RectF(center.x - 25, center.y - 25, center.x + 25, center.y + 25);
		polyline.addArc(rect, startAngle, sweepAngle);
		canvas.drawPath(polyline, paint);

		if (editing) {
			for (int i = 0; i < controlPoints.size(); i++) {
				controlPoints.get(i).draw(canvas);
			}
		}

		if(labelVisible) {
			label.draw(canvas, editing, scale);
		}
	}
}
