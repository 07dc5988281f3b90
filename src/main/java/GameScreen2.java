import javax.microedition.lcdui.Graphics;

/****************************************************************************
 * Game screen interface
 * 
 */
public interface GameScreen2
{
	/****************************************************************************
	 * Paint the current screen
	 * 
	 * @param g Graphics
	 * 
	 */
	public void paint(Graphics g);

	/****************************************************************************
	 * Handles key events
	 * 
	 * @param keyCode key code
	 * 
	 */
	public void handleKey(int keyCode);

	public void update();

	public void reset();

	public boolean isDone();

}
