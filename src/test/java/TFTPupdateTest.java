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
	private static final String SUCCESS = "The modem software is updated and the modem is now rebooting.";
	private static final String FAILURE =
		"The software update could not proceed. Check that the modem IP number is correct and try again.";
	private static TFTPmodem modem;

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

	//Starts the modem stand-in once, as port 69 is bound for good, and empties it
	private static TFTPmodem modem() throws Exception
	{
		if (modem == null)
		{
			modem = new TFTPmodem();
			modem.setDaemon(true);
			modem.start();
		}
		modem.files.clear();
		return modem;
	}

	//Writes PRODUCT.crc with the offset and the data's length, and PRODUCT.bin with the data after offset bytes
	private byte[] writeProduct(int offset, int length) throws Exception
	{
		byte[] bin = new byte[offset + length];
		new Random(length).nextBytes(bin);
		byte[] crc = new byte[81];
		ByteBuffer.wrap(crc).order(ByteOrder.LITTLE_ENDIAN).putInt(6, offset).putInt(13, length);
		Files.write(codeBase.resolve("modem.crc"), crc);
		Files.write(codeBase.resolve("modem.bin"), bin);
		return bin;
	}

	//Runs an update against the stand-in and waits for Start to be enabled again after a failure
	private String update() throws Exception
	{
		pressStart("127.0.0.1");
		String message = closeDialog();
		for (int i = 0; i < 100 && message.equals(FAILURE) && !applet.start.isEnabled(); i++)
			Thread.sleep(50);
		return message;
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
		TFTPmodem modem = modem();
		// An offset of 0x80 (bytes 80 00 00 00), then two large blocks and a small one.
		int offset = 0x80;
		byte[] bin = writeProduct(offset, 2 * 131072 + 65536);
		open("modem");

		PrintStream console = System.out;
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		System.setOut(new PrintStream(output, true));
		try
		{
			assertEquals(SUCCESS, update());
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
	void aBlockThatFailsIsSentAgain() throws Exception
	{
		TFTPmodem modem = modem();
		byte[] bin = writeProduct(0, 2 * 131072);
		open("modem");
		modem.refused = "FlashFS1";
		assertEquals(SUCCESS, update());
		assertArrayEquals(Arrays.copyOfRange(bin, 0, 131072), modem.files.get("FlashFS1"));
		assertArrayEquals(Arrays.copyOfRange(bin, 131072, bin.length), modem.files.get("FlashFS2"));
	}

	@Test
	void failuresEndTheUpdate() throws Exception
	{
		TFTPmodem modem = modem();
		// The product files are missing.
		open("modem");
		assertEquals(FAILURE, update());
		assertTrue(applet.start.isEnabled());

		// Data that doesn't fill its last 64 KiB piece, in a block's first half or in its second.
		for (int length : new int[] {131072 + 100, 131072 + 65536 + 100})
		{
			writeProduct(0, length);
			assertEquals(FAILURE, update(), "length " + length);
			assertFalse(modem.files.containsKey("tftpupdt.rbt"), "length " + length);
			assertTrue(applet.start.isEnabled());
		}

		// The modem answers a write request with an error.
		writeProduct(0, 65536);
		modem.refused = "tftpupdt.rbt";
		assertEquals(FAILURE, update());
		assertFalse(modem.files.containsKey("tftpupdt.end"));
	}
}
