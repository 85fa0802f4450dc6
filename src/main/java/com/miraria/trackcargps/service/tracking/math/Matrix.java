package com.miraria.trackcargps.service.tracking.math;

import java.lang.reflect.Array;

/**
 * Two-dimensional rectangular matrix of doubles, internally backed with an
 * array of rows. The matrix cannot be resized after construction, but its
 * entries can be set. The class defines static methods for doing arithmetic
 * using instances of this type.
 */
public class Matrix {
	/**
	 * When true, the argument and dimension checks in this class are skipped.
	 */
	private static final boolean ASSERTIONS_OFF = true;

	// The number of rows in this matrix.
	private int rows;
	// The number of columns in this matrix.
	private int cols;
	// 2D array of entries, indexed by r then c; ie array of rows, where every
	// row contains the same number of entries, one for each column.
	public double[][] data;

	/**
	 * Construct matrix with specified dimensions, with all elements initialised
	 * to 0.0.
	 */
	public Matrix(int rows, int cols) {
		this.rows = rows;
		this.cols = cols;
		int[] dims = { rows, cols };
		// Array.newInstance with two dimensions builds a rectangular double[rows][cols], and Java
		// fills every entry with 0.0.
		data = (double[][]) Array.newInstance(Double.TYPE, dims);
	}

