/*
 * Shows a screen of groups split over three swiped tabs: owned groups, groups the user is a member
 * of, and recommended groups. Each tab is a fragment held by the inner pager adapter. onCreate
 * opens the local SQLite database, styles the toolbar and status bar, and puts a custom title view
 * in the action bar. It then reads the first owner row, binds the tab strip to the pager and only
 * then gives the pager its adapter. The database handle stays in a field until onDestroy closes
 * it, and both ways back start MainHomeActivity and finish this activity.
 */
package com.tordaren.ridersapp;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

public class AllGroupsActivity extends AppCompatActivity {
    /**
     * Opened in onCreate and closed in onDestroy; loadOwnerProfile reads through it, so it must
     * not run before onCreate has opened it.
     */
    private SQLiteDatabase database;
    private ViewPager viewPager;
    private TabLayout tabLayout;

    /**
     * Builds a fresh adapter on the activity's support fragment manager and adds the three pages;
     * the position each page gets from addFragment is its tab index, so the add order here fixes
     * the tab order from left to right.
     */
    private void setupViewPager(ViewPager viewPager) {
        GroupPagerAdapter groupPagerAdapter = new GroupPagerAdapter(getSupportFragmentManager());
        groupPagerAdapter.addFragment(new YourGroupsFragment(), "Owned Groups");
        groupPagerAdapter.addFragment(new GroupsPartOfFragment(), "Member of");
        groupPagerAdapter.addFragment(new RecommendedGroupsFragment(), "Recommended");
        viewPager.setAdapter(groupPagerAdapter);
    }

    //sub class to add fragments
    class GroupPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {
        /**
         * fragmentList and fragmentTitle are parallel lists where entry i of each belongs to page
         * i, so they are appended together in addFragment and read by the same position in getItem
         * and getPageTitle.
         */
        private final List<Fragment> fragmentList = new ArrayList<>();
        private final List<String>fragmentTitle = new ArrayList<>();

        public GroupPagerAdapter(FragmentManager fragmentManager){
            super(fragmentManager);
        }

        @Override
        public int getCount() {
            // The page count is the number of fragments added so far; with the three added in
            // setupViewPager this is 3, so positions 0 to 2 are valid.
            return fragmentList.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the stored instance instead of creating one; a position outside 0..size-1
            // throws IndexOutOfBoundsException from the list.
            return fragmentList.get(position);
        }

        /**
         * Here it is only called before setAdapter, so the pager never sees the count change and
         * no change notification is needed; both lists grow by one, keeping title i paired with
         * fragment i.
         */
        public void addFragment(Fragment fragment,String title){
            fragmentList.add(fragment);
            fragmentTitle.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // TabLayout reads these titles to label its tabs; for example, position 1 gives
            // "Member of".
            return fragmentTitle.get(position);
        }
    }

    /**
     * Reads the first row of the owner table, if there is one, and takes the phone number, the
     * username and the profile_image_path column by name. getColumnIndexOrThrow throws
     * IllegalArgumentException if a column is absent, and the cursor is closed on both branches.
     */
    private void loadOwnerProfile(){
        Cursor checkOwnerProfile = database.rawQuery("SELECT * FROM " +
                AppConstantsClass.DatabaseNames.getOwnerTableName() + ";",null);
        // A count of 0 means no owner row is stored yet; moveToFirst is needed before any
        // getString because a fresh cursor sits before the first row.
        if (checkOwnerProfile.getCount()>0){
            checkOwnerProfile.moveToFirst();
            String ownerPhoneNo = checkOwnerProfile.getString(checkOwnerProfile
                    .getColumnIndexOrThrow(AppConstantsClass.DatabaseNames.getOwnerPhoneNoColumn()));
            String ownerName = checkOwnerProfile.getString(checkOwnerProfile
                    .getColumnIndexOrThrow(AppConstantsClass.DatabaseNames.getOwnerUsernameColumn()));
            String profileImagePath = checkOwnerProfile.getString(checkOwnerProfile
                    .getColumnIndexOrThrow("profile_image_path"));
            checkOwnerProfile.close();
        } else {
            checkOwnerProfile.close();
        }
    }

