/*
 * Stand-in for the game rates server. It has one row, the player's own: the stored login and the
 * total score. register() puts the rates panel into the menu and lists that row in it.
 */
package app.services;

import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.game.AbstractGameActivity;
import app.menu.MainMenu;

public class NetServices {

    public void register(MainMenu.RatesFrame ratesFrame) {
        if (ratesFrame.controlledView.getParent() == null)
            ratesFrame.menuFrame.addView(ratesFrame.controlledView);
        LinearLayout rows = new LinearLayout(ratesFrame.controlledView.getContext());
        rows.setOrientation(LinearLayout.VERTICAL);
        TextView row = new TextView(ratesFrame.controlledView.getContext());
        String login = AbstractGameActivity.getLogin();
        row.setText((login == null ? "" : login) + "  " + AbstractGameActivity.getActivity().getScoreAllLevels());
        row.setTextColor(Color.WHITE);
        rows.addView(row);
        ratesFrame.scrollView.removeAllViews();
        ratesFrame.scrollView.addView(rows);
    }
}
