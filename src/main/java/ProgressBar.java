import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;

/******************************************************************************
**
	class ProgressBar 
		A simple progress bar class. :-)
*/
class ProgressBar extends Component
{

	//position attributes
	private int max = 100;
	private int pos = 0;

	//color attributes
	private Color donec = Color.blue.darker();
	private Color todoc = Color.lightGray;

	public void paint (Graphics g)
	{
		if (isShowing())
		{
			Rectangle done = getBounds();
			Rectangle todo = getBounds();
			// Filled width scales with pos/max; multiplying before dividing keeps precision. Width
			// 200, pos 30, max 100 gives 60 pixels done and 140 to do.
			int xwidth = done.width * pos / max;
			done.x = 0;
			done.y = 0;
			done.width = xwidth;
			todo.x = xwidth;
			todo.y = 0;
			todo.width = todo.width - xwidth;

			g.setColor(donec);
			g.fillRect(done.x, done.y, done.width, done.height);
			g.setColor(todoc);
			g.fillRect(todo.x, todo.y, todo.width, todo.height);
		}
	}


	//Accessor methods
	public int getPosition(){return pos;} 
	public void setPosition(int pos) throws IndexOutOfBoundsException
	{
		// Positions outside 0..max are rejected, so the done width never exceeds the component
		// width.
		if (pos < 0 || pos > max)
			throw new IndexOutOfBoundsException("" + pos);
		else
		{
			this.pos = pos;
			
			//Update the progressbar.
			repaint();
		}
	}
	public int getMax(){return max;} 
	public void setMax(int max) throws IndexOutOfBoundsException
	{
		// max must stay above zero because paint divides by it.
		if (max <= 0)
			throw new IndexOutOfBoundsException("" + max);
		else
		{
			this.max = max;
			// A position above the new max is lowered to it, so the done width stays in bounds.
			if (pos > max)
				pos = max;

			//Update the progressbar.
			repaint();
		}
	}
}

/* End of file ProgressBar.java*/
