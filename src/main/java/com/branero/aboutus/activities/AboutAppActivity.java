/*
 * Shows an app's detail screen built entirely from intent extras. The base class first inflates
 * the layout chosen by getLayoutId. onCreate then reads resource ids for the feature image and
 * description, plus a count of serialized third-party entries, and inflates one license row per
 * entry into the licenses container. An optional icon extra replaces the app icon image. The
 * action bar's Up item acts as back.
 */
package com.branero.aboutus.activities;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.branero.aboutus.R;
import com.branero.aboutus.connections.ThirdParty;
import com.branero.aboutus.util.AboutUsTracker;

import java.util.ArrayList;
import java.util.List;

public class AboutAppActivity extends BaseParalaxActivity {


    /**
     * The first four keys are required together; if any is missing, onCreate throws instead of
     * building the screen.
     */
    public static final String KEY_HEADER_BACKGROUND = "AboutAppHeaderBackground";
    public static final String KEY_FEATURE_IMAGE = "AboutAppFeatureImage";
    public static final String KEY_TEXT = "AboutAppTextId";
    public static final String KEY_N_THIRD_PARTY = "AboutAppNThirdParty";
    /**
     * This is a prefix only: entry i is read from this key with i appended, so index 2 comes from
     * AboutAppThirdParty2.
     */
    public static final String KEY_THIRD_PARTY = "AboutAppThirdParty";
    /**
     * Optional extra; when it is absent, the layout's own icon stays in place.
     */
    public static final String KEY_ICON = "ExtraAppIcon";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run first, because the base class sets the content view and installs the toolbar
        // that findViewById and getSupportActionBar rely on below.
        super.onCreate(savedInstanceState);

        // Reports the visit to the tracker singleton on every creation, before the extras are
        // checked.
        AboutUsTracker.getInstance().visitAboutApp();


        if ((getIntent()!=null)&&(getIntent().getExtras()!=null)&&(getIntent().getExtras().containsKey(KEY_HEADER_BACKGROUND))
                &&(getIntent().getExtras().containsKey(KEY_FEATURE_IMAGE))
                &&(getIntent().getExtras().containsKey(KEY_TEXT))
                &&(getIntent().getExtras().containsKey(KEY_N_THIRD_PARTY))){

                // These are resource ids later resolved through getDrawable and getString, so they
                // must name existing resources of the right type.
                int headerBackground = getIntent().getExtras().getInt(KEY_HEADER_BACKGROUND);
                int featureImage = getIntent().getExtras().getInt(KEY_FEATURE_IMAGE);
                int textId = getIntent().getExtras().getInt(KEY_TEXT);
                int nThirdParty = getIntent().getExtras().getInt(KEY_N_THIRD_PARTY);
                List<ThirdParty> thirdParties = new ArrayList<>();
                // Reads indexes 0 through count minus one; a count of 0 leaves the list empty, and
                // no license rows are added.
                for (int i = 0;i<nThirdParty;i++){
                    thirdParties.add((ThirdParty)getIntent().getExtras().getSerializable(KEY_THIRD_PARTY+i));
                }


                ((ImageView) findViewById(R.id.iAppFeature)).setImageDrawable(ContextCompat.getDrawable(this, featureImage));
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                ((TextView) findViewById(R.id.tAppDesc)).setText(getResources().getString(textId));

                // Converts 8 dp to pixels for the current screen density; at density 2.0 this
                // gives 16 px, which is then truncated to an int for the row margin.
                float dpHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                        getResources().getDisplayMetrics());

                LinearLayout parent = (LinearLayout)findViewById(R.id.lLicenses);

                // One params object is shared by every row; each row fills the container's width
                // and wraps its own height.
                LinearLayout.LayoutParams childParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                childParams.bottomMargin = (int)dpHeight;

                for (ThirdParty thirdParty: thirdParties){

                    // Inflated without a parent, so the row's layout params come from addView
                    // below. The URL text goes through Html.fromHtml and LinkMovementMethod so
                    // that its link can be tapped.
                    View licenseRow = getLayoutInflater().inflate(R.layout.thirdparty_row,null);
                    ((TextView)(licenseRow.findViewById(R.id.tName))).setText(thirdParty.getName());
                    ((TextView)(licenseRow.findViewById(R.id.tUrl))).setText(Html.fromHtml(getResources()
                            .getString(R.string.thirdPartySite,thirdParty.getUrl())));
                    ((TextView)(licenseRow.findViewById(R.id.tCopyright))).setText(thirdParty.getCopyright());
                    ((TextView)(licenseRow.findViewById(R.id.tUrl))).setMovementMethod(LinkMovementMethod.getInstance());

                    // Rows are appended in list order, so they appear in the order of their extra
                    // indexes.
                    parent.addView(licenseRow,childParams);
                }

                // The icon is optional; only when its key is present is the drawable looked up and
                // set.
                if ((getIntent()!=null)&&(getIntent().getExtras().containsKey(KEY_ICON))){
                    int icon = getIntent().getExtras().getInt(KEY_ICON);
                    ((ImageView)findViewById(R.id.iAppIcon)).setImageDrawable(
                            ResourcesCompat.getDrawable(getResources(),icon,null));
                }


        }else{
            // An Error, not an Exception, is thrown when any required extra is missing.
            throw new Error("Activity expects a certain amount of extras");
        }

    }

    @Override
    protected int getLayoutId() {
        // Supplies the layout that BaseParalaxActivity.onCreate inflates; it needs the base
        // class's toolbar, header and scroll view ids as well as the ids used here.
        return R.layout.about_app_activity;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();


        // Up behaves like the back button and returns true to mark the item handled; every other
        // item goes to the superclass.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


}
