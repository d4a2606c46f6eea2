/*
 * Runs JSONCommand and DelayedCommand under Robolectric and checks the error codes and cancelling.
 * request starts a command against AdServerStub and blocks until its listener has added the
 * command to completed, so each test reads a finished result.
 */
package com.admixer;

import com.admixer.core.EventRecorder;
import com.admixer.stubs.AdServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class CommandTest {

	AdServerStub server;
	List<Command> completed = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		server = new AdServerStub();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	JSONCommand request(String url) throws Exception {
		JSONCommand command = new JSONCommand(RuntimeEnvironment.getApplication(), url);
		// The listener only adds the command to the list, so completion can be checked by
		// membership.
		command.setOnCommandResult(completed::add);
		command.execute();
		// The result is posted to the main looper from a background thread, so the test waits
		// instead of checking at once.
		EventRecorder.waitUntil(() -> completed.contains(command));
		return command;
	}

	@Test
	public void bodyThatIsNotJsonIsAnError() throws Exception {
		// The image path returns bytes that are not JSON, so the code becomes ERROR_INVALID_JSON
		// (-2) and body stays null.
		JSONCommand command = request(server.address() + "/house/image/x.png");
		assertEquals(JSONCommand.ERROR_INVALID_JSON, command.getErrorCode());
		assertNull(command.getBody());
	}

	@Test
	public void failedConnectionIsAnError() throws Exception {
		String address = server.address();
		// Stopping the server before the request makes the connection fail, which gives
		// ERROR_CONNECTION (-1).
		server.stop();
		JSONCommand command = request(address + "/ap/request");
		assertEquals(HttpCommand.ERROR_CONNECTION, command.getErrorCode());
		assertNotNull(command.getErrorMsg());
	}

	@Test
	public void cancelledCommandNeverReports() throws Exception {
		DelayedCommand delayed = new DelayedCommand(100);
		delayed.setOnCommandResult(completed::add);
		delayed.execute();
		// cancel comes within the 100 ms delay; idling for 200 ms runs the posted Runnable, which
		// sees cancelled and stays silent.
		delayed.cancel();
		EventRecorder.idleFor(200);
		assertTrue(completed.isEmpty());
	}
}
