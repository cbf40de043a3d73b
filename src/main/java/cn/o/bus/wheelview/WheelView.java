/*
 * Touch input passes through a GestureDetector: drags call doScroll directly, while flings start a
 * Scroller that flingStep polls every 16 ms on the main looper. doScroll accumulates a pixel
 * offset and moves currentItem one whole item at a time. justify rounds what is left to the
 * nearest item, clears the offset and ends the scroll. onDraw paints the rows around currentItem
 * shifted by that offset, over a highlight drawn at the centre row.
 */
package cn.o.bus.wheelview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import cn.o.bus.ui.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 滚轮选择控件：显示适配器的若干项，当前项居中。拖动或快速滑动改变当前项，停下后对齐到最近的一项；
 * 循环模式下首尾相接。滚动开始和结束时通知滚动监听。
 */
public class WheelView extends View {
	/** 文字大小 */
	public int TEXT_SIZE = 24;
	/**
	 * Number of rows the default height is measured for; at TEXT_SIZE 24 that is 5 × 48 = 240 px.
	 */
	private static final int VISIBLE_ITEMS = 5;
	/**
	 * Delay between fling frames in milliseconds, roughly one frame at 60 Hz.
	 */
	private static final int FRAME_DELAY = 16;

	private ArrayWheelAdapter<?> adapter = null;
	private int currentItem = 0;
	private boolean cyclic = false;
	/** 当前项相对居中位置的像素偏移，向下为正 */
	private int scrollingOffset = 0;
	/**
	 * True from the first drag or fling until justify; it guards the started and finished
	 * callbacks so that each fires once per gesture.
	 */
	private boolean scrolling = false;
	/**
	 * Scroller Y at the previous fling frame; fling positions are absolute from zero, so each
	 * frame scrolls by the difference between two of them.
	 */
	private int lastScrollY = 0;
	private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Drawable centerDrawable;
	private final GestureDetector gestureDetector;
	private final Scroller scroller;
	private final Handler animationHandler = new Handler(Looper.getMainLooper());

