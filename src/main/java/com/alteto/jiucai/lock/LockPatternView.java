/*
 * Draws a 3 by 3 grid of circles and records, in order, the cells a finger passes over as a
 * pattern. Touch points go through detectAndAddHit, which hit-tests them against cell centers,
 * fills in a skipped middle cell and marks each cell in mPatternDrawLookup so none repeats.
 * Listeners get a copy of the list at every step. onDraw paints the connecting path, plus a
 * segment to the finger while drawing, and colors used cells by the caller-set display mode, which
 * resets to Correct on each new touch.
 */
package com.alteto.jiucai.lock;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.alteto.jiucai.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 3×3手势密码九宫格。手指按下经过的圆点依次连成图案，抬起时通过OnPatternListener交出图案。
 * 属性aspect：square(默认，正方形)、lock_width(宽度不变，高度不超过宽度)、lock_height(高度不变，宽度不超过高度)。
 */
public class LockPatternView extends View {

	/**
	 * 九宫格中的一格，每个位置只有一个实例
	 */
	public static class Cell {
		/**
		 * One shared instance per position, so cells can be compared with ==; of throws
		 * ArrayIndexOutOfBoundsException for indices outside 0 to 2.
		 */
		private static final Cell[][] sCells = new Cell[3][3];
		static {
			for (int i = 0; i < 3; i++) {
				for (int j = 0; j < 3; j++) {
					sCells[i][j] = new Cell(i, j);
				}
			}
		}

		private final int row;
		private final int column;

		private Cell(int row, int column) {
			this.row = row;
			this.column = column;
		}

		/**
		 * @param row 行，0~2
		 * @param column 列，0~2
		 */
		public static Cell of(int row, int column) {
			return sCells[row][column];
		}

		public int getRow() {
			return row;
		}

		public int getColumn() {
			return column;
		}

		@Override
		public String toString() {
			return "(row=" + row + ",clmn=" + column + ")";
		}
	}

	/**
	 * 图案显示方式：Correct 正常(绘制中或正确)，Animate 演示，Wrong 错误
	 */
	public enum DisplayMode {
		Correct, Animate, Wrong
	}

	/**
	 * 手势过程回调
	 */
	public interface OnPatternListener {
		/** 开始绘制(按到第一个点) */
		void onPatternStart();

		/** 图案被清除 */
		void onPatternCleared();

		/** 新增了一个点 */
		void onPatternCellAdded(List<Cell> pattern);

		/** 手指抬起，图案完成 */
		void onPatternDetected(List<Cell> pattern);
	}

	private static final String ASPECT_SQUARE = "square";
	private static final String ASPECT_LOCK_WIDTH = "lock_width";
	private static final String ASPECT_LOCK_HEIGHT = "lock_height";

	private String mAspect;
	private OnPatternListener mOnPatternListener;
	/**
	 * mPattern keeps the visiting order, and mPatternDrawLookup mirrors it by position for
	 * constant-time membership checks and drawing; only addCell and resetPattern change them.
	 */
	private final ArrayList<Cell> mPattern = new ArrayList<Cell>(9);
	private final boolean[][] mPatternDrawLookup = new boolean[3][3];
	private DisplayMode mPatternDisplayMode = DisplayMode.Correct;
	private boolean mPatternInProgress = false;
	/**
	 * The last finger position, used for the trailing segment while mPatternInProgress is true.
	 */
	private float mInProgressX = -1;
	private float mInProgressY = -1;

	private final Paint mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mPathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path mPath = new Path();

	private final int mColorDefault;
	private final int mColorCorrect;
	private final int mColorAnimate;
	private final int mColorWrong;

