/*
 * Casts every message to PatchStatus, so it suits only the status topic, and prints the code's
 * string followed by the message text.
 */
import com.adventnet.mfw.message.MessageListener;
import com.zoho.autoupgrade.PatchStatus;

/**
 * The product's part: prints each status that AutoUpgrade publishes.
 */
public class ExampleStatusListener implements MessageListener {
	@Override
	public void onMessage(Object msg) {
		PatchStatus status = (PatchStatus) msg;
		System.out.println(status.getStatusCode().get() + " " + status.getMessage());
	}
}
