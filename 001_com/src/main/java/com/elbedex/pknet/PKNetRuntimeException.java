package com.elbedex.pknet;

public class PKNetRuntimeException extends RuntimeException {
	
	private static final long serialVersionUID = -4200089427780008842L;
	private int errorCode;
	private String message;
	/**
	 * <p>This constructor builds a {@link PKNetRuntimeException} from an error code and a message.</p>
	 * @param errorCode The code of the error.
	 * @param message A message explaining the error cause
	 */ 
	PKNetRuntimeException(int errorCode, String message) {
		super(message);
		this.message = message;
		this.errorCode = errorCode;
	}
	/** 
	 * <p>This constructor builds a {@link PKNetRuntimeException} from a {@link PKNetException}.</p>
	 * @param pe The {@link PKNetException} which cause this exception
	 */
	public PKNetRuntimeException(PKNetException pe)
	{
		super(pe.getMessage());
		message=pe.getMessage();
		errorCode=pe.getErrorCode();
	}
	/**
	 * <p>This method returns the error code of this {@link PKNetRuntimeException}.</p>
	 * 
	 * @return the error code of this {@link PKNetRuntimeException}
	 */

	public int getErrorCode()
	{
		return errorCode;
	}
	/**
	 * <p>This method returns the message of this {@link PKNetRuntimeException}.</p>
	 * @return the message of this {@link PKNetRuntimeException}.
	 */

	 public String getMessage()
	{
		return message;
	}
	public static  int count;
}
