// The start: the host launches the app and runs it until the login screen shows or the time is up
// (-Dhost.seconds, 60 by default):  mvn -q test -Dtest=Start
package host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() {
		AppHost host = new AppHost();
		host.echo = true;
		host.launch(null);
		boolean login = host.runUntil(host::loginScreenShown, Long.getLong("host.seconds", 60) * 1000);
		System.out.println(login ? "host: the login screen shows" : "host: time is up");
	}
}
