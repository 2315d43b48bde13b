/*
 * Draws and measures a circle defined by two control points: point 0 is the centre and point 1
 * lies on the rim, so the radius is their distance. Every change to the points goes through
 * updatePath, which rebuilds the outline and hit region, converts the radius into the radius field
 * and refreshes the label text. move handles dragging the label, one control point, or the whole
 * circle, and keeps the circle inside the bound rectangle.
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
import com.melmelor.toolbar.GraphicLayer;
import com.melmelor.toupview.GraphicType;

import java.util.Locale;

public class CircleShape extends BaseShape {
	/**
	 * Radius after toImagePixels; feeds only the label text, while drawing and hit testing use the
	 * raw point distance.
	 */
	private double radius;
	
	public CircleShape(PointF point1, PointF point2, float scale) {
		super(scale);
		this.type = GraphicType.TYPE_CIRCLE;
		controlPoints.add(new ControlPoint(point1));
		controlPoints.add(new ControlPoint(point2));

		// The label starts at the centre point; updatePath below must run after it, because
		// updateLabel writes into it.
		label = new ShapeLabel(getCenter());

		updatePath();
	}

	@Override
	public void updateLabel() {
		SpannableString styledText;
		// When unit is 0 the radius is rounded first and all three values derive from that whole
		// number: radius 10.4 becomes 10, giving diameter 20, circumference round(62.83) = 63 and
		// area round(314.16) = 314.
		if(0 == unit) {
			int r = (int)Math.round(radius);
			String text = GraphicFactory.diameterLabel+ " " 
							+ String.valueOf(r*2) + " " 
							+ GraphicLayer.units[unit] + "\n";

			long perimeter = Math.round(Math.PI * r * 2);
			text += GraphicFactory.circumferenceLabel + " "
					+ String.valueOf(perimeter) + " "
					+ GraphicLayer.units[unit] + "\n";

			long area = Math.round(r * r * Math.PI);
			text += GraphicFactory.areaLabel + " "
					+ String.valueOf(area) + " "
					+ GraphicLayer.units[unit];
			styledText = new SpannableString(text);
		}
		else {
			// Lengths are divided by calibrationScale and the area by its square: radius 50 at
			// calibrationScale 10 gives diameter 10.00 and area 78.54.
			String text = GraphicFactory.diameterLabel + " "
					+ String.format(Locale.getDefault(),"%.2f", (radius*2/calibrationScale)) + " "
					+ GraphicLayer.units[unit] + "\n";
			text += GraphicFactory.circumferenceLabel + " "
					+ String.format(Locale.getDefault(), "%.2f", ((Math.PI * radius * 2) / calibrationScale)) + " "
					+ GraphicLayer.units[unit] + "\n";
			text += GraphicFactory.areaLabel + " "
					+ String.format(Locale.getDefault(), "%.2f", (radius * radius * Math.PI /( calibrationScale * calibrationScale))) + " "
					+ GraphicLayer.units[unit];

			// The trailing "2" gets a superscript span covering just that character, so the area
			// unit reads as squared.
			styledText = new SpannableString(text + "2");
			styledText.setSpan(new BaseShape.SuperscriptSpan(0.2f), text.length(), text.length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		label.setText(styledText);
	}

	@Override
	public void updatePath() {
		this.path = new Path();

		PointF point1 = controlPoints.get(0).getPoint();
		PointF point2 = controlPoints.get(1).getPoint();
		// Radius in the points' own coordinates; the path uses this value, not the converted
		// field.
		double r = Math.hypot(point1.x - point2.x, point1.y - point2.y);
		radius = toImagePixels(r);
		path.addCircle(point1.x, point1.y, (float)r, Path.Direction.CW);
		RectF rect = new RectF();
		path.computeBounds(rect, true);
		// The region clips the filled circle to its bounding box and is what move tests for a body
		// drag.
		region.setPath(this.path, new Region((int)rect.left, (int)rect.top, (int)rect.right, (int)rect.bottom));

		// Called last so the label reflects the radius just stored.
		updateLabel();
	}

	@Override
	public CircleShape copy() {
		// Fresh PointF objects keep the copy's control points apart from the objects this shape's
		// getPoint returns.
		PointF point1 = new PointF();
		PointF point2 = new PointF();
		point1.set(controlPoints.get(0).getPoint());
		point2.set(controlPoints.get(1).getPoint());

		CircleShape circle = new CircleShape(point1, point2, this.scale);
		circle.setLabelVisible(this.labelVisible);
		// The constructor puts the label at the centre, so the current label position is copied
		// over afterwards.
		PointF p = this.label.getPosition();
		circle.setLabelPosition(new PointF(p.x, p.y));
		circle.color = this.color;
		circle.lineWidth = this.lineWidth;

		return circle;
	}

	@Override
	public PointF getCenter() {
		if(controlPoints.isEmpty())
			return null;
		
		float x = controlPoints.get(0).getPoint().x;
		float y = controlPoints.get(0).getPoint().y;

		return new PointF(x, y);
	}

	@Override
	public void draw(Canvas canvas) {
		Paint paint = new Paint();
		paint.setStrokeWidth(lineWidth); 
		paint.setColor(color);
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);

		PointF point1 = controlPoints.get(0).getPoint();
		PointF point2 = controlPoints.get(1).getPoint();
		// Recomputed from the points instead of the radius field, which holds the toImagePixels
		// value.
		float radius =  (float)Math.hypot(point1.x - point2.x, point1.y - point2.y);
		canvas.drawCircle(point1.x, point1.y, radius, paint);

		if(editing) {
			for(int i=0; i<controlPoints.size(); i++) {
				controlPoints.get(i).draw(canvas);
			}
		}

		if(labelVisible) {
			label.draw(canvas, editing, scale);
		}
	}

	@Override
	public void move(float x, float y) {
		// A touch outside the bounds is ignored and lastPoint is not updated, so the next delta is
		// measured from the last accepted touch.
		if(x < boundLeft || x > boundRight || y < boundTop || y > boundBottom) {
			return;
		}
		float dx = x - lastPoint.x;
		float dy = y - lastPoint.y;

		PointF point1 = new PointF();
		point1.set( controlPoints.get(0).getPoint());
		PointF point2 = new PointF();
		point2.set( controlPoints.get(1).getPoint());
		float r1 =  (float)Math.hypot(point1.x - point2.x, point1.y - point2.y);
		RectF rect = new RectF(point1.x - r1, point1.y - r1, point1.x + r1, point1.y + r1);

		// A drag that started on the shown label moves only the label; the points stay put.
		if (labelDrag) {
			if (null != label)
				label.moveBy(dx, dy);
		} else if (controlPoints.get(0).isSelected() || controlPoints.get(1).isSelected()) {
			// Moving point 0 relocates the centre while point 1 stays, so the radius changes too;
			// moving point 1 only resizes.
			if (controlPoints.get(0).isSelected())
				point1.set(x, y);
			else
				point2.set(x, y);
			float radius = (float) Math.hypot(point1.x - point2.x, point1.y - point2.y);
			rect.set(point1.x - radius, point1.y - radius, point1.x + radius, point1.y + radius);
			RectF boundRect = new RectF(boundLeft, boundTop, boundRight, boundBottom);
			// If the resized circle would leave the bounds the move is dropped entirely, with no
			// point change and no lastPoint update.
			if (rect.left < boundLeft || rect.top < boundTop ||
					rect.right > boundRight || rect.bottom > boundBottom) {
				return;
			}
		} else if (region.contains((int) x, (int) y)) {
			// Clamps the delta so the moved bounding box stays inside: with boundLeft 0 and an
			// offset left edge of -5, dx grows by 5 and the left edge lands on 0.
			rect.offset(dx, dy);
			if (rect.left < boundLeft) {
				dx += boundLeft - rect.left;
			}
			else if (rect.right > boundRight) {
				dx += boundRight - rect.right;
			}
			if (rect.top < boundTop) {
				dy += boundTop - rect.top;
			}
			else if (rect.bottom > boundBottom) {
				dy += boundBottom - rect.bottom;
			}

			point1.offset(dx, dy);
			point2.offset(dx, dy);
			if (null != label)
				label.moveBy(dx, dy);
		} else {
			// A touch that hits neither the label, a selected point nor the region does nothing.
			return;
		}
		controlPoints.get(0).setPoint(point1);
		controlPoints.get(1).setPoint(point2);
		updatePath();

		lastPoint = new PointF(x, y);
	}
}
