// Stand-in for the host platform's checked database exception.
package matrix.util;

public class MatrixException extends Exception {
	private static final long serialVersionUID = 1L;
}
