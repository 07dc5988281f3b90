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
	 * Updates the scene for one frame
	 * 
	 * @param delta frame time in fixed-point seconds
	 * 
	 */
	public void handleKey(int delta);

	// resumes the scene
	public void update();

	// pauses the scene
	public void reset();

	public boolean isDone();

}
