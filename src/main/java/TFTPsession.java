import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Random;

import netscape.security.PrivilegeManager;

	/************************************************************************
	**
		class TFTPsession
			data
				- port		The port specified at session startup
				- address	The IP address of the modem
				- socket	The DatagramSocket over which the interaction
							with the server takes place
				- pB		The progress bar of the UI
				- comp		The parent Frame object of this object (set in run())
				- app		The parent Applet
				- dialog	The UI dialog
				- product	The product name, which is also the filenames of the data and CRC files
			function
				- TFTPsession(parent)	The constructor for objecting setting up the value
				- run()					Executes the TFTP session (is invoked by the start() method)
	*/

class TFTPsession extends Thread
{
	//Private data of the TFTPsession object
	private int port;
	private InetAddress address;
	private DatagramSocket socket;
	private URL codeBase;
	private String modemIP;
	private ProgressBar pB;
	private TFTPupdate app;
	private Component comp;
	private Dialog dialog;
	private String product; 

	/****************************************************************************
	//Constructor for setting up the information for starting the TFTP server.
	*/
	public TFTPsession(TFTPupdate a, String modemIP, ProgressBar pB)
	{
		this.modemIP = modemIP;
		this.pB = pB;
		this.app = a;
		comp = a;
	}


	/*************************************************************************
	** 
		public void run()
			function
				- enablePrivilege()	Asks Netscape's PrivilegeManager for the file read
									and connect privileges
				- selectPort()		Selects a port
				- Finds the parent Frame of the applet
				- getCodeBase()		Retrieve the codebase
				- getParameter()	Gets the product name by calling getParameter("PRODUCT")
				- Creates URLs to the files:
									productName.bin (the data file) and
									productName.crc (the CRC file)
				- Reads the CRC file and retrieves offset and length through
					readOffset(buffer) and readLength(buffer)
				- Opens the data file and skips to the offset
				- Looks up the modem address by InetAddress.getByName(modemIP)
				- setSoTimeout(20000)
				- Writes the lock file and the block file by calling writeFile()
				- Sends the data in blocks of 131072 bytes (FlashFS1, FlashFS2, ...),
					validates each block against "//isfs/resfile" and retries
					a failed block up to two times
				- Writes the reboot and end files
				- catch and print (
								- File not Found ex
								- IOExceptions and
								- Exceptions if other
								errors occured during the update.
				- Closes the TFTP socket
				- Tells the user that the modem is updated and rebooting.
	*/
	public void run()
	{

		//Try to get permission
		try
		{
			// Failure here is only logged, and the session goes on; later file or network calls
			// may then throw.
			PrivilegeManager.enablePrivilege("UniversalFileRead");
			PrivilegeManager.enablePrivilege("30Capabilities");
			PrivilegeManager.enablePrivilege("UniversalConnect");
			System.out.println("Privileges are granted!");
		}
		catch (Exception netscapeException)
		{
			System.out.println("Netscape's privileges were not granted.");
		}
		
		//try to get a port at which the server can send and receive its data
		port = selectPort(); 

		int fileNumber = 1;
		//Take care of the different kinds of buffers...
		byte[] buf = new byte[2*65536];
		byte[] buf2 = new byte[65536];
		byte[] buf3 = new byte[65536];
		byte[] crc = new byte[81];
		byte[] structure = new byte[81];
		byte[] empty = new byte[0];
		int l = 0;
		int offset = 0;	
		int length = 0;
		int o;
		int n;
		
		//First, find the frame
		while(comp != null && comp instanceof Frame == false)
			comp = comp.getParent();

		//Get the codebase of the applet
		codeBase = app.getCodeBase();

		//Get the product naem betwen the <param> tages
		product = app.getParameter("PRODUCT");
		System.out.println("Product: "+product);

		//Put the product name together with the finlename extentions.
		URL FileURL,CrcURL;
		try
		{
			FileURL = new URL(codeBase ,product+".bin");
			CrcURL = new URL(codeBase ,product+".crc");
			System.out.println("FileURL: "+FileURL);
		}
		catch (MalformedURLException E)
		{
			System.out.println("Bad URL!"+E.getMessage());
			quit();
			return;
		}
		
		//Try to get the data file...		
		try
		{
			//read the CRC file			
			InputStream  crcStream = CrcURL.openStream();
			try
			{
				for (int i=0;i<structure.length;i++)
				{
					// Each byte of the stream is stored as it is; end of stream (-1) is stored as
					// byte -1.
					structure[i]=(byte) crcStream.read();
				}
				crcStream.close();
			}
			catch (IOException     e)
			{
				System.out.println("An IOException occurred "+e.getMessage());  
				quit();
				return;
			}
			// The 51 bytes from index 30 fill crc up to index 80, the last of the 81 header bytes.
			for (int j=0;j<51;j++)
			{
				crc[j]=structure[j+30];
			}
			
			String cxc = new String(crc);
			int k = cxc.indexOf("19003-CXC");
			if(k != -1)
				System.out.println("CXCfile: "+cxc.substring(k));
			
			// Both values are little-endian ints at fixed header positions; see readOffset and
			// readLength.
			offset = readOffset(structure);
			System.out.println("offset "+offset);
			length = readLength(structure);
			System.out.println("length "+length);
			
			//Read the BIN data file
			InputStream is = FileURL.openStream();
			System.out.println("Opened a stream");
			int s = 0;
			// read may return fewer bytes than asked, so this keeps reading and discarding until
			// exactly offset bytes are consumed.
			while(s != offset)
				s += is.read(new byte[offset-s]);

			//Try to create the IP address
			try
			{
				address = InetAddress.getByName(modemIP);
			}
			catch (Exception e)
			{
				System.out.println("The IP address couldn't be looked up. Update aborted.");
				quit();
				return;
			}

			//Create a socket and set a timeout.
			socket = new DatagramSocket(port);
			// After 20000 ms, receive throws instead of blocking; writeFile and readFile count
			// these throws as retries.
			socket.setSoTimeout(20000);

			// Progress 1, 2 and 3 mark the lock file, the block file and the start of the data.
			setProgress(1);    //set the progressbar on 1%

			//Write the lock file
			if(!writeFile("tftplock.key", address, socket, "password".getBytes()))
			{
				quit();
				return;
			}

			setProgress(2);	   //set the progressbar on 2%

			//Write the block file
			if(!writeFile("tftpupdt.blk", address, socket, empty))
			{
				quit();
				return;
			}

			int pieceNumber = 0;
			setProgress(3);
			// Ends at the break when the data runs out, or at a return on a failure.
			while(true)
			{
				//Read the next piece of data and write it to flash
				// A retry (pieceNumber above 0) sends the same piece again, so nothing new is read.
				if(pieceNumber == 0)
					s = 0;
				// Fills the first 64 KiB half; partial reads are added up until it is full or the
				// data ends.
				while(s != buf2.length && (n = is.read(buf2, s, buf2.length - s)) != -1)
				{
					s += n;
				}				 
				System.out.println("Read "+s+" bytes");
				// A full first half means a block is sent; the second half decides whether it is
				// large (131072 bytes) or small (65536 bytes).
				if(s == buf2.length)
				{

					if(pieceNumber == 0)
						l = 0;
					while(l != buf3.length && (n = is.read(buf3, l, buf3.length - l)) != -1)
					{
						l += n;
					}
					System.out.println("Read another "+l+" bytes");
					if(l == buf3.length)
					{
						// buf[0..65535] comes from buf2 and buf[65536..131071] from buf3.
						for(o = 0;o<buf2.length;o++)
							buf[o] = buf2[o];
						for(o = buf2.length;o<buf.length;o++)
							buf[o] = buf3[o-buf3.length];
						System.out.println("Sending large block "+fileNumber);
						writeFile("FlashFS"+fileNumber, address, socket, buf);
					}
					else
					{
						// A short second half aborts like a short first half; an empty one makes
						// the small block.
						if(l != 0)
						{
							quit();
							return;
						}
						System.out.println("Sending small block "+fileNumber);
						writeFile("FlashFS"+fileNumber, address, socket, buf2);
					}

					// With fileNumber 3 and length 1048576: 100*(2*131072+65536)/1048576 = 31.
					if(fileNumber > 1)
						setProgress(100*((fileNumber-1)*buf.length+buf2.length)/length);//update the progressbar with the loaded bytes.

					int crchex = checksum(l == buf3.length ? buf : buf2);			//Calculate the checksum of the block sent
					System.out.println("Checksum "+crchex);
					// The modem reports the block result in this file; validate expects exactly
					// "FlashFS<n> succeeded <sum>\n".
					byte[] vstr = readFile("//isfs/resfile", address, socket);
					System.out.println("Validate: " + validate(vstr, "FlashFS"+fileNumber, crchex));
					if(validate(vstr, "FlashFS"+fileNumber, crchex))
					{
						//Block accepted: update the progressbar and go on with the next block
						setProgress(fileNumber*buf.length*100/length);
						fileNumber++;
						pieceNumber = 0;
					}
					else
					{
						// pieceNumber counts consecutive failed validations; the third failure
						// aborts, and a success resets the count.
						if(pieceNumber == 2)
						{
							quit();
							return;
						}
						else
						{
							pieceNumber++;
						}
					}
				}
				else
				{
					System.out.println("Could only read "+s+" bytes.");
					// A short first half aborts; an empty one (0) ends the data loop and goes on
					// to the reboot and end files.
					if(s != 0)
					{
						quit();
						return;
					}
					break;
				}
			}
			
			// The reboot file is written before the end file, and only after every data block.
			if (!writeFile("tftpupdt.rbt", address, socket, empty))
			{
				quit();
				return;
			}

			if (!writeFile("tftpupdt.end", address, socket, empty))	
			{
				quit();
				return;
			}

			is.close();
		}
		catch (FileNotFoundException FnFException)
		{
			System.out.println("File not found. "+FnFException.getMessage());
			quit();
			return;
		}
		catch (IOException IOEException)
		{
			System.out.println("IOException caught. "+IOEException.getMessage());
			quit();
			return;
		}
		catch(Exception    e)
 		{
			System.out.println("An exception was thrown: "+e.getMessage());
			quit();
			return;
		}	
	
		
		//Perform this for disconnect by calling the socket.close() function
		if (socket != null)
			socket.close(); 

		// Reached after success only; failures return through quit() before it.
		pB.setPosition(pB.getMax());	//Needed to adjust the progressbar.

		//Inform the user about this.
		dialog = new UpdateDialog((Frame) comp, "Update software", true, "The modem software is updated and the modem is now rebooting.");
	}
		