    @Override
    public void onBackPressed() {
        // Goes back by starting MainHomeActivity anew instead of popping the back stack, then
        // applies the slide animations and finishes this activity so it is not left underneath.
        Intent intent = new Intent(getBaseContext(),MainHomeActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.left_to_right,R.anim.right_to_left);
        finish();
    }

    @Override
    protected void onDestroy() {
        // Closes the handle opened in onCreate before the superclass tears the activity down.
        database.close();
        super.onDestroy();
    }

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_groups);

        // Opens the app's private database file named by DatabaseNames, or creates it if absent;
        // the handle lives until onDestroy.
        database = this.openOrCreateDatabase(AppConstantsClass.DatabaseNames.getDatabaseName(),
                MODE_PRIVATE,null);

        Toolbar allGroupsActivityToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(allGroupsActivityToolbar);
        // The toolbar's navigation icon routes through onBackPressed, so both ways back behave
        // alike.
        allGroupsActivityToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        // Context.getColor(int) exists from API 23 (M), so older devices fall back to a literal
        // colour.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
            allGroupsActivityToolbar.setTitleTextColor(getColor(R.color.colorPrimary));
        } else {
            allGroupsActivityToolbar.setTitleTextColor(Color.parseColor("#FFFFFF"));
        }
        // Home-as-up shows the navigation icon that the listener above handles; the built-in title
        // is hidden because the custom view set below draws the title.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        //set toolbar color
        if (Build.VERSION.SDK_INT >= 21) {
            // Context.getDrawable(int) exists from API 21, hence the version check and the
            // ColorDrawable fallback.
            getSupportActionBar().setBackgroundDrawable(this.getDrawable(R.color.colorBlueTheme4));
        } else {
            getSupportActionBar()
                    .setBackgroundDrawable(new ColorDrawable(Color.parseColor("#2B64A2")));
        }
        // Changing the color of status bar
        if (Build.VERSION.SDK_INT >= 21) {
            // setStatusBarColor takes effect only once FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set
            // and the translucent flag is cleared, so the flags change first.
            Window window = AllGroupsActivity.this.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this,
                    R.color.colorBlueTheme4Dark));
        }
        // Inflated with a null parent because setCustomView attaches it below with its own
        // MATCH_PARENT params; only the title text stays visible, in bold at 28sp.
        @SuppressLint("InflateParams") View action_bar_view = getLayoutInflater()
                .inflate(R.layout.chat_action_bar_layout,null);
        ImageView backImageView = action_bar_view.findViewById(R.id.chat_activity_actionbar_image1);
        TextView activityName = action_bar_view.findViewById(R.id.chat_activity_actionbar_appName);
        TextView subtitleText = action_bar_view.findViewById(R.id.chat_activity_actionbar_subtitle);
        backImageView.setVisibility(View.GONE);
        subtitleText.setVisibility(View.GONE);
        activityName.setText("All Groups");
        activityName.setTypeface(Typeface.DEFAULT_BOLD);
        activityName.setTextSize(TypedValue.COMPLEX_UNIT_SP,28f);
        Toolbar.LayoutParams layoutParams = new Toolbar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT);
        getSupportActionBar().setCustomView(action_bar_view,layoutParams);
        //get owner profile
        loadOwnerProfile();
        //setup the view pager with sub fragments
        //get view pager from view
        viewPager = findViewById(R.id.all_groups_view_pager);
        tabLayout = findViewById(R.id.all_groups_tab_layout);
        // The tab layout is bound while the pager has no adapter yet.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // The adapter is set last, and at this point the tab layout, already bound above, builds
        // its three tabs from getPageTitle.
        setupViewPager(viewPager);

    }
}
