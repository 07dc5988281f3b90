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
	public void updateFrame(int delta);

	public void resume();

	/**
	 * pause and resume take no arguments, so a screen keeps whatever it needs across a pause
	 * itself.
	 */
	public void pause();

	public boolean isDone();

}
