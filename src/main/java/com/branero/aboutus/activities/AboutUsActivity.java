/*
 * Builds the about-us screen on top of the parallax base. It wires clicks for the game, contact,
 * website and developer tiles, and adds one row per app in the current data held by
 * AboutDataManager. Each app row loads its image with Ion, shows text chosen by the device
 * language, and opens the store listing when tapped. The developer tiles behave as an accordion,
 * tracked by per-slot arrays: a tap toggles one tile and collapses any other.
 */
package com.branero.aboutus.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.branero.aboutus.R;
import com.branero.aboutus.connections.App;
import com.branero.aboutus.util.AboutDataManager;
import com.branero.aboutus.util.AboutUsTracker;
import com.branero.aboutus.view.DeveloperView;
import com.branero.aboutus.view.DeveloperViewAnimator;
import com.koushikdutta.ion.Ion;

import java.util.Locale;

public class AboutUsActivity extends BaseParalaxActivity implements View.OnClickListener {

    /**
     * The id arrays are parallel and indexed by developer slot. Every other per-slot array is
     * sized from this one's length, so all of them must have the same number of entries.
     */
    private final int[] mDevelopersIds = {R.id.vDeveloper1, R.id.vDeveloper2};
    private final int[] mGlobusIds = {R.id.iDownGlobus1, R.id.iDownGlobus2};
    private final int[] mTextIds = {R.id.tDeveloperDesc1, R.id.tDeveloperDesc2};
    /**
     * Filled in onCreate; index i in each view array refers to the same developer slot.
     */
    private DeveloperView[] mDevelopers = new DeveloperView[mDevelopersIds.length];
    private View[] mDownGlobus = new View[mDevelopersIds.length];
    private TextView[] mDeveloperDesc = new TextView[mDevelopersIds.length];
    /**
     * General description, shown only while every developer tile is collapsed.
     */
    private TextView mDeveloperText;
    /**
     * Expansion state per slot, starting false and flipped in onClick.
     */
    private boolean[] mIsDeveloperExpanded = new boolean[mDevelopersIds.length];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run first, because the base class inflates the layout and installs the toolbar used
        // just below.
        super.onCreate(savedInstanceState);

        AboutUsTracker.getInstance().visitAboutUs();

        ActionBar actionBar = getSupportActionBar();
        // The Up arrow is handled in onOptionsItemSelected as a back press.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setIcon(R.drawable.ic_action_company);

        // The activity is the shared listener, and onClick dispatches on the view id.
        findViewById(R.id.vPlayWithUs).setOnClickListener(this);


        mDeveloperText = ((TextView)findViewById(R.id.tDeveloperDesc));



        // Looks up each slot's tile and description views and registers for tile clicks. It also
        // looks up the arrow view that is shown beside an expanded tile.
        for (int i = 0; i< mDevelopersIds.length;i++){
            mDevelopers[i] = (DeveloperView)findViewById(mDevelopersIds[i]);
            mDeveloperDesc[i] = ((TextView)findViewById(mTextIds[i]));
            mDevelopers[i].setOnClickListener(this);
            mDownGlobus[i] = findViewById(mGlobusIds[i]);
            mIsDeveloperExpanded[i] = false;
        }


        //Dynamic apps

