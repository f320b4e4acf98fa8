import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Random;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

	/************************************************************************
	**
		class TFTPupdateTest
			Runs the applet as javaws does: a stub gives the code base (a
			temporary folder with the product files) and PRODUCT, init() builds
			the form in a frame, and Start is pressed on the event thread.
			Needs a display (Xvfb) and root (the modem stand-in binds port 69).
	*/
class TFTPupdateTest
{
	@TempDir
	Path codeBase;
	private TFTPupdate applet;
	private Frame frame;

	private void open(String product)
	{
		applet = new TFTPupdate();
		applet.setStub(new AppletStub()
		{
			public boolean isActive() { return true; }
			public URL getDocumentBase() { return getCodeBase(); }
			public URL getCodeBase()
			{
				try
				{
					return codeBase.toUri().toURL();
				}
				catch (MalformedURLException e)
				{
					throw new IllegalStateException(e);
				}
			}
			public String getParameter(String name) { return "PRODUCT".equals(name) ? product : null; }
			public AppletContext getAppletContext() { return null; }
			public void appletResize(int width, int height) { }
		});
		applet.init();
		frame = new Frame("TFTPupdate");
		frame.add(applet);
		frame.pack();
		frame.setVisible(true);
	}

	@AfterEach
	void closeFrame()
	{
		frame.dispose();
	}

	//Types the address and presses Start on the event thread, as the host does
	private void pressStart(String address)
	{
		applet.modemIP.setText(address);
		EventQueue.invokeLater(() -> applet.actionPerformed(
			new ActionEvent(applet.start, ActionEvent.ACTION_PERFORMED, applet.start.getActionCommand())));
	}

	//Waits for the modal dialog, closes it and returns its message
	private String closeDialog() throws InterruptedException
	{
		for (int i = 0; i < 1200; i++)
		{
			for (Window window : Window.getWindows())
			{
				if (window instanceof UpdateDialog && window.isShowing())
				{
					window.dispose();
					return ((UpdateDialog) window).l.getText();
				}
			}
			Thread.sleep(50);
		}
		return fail("No dialog opened");
	}

	@Test
	void initShowsTheForm()
	{
		open("modem");
		assertEquals("192.168.254.254", applet.modemIP.getText());
		assertTrue(applet.modemIP.isShowing());
		assertTrue(applet.start.isShowing() && applet.start.isEnabled());
		assertFalse(applet.pB.isVisible());
	}

	@Test
	void startChecksTheAddress() throws Exception
	{
		open("missing");
		for (String address : new String[] {"192.168.1.256", "192.168.1", "192..1.1", "192.168.1.a"})
		{
			pressStart(address);
			assertEquals("Enter a correct IP address.", closeDialog(), address);
			assertTrue(applet.start.isEnabled(), address);
			assertFalse(applet.pB.isVisible(), address);
		}
		// 255 is a correct part: the session starts, and ends on the missing product files
		// before it sends anything.
		pressStart("127.255.0.1");
		EventQueue.invokeAndWait(() -> { });
		assertTrue(applet.pB.isVisible());
		closeDialog();
	}

	@Test
	void updateSendsTheDataToTheModem() throws Exception
	{
		TFTPmodem modem = new TFTPmodem();
		modem.setDaemon(true);
		modem.start();
		// An offset of 0x80 (bytes 80 00 00 00), then two large blocks and a small one.
		int offset = 0x80;
		byte[] bin = new byte[offset + 2 * 131072 + 65536];
		new Random(1).nextBytes(bin);
		byte[] crc = new byte[81];
		ByteBuffer.wrap(crc).order(ByteOrder.LITTLE_ENDIAN).putInt(6, offset).putInt(13, bin.length - offset);
		Files.write(codeBase.resolve("modem.crc"), crc);
		Files.write(codeBase.resolve("modem.bin"), bin);
		open("modem");

		PrintStream console = System.out;
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		System.setOut(new PrintStream(output, true));
		try
		{
			pressStart("127.0.0.1");
			assertEquals("The modem software is updated and the modem is now rebooting.", closeDialog());
		}
		finally
		{
			System.setOut(console);
			console.print(output);
		}
		assertEquals(Set.of("tftplock.key", "tftpupdt.blk", "FlashFS1", "FlashFS2", "FlashFS3", "//isfs/resfile",
			"tftpupdt.rbt", "tftpupdt.end"), modem.files.keySet());
		assertArrayEquals("password".getBytes(), modem.files.get("tftplock.key"));
		for (int n = 1; n <= 3; n++)
		{
			int from = offset + (n - 1) * 131072;
			assertArrayEquals(Arrays.copyOfRange(bin, from, Math.min(from + 131072, bin.length)), modem.files.get("FlashFS" + n));
		}
		assertEquals(0, modem.files.get("tftpupdt.end").length);
		// Each block, the small one too, is validated against the modem's result.
		assertFalse(output.toString().contains("Validate: false"));
		assertEquals(applet.pB.getMax(), applet.pB.getPosition());
		assertFalse(applet.start.isEnabled());
	}

	@Test
	void missingProductFilesReportAFailure() throws Exception
	{
		open("missing");
		pressStart("127.0.0.1");
		assertEquals("The software update could not proceed. Check that the modem IP number is correct and try again.",
			closeDialog());
		for (int i = 0; i < 100 && !applet.start.isEnabled(); i++)
			Thread.sleep(50);
		assertTrue(applet.start.isEnabled());
	}
}
