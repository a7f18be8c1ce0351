/*
 * Robolectric tests of the developer-hitting game: scoring and ending with a saved record, drawing
 * the board after layout, and halting pop-outs once the screen is left. Private game fields are
 * read and set through ReflectionHelpers to learn and force which developer is out and whether it
 * is the death image.
 */
package com.branero.aboutus.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.branero.aboutus.util.ScoreManager;
import com.branero.metroapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AboutUsGameActivityTest {

    /**
     * Nine views in the order the game's index fields use, so an index from mCurrentOutView
     * selects the matching view.
     */
    private static final int[] DEVELOPERS = {R.id.vDeveloper1, R.id.vDeveloper2, R.id.vDeveloper3,
            R.id.vDeveloper4, R.id.vDeveloper5, R.id.vDeveloper6, R.id.vDeveloper7, R.id.vDeveloper8, R.id.vDeveloper9};

    @Test
    public void hittingDevelopersScoresAndTheDeathEndsTheGameSavingTheRecord() {
        // Clears the stored record so the final check sees only this run's score.
        ScoreManager.getInstance().setScore(0);
        AboutUsGameActivity game = Robolectric.setupActivity(AboutUsGameActivity.class);
        TextView points = (TextView) game.findViewById(R.id.tPoints);

        game.findViewById(R.id.bStart).performClick();
        assertEquals(View.INVISIBLE, game.findViewById(R.id.bStart).getVisibility());
        // Start pops one developer out; its index and the per-developer flag arrays are read here
        // and changed in place below.
        int out = ReflectionHelpers.getField(game, "mCurrentOutView");
        boolean[] death = ReflectionHelpers.getField(game, "mIsDeveloperDeath");
        boolean[] expanded = ReflectionHelpers.getField(game, "mIsDeveloperExpanded");
        assertTrue(expanded[out]);

        // The developer that popped out is a friend: a point.
        death[out] = false;
        game.findViewById(DEVELOPERS[out]).performClick();
        assertEquals(game.getString(R.string.pointsCounter, 1, 0), points.getText().toString());

        // Another one pops out as the death image: the game ends and the score becomes the record.
        int other = (out + 1) % DEVELOPERS.length;
        death[other] = true;
        expanded[other] = true;
        game.findViewById(DEVELOPERS[other]).performClick();
        // The counter's second number also turns to 1 as the score is saved as the record.
        assertEquals(game.getString(R.string.pointsCounter, 1, 1), points.getText().toString());
        assertEquals(1, ScoreManager.getInstance().getScore());
    }

    @Test
    public void theBoardIsDrawnAfterItsFirstLayout() {
        View developer = Robolectric.setupActivity(AboutUsGameActivity.class).findViewById(R.id.vDeveloper1);
        // Bitmap.createBitmap rejects a zero size, so this also needs the view laid out; comparing
        // with a blank bitmap shows something was drawn.
        Bitmap board = Bitmap.createBitmap(developer.getWidth(), developer.getHeight(), Bitmap.Config.ARGB_8888);
        developer.draw(new Canvas(board));
        assertFalse(board.sameAs(Bitmap.createBitmap(developer.getWidth(), developer.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void leavingARunningGameStopsTheDevelopersPoppingOut() throws InterruptedException {
        ActivityController<AboutUsGameActivity> controller = Robolectric.buildActivity(AboutUsGameActivity.class).setup();
        AboutUsGameActivity game = controller.get();
        game.findViewById(R.id.bStart).performClick();
        controller.pause().stop().destroy();
        int out = ReflectionHelpers.getField(game, "mCurrentOutView");

        // The pop-out running when the screen is left ends in under a second; no other follows it.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(out, (int) ReflectionHelpers.getField(game, "mCurrentOutView"));
    }
}
