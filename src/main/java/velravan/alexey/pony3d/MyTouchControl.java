/*
 * Turns touch gestures into the player's turning direction. A horizontal or diagonal swipe sets it
 * from the swipe's direction, and a press sets it from which half of the screen was touched. Both
 * paths do nothing while the game is over, while an overlay view is open, or when the control type
 * selects the other input style.
 */
package velravan.alexey.pony3d;

import app.game.AbstractGameActivity;
import app.game.engine.TouchGestures;

import android.view.MotionEvent;
import android.view.View;

class MyTouchControl extends TouchGestures {

	MyTouchControl() {onlyOnce = false;}

	@Override
	public void diagonalSwipe(boolean leftToRight, boolean upToDown) {
		verticalSwipe(upToDown);
		horizontalSwipe(leftToRight);
	}

	@Override
	public void horizontalSwipe(boolean leftToRight) {
		Level level = (Level)AbstractGameActivity.getLevel();
		if (level.isGameOver || !AbstractGameActivity.getActiveViewStack().isEmpty() || AbstractGameActivity.controlType == AbstractGameActivity.ControlType.buttons) return;
		((Level.Girl)level.player).turnRight = leftToRight;
	}

	@Override
	public void verticalSwipe(boolean upToDown) {
	}

	@Override
	public void click(float x, float y) {
	}

	@Override
	public void down(float x, float y) {
		Level level = (Level)AbstractGameActivity.getLevel();
		// Example: on a screen 1080 wide, a press at x=600 gives turnRight true and a press at
		// x=540 gives false.
		if (!level.isGameOver && AbstractGameActivity.getActiveViewStack().isEmpty() && AbstractGameActivity.controlType != AbstractGameActivity.ControlType.swipes)
			((Level.Girl)level.player).turnRight = x > AbstractGameActivity.getScreenW()/2;
		move(x, y);
	}

	@Override
	public void up(float x, float y) {
	}

	@Override
	public void drag(float x, float y) {
	}

	@Override
	public void move(float x, float y) {
	}

	@Override
	public void zoom(float scale) {
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return super.onTouch(v, event);
	}
}