	//Help method to set progress bar 
	private void setProgress(int p)
	{
		// Values at or above max are ignored, so only the final step fills the bar; setPosition
		// would throw above max.
		if(p < pB.getMax())
			pB.setPosition(p);
	}

	//FAILURE
	private void quit()
	{
		// Releases the port and re-enables Start so the user can try again after a failure.
		if (socket != null)
			socket.close();
		dialog = new UpdateDialog((Frame) comp, "Update software", true, "The software update could not proceed. Check that the modem IP number is correct and try again.");
		app.startEnabled(true);
	}
	
	//******************************************************
	//createRequest for read or write
	private byte[] makeRequest(String filename,String mode, int opcode)
	{
		// TFTP request: 2-byte opcode, filename, 0, mode, 0. "tftplock.key" with "octet" gives
		// 2+12+1+5+1 = 21 bytes.
		byte[] buf = new byte[2+filename.length() + 2+ mode.length()];
		int i = 2;
		buf[0] = 0;
		buf[1] = (byte) opcode;
		while(i < 2+filename.length())
		{
			buf[i] = (byte) filename.charAt(i-2);
			i++;
		}
		buf[i++] = 0;
		while(i<3+filename.length() + mode.length())
		{
			buf[i] = (byte) mode.charAt(i-(3+filename.length()));
			i++;
		}
		buf[i] = 0;
		return buf;
	}
	//****************************************************
	//check if last dtpackage was ackowledged 
	private boolean checkAck(DatagramPacket pack,int blockno)
	{
		byte[] input = pack.getData();
		byte opcode = input[1];
		// Opcode 4 is ACK; the block number is big-endian unsigned 16 bits in bytes 2 and 3.
		int intpackageno = ((input[2] << 8) & 0xFF00) | (input[3] & 0xFF);
		if (opcode == 4 && blockno == intpackageno)
			return true;
		else
			return false;
	}
	//******************************************************
	//check for valid datapackage 
	private byte[] checkData(DatagramPacket pack,int blockno)
	{
			byte[] data = pack.getData();
			// Opcode 3 is DATA; the payload starts after the 4-byte header.
			byte[] realdata = new byte[pack.getLength()-4];		
			byte opcode = data[1];
			int intpackageno = ((data[2] << 8) & 0xFF00) | (data[3] & 0xFF);
			if (opcode == 3 && blockno == intpackageno )
			{
				for (int i=0;i<realdata.length;i++)
					realdata[i] = data[i+4];	
				return realdata;
			}
			else return null;
	}
	//******************************************************
	//makes a DAtapackage out of 512bytes of data and a number
	private byte[] makeData(int num, byte[] data)
	{
		
		byte[] temp = new byte[data.length + 4];
		temp[0] = 0;
		temp[1] = 3;
		int restnum = num % 256;
		// Splits num into high and low bytes; 300 gives 1 and 44.
		temp[2] = (byte) ((num-restnum) / 256);
		temp[3] = (byte) restnum;
		int i = 4;
		while(i < data.length+4)
		{
			temp[i] = data[i-4];
			i++;
		}
		return temp;
	}
	//***************************************************
	//creates a ACKpackage based on a number
	private byte[] makeAck(int num)
	{
		byte[] bytearray = new byte[4];
		bytearray[0] = 0;
		bytearray[1] = 4;
		int restnum = num % 256;
		bytearray[2] = (byte) ((num-restnum) / 256);
		bytearray[3] = (byte) restnum;

		return bytearray;
	}
	//**************************************************	
	//select a random port in the range.
	private int selectPort()
	{
		// nextInt may be negative; the two loops bring the result into 9000..65535.
		int port = new Random().nextInt();
		while(port < 9000)
		{
			port = port + 9000;
		}
			
		while(port > 65535)
		{
			port = port -55535;
		}
		return port;
	}
	//*******************************************************	
	//sends a request for writing a file to the server
	private boolean writeFile(String filename, InetAddress add, DatagramSocket socket, byte[] filecontent)
	{
		byte[] data = new byte[512];
		byte[] send;
		byte[] receive = new byte[512];
		DatagramPacket pack,rec;
		int recport = 0;
		int recsize = 0;
		String recaddr = "";
		int block = 1;
		int retry = 0;
		int opcode = 2;
		int offset = 0;
		int tmp = 0;
		String timeout = "Receive timed out";
		System.out.println("Write file has got length: "+filecontent.length);
		
		send = makeRequest(filename,"octet",opcode);
		// Requests go to port 69; data and ACKs then use recport, the port the server replied
		// from.
		pack = new DatagramPacket(send,send.length,add,69);
		try
		{
			System.out.println("Sending write request");
			socket.send(pack);
			rec = new DatagramPacket(receive,receive.length);
			System.out.println("Trying to receive");
			socket.receive(rec);
			// The reply must ACK block 0; any other reply makes writeFile return false without
			// sending data.
			boolean tst = checkAck(rec,0);
			recaddr = rec.getAddress().toString();
			recsize = rec.getLength();
			recport = rec.getPort();
			System.out.println("recadress :"+recaddr+" reclength :"+recsize+" recport: "+recport);

			while(offset < filecontent.length && tmp < data.length)
			{
				data[tmp] = filecontent[offset];
				tmp++;
				offset++;
			}

			if(tst)
			{
				// Full 512-byte blocks are sent here; the shorter last block, possibly 0 bytes,
				// marks the end. 131072 bytes give 256 full blocks and one empty block 257; empty
				// content sends one empty block 1.
				while(tmp == data.length && retry < 10)
				{
						
					byte[] sendfile = makeData(block,data);
					pack = new DatagramPacket(sendfile,sendfile.length,add,recport);
					socket.send(pack);
					try
					{
						rec = new DatagramPacket(receive,receive.length);
						socket.receive(rec);
					}
					catch(java.io.IOException e)
					{
						retry++;
						System.out.println("Socket timed out. "+e.getMessage());
						// Only the exact "Receive timed out" message skips straight to a resend;
						// any other IOException waits for one more packet first.
						if(timeout.compareTo(e.getMessage()) != 0)
							socket.receive(rec);
						continue;
					}
					if(checkAck(rec,block))
					{
						// After 32768, the block number goes back to 0.
						if(block < 32768)
						{
							block++;
						}
						else
						{
							block = 0;
						}
						retry = 0;
						tmp = 0;
						while(offset < filecontent.length && tmp < data.length)
						{
							data[tmp] = filecontent[offset];
							tmp++;
							offset++;
						}
					}
					else
					{
						System.out.println("The previous package was not acknowledged");
						retry++;
					}
				}
					
				// Ten consecutive failures abort the transfer.
				if (retry == 10)
					return false;

				byte[] tmpdata = new byte[tmp];
				for (int i = 0;i<tmp;i++)
					tmpdata[i] = data[i];
				byte[] tmpsend = makeData(block, tmpdata);
				pack = new DatagramPacket(tmpsend,tmpsend.length,add,recport);
				socket.send(pack);	
				try
				{
					rec = new DatagramPacket(receive,receive.length);
					socket.receive(rec);
					// The last ACK is not checked, and a timeout here still returns true.
					checkAck(rec,block);
				}
				catch(java.io.IOException e)
				{
					System.out.println(e.getMessage());
				}
				return true;
			}
			else
				return  false;
		}
		catch (java.io.IOException e)
		{
			System.out.println("Could not get write request approved. "+e.getMessage());
			return false;
		}
	}
	//************************************************************
	//sends a read request for a filname to the server 
	private byte[] readFile(String filename, InetAddress add, DatagramSocket socket)
	{
		byte[] send;
		byte[] receive = new byte[512+4];
		DatagramPacket pack,rec;
		int recport = 0;
		int recsize = 0;
		String recaddr = "";
		int block = 1;
		int retry = 0;
		int opcode = 1;
		// Holds at most 150000 bytes of file content.
		byte[] totaldata = new byte[150000];
		int totaloffset = 0;
		int offset = 0;
		byte[] temp;
		send = makeRequest(filename,"octet",opcode);
		pack = new DatagramPacket(send,send.length,add,69);

		try
		{
			System.out.println("Sending read request");
			socket.send(pack);
			rec = new DatagramPacket(receive,receive.length);
			socket.receive(rec);
			temp = checkData(rec,block);
			if (temp != null)
			{
				recaddr = rec.getAddress().toString();
				recsize = rec.getLength();
				recport = rec.getPort();
				System.out.println("recadress :"+recaddr+" reclength :"+recsize+" recport: "+recport);
				int i = 0;
				while (i < temp.length)
				{
					totaldata[totaloffset] = temp[i];
					i++;
					totaloffset++;
				}
				offset += temp.length;
				byte[] sendfile;
				// Keeps acknowledging while full 512-byte blocks arrive; a shorter block is the
				// last one.
				while(temp != null && temp.length == 512 && retry < 10)
				{
					sendfile = makeAck(block);
					pack = new DatagramPacket(sendfile,sendfile.length,add,recport);
					socket.send(pack);
					try
					{
						rec = new DatagramPacket(receive,receive.length);
						socket.receive(rec);
					}
					catch(java.io.IOException e)
					{
						retry++;
						System.out.println("Socket timed out. "+e.getMessage());
						socket.send(pack);
						continue;
					}
					// Only the next block number is accepted; anything else counts as a retry.
					temp = checkData(rec,block+1);
					if (temp != null)
					{
						block++;
						retry = 0;
						i = 0;
						while (i < temp.length)
						{
							totaldata[totaloffset] = temp[i];
							i++;
							totaloffset++;
						}
						offset += temp.length;
					}
					else
					{
						retry++;
						socket.send(pack);
					}
				}
				// The final short block is acknowledged too, so the server can finish the
				// transfer.
				if (temp != null && temp.length < 512)
				{
					sendfile = makeAck(block);
					pack = new DatagramPacket(sendfile,sendfile.length,add,recport);
					socket.send(pack);
				}
				// Copies the received bytes into an array exactly offset long.
				temp = new byte[offset];
				for (int j=0;j<offset;j++)
					temp[j] = totaldata[j];
			} 
			else 
			{
				System.out.println("Nothing was read.");
				temp = null;
			}
		} 
		catch (java.io.IOException e) 
		{
			System.out.println("Could not get read request approved. "+e.getMessage());
			temp = null;
		}
		return temp;
	}
	

