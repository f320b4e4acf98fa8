import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

	/************************************************************************
	**
		class TFTPmodem
			Stand-in for the modem, a device that can't be had here. It serves
			TFTP on UDP port 69 of this machine (so it runs as root):
				java -cp target/classes TFTPmodem
			data
				- files		The files received, and "//isfs/resfile", under their names
				- refused	Set by a test: the next write request of this name is
							answered with an ERROR packet (5), as by a modem that refuses it
			function
				- run()		Answers each request on a port of its own, one at a time:
							a write request (2) is taken in DATA blocks of 512 bytes,
							each acknowledged, and kept under its name; after each
							FlashFS<n>, "//isfs/resfile" holds "FlashFS<n> succeeded <sum>\n".
							A read request (1) is answered with the file in DATA blocks,
							or an ERROR packet (5) when the file isn't held.
	*/
class TFTPmodem extends Thread
{
	final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
	volatile String refused;
	private final DatagramSocket server;

	public TFTPmodem() throws IOException
	{
		server = new DatagramSocket(69, InetAddress.getLoopbackAddress());
	}

	public static void main(String[] args) throws IOException
	{
		System.out.println("The modem stand-in listens on UDP port 69 of 127.0.0.1");
		new TFTPmodem().run();
	}

	public void run()
	{
		byte[] buf = new byte[516];
		while (true)
		{
			DatagramPacket request = new DatagramPacket(buf, buf.length);
			try
			{
				server.receive(request);
				int end = 2;
				while (end < request.getLength() && buf[end] != 0)
					end++;
				String name = new String(buf, 2, end - 2, StandardCharsets.ISO_8859_1);
				int opcode = word(buf, 0);
				// Each transfer gets a port of its own, as in TFTP.
				DatagramSocket transfer = new DatagramSocket(0, InetAddress.getLoopbackAddress());
				transfer.setSoTimeout(30000);
				transfer.connect(request.getSocketAddress());
				try
				{
					if (opcode == 2 && name.equals(refused))
					{
						refused = null;
						error(transfer, name + " refused");
					}
					else if (opcode == 2)
						receive(transfer, name);
					else if (opcode == 1)
						send(transfer, name);
				}
				finally
				{
					transfer.close();
				}
			}
			catch (IOException e)
			{
				System.out.println("Transfer failed: " + e.getMessage());
			}
		}
	}

	//Takes a file in DATA blocks; a block shorter than 512 bytes is the last
	private void receive(DatagramSocket transfer, String name) throws IOException
	{
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		byte[] buf = new byte[516];
		DatagramPacket data = new DatagramPacket(buf, buf.length);
		int block = 0;
		int length = buf.length;
		// The ACK of the last block taken is sent again until the next block comes.
		while (true)
		{
			transfer.send(packet(4, block, buf, 0, 0));
			if (length < buf.length)
				break;
			transfer.receive(data);
			if (word(buf, 0) == 3 && word(buf, 2) == ((block + 1) & 0xFFFF))
			{
				length = data.getLength();
				file.write(buf, 4, length - 4);
				block = word(buf, 2);
			}
		}
		byte[] content = file.toByteArray();
		files.put(name, content);
		int sum = 0;
		for (byte b : content)
			sum += b & 0xFF;
		sum &= 0xFF;
		System.out.println("Received " + name + ": " + content.length + " bytes, sum " + sum);
		if (name.startsWith("FlashFS"))
			files.put("//isfs/resfile", (name + " succeeded " + sum + "\n").getBytes(StandardCharsets.US_ASCII));
	}

	//Sends a file in DATA blocks, each after the ACK of the one before
	private void send(DatagramSocket transfer, String name) throws IOException
	{
		byte[] content = files.get(name);
		if (content == null)
		{
			error(transfer, name + " not found");
			return;
		}
		byte[] buf = new byte[516];
		DatagramPacket ack = new DatagramPacket(buf, buf.length);
		int block = 0;
		int length = 512;
		while (length == 512)
		{
			block++;
			length = Math.min(512, content.length - (block - 1) * 512);
			DatagramPacket data = packet(3, block, content, (block - 1) * 512, length);
			do
			{
				transfer.send(data);
				transfer.receive(ack);
			}
			while (word(buf, 0) != 4 || word(buf, 2) != (block & 0xFFFF));
		}
	}

	//An ERROR packet with its message
	private static void error(DatagramSocket transfer, String message) throws IOException
	{
		byte[] text = (message + "\0").getBytes(StandardCharsets.ISO_8859_1);
		transfer.send(packet(5, 1, text, 0, text.length));
	}

	//A packet of the opcode, a 16-bit number (block or error code) and length bytes of data
	private static DatagramPacket packet(int opcode, int number, byte[] data, int offset, int length)
	{
		byte[] buf = new byte[4 + length];
		buf[1] = (byte) opcode;
		buf[2] = (byte) (number >> 8);
		buf[3] = (byte) number;
		System.arraycopy(data, offset, buf, 4, length);
		return new DatagramPacket(buf, buf.length);
	}

	//The big-endian 16-bit value at bytes at and at+1
	private static int word(byte[] buf, int at)
	{
		return ((buf[at] & 0xFF) << 8) | (buf[at + 1] & 0xFF);
	}
}
