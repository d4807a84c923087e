/*
 * Checked exception that only forwards its message to Exception.
 */
package exceptions;

public class ErrorMessageException extends Exception {
	public ErrorMessageException(String message){
		super(message);
	}
}
