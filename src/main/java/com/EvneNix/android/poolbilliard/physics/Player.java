package com.EvneNix.android.poolbilliard.physics;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.EvneNix.android.poolbilliard.R;
import com.EvneNix.android.poolbilliard.engine.TableOverlay;
import com.EvneNix.android.poolbilliard.utils.App;
import com.EvneNix.android.poolbilliard.utils.GameSettings;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps one player's counters, colour key and the placement of their score view.
 */
public class Player {

    /** indices of the positions bounding the score slot in the top panel */
    private int leftSlot;
    private int rightSlot;
    public int pocketedCount;
    public int foulCount;
    public int shotCount;
    public int penaltyCount;
    public int totalPoints;
    public int roundPoints;
    public boolean winner;
    public boolean tied;
    public boolean blackPottedEarly;
    public boolean cpuControlled;
    /** a foul already charged this turn */
    public boolean foulCharged;
    public boolean allColors = false;
    /** colour key (-1 = none, 1 = reds, 2 = yellows) */
    public int colorKey = -1;
    /** colors assigned to player */
    public boolean colorAssigned = false;
    /** name */
    public String name;
    /** ball color */
    public int color;
    
    public int lives = 7;
    
    public int displayColor = whiteColor;
    private static int redColor;
    private static int whiteColor;
    private static int yellowColor;
    private static int blackColor;
    /**
     * Maps a colour key to the display colour; only -1, 1 and 2 are present.
     */
    private static Map<Integer, Integer> colorByKey= new HashMap<Integer, Integer>();

	public float scale;
	public TextView scoreView;
	
	public boolean isColorAssigned() {
		return colorKey > 0;
	}
	
	public void resetColor() {
		displayColor = blackColor;
	}

	static {
		
		Context context = App.getAppContext();
		redColor = ContextCompat.getColor(context, R.color.player_red);
		whiteColor = ContextCompat.getColor(context, R.color.player_white);
		yellowColor = ContextCompat.getColor(context, R.color.player_yellow);
		blackColor = ContextCompat.getColor(context,
				R.color.player_black);

		colorByKey.put(-1, whiteColor);
		colorByKey.put(1, redColor);
		colorByKey.put(2, yellowColor);
	}

    public Player(TextView view, int leftX, int rightX) {
        scoreView = view;
        leftSlot = leftX;
        rightSlot = rightX;
        assignColor(-1);
		scale = App.defaultRatio;
    }
    
    public void assignColor(int key)
    {
    	colorKey = key;
    	// An unmapped key returns null here and the unboxing throws NullPointerException.
    	color = colorByKey.get(key);
    	displayColor =  color;
    	// This is set to true even for key -1, while isColorAssigned checks for a key above zero.
    	colorAssigned = true;    	
    }
    

	public boolean isOut() {
		return lives <= 0;
	}
    
	/**
	 * Under rules two the count is lost lives out of 7; under rules one it is pocketed minus
	 * penalties; otherwise fouls are added too. The result is never negative.
	 */
	public int getScore() {
		int value = 0;
		
		if (GameSettings.isRulesTwo())
			value = (7 - lives);
		else if (GameSettings.isRulesOne())
			value = (pocketedCount - penaltyCount);
		else value = (pocketedCount + foulCount - penaltyCount);
		
		return Math.max(value, 0);
	}

    public void layoutScore() {
		placeScore(scoreView, leftSlot, rightSlot);
    }

    /** centres the score view between the two slot positions, kept inside the panel edges */
    private void placeScore(TextView view, int leftX, int rightX) {
		FrameLayout.LayoutParams centered = (FrameLayout.LayoutParams) view
				.getLayoutParams();
		// Measuring with unspecified specs yields the natural width, which is needed before
		// centring.
		view.measure(0, 0);
		double w = view.getMeasuredWidth();
		double x1 = TableOverlay.piecePositions[leftX][0];
		double x2 = TableOverlay.piecePositions[rightX][0];
		double x = (x1 + x2) / 2 - w * .5;
		// With the left slot at 2 the view is kept from passing the right bound; with the left
		// slot at 4 it is kept from passing the left bound.
		if (leftX == 2) {
			if (x + w > x2) {
				x = x2 - w;
			}
		} else if (leftX == 4 && x < x1) {
			x = x1;
		}
		centered.gravity = Gravity.TOP;
		centered.setMargins((int) x, 0, 0, 0);
		view.setLayoutParams(centered);
    }
    
    /** pocketed plus foul count */
    public int getTotal() {
        return pocketedCount + foulCount;
    }
    
}
