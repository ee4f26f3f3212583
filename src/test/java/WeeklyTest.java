/*
 * Runs the applet the way its host does: the device's web server stand-in from stubs/ on a free
 * loopback port, an AppletStub whose document base is that server, a Frame under Xvfb, then init()
 * and start(). The tests drive the real components and read what the applet and its canvas draw.
 */
import static org.junit.Assert.*;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Canvas;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import javax.swing.DebugGraphics;
import org.junit.After;
import org.junit.Test;

public class WeeklyTest {
	Process agent;
	int port;
	weekly applet;
	Frame frame;
	List<String> texts = new ArrayList<>();

	@After
	public void tearDown() throws Exception {
		if (frame != null) EventQueue.invokeAndWait(frame::dispose);
		if (agent != null) agent.destroy();
	}

	/** Starts the stand-in with the given -D settings and waits until it accepts connections. */
	void startAgent(String... settings) throws Exception {
		try (ServerSocket free = new ServerSocket(0)) { port = free.getLocalPort(); }
		List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString()));
		command.addAll(List.of(settings));
		command.addAll(List.of("stubs/CpmAgent.java", Integer.toString(port)));
		agent = new ProcessBuilder(command).inheritIO().start();
		waitFor(() -> { try (Socket s = new Socket("127.0.0.1", port)) { return true; } catch (Exception e) { return false; } });
	}

	/** A settings argument naming a temporary data file with the given lines. */
	static String dataFile(String setting, String... lines) throws Exception {
		Path file = Files.createTempFile("weekly", ".CPM");
		Files.write(file, List.of(lines));
		return "-D" + setting + "=" + file;
	}

	void startApplet() throws Exception {
		URL base = new URL("http://127.0.0.1:" + port + "/weekly.html");
		Object host = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { AppletStub.class, AppletContext.class },
				(proxy, method, args) -> switch (method.getName()) {
					case "getDocumentBase", "getCodeBase" -> base;
					case "getAppletContext" -> proxy;
					case "getImage" -> Toolkit.getDefaultToolkit().getImage((URL) args[0]);
					case "isActive" -> true;
					default -> null;
				});
		applet = new weekly();
		EventQueue.invokeAndWait(() -> {
			applet.setStub((AppletStub) host);
			frame = new Frame();
			frame.setLayout(null);
			frame.setSize(640, 360);
			applet.setBounds(0, 0, 600, 300);
			frame.add(applet);
			frame.setVisible(true);
		});
		// The host shows the applet before it calls init().
		paint(applet);
		EventQueue.invokeAndWait(() -> {
			applet.init();
			applet.start();
		});
	}

	static void waitFor(BooleanSupplier condition) throws Exception {
		for (int i = 0; !condition.getAsBoolean(); ++i) {
			assertTrue("timed out", i < 200);
			Thread.sleep(50);
		}
	}

	void startAndRead(String... settings) throws Exception {
		startAgent(settings);
		startApplet();
		waitFor(() -> applet.dayofweek.isVisible());
	}

	/** Paints the component on its background as its peer would, recording each string drawn. */
	BufferedImage paint(Component component) throws Exception {
		BufferedImage image = new BufferedImage(600, 500, BufferedImage.TYPE_INT_RGB);
		EventQueue.invokeAndWait(() -> {
			texts.clear();
			Graphics background = image.createGraphics();
			background.setColor(component.getBackground());
			background.fillRect(0, 0, 600, 500);
			component.paint(new DebugGraphics(image.createGraphics()) {
				public void drawString(String text, int x, int y) {
					texts.add(text);
					super.drawString(text, x, y);
				}
			});
		});
		return image;
	}

	Canvas canvas() {
		return (Canvas) applet.scrollPane1.getComponent(0);
	}

	/** Middle of a canvas row: rows start one and a half rows down, below the scale. */
	int rowY(int row) {
		int rowHeight = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics().getFontMetrics().getHeight();
		return rowHeight + rowHeight / 2 + row * rowHeight + rowHeight / 2;
	}

	/** The color drawn in the middle of the bucket's part of the row's bar. */
	Color bar(int row, int bucket) throws Exception {
		paint(applet);
		BufferedImage image = paint(canvas());
		return new Color(image.getRGB(weekly.TEXT_OFFSET + (2 * bucket + 1) * (applet.MAX_X - weekly.TEXT_OFFSET) / 96, rowY(row)));
	}

	void press(int row) throws Exception {
		bar(row, 0);
		EventQueue.invokeAndWait(() -> canvas().dispatchEvent(
				new MouseEvent(canvas(), MouseEvent.MOUSE_PRESSED, 0, 0, 20, rowY(row), 1, false)));
	}

	void choose(Choice choice, int index) throws Exception {
		EventQueue.invokeAndWait(() -> {
			choice.select(index);
			choice.dispatchEvent(new ItemEvent(choice, ItemEvent.ITEM_STATE_CHANGED, choice.getItem(index), ItemEvent.SELECTED));
		});
	}

	void assertTimes(int on, int off) {
		assertEquals(on, applet.timetoturnON.getSelectedIndex());
		assertEquals(off, applet.timetoturnOFF.getSelectedIndex());
	}

	void save() throws Exception {
		EventQueue.invokeAndWait(() -> applet.bSave.dispatchEvent(new ActionEvent(applet.bSave, ActionEvent.ACTION_PERFORMED, "Save")));
	}

	@Test
	public void loadShowsRowsBarsAndSchedule() throws Exception {
		startAndRead();
		assertTrue(applet.bSave.isVisible() && applet.bSave.isEnabled() && applet.timetoturnON.isEnabled());
		paint(canvas());
		assertEquals(List.of("Entire Load", "Load Segment 1", "SERVER1", "SERVER2", "Load Segment 2", "WORKSTATION"),
				texts.subList(texts.indexOf("Entire Load"), texts.size()));
		// Sunday, segment 1: on from 10:00 to 14:00.
		assertTimes(20, 28);
		assertEquals(Color.green, bar(1, 24));
		assertEquals(Color.red, bar(1, 10));
		assertEquals(Color.green, bar(4, 5));
		assertEquals(Color.red, bar(4, 30));
		// The entire load is not editable here, so its row has no bar.
		assertEquals(Color.gray, bar(0, 24));
	}

	@Test
	public void refusedConfigurationOpensViewOnly() throws Exception {
		startAndRead("-Dreadonly=true");
		assertFalse(applet.bSave.isEnabled());
		assertFalse(applet.timetoturnON.isEnabled());
		assertFalse(applet.timetoturnOFF.isEnabled());
		assertTrue(applet.dayofweek.isEnabled());
	}

	@Test
	public void badOrShortDataShowsReadError() throws Exception {
		for (String settings : new String[] { dataFile("lsinfo", "three", "1"), dataFile("weekinfo", "1", "0", "1") }) {
			startAgent(settings);
			startApplet();
			waitFor(() -> {
				try { paint(applet); } catch (Exception e) { throw new RuntimeException(e); }
				return texts.contains("Error: Could not read data.");
			});
			assertFalse(applet.dayofweek.isVisible() || applet.bSave.isVisible() || applet.timetoturnON.isVisible());
			tearDown();
		}
		frame = null;
		agent = null;
	}

	@Test
	public void dayChangeShowsThatDaysSchedule() throws Exception {
		startAndRead();
		choose(applet.dayofweek, 1);
		// Monday, segment 1: on from 8:00 to 18:00.
		assertTimes(16, 36);
		assertEquals(Color.green, bar(1, 17));
		assertEquals(Color.green, bar(4, 5));
	}

	@Test
	public void pressingASegmentSelectsItOnlyAsTheSegmentZeroRuleAllows() throws Exception {
		startAndRead();
		press(4);
		assertTimes(44, 12);
		press(0);
		press(5);
		assertTimes(44, 12);
		tearDown();

		// With a computer on segment 0, though not the first, only the entire load is editable, and its
		// row is the one highlighted.
		startAndRead(dataFile("lsinfo", "3", "2", "PC0", "1", "PC1", "0"));
		assertTimes(0, 0);
		assertEquals(Color.green, bar(0, 24));
		assertEquals(Color.black, new Color(paint(canvas()).getRGB(weekly.TEXT_OFFSET - 2, rowY(0))));
		press(2);
		assertTimes(0, 0);
		assertEquals(Color.gray, bar(2, 24));
	}

	@Test
	public void timeChoicesRewriteTheSelectedDay() throws Exception {
		startAndRead();
		choose(applet.timetoturnON, 10);
		choose(applet.timetoturnOFF, 20);
		assertEquals(Color.red, bar(1, 5));
		assertEquals(Color.green, bar(1, 15));
		assertEquals(Color.red, bar(1, 25));
		// On 22:00, off 6:00 wraps past midnight.
		choose(applet.timetoturnON, 44);
		choose(applet.timetoturnOFF, 12);
		assertEquals(Color.green, bar(1, 5));
		assertEquals(Color.red, bar(1, 25));
		assertEquals(Color.green, bar(1, 46));
		choose(applet.dayofweek, 1);
		assertTimes(16, 36);
	}

	@Test
	public void saveStoresTheScheduleAndReReadsIt() throws Exception {
		startAndRead();
		press(4);
		choose(applet.dayofweek, 2);
		choose(applet.timetoturnON, 10);
		choose(applet.timetoturnOFF, 20);
		save();
		List<String> stored;
		try (InputStream in = new URL("http://127.0.0.1:" + port + "/CPMAGENT/WEEKINFO.CPM").openStream()) {
			stored = List.of(new String(in.readAllBytes()).split("\n"));
		}
		assertEquals(3 * 7 * 48, stored.size());
		// Segment 2, Tuesday: line (2 * 7 + 2) * 48 + bucket.
		assertEquals(List.of("0", "1", "1", "0"), List.of(stored.get(777), stored.get(778), stored.get(787), stored.get(788)));
		assertEquals("1", stored.get(48 * 8 + 16));
		// The re-read shows Sunday and segment 1 again, and highlights that row.
		assertTimes(20, 28);
		bar(1, 0);
		BufferedImage image = paint(canvas());
		assertEquals(List.of(Color.black, Color.gray), List.of(new Color(image.getRGB(weekly.TEXT_OFFSET - 2, rowY(1))),
				new Color(image.getRGB(weekly.TEXT_OFFSET - 2, rowY(4)))));
		press(4);
		choose(applet.dayofweek, 2);
		assertTimes(10, 20);

		agent.destroy();
		agent.waitFor();
		save();
		paint(applet);
		assertTrue(texts.contains("Error: Could not save data."));
		assertFalse(applet.bSave.isVisible());
	}
}
