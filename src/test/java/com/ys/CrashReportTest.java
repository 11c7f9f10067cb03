/*
 * Checks that an uncaught exception on any thread is written as a .cr report in the application's
 * files directory, and that the report holds the exception text and versionCode. The next
 * YsApplication.LogsHandler run sends the reports and removes them, while a send that cannot reach
 * the server leaves them in place. Each test first waits until the CrashHandler singleton is bound
 * to this application and every LogsHandler thread from this start has reached its loop method.
 * That thread then cannot take reports the test has only just written.
 */
package com.ys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ys.activity.CrashHandler;
import com.ys.activity.YsApplication;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

	private final YsApplication app = (YsApplication) RuntimeEnvironment.getApplication();

	@BeforeClass
	public static void server() {
		TestSupport.startServer();
	}

	@Test
	public void uncaughtExceptionsAreSavedAndSentAtTheNextStart() throws Exception {
		awaitHandlerOfThisStart();
		crash(new IllegalStateException("第一次崩溃"));
		long first = System.currentTimeMillis();
		// Makes sure the second crash happens in a later millisecond than the first, since the
		// test then expects two separate files.
		TestSupport.waitUntil(() -> System.currentTimeMillis() > first);
		crash(new NullPointerException("second crash"));
		File[] reports = reports();
		assertEquals(2, reports.length);
		// listFiles gives no defined order, so both files are joined before looking for each
		// message.
		String all = read(reports[0]) + read(reports[1]);
		assertTrue(all.contains("java.lang.IllegalStateException: 第一次崩溃"));
		assertTrue(all.contains("java.lang.NullPointerException: second crash"));
		assertTrue(all.contains("versionCode=1"));

		// Runs a LogsHandler the same way the application does at start; the wait ends only once
		// every .cr file has been sent and deleted.
		new Thread(app.new LogsHandler()).start();
		TestSupport.waitUntil(() -> reports().length == 0);
	}

	@Test
	public void reportsStayWhenTheServerCannotBeReached() throws Exception {
		awaitHandlerOfThisStart();
		crash(new IllegalArgumentException("offline"));
		// withoutServer runs the send with the server unreachable, and the single report must
		// still be there with its message.
		LoginTest.withoutServer(CrashHandler.getInstance()::sendPreviousReportsToServer);
		assertEquals(1, reports().length);
		assertTrue(read(reports()[0]).contains("offline"));
	}

	/** YsApplication registers the handler and sends earlier reports on its own thread at each start. */
	private void awaitHandlerOfThisStart() throws Exception {
		// mContext is private, so it is read by reflection to tell that the handler was registered
		// by this test's application.
		Field context = CrashHandler.class.getDeclaredField("mContext");
		context.setAccessible(true);
		TestSupport.waitUntil(() -> {
			try {
				// allMatch is also true when no LogsHandler thread exists, so the wait ends as
				// soon as the context matches in that case.
				return context.get(CrashHandler.getInstance()) == app && Thread.getAllStackTraces().values().stream()
						.filter(s -> Arrays.stream(s).anyMatch(f -> f.getClassName().endsWith("YsApplication$LogsHandler")))
						.allMatch(s -> Arrays.stream(s).anyMatch(f -> f.getMethodName().equals("loop")));
			} catch (IllegalAccessException e) {
				// The wait condition cannot throw checked exceptions, so the reflection failure is
				// rethrown as a test failure.
				throw new AssertionError(e);
			}
		});
	}

	private static void crash(RuntimeException e) throws InterruptedException {
		// An exception thrown on a fresh thread is uncaught and goes to the default handler on
		// that thread; join returns only after the handler has run, so the report is on disk
		// afterwards.
		Thread t = new Thread(() -> {
			throw e;
		});
		t.start();
		t.join();
	}

	private File[] reports() {
		return app.getFilesDir().listFiles((dir, name) -> name.endsWith(".cr"));
	}

	private static String read(File f) throws Exception {
		// Reports are decoded as UTF-8 so the Chinese message can be matched.
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}
}
