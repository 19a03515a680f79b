/**
 * Contract for anything that receives one status message string at a time.
 */
public interface StatusInterface {
	public void setStatus(String status);
}
