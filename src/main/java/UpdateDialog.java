import java.awt.Button;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/****************************************************************************
**
	class UpdateDialog
		functions/method:
			- UpdateDialog(parent, name, modal, message)

*/
class UpdateDialog extends Dialog implements ActionListener
{
	//Define dialog UI parts
	Button ok = new Button("OK");
	GridBagLayout gb = new GridBagLayout();
	GridBagConstraints c = new GridBagConstraints();
	Label l;

	/******************************************************************************
	//constructor for displaying a message dialog
	*/
	public UpdateDialog(Frame parent, String name, boolean modal, String message)
	{
		//Create the dialog and setup the layout
		super(parent, name, modal);
		setLayout(gb);
		setBackground(Color.lightGray);

		//Setup the dialog message
		l = new Label(message);
		// The label and the button share these constraints; REMAINDER puts each on its own row.
		c.insets = new Insets(3, 3, 3, 3);
		c.weightx = 1.0;
		c.gridwidth = GridBagConstraints.REMAINDER;
		gb.setConstraints(l, c);
		add(l);

		//Setup the button
		gb.setConstraints(ok, c);
		ok.addActionListener(this);
		add(ok);

		//Close the dialog when its window is closed
		addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				dispose();
			}
		});

		//Size update dialog
		// Sized from its contents, so the whole message shows.
		pack();
		setResizable(false);

		//Locate the dialog
	    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		// Read after pack, so centering uses that size. A 1024x768 screen and a 240x100 dialog
		// give (392, 334).
		Rectangle dialogSize = getBounds();
		// The dialog is made visible after this; a modal dialog then blocks the constructor until
		// it is closed.
		setLocation((screenSize.width - dialogSize.width)/2,(screenSize.height - dialogSize.height)/2);

		//Show the dialog
		setVisible(true);
	}

	/**************************************************************************
	// function/method:
		**
		**	Waits for and acts upon events such as button pushes...
	*/
	public void actionPerformed(ActionEvent e)
	{
		// The command defaults to the button label "OK".
		if (e.getActionCommand() == "OK")
		{
			dispose();
		}
	}

}
