import java.applet.Applet;
import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

	/*********************************************************************************
	** 
		class TFTPupdate
			method
				- init() Initialises the different 
					Components of the GUI, creates the gridbag layout and
					adds the different components.
				- actionPerformed(event) Waits for and acts upon UI events such as button pushes...
			The class extends java.applet.Applet.
	*/


public class TFTPupdate extends Applet implements ActionListener
{	
	//Define the UI components
	Panel p			 = new Panel();
	Label help       = new Label("Enter the modem IP address and press start.");
	Label l          = new Label("Modem IP address:");
	Label u			 = new Label("");
	TextField modemIP= new TextField(18);
	Button start	= new Button("Start");
	GridBagLayout gridbag=new GridBagLayout();//creates the form layout 
	GridBagConstraints c=new GridBagConstraints();
	ProgressBar pB	= new ProgressBar();

	//***************************************************************************************
	//member function: init()
	//Creates the form 


	public void init()
	{
		setLayout(gridbag);
		setBackground(Color.white);	
		
		c.fill=GridBagConstraints.HORIZONTAL; //fill
		c.insets= new Insets(3,3,3,3);// define space surrounding objects in Insets
		c.anchor= GridBagConstraints.WEST; //starts to the far left
		c.weightx=1.0;//far horizontal as possible
		c.gridwidth=GridBagConstraints.RELATIVE;
		gridbag.setConstraints(l,c);
		add(l);

		c.fill=GridBagConstraints.NONE;//add text fild
		c.gridwidth=GridBagConstraints.REMAINDER;
		c.anchor = GridBagConstraints.EAST;
		gridbag.setConstraints(modemIP,c);
		// Prefilled so the user can start without typing an address.
		modemIP.setText("192.168.254.254");
		add(modemIP);
			
		c.fill=GridBagConstraints.NONE;
		c.weightx=1.0;
		c.weighty=0.0;
		c.insets = new Insets(5,5,5,5);
		c.gridwidth=GridBagConstraints.REMAINDER;
		c.anchor = GridBagConstraints.WEST;
		gridbag.setConstraints(start,c);
		start.addActionListener(this);
		add(start);

		c.weightx=1.0;
		c.fill=GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth=GridBagConstraints.RELATIVE;
		gridbag.setConstraints(u, c);
		add(u);
		
		c.fill=GridBagConstraints.BOTH;
		c.weightx=0.0;
		c.anchor = GridBagConstraints.EAST;
		c.gridwidth=GridBagConstraints.REMAINDER;
		gridbag.setConstraints(pB,c);
		pB.setVisible(false);
		add(pB);
	}

	//**************************************************************
	//Member function: actionPerformed(event)
	//This is the mehtod that waits for any UI event... Such as that the user has pressed teh start button.
	public void actionPerformed(ActionEvent e)
	{
		// The action command is the button label "Start".
		if(e.getActionCommand() == "Start")
		{
			String IPstr=modemIP.getText();
			if (isIPnumber(IPstr))
			{
				// The session runs on its own thread; Start stays disabled until quit() re-enables
				// it, and it stays disabled after a successful update.
				new TFTPsession(this, IPstr, pB).start();
				startEnabled(false);
				// The bar was hidden in init; invalidate and validate lay it out again once it is
				// shown.
				pB.invalidate();
				pB.setVisible(true);
				validate();
				repaint();
				u.invalidate();
				u.setText("Progress of the software update:");
				validate();
				repaint();
			}
			else
			{
				// Walks up to the nearest Frame ancestor; comp is null if there is none.
				Component comp = this;
				while(comp != null && comp instanceof Frame == false)
					comp = comp.getParent();
				new UpdateDialog((Frame) comp, "Update software", true, "Enter a correct IP address.");
			}
		}
	}

	private boolean isIPnumber(String str)
	{
		int index = 0;
		int point = 0;
		int num;
		while(index != -1)
		{
			index = str.indexOf(".");
			if(index > 0)
			{
				try
				{
					num = Integer.parseInt(str.substring(0,index));
				}
				catch (Exception e)
				{
					return false;
				}
				// Each part is read from the start, because str is cut after each dot.
				str = str.substring(index+1,str.length());
				// Each part is 0 to 255.
				if(num < 0 || num > 255)
					return false;
				else
					point += 1;
			}
			else if(index == 0)
				return false;
		}
		try
		{
			num = Integer.parseInt(str);
		}
		catch (NumberFormatException ne)
		{
			return false;
		}
		if(num < 0 || num > 255)
			return false;
		else
		{
			if (point == 3)
				return true;
			else
				return false;
		}
	}

	public void startEnabled(boolean bool)
	{
		start.setEnabled(bool);
	}

}
