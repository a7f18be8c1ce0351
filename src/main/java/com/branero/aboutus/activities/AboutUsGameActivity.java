/*
 * Runs a tap game on nine developer tiles. The start button resets the tiles and calls
 * animateRandom, which picks a tile and a random face, animates the tile out, and then picks again
 * when that animation ends, for as long as the game runs. Tapping an expanded tile scores a point
 * unless its face is the death face, which ends the round and saves a new record through
 * ScoreManager. mAnimators keeps the latest animator per tile, so a hit can carry over its end
 * listener.
 */
package com.branero.aboutus.activities;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.branero.aboutus.R;
import com.branero.aboutus.util.AboutUsTracker;
import com.branero.aboutus.util.ScoreManager;
import com.branero.aboutus.view.DeveloperView;
import com.branero.aboutus.view.DeveloperViewAnimator;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class AboutUsGameActivity extends AppCompatActivity implements View.OnClickListener {


    /**
     * Nine tile ids; the per-tile arrays below are sized from this one, and a tile's index is its
     * position here.
     */
    private final int[] mDevelopersIds = {R.id.vDeveloper1, R.id.vDeveloper2,
            R.id.vDeveloper3,R.id.vDeveloper4,R.id.vDeveloper5,R.id.vDeveloper6,
            R.id.vDeveloper7,R.id.vDeveloper8,R.id.vDeveloper9};
    private DeveloperView[] mDevelopers = new DeveloperView[mDevelopersIds.length];
    /**
     * Set when animateRandom brings a tile out, cleared when it is hit or retracted.
     */
    private boolean[] mIsDeveloperExpanded = new boolean[mDevelopersIds.length];
    /**
     * Whether the tile's current face is the death face, set on each random pick.
     */
    private boolean[] mIsDeveloperDeath = new boolean[mDevelopersIds.length];
    private TextView mPointsView;
    /**
     * Faces picked at random in animateRandom. Only index 0 is the death face, so each pick has a
     * 1 in 6 chance of being it. Index i here pairs with index i in the ouch array.
     */
    private final int[] mDevelopersResources = { R.drawable.ic_developer_death, R.drawable.ic_developer_pablo,
            R.drawable.ic_developer_pablo, R.drawable.ic_developer_pablo, R.drawable.ic_developer_pablo, R.drawable.ic_developer_pablo};
    private final int[] mDevelopersResourcesOuch = { R.drawable.ic_developer_death_ouch, R.drawable.ic_developer_pablo_ouch,
            R.drawable.ic_developer_pablo_ouch, R.drawable.ic_developer_pablo_ouch, R.drawable.ic_developer_pablo_ouch, R.drawable.ic_developer_pablo_ouch};

    /**
     * The tile currently out and the one before it, with -1 meaning none yet. Because
     * animateRandom never picks either, no tile is chosen twice in any three consecutive picks.
     */
    private int mCurrentOutView = -1;
    private int mLastCurrentView = -1;
    /**
     * Best score, loaded once from ScoreManager and raised in endGame.
     */
    private int mRecord;

    /**
     * Duration arguments passed to DeveloperViewAnimator for quick retracts, slow hit retracts and
     * the random tile's animation.
     */
    private static final long GO_IN_TIME = 400;
    private static final long GO_OUT_SLOWLY_TIME = 1500;
    private static final long GO_OUT_TIME = 800;

    private int mScore = 0;
    /**
     * Cleared when a round ends and in onDestroy; the chain listener in animateRandom checks it to
     * stop scheduling tiles.
     */
    public boolean mIsGameRunning = false;

    /**
     * The latest animator started for each tile index, replaced on every put and read only when a
     * tile is hit.
     */
    Map<Integer,DeveloperViewAnimator>  mAnimators = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AboutUsTracker.getInstance().visitAboutUsGame();

        // Unlike the other screens, this one extends AppCompatActivity directly and sets its own
        // layout.
        setContentView(R.layout.about_us_game_activity);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setIcon(R.drawable.ic_pacman);

        mRecord = ScoreManager.getInstance().getScore();

        findViewById(R.id.bStart).setOnClickListener(this);
        mPointsView = ((TextView)findViewById(R.id.tPoints));



        for (int i = 0; i< mDevelopersIds.length;i++){
            mDevelopers[i] = (DeveloperView)findViewById(mDevelopersIds[i]);
            mDevelopers[i].setOnClickListener(this);
            mIsDeveloperExpanded[i] = false;
        }


    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.bStart){

            // Shows the current score (0 at first start, or reset by endGame) together with the
            // record.
            mPointsView.setText(getResources().getString(R.string.pointsCounter,mScore,mRecord));
            // Hiding the start button prevents a second chain from starting mid-round; endGame
            // shows it again.
            v.setVisibility(View.INVISIBLE);
            mIsGameRunning = true;

            // Resets each tile's progress to 0 and clears its expanded flag before the first pick.
            for (int i = 0; i< mDevelopersIds.length;i++){
                mDevelopers[i].setProgress(0);
                mIsDeveloperExpanded[i] = false;
            }

            animateRandom();

        }else if ((id == R.id.vDeveloper1)||(id == R.id.vDeveloper2)||(id == R.id.vDeveloper3)
                    ||(id == R.id.vDeveloper4)||(id == R.id.vDeveloper5)||(id == R.id.vDeveloper6)
                    ||(id == R.id.vDeveloper7)||(id == R.id.vDeveloper8)||(id == R.id.vDeveloper9)){

            // Taps on tiles are ignored between rounds.
            if (!mIsGameRunning) return;

            for (int i =0;i<mDevelopersIds.length;i++){
                // Only a tile flagged as expanded counts, so tapping a tile that is retracting or
                // hidden does nothing.
                if ((mIsDeveloperExpanded[i]) && (mDevelopersIds[i]==v.getId())){
                    mIsDeveloperExpanded[i] = false;
                    // The hit tile retracts slowly. If its stored animator is still alive, the new
                    // animator takes over that animator's listener, so the chain's next-tile step
                    // still follows the animateRandom animator.
                    DeveloperViewAnimator animator = new DeveloperViewAnimator(this,GO_OUT_SLOWLY_TIME,mDevelopers[i],false);
                    if (mAnimators.containsKey(i) && mAnimators.get(i).isAlive()) {
                        animator.setOnDeveloperAnimatorListener(mAnimators.get(i).getOnDevelopersAnimatorListener());
                    }
                    animator.start();

                    // The face switches to its ouch variant while the tile retracts.
                    setOuch(mDevelopers[i]);

                    // A death face ends the round; any other face adds one point and refreshes the
                    // counter.
                    if (mIsDeveloperDeath[i]){
                        endGame(i);
                    }else {
                        mScore++;
                        mPointsView.setText(getResources().getString(R.string.pointsCounter, mScore, mRecord));
                    }

                }
            }

        }
    }

    @Override
    protected void onDestroy() {
        // Stops the chain, so end listeners schedule no new tiles after destruction.
        mIsGameRunning = false;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();


        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Finds the face's position in the parallel arrays and sets the ouch drawable at that
     * position, returning at the first match. A face that is not in the list, such as an ouch
     * face, is left unchanged.
     */
    private void setOuch(DeveloperView developerView){

        for (int i =0;i<mDevelopersResources.length;i++){
            if (developerView.getDeveloperResourceId()==mDevelopersResources[i]){
                developerView.setDeveloperResourceId(mDevelopersResourcesOuch[i]);
                return;
            }
        }

    }

    /**
     * Ends a round: it stops the chain, updates the record, shows the final score and then resets
     * it to 0. The fatal tile animates with the expanding flag set, and when that animation ends
     * the start button is shown again. All other expanded tiles retract quickly.
     */
    private void endGame(int developer){


        mIsGameRunning = false;
        // Only a strictly higher score becomes the new record and is saved; for example, a score
        // of 7 against a record of 5 stores 7. A tie shows the plain message.
        if (mScore>mRecord){
            mRecord = mScore;
            ScoreManager.getInstance().setScore(mRecord);

            Toast.makeText(this,"New record",Toast.LENGTH_SHORT).show();
        }else{
            Toast.makeText(this,"Ouch!",Toast.LENGTH_SHORT).show();
        }
        // Displayed before mScore is reset, so the counter shows the score that ended the round.
        mPointsView.setText(getResources().getString(R.string.pointsCounter,mScore,mRecord));
        mScore = 0;

        for (int i =0;i<mDevelopersIds.length;i++){
            if (i==developer) {
                DeveloperViewAnimator animator = new DeveloperViewAnimator(AboutUsGameActivity.this, GO_OUT_SLOWLY_TIME,
                        mDevelopers[i], true);
                animator.setOnDeveloperAnimatorListener(new DeveloperViewAnimator.OnDeveloperAnimatorListener() {
                    @Override
                    public void onAnimationEnds(DeveloperViewAnimator developerViewAnimator) {
                        findViewById(R.id.bStart).setVisibility(View.VISIBLE);
                    }
                });
                animator.start();

            }else if (mIsDeveloperExpanded[i]){
                animateView(mDevelopers[i],false,i);
                mIsDeveloperExpanded[i] = false;
            }
        }
    }

    /**
     * One step of the game chain: pick a new tile, give it a random face and animate it. When the
     * game is still running at the end of that animation, the next step begins.
     */
    private void animateRandom(){
        // A fresh Random is created on each call.
        Random random = new Random();
        int next = random.nextInt(mDevelopersIds.length);

        // Redraws until the pick differs from the current and previous tiles. With nine tiles at
        // most two values are excluded; for example, with current 4 and last 7, drawing 4 or 7
        // simply repeats.
        while ((mCurrentOutView == next)||(mLastCurrentView == next)){
            next = random.nextInt(mDevelopersIds.length);
        }

        mLastCurrentView = mCurrentOutView;
        mCurrentOutView = next;

        // Usually expands the tile, but if the tile is still flagged as expanded the toggle
        // retracts it instead, and the retract loop below is skipped.
        mIsDeveloperExpanded[next] = !mIsDeveloperExpanded[next];

        // The face is drawn independently of the tile, and the death flag is derived from it.
        int resourceId = mDevelopersResources[random.nextInt(mDevelopersResources.length)];
        mIsDeveloperDeath[next] = (resourceId==R.drawable.ic_developer_death);

        mDevelopers[next].setDeveloperResourceId(resourceId);


        DeveloperViewAnimator animator = new DeveloperViewAnimator(this,GO_OUT_TIME,mDevelopers[next],mIsDeveloperExpanded[next]);
        animator.setOnDeveloperAnimatorListener(new DeveloperViewAnimator.OnDeveloperAnimatorListener() {
            @Override
            public void onAnimationEnds(DeveloperViewAnimator developerViewAnimator) {
                // The next pick happens only while a round is running, so endGame and onDestroy
                // stop the chain.
                if (mIsGameRunning) animateRandom();
            }
        });
        // Stored so that a hit on this tile can reuse this listener and keep the chain going.
        mAnimators.put(next,animator);
        animator.start();

        // When a tile comes out, every other expanded tile is retracted quickly.
        if (mIsDeveloperExpanded[next]) {
            for (int i = 0; i < mDevelopersIds.length; i++) {
                if ((i != next) && (mIsDeveloperExpanded[i])) {
                    animateView(mDevelopers[i], false, i);
                }
            }
        }
    }

    /**
     * Animates over GO_IN_TIME and clears the tile's expanded flag when the animation ends. It
     * replaces the tile's entry in mAnimators, so a later hit on that tile inherits this listener
     * rather than the chain's.
     */
    private void animateView(DeveloperView developerView, boolean isExpanding,final int index){
        DeveloperViewAnimator animator = new DeveloperViewAnimator(this,GO_IN_TIME,developerView,isExpanding);
        animator.setOnDeveloperAnimatorListener(new DeveloperViewAnimator.OnDeveloperAnimatorListener() {
            @Override
            public void onAnimationEnds(DeveloperViewAnimator developerViewAnimator) {
                mIsDeveloperExpanded[index] = false;
            }
        });
        mAnimators.put(index, animator);
        animator.start();
    }





}
