/*
 * Turns touches into an ordered list of grid cells and draws it. Each touch event is hit-tested
 * against the nine circles, and a newly hit cell goes through addCell, which also takes a skipped
 * middle cell, then selectCell, which records it in both the pattern list and the selected grid
 * and notifies the listener. On lift the listener gets the finished pattern, or a clear if no cell
 * was hit. onDraw paints the joining line, which runs on to the finger while a drag is in
 * progress, and the circles in a colour chosen by the display mode. The next touch-down resets
 * everything.
 */
package com.hp.android.tanggang.uiwidget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 手势密码: a 3 x 3 grid of circles the user joins by dragging a finger over them.
 */
public class GesturePatternView extends View {

	private static final int COLOR_NORMAL = Color.parseColor("#CCCCCC");
	private static final int COLOR_SELECTED = Color.parseColor("#3AA7E8");
	private static final int COLOR_WRONG = Color.parseColor("#F0463C");

	/** One point of the grid; the nine cells are shared, so a pattern compares by its cells. */
	public static class Cell {
		private static final Cell[][] CELLS = new Cell[3][3];

		static {
			for (int i = 0; i < 3; i++) {
				for (int j = 0; j < 3; j++) {
					CELLS[i][j] = new Cell(i, j);
				}
			}
		}

		private final int row;
		private final int column;

		private Cell(int row, int column) {
			this.row = row;
			this.column = column;
		}

		private static Cell of(int row, int column) {
			return CELLS[row][column];
		}

		public int getRow() {
			return row;
		}

		public int getColumn() {
			return column;
		}

		@Override
		public String toString() {
			return "(" + row + "," + column + ")";
		}
	}

	public enum DisplayMode {
		Correct, Wrong
	}

	/**
	 * Order of calls: onPatternStart at touch-down, onPatternCellAdded for every added cell
	 * including filled-in middles, then onPatternDetected or onPatternCleared at lift; a cancelled
	 * gesture gives only onPatternCleared.
	 */
	public interface OnPatternListener {
		void onPatternStart();

		void onPatternCleared();

		void onPatternCellAdded(List<Cell> pattern);

		void onPatternDetected(List<Cell> pattern);
	}

	private OnPatternListener listener;
	/**
	 * pattern and selected must stay in step: a cell is in the list exactly when its flag is set.
	 * The listener receives this same list object, so the next reset empties what it holds.
	 */
	private List<Cell> pattern = new ArrayList<Cell>();
	private boolean[][] selected = new boolean[3][3];
	private DisplayMode displayMode = DisplayMode.Correct;
	private boolean inputEnabled = true;
	/**
	 * True only between touch-down and lift; onDraw uses it to extend the line to the last touch
	 * point.
	 */
	private boolean inProgress = false;
	private float touchX;
	private float touchY;

	private Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Path linePath = new Path();

	public GesturePatternView(Context context, AttributeSet attrs) {
		super(context, attrs);
		circlePaint.setStyle(Paint.Style.STROKE);
		dotPaint.setStyle(Paint.Style.FILL);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeCap(Paint.Cap.ROUND);
		linePaint.setStrokeJoin(Paint.Join.ROUND);
	}

	public void setOnPatternListener(OnPatternListener listener) {
		this.listener = listener;
	}

	public void setDisplayMode(DisplayMode displayMode) {
		this.displayMode = displayMode;
		invalidate();
	}

	/**
	 * Unlike resetPattern, this also tells the listener, which is why a cancelled touch goes
	 * through here.
	 */
	public void clearPattern() {
		resetPattern();
		if (listener != null) {
			listener.onPatternCleared();
		}
	}

	public void enableInput() {
		inputEnabled = true;
	}

	public void disableInput() {
		inputEnabled = false;
	}