        float dpHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());

        LinearLayout parent = (LinearLayout)findViewById(R.id.lAppsContainer);

        LinearLayout.LayoutParams childParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // 8 dp converted to pixels and truncated; this spaces the app rows apart.
        childParams.bottomMargin = (int)dpHeight;

        // The app list is fetched once, so the rows reflect the data present at creation; an empty
        // list adds no rows.
        for (final App app: AboutDataManager.getInstance().getCurrentAboutData().getOurApps()){

            // Each row's name and description are looked up by the language code of the default
            // Locale.
            View appRow = getLayoutInflater().inflate(R.layout.app_row,null);
            // Ion loads the image in the background and sets the bitmap on the row's image view
            // once it arrives.
            Ion.with(this).load(app.getImageUrl()).withBitmap().intoImageView((ImageView)(appRow.findViewById(R.id.iApp)));
            ((TextView)(appRow.findViewById(R.id.tAppTitle))).setText(app.getName(Locale.getDefault().getLanguage()));
            ((TextView)(appRow.findViewById(R.id.tAppDesc))).setText(app.getDescription(Locale.getDefault().getLanguage()));
            (appRow.findViewById(R.id.vGooglePlay)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String appPackageName = app.getPackageName();
                    // Tries the store app's URI scheme first. If no activity can handle it,
                    // ActivityNotFoundException triggers the fallback, which opens the store's web
                    // page in a browser.
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
                    }

                }
            });

            // Rows are appended in the order the data manager returns the apps.
            parent.addView(appRow, childParams);


        }

        // Contact and website share the same click dispatcher as the tiles.
        findViewById(R.id.vContactUs).setOnClickListener(this);
        findViewById(R.id.vVisitSite).setOnClickListener(this);


    }

    @Override
    protected int getLayoutId() {
        // Supplies the layout that BaseParalaxActivity.onCreate inflates.
        return R.layout.about_us_activity;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // Opens the game screen as a new activity on top of this one.
        if (id == R.id.vPlayWithUs) {

            Intent gameActivity = new Intent(this,AboutUsGameActivity.class);
            startActivity(gameActivity);

        }else if (id == R.id.vContactUs){


            // ACTION_SENDTO with a mailto URI limits the chooser to email-capable apps. The
            // chooser title comes from a string resource.
            Intent selectorIntent = new Intent(Intent.ACTION_SENDTO);
            selectorIntent.setData(Uri.fromParts("mailto", "info@studio.example", null));
            startActivity(Intent.createChooser(selectorIntent, getResources().getString(R.string.sendEmail)));

        }else if (id == R.id.vVisitSite){

            // Opens the studio website in whichever app handles the VIEW intent.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.setData(Uri.parse("http://www.studio.example"));
            startActivity(browserIntent);

        }else if ((id == R.id.vDeveloper1)||(id == R.id.vDeveloper2)||(id == R.id.vDeveloper3)){
            // Records whether any tile is still expanded after this tap.
            boolean isExpanded = false;
            // In a single pass the tapped slot toggles and every other expanded slot collapses, so
            // at most one slot ends up expanded. For example, if slot 0 is open and slot 1 is
            // tapped, slot 1 becomes true and animates open while slot 0 becomes false and
            // animates closed.
            for (int i =0;i<mDevelopersIds.length;i++){
                if (mDevelopersIds[i]==id){
                    mIsDeveloperExpanded[i] = !mIsDeveloperExpanded[i];
                    animateView(mDevelopers[i],mIsDeveloperExpanded[i]);
                }else if (mIsDeveloperExpanded[i]){
                    mIsDeveloperExpanded[i] = false;
                    animateView(mDevelopers[i],false);
                }
                isExpanded = isExpanded || mIsDeveloperExpanded[i];
                // INVISIBLE rather than GONE keeps each arrow and description taking up space, so
                // hiding them does not change the layout.
                mDownGlobus[i].setVisibility(mIsDeveloperExpanded[i]?View.VISIBLE:View.INVISIBLE);
                mDeveloperDesc[i].setVisibility(mIsDeveloperExpanded[i]?View.VISIBLE:View.INVISIBLE);

            }
            // The general text is hidden while any tile is open and shown again once all are
            // closed.
            mDeveloperText.setVisibility(isExpanded?View.INVISIBLE:View.VISIBLE);

        }
    }

    private void animateView(DeveloperView developerView,boolean isExpanding){
        // Each call starts a new animator with 500 as its duration argument and no listener
        // attached.
        new DeveloperViewAnimator(this,500,developerView,isExpanding).start();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();


        // Up behaves like the back button; other items go to the superclass.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }



}