	private final Runnable flingStep = new Runnable() {
		@Override
		public void run() {
			scroller.computeScrollOffset();
			int currY = scroller.getCurrY();
			// The fling was started with negated velocity, so last minus current turns the
			// scroller's travel back into the finger's direction: positive moves the content down.
			doScroll(lastScrollY - currY);
			lastScrollY = currY;
			if (scroller.isFinished()) {
				// Once the scroller stops, justify snaps the wheel and reports the end; until then
				// the runnable reposts itself.
				justify();
			} else {
				animationHandler.postDelayed(this, FRAME_DELAY);
			}
		}
	};

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundResource(R.drawable.wheel_bg);
		centerDrawable = context.getResources().getDrawable(R.drawable.wheel_val);
		paint.setTextAlign(Paint.Align.CENTER);
		scroller = new Scroller(context);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// A touch during a fling stops both the scroller and the pending frames, and the
				// next release then snaps. Returning true keeps the detector receiving the rest of
				// the gesture.
				if (scrolling) {
					scroller.forceFinished(true);
					animationHandler.removeCallbacks(flingStep);
				}
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				startScrolling();
				// distanceY is the previous Y minus the current Y, so negating it gives a positive
				// value when the finger moves down, matching doScroll's sign.
				doScroll((int) -distanceY);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				startScrolling();
				lastScrollY = 0;
				// Zero X limits keep the fling vertical; Y limits of ±Integer.MAX_VALUE/2 leave it
				// effectively unbounded, so it ends only when its velocity decays.
				scroller.fling(0, 0, 0, (int) -velocityY, 0, 0, -Integer.MAX_VALUE / 2, Integer.MAX_VALUE / 2);
				animationHandler.postDelayed(flingStep, FRAME_DELAY);
				return true;
			}
		});
	}

	public void setAdapter(ArrayWheelAdapter<?> adapter) {
		this.adapter = adapter;
		// Clears any partial scroll; currentItem is left as it was. requestLayout is needed
		// because the measured width depends on the items.
		scrollingOffset = 0;
		requestLayout();
		invalidate();
	}

	public void setCurrentItem(int index) {
		if (adapter == null || adapter.getItemsCount() == 0) {
			return;
		}
		// Without wrap the index is clamped to the ends; with wrap it cycles, so 7 of 5 items
		// gives 2.
		currentItem = bound(index);
		invalidate();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void setCyclic(boolean cyclic) {
		this.cyclic = cyclic;
		invalidate();
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.add(listener);
	}

	/** 循环时取模，否则限制在首尾之间 */
	private int bound(int index) {
		// Every caller first checks that the count is above zero, because a zero count would
		// divide by zero in the modulo. Example: -1 with 5 items gives (-1 + 5) % 5 = 4.
		int count = adapter.getItemsCount();
		if (cyclic) {
			return ((index % count) + count) % count;
		}
		return Math.max(0, Math.min(count - 1, index));
	}

	private int getItemHeight() {
		// Row height is twice the text size, 48 px at the default 24.
		return TEXT_SIZE * 2;
	}

	private void startScrolling() {
		if (!scrolling) {
			scrolling = true;
			for (OnWheelScrollListener listener : scrollingListeners) {
				listener.onScrollingStarted(this);
			}
		}
	}

	/** 内容移动delta像素，每移过一项高度当前项减一（向下）或加一（向上） */
	private void doScroll(int delta) {
		if (adapter == null || adapter.getItemsCount() == 0) {
			return;
		}
		scrollingOffset += delta;
		// Integer division truncates toward zero, so only whole items move. With a height of 48,
		// an offset of 100 gives 2 items: currentItem drops by 2 and 4 px remain. An offset of -50
		// gives -1, so currentItem rises by 1.
		int items = scrollingOffset / getItemHeight();
		if (items != 0) {
			int target = currentItem - items;
			boolean pastEnd = !cyclic && (target < 0 || target >= adapter.getItemsCount());
			currentItem = bound(target);
			// Past the first or last item without wrap the offset is dropped, so the wheel cannot
			// drift beyond its ends; otherwise the remainder carries over and keeps the motion
			// continuous.
			scrollingOffset = pastEnd ? 0 : scrollingOffset - items * getItemHeight();
		}
		invalidate();
	}

	/** 对齐到最近的一项并结束滚动 */
	private void justify() {
		if (adapter != null && adapter.getItemsCount() > 0) {
			// Rounds to the nearest item: an offset of 30 of 48 gives 0.625, rounded to 1, moving
			// to the previous item; an offset of -20 gives 0, so the item stays.
			int items = Math.round((float) scrollingOffset / getItemHeight());
			currentItem = bound(currentItem - items);
		}
		scrollingOffset = 0;
		invalidate();
		// Listeners hear finished only after they heard started, even when justify runs for a
		// cancel with no scrolling.
		if (scrolling) {
			scrolling = false;
			for (OnWheelScrollListener listener : scrollingListeners) {
				listener.onScrollingFinished(this);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (adapter == null) {
			return true;
		}
		boolean handled = gestureDetector.onTouchEvent(event);
		int action = event.getAction();
		// A release that the detector did not report as a fling (onFling returns true) snaps at
		// once; a fling snaps later, from flingStep. A cancel always snaps. Returning true claims
		// every event.
		if ((action == MotionEvent.ACTION_UP && !handled) || action == MotionEvent.ACTION_CANCEL) {
			justify();
		}
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		paint.setTextSize(TEXT_SIZE);
		float maxWidth = 0;
		for (int i = 0; adapter != null && i < adapter.getItemsCount(); i++) {
			maxWidth = Math.max(maxWidth, paint.measureText(adapter.getItem(i)));
		}
		// Width fits the widest item plus one text size of margin on each side and the padding;
		// resolveSize lets the parent's spec override it.
		int width = resolveSize((int) maxWidth + TEXT_SIZE * 2 + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
		int height = resolveSize(getItemHeight() * VISIBLE_ITEMS, heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int itemHeight = getItemHeight();
		int centerY = getHeight() / 2;
		centerDrawable.setBounds(0, centerY - itemHeight / 2, getWidth(), centerY + itemHeight / 2);
		centerDrawable.draw(canvas);
		if (adapter == null || adapter.getItemsCount() == 0) {
			return;
		}
		paint.setTextSize(TEXT_SIZE);
		// Three rows on each side of centre, one more than the five visible, so rows partly
		// scrolled into view are drawn as well.
		int half = VISIBLE_ITEMS / 2 + 1;
		for (int i = -half; i <= half; i++) {
			int index = currentItem + i;
			if (cyclic) {
				index = bound(index);
			} else if (index < 0 || index >= adapter.getItemsCount()) {
				continue;
			}
			paint.setColor(i == 0 ? Color.BLACK : Color.GRAY);
			// Adding TEXT_SIZE/3 moves the baseline down so the text sits roughly centred in its
			// row.
			float y = centerY + i * itemHeight + scrollingOffset + TEXT_SIZE / 3f;
			canvas.drawText(adapter.getItem(index), getWidth() / 2f, y, paint);
		}
	}
}
