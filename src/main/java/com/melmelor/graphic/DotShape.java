/*
 * Manages a set of marked points drawn as small crosses, with a label showing how many there are.
 * A PointHandler attached to point 0 switches the shape between normal, add and remove states;
 * handleTap then adds or removes points through commands on GraphicLayer.commandManager, and
 * contains claims taps so they reach that logic while editing. move either drags one selected
 * point or shifts every point, keeping them within the bounds.
 */
package com.melmelor.graphic;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;
import android.text.SpannableString;

import com.melmelor.graphic.command.AddPointCommand;
import com.melmelor.graphic.command.RemovePointCommand;
import com.melmelor.graphic.element.ControlPoint;
import com.melmelor.graphic.element.PointHandler;
import com.melmelor.graphic.element.ShapeLabel;
import com.melmelor.toolbar.GraphicLayer;
import com.melmelor.toupview.GraphicType;
import com.melmelor.toupview.HandlerState;

public class DotShape extends BaseShape {
	/**
	 * Attached to point 0 and kept disabled while there is only one point.
	 */
	private PointHandler handler = null;
	public DotShape(PointF point, float scale) {
		super(scale);
		this.type = GraphicType.TYPE_DOT;
		this.labelVisible = true;
		ControlPoint ctlPoint = new ControlPoint(point);
		controlPoints.add(ctlPoint);
		handler = new PointHandler(ctlPoint);
		this.label = new ShapeLabel(new PointF(point.x + 100, point.y));

		handler.setEnabled(false);
		label.setWrapWidth(150);
		label.setPadding(50);
		label.setBackgroundVisible(false);

		updatePath();
	}

	/**
	 * points must be non-empty: the handler is created from element 0 and the label is placed
	 * relative to it.
	 */
	public DotShape(PointF[] points, float scale) {
		super(scale);
		this.type = GraphicType.TYPE_DOT;
		this.labelVisible = true;
		for(int i = 0; i < points.length; ++i) {
			ControlPoint pt = new ControlPoint(points[i]);
			controlPoints.add(pt);
			if(0 == i) handler = new PointHandler(pt);
		}

		if(1 == points.length) {
			handler.setEnabled(false);
		}

		this.label = new ShapeLabel(new PointF(points[0].x + 100, points[0].y));
		// A copy is built through this constructor, so its label wrap width is 100 rather than the
		// 150 set by the single-point constructor.
		label.setWrapWidth(100);
		label.setPadding(50);
		label.setBackgroundVisible(false);

		updatePath();
	}

	// 设置Label的内容
	@Override
	public void updateLabel() {
		int size = controlPoints.size();
		String text = GraphicFactory.countLabel + " " + String.valueOf(size);
		SpannableString styledText = new SpannableString(text);
		label.setText(styledText);
	}

	// 更新路径方法
	@Override
	public void updatePath() {
		this.path = new Path();
		for(int i = 0; i < controlPoints.size(); ++i) {
			// Each point becomes a circle of radius 2, giving the region a small target around
			// every point.
			path.addCircle(controlPoints.get(i).getPoint().x, controlPoints.get(i).getPoint().y, 2.0f, Path.Direction.CW);
		}
		RectF rect = new RectF();
		path.computeBounds(rect, true);
		region.setPath(this.path, new Region((int)rect.left, (int)rect.top, (int)rect.right, (int)rect.bottom));

		updateLabel();
	}

	// 处理点击事件的方法
	public boolean handleTap(float x, float y) {
		// 首选检测点击位置是否在标签和handler中
		if((label.contains(x, y)) || handler.isHandleHit(x, y))
			return false;

		// Taps on the label or the handle are left to other handling, which is why false is
		// returned above.
		switch (handler.getState()) {
			case STATE_ADD:
				if(editing) {
					for(int i = 0; i < controlPoints.size(); ++i) {
						// A tap on an existing point adds nothing, which avoids duplicate points
						// at one spot.
						if(controlPoints.get(i).contains(x, y))
							return  false;
					}

					PointF point = new PointF(x, y);
					ControlPoint ctlPoint = new ControlPoint(point);
					ctlPoint.setColor(color);
					// Appends at the current size through a command, executed and committed at
					// once.
					AddPointCommand cmd = new AddPointCommand(this, controlPoints.size(), ctlPoint);
					GraphicLayer.commandManager.execute(cmd);
					GraphicLayer.commandManager.commit();
				}
				// Runs even when not editing, and true is returned either way, so the tap counts
				// as handled.
				if(controlPoints.size() > 1 ) handler.setEnabled(true);
				else handler.setEnabled(false);
				return true;

			case STATE_SUB:
				if(editing) {
					// Starts at 1, so point 0, which the handler and label are tied to, is never
					// removed.
					int index = 1;
					while(index < controlPoints.size()) {
						if(controlPoints.get(index).contains(x, y)){
							RemovePointCommand Cmd = new RemovePointCommand(this, index, controlPoints.get(index));
							GraphicLayer.commandManager.execute(Cmd);
							if(controlPoints.size() > 1) handler.setEnabled(true);
							else handler.setEnabled(false);
							return true;
						}
						index++;
					}
				}
				return false;
			case STATE_NORMAL:
			default:
				break;
		}
		return false;
	}

