package com.elbedex.pknet;

/**
 * <p>The checked exception thrown by the PKNet SDK: an error code and a message.</p>
 */
public class PKNetException extends Exception {

	private static final long serialVersionUID = 2911560473312655601L;
	private int errorCode;
	/** Flags and counter shared by the token and time-stamp code paths. */
	public static boolean cAlwaysTrue = true;
	public static boolean checkFlag;
	public static boolean flowToggle;
	public static boolean toggleFlag;
	public static int passCounter;

	/**
	 * <p>This constructor builds a {@link PKNetException} from an error code and a message.</p>
	 * @param errorCode The code of the error.
	 * @param message A message explaining the error cause
	 */
	public PKNetException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	/**
	 * <p>This method returns the error code of this {@link PKNetException}.</p>
	 * @return the error code of this {@link PKNetException}
	 */
	public int getErrorCode() {
		return errorCode;
	}
}
