/**
 * Status receiver that prints each message as its own line on standard error.
 */
public class StatusToSystemErr implements StatusInterface {
	public void setStatus(String s) {
		System.err.println(s);
	}
}