	/**
	 * Set all the entries in this matrix, specified as a list of row-vectors.
	 * E.g., to set a matrix to { { 1, 2, 3 }, { 4, 5, 6 } } you could call
	 * setValues(1, 2, 3, 4, 5, 6). The wrapping is automatically done with the
	 * current number of columns.
	 */
	public void setValues(double... entries) {
		// ASSERTIONS_OFF is true, so this check never runs. Too few entries then throw
		// ArrayIndexOutOfBoundsException in the loop below, and extra entries are ignored.
		if (!ASSERTIONS_OFF) {
			if (entries.length != rows * cols)
				throw new AssertionError();
		}
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < cols; c++) {
				// Entries are read in row-major order. For a 2x3 matrix, entry (1,2) reads
				// entries[3 * 1 + 2] = entries[5].
				data[r][c] = entries[cols * r + c];
			}
		}
	}

	/**
	 * Set all entries to 0.0, except for entries along the leading diagonal,
	 * which have value 1.0. The matrix must have at least as many columns as
	 * rows.
	 */
	public void setIdentity() {
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < cols; c++) {
				data[r][c] = 0;
			}
			// This is set after the row has been zeroed, so the inner loop cannot overwrite it. It
			// needs cols > r, which is why there must be at least as many columns as rows.
			data[r][r] = 1.0;
		}
	}

	/**
	 * Set this matrix, which must be square, to the identity matrix. (All
	 * entries are 0.0, except for entries along the leading diagonal have value
	 * 1.0.)
	 */
	public void setSquareIdentity() {
		if (!ASSERTIONS_OFF) {
			if (rows != cols)
				throw new AssertionError();
		}
		setIdentity();
	}

	/**
	 * Add all entries of a to the corresponding entries of b, storing the
	 * results in result. a, b, and result must all have compatible dimensions.
	 */
	public static void add(Matrix a, Matrix b, Matrix result) {
		if (!ASSERTIONS_OFF) {
			if (a == null)
				throw new AssertionError();
			if (b == null)
				throw new AssertionError();
			if (result == null)
				throw new AssertionError();
		}
		if (!ASSERTIONS_OFF) {
			if (a.cols != b.cols || b.cols != result.cols)
				throw new AssertionError();
		}
		if (!ASSERTIONS_OFF) {
			if (a.rows != b.rows || b.rows != result.rows)
				throw new AssertionError();
		}
		// The bounds come from a only. Each entry is read before it is written at the same
		// position, so result may be the same object as a or b.
		for (int r = 0; r < a.rows; r++) {
			for (int c = 0; c < a.cols; c++) {
				result.data[r][c] = a.data[r][c] + b.data[r][c];
			}
		}
	}

	/**
	 * Subtract all entries of b from the corresponding entries of a, storing
	 * the results in result. a, b, and result must all have compatible
	 * dimensions.
	 */
	public static void subtract(Matrix a, Matrix b, Matrix result) {
		if (!ASSERTIONS_OFF) {
			if (a == null)
				throw new AssertionError();
			if (b == null)
				throw new AssertionError();
			if (result == null)
				throw new AssertionError();
		}
		if (!ASSERTIONS_OFF) {
			if (a.cols != b.cols || b.cols != result.cols)
				throw new AssertionError();
		}
		if (!ASSERTIONS_OFF) {
			if (a.rows != b.rows || b.rows != result.rows)
				throw new AssertionError();
		}
		for (int r = 0; r < a.rows; r++) {
			for (int c = 0; c < a.cols; c++) {
				result.data[r][c] = a.data[r][c] - b.data[r][c];
			}
		}
	}

	/**
	 * Multiply matrix a by matrix b, storing the results in result. The
	 * columns of a must be equal to the rows of b, and the rows of result must
	 * be equal to the rows of a, while the columns of result must be equal to
	 * the columns of b.
	 */
	public static void multiply(Matrix a, Matrix b, Matrix result) {
		if (!ASSERTIONS_OFF) {
			if (a == null)
				throw new AssertionError();
			if (b == null)
				throw new AssertionError();
			if (result == null)
				throw new AssertionError();
		}
		if (!ASSERTIONS_OFF) {
			if (a.cols != b.rows)
				throw new AssertionError();
		}
		if (!ASSERTIONS_OFF) {
			if (a.rows != result.rows)
				throw new AssertionError();
		}
		if (!ASSERTIONS_OFF) {
			if (b.cols != result.cols)
				throw new AssertionError();
		}
		int rows = result.rows;
		int cols = result.cols;
		int inner = a.cols;
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < cols; c++) {
				// Result must be a different object from both a and b. Each entry is zeroed and
				// then accumulated while row r of a and column c of b are still being read.
				result.data[r][c] = 0.0;
				for (int i = 0; i < inner; i++) {
					result.data[r][c] += a.data[r][i] * b.data[i][c];
				}
			}
		}
	}

	/**
	 * Multiply matrix a by the transpose of matrix b, the results being stored
	 * in result. The number of columns in a must equal the number of columns
	 * in b. The number of rows in a must equal the number of rows in result
	 * and the number of columns in result must equal the number of rows in b.
	 */
	public static void multiplyTransposed(Matrix a, Matrix b, Matrix result) {
		if (!ASSERTIONS_OFF) {
			if (a == null)
				throw new AssertionError();
			if (b == null)
				throw new AssertionError();
			if (result == null)
				throw new AssertionError();
		}
		if (!ASSERTIONS_OFF) {
			if (a.cols != b.cols)
				throw new AssertionError();
		}
		if (!ASSERTIONS_OFF) {
			if (a.rows != result.rows)
				throw new AssertionError();
		}
		if (!ASSERTIONS_OFF) {
			if (b.rows != result.cols)
				throw new AssertionError();
		}
		for (int r = 0; r < result.rows; r++) {
			for (int c = 0; c < result.cols; c++) {
				result.data[r][c] = 0.0;
				for (int i = 0; i < a.cols; i++) {
					// This reads row c of b as if it were column c of the transpose, so no
					// transposed copy is needed. For example, a 2x3 times the transpose of a 4x3
					// gives a 2x4 result.
					result.data[r][c] += a.data[r][i] * b.data[c][i];
				}
			}
		}
	}

	/**
	 * Copy the entries of src into the corresponding entries of dest, without
	 * doing any new object allocation.
	 */
	public static void copy(Matrix src, Matrix dest) {
		if (!ASSERTIONS_OFF) {
			if (src == null)
				throw new AssertionError();
			if (dest == null)
				throw new AssertionError();
		}
		if (!ASSERTIONS_OFF) {
			if (src.rows != dest.rows || src.cols != dest.cols)
				throw new AssertionError();
		}
		for (int r = 0; r < src.rows; r++) {
			for (int c = 0; c < src.cols; c++) {
				dest.data[r][c] = src.data[r][c];
			}
		}
	}

	/**
	 * Multiply (in place) all entries in this matrix by scalar.
	 */
	public void scale(double scalar) {
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < this.cols; c++) {
				data[r][c] *= scalar;
			}
		}
	}

	/**
	 * Swap rows r1 and r2 in this matrix.
	 */
	private void swapRows(int r1, int r2) {
		if (!ASSERTIONS_OFF) {
			if (r1 == r2)
				throw new AssertionError();
		}
		// Only the row references are exchanged, so no entries are copied.
		double[] temp = data[r1];
		data[r1] = data[r2];
		data[r2] = temp;
	}

	/**
	 * Multiplies all entries of a single row row by scalar.
	 */
	private void scaleRow(int row, double scalar) {
		if (!ASSERTIONS_OFF) {
			if (row >= this.rows)
				throw new AssertionError();
		}
		for (int c = 0; c < this.cols; c++) {
			data[row][c] *= scalar;
		}
	}

	/**
	 * Multiply every entry in srcRow by scale and add the result to the
	 * corresponding entry in destRow.
	 */
	void addScaledRow(int destRow, int srcRow, double scale) {
		if (!ASSERTIONS_OFF) {
			if (destRow == srcRow)
				throw new AssertionError();
		}
		if (!ASSERTIONS_OFF) {
			if (destRow >= this.rows || srcRow >= this.rows)
				throw new AssertionError();
		}
		for (int c = 0; c < this.cols; c++) {
			data[destRow][c] += data[srcRow][c] * scale;
		}
	}

	/**
	 * Invert the square matrix x into xInv using Gauss-Jordan elimination. x
	 * is reduced in place. Returns false if no non-zero pivot can be found,
	 * i.e. x is singular.
	 */
	public static boolean invert(Matrix x, Matrix xInv) {
		if (!ASSERTIONS_OFF) {
			if (x == null)
				throw new AssertionError();
		}
		if (!ASSERTIONS_OFF) {
			if (xInv == null)
				throw new AssertionError();
		}
		if (!ASSERTIONS_OFF) {
			if (x.cols != x.rows)
				throw new AssertionError();
		}
		if (!ASSERTIONS_OFF) {
			if (xInv.cols != x.cols)
				throw new AssertionError();
		}
		if (!ASSERTIONS_OFF) {
			if (xInv.rows != x.rows)
				throw new AssertionError();
		}
		// Every row operation applied to x is repeated on xInv. When x has been reduced to the
		// identity, xInv holds the inverse.
		xInv.setSquareIdentity();
		for (int r = 0; r < x.rows; r++) {
			// Only an exact 0.0 triggers a row swap. A very small non-zero pivot is used as it is.
			if (x.data[r][r] == 0) {
				// swap in a lower row that has a non-zero entry in column r
				int pivotRow;
				// The search runs downward only, because rows above r already hold the pivots of
				// earlier columns.
				for (pivotRow = r; pivotRow < x.rows && x.data[pivotRow][r] == 0; pivotRow++) {
				}
				if (pivotRow == x.rows) {
					// On this early return, x and xInv are left partly reduced.
					return false; // no usable pivot in column r
				}
				x.swapRows(r, pivotRow);
				xInv.swapRows(r, pivotRow);
			}
			// scale to make leading diagonal element 1.0
			double scale = 1 / x.data[r][r];
			x.scaleRow(r, scale);
			xInv.scaleRow(r, scale);
			// ensure that column r has 0.0 in every row except row r:
			for (int r2 = 0; r2 < r; r2++) {
				// The multiplier is read before addScaledRow changes it. Row r now has 1.0 in
				// column r, so if x[r2][r] is 3, adding -3 times row r leaves 0 there.
				double LTScale = -x.data[r2][r];
				x.addScaledRow(r2, r, LTScale);
				xInv.addScaledRow(r2, r, LTScale);
			}
			for (int r2 = r + 1; r2 < x.rows; r2++) {
				double GTScale = -x.data[r2][r];
				x.addScaledRow(r2, r, GTScale);
				xInv.addScaledRow(r2, r, GTScale);
			}
		}
		return true;
	}

	/**
	 * Replace x, in place, with the identity matrix minus x.
	 */
	public static void complement(Matrix x) {
		// The matrix must be square, because data[r][r] is read for every row. For example, a
		// diagonal entry of 0.25 becomes 0.75, and an off-diagonal 0.5 becomes -0.5.
		for (int r = 0; r < x.rows; r++) {
			for (int c = 0; c < r; c++) {
				x.data[r][c] = -x.data[r][c];
			}
			x.data[r][r] = 1.0 - x.data[r][r];
			for (int c = r + 1; c < x.cols; c++) {
				x.data[r][c] = -x.data[r][c];
			}
		}
	}
}