	//Little-endian 32 bit value at bytes 6..9 of the CRC file
	private int readOffset(byte[] buf)		
	{
		int offset;
		// Masks drop sign extension. Bytes 6..9 = 00 10 00 00 give 0x1000 = 4096.
		offset = (buf[9]<<24)&0xFF000000 | (buf[8]<<16)&0x00FF0000|
			(buf[7]<<8)&0x0000FF00 | (buf[6])&0x000000FF;
		return offset;
	}	 
	
	//Little-endian 32 bit value at bytes 13..16 of the CRC file
	private int readLength(byte[] buf)		
	{
		int length;
		length = (buf[16]<<24)&0xFF000000 | (buf[15]<<16)&0x00FF0000|
			(buf[14]<<8)&0x0000FF00 | (buf[13])&0x000000FF;
		return length;
	}

	private int checksum(byte[] buf)	//Sum of all bytes, lowest 8 bits
	{
		int sum=0;
		
		for(int i=0;i<buf.length;i++)
		{
			// Adds signed bytes; keeping the low 8 bits gives the same result as an unsigned sum
			// mod 256. 0xFF and 0x02 give 1.
			sum=sum+buf[i];
		}
		return sum&0x000000FF;
	}

	private boolean validate(byte[] buf, String file, int crchex)		//Compare the result file from the modem with the expected checksum line.
	{
		if (buf == null)
			return false;
		// The checksum is written in decimal; the whole response must match exactly, including the
		// newline.
		String resFile = file+" succeeded "+crchex+"\n";
		String str = new String(buf);
		return str.equals(resFile);
	}

}
