/*
 * Checked exception that adds nothing to Exception.
 */
package os.devwom.usbsharer;

class StopException extends Exception{

	private static final long serialVersionUID = 1L;

}