	// 创建当前对象副本的方法
	@Override
	public DotShape copy() {
		int size = controlPoints.size();
		PointF[] pts = new PointF[size];
		for(int i = 0; i < size; ++i) {
			pts[i] = new PointF();
			pts[i].set(controlPoints.get(i).getPoint());
		}

		// The array constructor enables the handler when more than one point is passed.
		DotShape dot = new DotShape(pts, this.scale);
		dot.setLabelVisible(this.labelVisible);
		PointF p = this.label.getPosition();
		dot.setLabelPosition(new PointF(p.x, p.y));
		dot.color = this.color;
		dot.lineWidth = this.lineWidth;

		return dot;
	}

	@Override
	public PointF getCenter() {
		if(controlPoints.isEmpty()) return null;
		
		float x = controlPoints.get(0).getPoint().x;
		float y = controlPoints.get(0).getPoint().y;

		return new PointF(x, y);
	}

	@Override
	public boolean contains(float x, float y) {
		// Outside editing the shape is hit either on a point's small circle or on its label.
		if(!editing)
			return super.contains(x, y) || label.contains(x, y);

		// A hit on the handler's centre deselects every point so the following drag moves the set
		// as a whole.
		if (handler.isCenterHit(x, y)) {
			for(int i = 0; i < controlPoints.size(); ++i)
				controlPoints.get(i).setSelected(false);
			return true;
		} else {
			// In add or remove state every position counts as inside, so taps anywhere reach
			// handleTap.
			if(handler.getState() == HandlerState.STATE_NORMAL)
				return super.contains(x, y);
			else
				return true;
		}
	}

	@Override
	public void draw(Canvas canvas) {
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStrokeWidth(1.0f);
		paint.setColor(color);
		paint.setStyle(Paint.Style.STROKE);

		for(int i = 0; i < controlPoints.size(); ++i) {
			PointF point = controlPoints.get(i).getPoint();
			// Each point is a cross whose arms reach lineWidth * 3 either side, drawn with a fixed
			// 1-pixel stroke.
			canvas.drawLine(point.x - lineWidth * 3, point.y, point.x + lineWidth * 3, point.y, paint);
			canvas.drawLine(point.x, point.y - lineWidth * 3, point.x, point.y + lineWidth * 3, paint);
		}
		// Drawn without checking labelVisible, always in its non-editing look.
		label.draw(canvas, false, scale);

		// Draw if in Edit mode.
		if(editing) {
			for(int i = 0; i < controlPoints.size(); ++i) {
				controlPoints.get(i).draw(canvas);
			}
			handler.draw(canvas);
		}
	}

	// 重写move方法
	@Override
	public void move(float x, float y) {
		if(x < boundLeft || x > boundRight || y < boundTop || y > boundBottom) {
			return;
		}
		float dx = x - lastPoint.x;
		float dy = y - lastPoint.y;

		if(!moveAll) {
			for(int i = 0; i < controlPoints.size(); ++i) {
				ControlPoint ctlPoint = controlPoints.get(i);
				if(ctlPoint.isSelected()){
					// Only the first selected point moves; moving point 0 drags the label with it
					// by the same delta.
					ctlPoint.setPoint(new PointF(x,y));
					if(i == 0) {
						label.moveBy(dx, dy);
					}
					updatePath();
					break;
				}
			}
		} else {
			RectF rect = new RectF();
			path.computeBounds(rect , true);
			rect.offset(dx, dy);
			// Clamps the delta so the points' bounding box stays inside: with boundRight 500 and
			// an offset right edge of 510, dx shrinks by 10.
			if(rect.left < boundLeft) {
				dx += boundLeft - rect.left;
			}
			else if(rect.right > boundRight) {
				dx += boundRight - rect.right;
			}
			if(rect.top < boundTop) {
				dy += boundTop - rect.top;
			}
			else if(rect.bottom > boundBottom) {
				dy += boundBottom - rect.bottom;
			}

			// lastPoint follows the clamped delta, so the next move measures from where the points
			// actually ended up.
			x = lastPoint.x + dx;
			y = lastPoint.y + dy;
			if(null != label)
				label.moveBy(dx, dy);

			for(int i = 0; i < controlPoints.size(); ++i) {
				controlPoints.get(i).offset(dx, dy);
			}
			// The path is shifted instead of rebuilt, and no label update is needed because the
			// point count is unchanged.
			path.offset(dx, dy);
			rect = new RectF();
			path.computeBounds(rect, true);
			region.setPath(this.path, new Region((int)rect.left, (int)rect.top, (int)rect.right, (int)rect.bottom));
		}

		lastPoint = new PointF(x, y);
	}

	@Override
	public void setSelected(boolean value) {
		// Deselecting resets the handler before the base class clears the selection.
		if(!value) handler.reset();
		super.setSelected(value);
	}
}
