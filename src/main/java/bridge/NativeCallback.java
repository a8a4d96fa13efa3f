/*
 * Declares a callback that takes an id and two strings, returns a string, and describes itself.
 */
package bridge;

public interface NativeCallback {
	String call(long id, String arg1, String arg2);
	String describe();
}
