/*
 * Turns a one-finger drag into edge shifts. After a press, the first move later than 60 ms locks
 * the drag to one edge, picked from the dominant axis and the press side. Each later move reports
 * half the pointer delta to the listener until release. The state is the last position, the press
 * time and the locked edge, and each press resets all three.
 */
package calsalia.kreved.skrwt.skrwt.mirror;

import android.view.MotionEvent;

public class TouchDragHandler {
	private long downTime;
	private DragEdge dragEdge;
	private float lastX;
	private float lastY;
	private MRRWGLSurface surface;
	private DragListener listener;
	public TouchDragHandler(MRRWGLSurface surface, DragListener listener) {
		this.surface = surface;
		this.listener = listener;
	}
	public void onTouchEvent(MotionEvent event) {
		// With no listener, every event is ignored, including the press that would reset the
		// state.
		if (listener == null) return;
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				dragEdge = DragEdge.None;
				lastX = event.getX();
				lastY = event.getY();
				downTime = System.currentTimeMillis();
				break;
			case MotionEvent.ACTION_UP:
				dragEdge = DragEdge.None;
				break;
			case MotionEvent.ACTION_MOVE:
				if (dragEdge == DragEdge.None) {
					// The edge is picked from the dominant direction once the touch has lasted over 60 ms
					if (System.currentTimeMillis() - downTime > 60) {
						float diffX = Math.abs(event.getX() - lastX);
						float diffY = Math.abs(event.getY() - lastY);
						// A move with no offset leaves the edge unlocked and lastX and lastY
						// unchanged.
						if (diffX == 0 && diffY == 0) return;
						// Horizontal wins only on a strictly larger offset; the side comes from
						// the recorded position, e.g. a press at x 800 on a 1080-wide surface
						// locks the Right edge.
						dragEdge =
								diffX > diffY
										? lastX > surface.getWidth() / 2
												? DragEdge.Right
												: DragEdge.Left
										: lastY > surface.getCenterY()
												? DragEdge.Bottom
												: DragEdge.Top;
					} else return;
				} else {
					float dx = (event.getX() - lastX);
					float dy = (event.getY() - lastY);
					// Halving damps the shift, e.g. a 10-pixel move reports 5.
					dx *= 0.5f;
					dy *= 0.5f;
					switch (dragEdge) {
						case Left -> listener.shiftLeft(dx);
						case Right -> listener.shiftRight(dx);
						case Top -> listener.shiftUp(dy);
						case Bottom -> listener.shiftDown(dy);
					}
				}
				// This also runs on the move that locks the edge, so the first reported delta is
				// measured from there.
				lastX = event.getX();
				lastY = event.getY();
				break;
		}
	}
	private enum DragEdge {
		None,
		Left,
		Right,
		Top,
		Bottom
	}
	public interface DragListener {
		void shiftUp(float pixels);
		void shiftDown(float pixels);
		void shiftLeft(float pixels);
		void shiftRight(float pixels);
	}
}