	private void resetPattern() {
		pattern.clear();
		selected = new boolean[3][3];
		// A reset always returns to the correct colour, so a wrong result stays shown only until
		// the next touch.
		displayMode = DisplayMode.Correct;
		inProgress = false;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		// An unspecified side copies the other one so the view comes out square; for example a 900
		// px exact width with unspecified height gives 900 x 900.
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
			height = width;
		}
		if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
			width = height;
		}
		int size = Math.min(width, height);
		setMeasuredDimension(size, size);
	}

	private float cellSize() {
		// A third of the shorter padded side; for example 900 x 900 with 30 px padding all round
		// gives 840 / 3 = 280.
		return Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
				getHeight() - getPaddingTop() - getPaddingBottom()) / 3f;
	}

	private float centerX(int column) {
		float grid = cellSize() * 3;
		// Centres the square grid in the padded width; with the 280 example, left is 30 and column
		// 1 centres at 30 + 280 * 1.5 = 450.
		float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - grid) / 2;
		return left + cellSize() * (column + 0.5f);
	}

	private float centerY(int row) {
		float grid = cellSize() * 3;
		float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - grid) / 2;
		return top + cellSize() * (row + 0.5f);
	}

	/** The cell whose circle holds the point, or null. */
	private Cell hitCell(float x, float y) {
		// The hit radius is 0.35 of a cell, a little larger than the drawn 0.3 ring, and below
		// half a cell, so circles never overlap and at most one cell can match.
		float radius = cellSize() * 0.35f;
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				float dx = x - centerX(j);
				float dy = y - centerY(i);
				if (dx * dx + dy * dy <= radius * radius) {
					return Cell.of(i, j);
				}
			}
		}
		return null;
	}

	private void addCell(Cell cell) {
		if (!pattern.isEmpty()) {
			// 跨过的中间点一并选中
			Cell last = pattern.get(pattern.size() - 1);
			int dRow = cell.getRow() - last.getRow();
			int dColumn = cell.getColumn() - last.getColumn();
			// Only a jump of two in both directions, or of two along one axis and zero along the
			// other, has a middle cell: from (0,0) to (2,2) the middle is (1,1), from (0,0) to
			// (0,2) it is (0,1), while (0,0) to (2,1) has none.
			if (Math.abs(dRow) != 1 && Math.abs(dColumn) != 1) {
				Cell middle = Cell.of(last.getRow() + dRow / 2, last.getColumn() + dColumn / 2);
				if (!selected[middle.getRow()][middle.getColumn()]) {
					selectCell(middle);
				}
			}
		}
		selectCell(cell);
	}

	private void selectCell(Cell cell) {
		selected[cell.getRow()][cell.getColumn()] = true;
		pattern.add(cell);
		if (listener != null) {
			listener.onPatternCellAdded(pattern);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false lets the events go to other views while input is off.
		if (!inputEnabled || !isEnabled()) {
			return false;
		}
		touchX = event.getX();
		touchY = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// The fall-through into the move case lets the touch-down point itself select a cell.
			resetPattern();
			inProgress = true;
			if (listener != null) {
				listener.onPatternStart();
			}
			// fall through
		case MotionEvent.ACTION_MOVE:
			Cell cell = hitCell(touchX, touchY);
			// Skipping already selected cells keeps each cell in the pattern at most once.
			if (cell != null && !selected[cell.getRow()][cell.getColumn()]) {
				addCell(cell);
			}
			invalidate();
			return true;
		case MotionEvent.ACTION_UP:
			inProgress = false;
			invalidate();
			if (listener != null) {
				if (pattern.isEmpty()) {
					listener.onPatternCleared();
				} else {
					listener.onPatternDetected(pattern);
				}
			}
			return true;
		case MotionEvent.ACTION_CANCEL:
			clearPattern();
			return true;
		}
		return false;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float size = cellSize();
		// Before layout the size is zero and nothing can be placed.
		if (size <= 0) {
			return;
		}
		int color = displayMode == DisplayMode.Wrong ? COLOR_WRONG : COLOR_SELECTED;
		float radius = size * 0.3f;

		if (!pattern.isEmpty()) {
			linePath.reset();
			for (int i = 0; i < pattern.size(); i++) {
				Cell cell = pattern.get(i);
				float x = centerX(cell.getColumn());
				float y = centerY(cell.getRow());
				if (i == 0) {
					linePath.moveTo(x, y);
				} else {
					linePath.lineTo(x, y);
				}
			}
			if (inProgress) {
				linePath.lineTo(touchX, touchY);
			}
			linePaint.setColor(color);
			// The alpha is set after the colour because setColor replaces the alpha too.
			linePaint.setAlpha(160);
			linePaint.setStrokeWidth(size * 0.06f);
			canvas.drawPath(linePath, linePaint);
		}

		circlePaint.setStrokeWidth(size * 0.03f);
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				float x = centerX(j);
				float y = centerY(i);
				if (selected[i][j]) {
					circlePaint.setColor(color);
					dotPaint.setColor(color);
					// The inner dot is 0.35 of the 0.3 ring radius, about a tenth of the cell
					// size.
					canvas.drawCircle(x, y, radius * 0.35f, dotPaint);
				} else {
					circlePaint.setColor(COLOR_NORMAL);
				}
				canvas.drawCircle(x, y, radius, circlePaint);
			}
		}
	}
}