	public LockPatternView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LockPatternView);
		mAspect = a.getString(R.styleable.LockPatternView_aspect);
		a.recycle();
		// Without an aspect attribute the view measures as a square.
		if (mAspect == null) {
			mAspect = ASPECT_SQUARE;
		}

		mColorDefault = getResources().getColor(R.color.gy_gray);
		mColorCorrect = getResources().getColor(R.color.gy_green);
		mColorAnimate = getResources().getColor(R.color.gy_blue);
		mColorWrong = getResources().getColor(R.color.gy_red);

		float density = getResources().getDisplayMetrics().density;
		mCirclePaint.setStyle(Paint.Style.STROKE);
		mCirclePaint.setStrokeWidth(2 * density);
		mDotPaint.setStyle(Paint.Style.FILL);
		mPathPaint.setStyle(Paint.Style.STROKE);
		mPathPaint.setStrokeWidth(6 * density);
		mPathPaint.setStrokeCap(Paint.Cap.ROUND);
		mPathPaint.setStrokeJoin(Paint.Join.ROUND);
		mPathPaint.setAlpha(160);
	}

	public void setOnPatternListener(OnPatternListener onPatternListener) {
		mOnPatternListener = onPatternListener;
	}

	/**
	 * 设置显示方式(颜色)，图案保持不变
	 */
	public void setDisplayMode(DisplayMode displayMode) {
		// Changes colors only; a pattern shown as Wrong stays that way until the next touch down
		// or clearPattern.
		mPatternDisplayMode = displayMode;
		invalidate();
	}

	/**
	 * 清除当前图案
	 */
	public void clearPattern() {
		// Does not call onPatternCleared; only clears caused by touches notify the listener.
		resetPattern();
	}

	private void resetPattern() {
		mPattern.clear();
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				mPatternDrawLookup[i][j] = false;
			}
		}
		mPatternDisplayMode = DisplayMode.Correct;
		mPatternInProgress = false;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		// An unspecified dimension takes the other side's size, so inside a vertical scroll the
		// height equals the width.
		if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
			width = height;
		}
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
			height = width;
		}
		// With 400 wide by 600 high, square and lock_width give 400 by 400, and lock_height keeps
		// 400 by 600. With 600 wide by 400 high, lock_width keeps 600 by 400.
		if (ASPECT_LOCK_WIDTH.equals(mAspect)) {
			height = Math.min(width, height);
		} else if (ASPECT_LOCK_HEIGHT.equals(mAspect)) {
			width = Math.min(width, height);
		} else {
			width = height = Math.min(width, height);
		}
		setMeasuredDimension(width, height);
	}

	private float cellWidth() {
		// Each cell is a third of the padded area, so cells are not square unless the view is.
		return (getWidth() - getPaddingLeft() - getPaddingRight()) / 3f;
	}

	private float cellHeight() {
		return (getHeight() - getPaddingTop() - getPaddingBottom()) / 3f;
	}

	private float centerXForColumn(int column) {
		return getPaddingLeft() + column * cellWidth() + cellWidth() / 2f;
	}

	private float centerYForRow(int row) {
		return getPaddingTop() + row * cellHeight() + cellHeight() / 2f;
	}

	/**
	 * 返回(x, y)所在的圆点(点中圆点附近才算)，没有则返回null
	 */
	private Cell checkForNewHit(float x, float y) {
		float cw = cellWidth();
		float ch = cellHeight();
		if (cw <= 0 || ch <= 0) {
			return null;
		}
		// Floor rather than a cast, so a point just left of or above the padding gives -1 and is
		// rejected instead of rounding toward zero into cell 0.
		int column = (int) Math.floor((x - getPaddingLeft()) / cw);
		int row = (int) Math.floor((y - getPaddingTop()) / ch);
		if (row < 0 || row > 2 || column < 0 || column > 2) {
			return null;
		}
		float dx = x - centerXForColumn(column);
		float dy = y - centerYForRow(row);
		// The hit radius is 40% of the smaller cell side, larger than the 30% drawn circle; with
		// 100px cells a touch 35px from a center hits and one 45px away misses.
		float hitRadius = Math.min(cw, ch) * 0.4f;
		if (dx * dx + dy * dy > hitRadius * hitRadius) {
			return null;
		}
		// Used cells cannot be hit again, so each cell appears at most once in a pattern.
		if (mPatternDrawLookup[row][column]) {
			return null;
		}
		return Cell.of(row, column);
	}

	/**
	 * 检测(x, y)是否点中新的圆点，点中则加入图案；跳过的正中间一点(如第一列直接连到第三列)一并加入
	 */
	private void detectAndAddHit(float x, float y) {
		Cell cell = checkForNewHit(x, y);
		if (cell == null) {
			return;
		}
		// The first hit starts the pattern and fires onPatternStart before the cell itself is
		// added.
		if (mPattern.isEmpty()) {
			mPatternInProgress = true;
			mPatternDisplayMode = DisplayMode.Correct;
			if (mOnPatternListener != null) {
				mOnPatternListener.onPatternStart();
			}
		} else {
			Cell last = mPattern.get(mPattern.size() - 1);
			int dRow = cell.getRow() - last.getRow();
			int dColumn = cell.getColumn() - last.getColumn();
			// Both deltas even means a cell lies halfway: (0,0) to (0,2) adds (0,1), and (2,0) to
			// (0,2) adds (1,1). Java's -2 % 2 is 0, so backward moves work too; (0,0) to (1,2) has
			// no middle cell.
			if (dRow % 2 == 0 && dColumn % 2 == 0) {
				int midRow = last.getRow() + dRow / 2;
				int midColumn = last.getColumn() + dColumn / 2;
				if (!mPatternDrawLookup[midRow][midColumn]) {
					// The middle cell goes in before the target, so the order follows the drawn
					// line.
					addCell(Cell.of(midRow, midColumn));
				}
			}
		}
		addCell(cell);
	}

	private void addCell(Cell cell) {
		mPatternDrawLookup[cell.getRow()][cell.getColumn()] = true;
		mPattern.add(cell);
		if (mOnPatternListener != null) {
			// A copy keeps listeners from changing the view's list and stays fixed as more cells
			// are added.
			mOnPatternListener.onPatternCellAdded(new ArrayList<Cell>(mPattern));
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		float x = event.getX();
		float y = event.getY();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Each new touch discards the previous pattern; the listener hears of this only if
			// there was one.
			boolean hadPattern = !mPattern.isEmpty();
			resetPattern();
			if (hadPattern && mOnPatternListener != null) {
				mOnPatternListener.onPatternCleared();
			}
			if (getParent() != null) {
				// Keeps a scrolling or paging parent from taking over the drag.
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			detectAndAddHit(x, y);
			mInProgressX = x;
			mInProgressY = y;
			invalidate();
			return true;
		case MotionEvent.ACTION_MOVE:
			// Batched historical points are checked first, in order, so a fast swipe does not skip
			// cells between move events.
			for (int i = 0; i < event.getHistorySize(); i++) {
				detectAndAddHit(event.getHistoricalX(i), event.getHistoricalY(i));
			}
			detectAndAddHit(x, y);
			mInProgressX = x;
			mInProgressY = y;
			invalidate();
			return true;
		case MotionEvent.ACTION_UP:
			// A touch that never hit a cell reports nothing; a finished pattern stays drawn
			// without the trailing segment until the next touch or clearPattern.
			if (!mPattern.isEmpty()) {
				mPatternInProgress = false;
				if (mOnPatternListener != null) {
					mOnPatternListener.onPatternDetected(new ArrayList<Cell>(mPattern));
				}
			}
			invalidate();
			return true;
		case MotionEvent.ACTION_CANCEL:
			boolean cleared = !mPattern.isEmpty();
			resetPattern();
			if (cleared && mOnPatternListener != null) {
				mOnPatternListener.onPatternCleared();
			}
			return true;
		}
		return false;
	}

	private int modeColor() {
		switch (mPatternDisplayMode) {
		case Wrong:
			return mColorWrong;
		case Animate:
			return mColorAnimate;
		default:
			return mColorCorrect;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Circles take 30% of the smaller cell side; before layout the radius is 0 and nothing is
		// drawn.
		float radius = Math.min(cellWidth(), cellHeight()) * 0.3f;
		if (radius <= 0) {
			return;
		}
		int color = modeColor();

		// 连线
		if (!mPattern.isEmpty()) {
			mPath.reset();
			for (int i = 0; i < mPattern.size(); i++) {
				Cell cell = mPattern.get(i);
				float cx = centerXForColumn(cell.getColumn());
				float cy = centerYForRow(cell.getRow());
				if (i == 0) {
					mPath.moveTo(cx, cy);
				} else {
					mPath.lineTo(cx, cy);
				}
			}
			// While drawing, the path ends at the finger instead of at the last cell.
			if (mPatternInProgress) {
				mPath.lineTo(mInProgressX, mInProgressY);
			}
			mPathPaint.setColor(color);
			// setColor also replaces the alpha channel, so the translucency must be set again
			// after it.
			mPathPaint.setAlpha(160);
			canvas.drawPath(mPath, mPathPaint);
		}

		// 圆点：未选中为灰色圆圈，选中为当前颜色的圆圈加实心圆点
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				float cx = centerXForColumn(j);
				float cy = centerYForRow(i);
				if (mPatternDrawLookup[i][j]) {
					mCirclePaint.setColor(color);
					mDotPaint.setColor(color);
					canvas.drawCircle(cx, cy, radius, mCirclePaint);
					// The inner dot is a third of the circle's radius.
					canvas.drawCircle(cx, cy, radius / 3f, mDotPaint);
				} else {
					mCirclePaint.setColor(mColorDefault);
					canvas.drawCircle(cx, cy, radius, mCirclePaint);
				}
			}
		}
	}
}
