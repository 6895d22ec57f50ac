/*
 * Builds a framed panel with a close button in its top row and, in its bottom frame, a colour
 * picker half as tall as it is wide, then places the panel using a single bounds entry.
 */
package velravan.alexey.pony3d;

import app.game.AbstractGameActivity;
import app.menu.ButtonBounds;
import app.menu.PaintChoiceFrame;

public class PaintActiveView extends PaintChoiceFrame
{
	public Paint paint;

	PaintActiveView(){
		super();

		upFrame = new TopFrame();
		downFrame = new BottomFrame();

		CloseButton closeButton = new CloseButton();
		upFrame.row.addView(closeButton.controlledView);

		paint = new Paint(paintsAndChoiceW,paintsAndChoiceW/2);
	    downFrame.frame.addView(paint.paintFrame);

		positions = new ButtonBounds[1];
	    positions[0] = new ButtonBounds(
	    paintsAndChoiceW,
		paintsAndChoiceW,
		AbstractGameActivity.getScreenH()-paintsAndChoiceW/2-upFrame.height,
		paintsAndChoiceLeft
			);

		setPosition(positions[0]);
	}

}
