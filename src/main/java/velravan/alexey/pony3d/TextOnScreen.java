/*
 * Shows a line of text that grows from a small box at the screen centre to the full screen over a
 * given time, then removes itself. The constructor converts the HTML to plain text on the calling
 * thread. The label and its animations are built on the UI thread, and the label is added to the
 * main frame before its animation starts. When the animation ends, the removal is posted to the
 * label's queue, and errors at each stage are logged, not thrown.
 */
package velravan.alexey.pony3d;

import app.game.AbstractGameActivity;
import app.menu.BlurredLabel;

import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

class TextOnScreen {

    private Spanned fromHtml(String src)
    {
        // The mode-taking overload is used from Android N on, where the single-argument form is
        // deprecated; the legacy mode keeps the older parsing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)	return Html.fromHtml(src, Html.FROM_HTML_MODE_LEGACY);
        else return Html.fromHtml(src);
    }

    TextOnScreen(final AbstractGameActivity activity, String text, final int time, final int color) {
        // Only the plain characters survive toString, so any HTML styling is dropped and the
        // colour set below applies to all of the text.
        final String convertedText = fromHtml(text).toString();

        activity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    final float startW = AbstractGameActivity.getScreenW()/20, startH = AbstractGameActivity.getScreenH()/20,
                            endW = AbstractGameActivity.getScreenW(), endH = AbstractGameActivity.getScreenH();

                    AnimationSet set = new AnimationSet(true);
                    set.setInterpolator(new LinearInterpolator());
                    set.setDuration(time);

                    final BlurredLabel textView = new BlurredLabel(activity);
                    textView.setText(convertedText);
                    textView.applyStyle();
                    textView.setTextColor(color);
                    textView.setGravity(Gravity.CENTER);
                    textView.setSingleLine(true);
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(AbstractGameActivity.getScreenW(), AbstractGameActivity.getScreenH());
                    // The label is laid out at full screen size, so dividing by it gives scale
                    // factors that run from 1/20 to 1 on each axis.
                    ScaleAnimation animation = new ScaleAnimation(startW / AbstractGameActivity.getScreenW(), endW / AbstractGameActivity.getScreenW(),
                            startH / AbstractGameActivity.getScreenH(), endH / AbstractGameActivity.getScreenH());
                    animation.setDuration(time);// animation duration
                    set.addAnimation(animation);

                    // This keeps the scaled box centred while it scales from the top-left corner.
                    // On a screen 1000 wide, startW is 50, so x starts at 500-25=475 and ends at
                    // 0.
                    TranslateAnimation translation = new TranslateAnimation(AbstractGameActivity.getScreenW() / 2 - startW / 2, AbstractGameActivity.getScreenW() / 2 - endW / 2, AbstractGameActivity.getScreenH() / 2 - startH / 2, AbstractGameActivity.getScreenH() / 2 - endH / 2);
                    translation.setDuration(time);// animation duration
                    set.addAnimation(translation);
                    set.setAnimationListener(new Animation.AnimationListener() {
                        public void onAnimationStart(Animation animation) {}
                        public void onAnimationRepeat(Animation animation) {}
                        public void onAnimationEnd(Animation animation) {
                            try {
                                // Posting defers the removal until after this end callback has
                                // returned, instead of detaching the label inside it.
                                textView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            AbstractGameActivity.getMainFrame().removeView(textView);
                                        }catch (Throwable e){AbstractGameActivity.getMyAnalitics().logException(e);}
                                    }
                                });
                            }catch (Throwable e){AbstractGameActivity.getMyAnalitics().logException(e);}
                        }
                    });
                    AbstractGameActivity.getMainFrame().addView(textView, params);
                    textView.startAnimation(set);
                }catch (Exception e){AbstractGameActivity.getMyAnalitics().logException(e, "TextOnScreen");}

            }
        });

    }
}
