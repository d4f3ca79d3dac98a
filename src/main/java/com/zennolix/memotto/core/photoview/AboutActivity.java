/*
 * Shows the app's version name and a tabbed pager of license texts read from the app's assets.
 * setupContent inflates the layout first, then fills the version label and builds an adapter with
 * one page per file in the licenses asset folder, each titled by its file name, before attaching
 * it to the pager. The Up button closes the screen.
 */
package com.zennolix.memotto.core.photoview;

import com.zennolix.memotto.R;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import com.zennolix.memotto.drawable.IdResources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class AboutActivity extends MemottoActivity {

    /**
     * Reads this package's own version name and shows it with a "v." prefix, so a version name of
     * 2.1 appears as v.2.1. It looks the label up by id, so it must run after setContentView.
     */
    private void showVersion() {
        PackageManager manager = getPackageManager();
        String versionName;
        try {
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 
                    PackageManager.GET_ACTIVITIES);
            versionName = info.versionName;
            TextView version = findViewById(IdResources.version);
            version.setText("v." + versionName);
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Reads each file in the licenses folder fully into a string, adding a newline after every
     * line, and adds it as a page in listing order. An IOException ends the loop and is only
     * logged, so the returned adapter holds just the pages read before the failure.
     */
    private LicensePagerAdapter loadLicensePages() {
        LicensePagerAdapter adapter = new LicensePagerAdapter(getSupportFragmentManager());
        AssetManager manager = getResources().getAssets();
        try {
            String[] list = manager.list("licenses");
            for (String fileName : list) {
                BufferedReader reader = null;
                String license;
                StringBuilder builder = new StringBuilder();
                try {
                    InputStream is = manager.open("licenses/" + fileName);
                    reader = new BufferedReader(new InputStreamReader(is));
                    String line = "";
                    while ((line = reader.readLine()) != null) {
                        builder.append(line + "\n");
                    }
                } finally {
                    // reader is still null if open threw, so the check avoids closing nothing;
                    // otherwise the reader is closed even when a read fails.
                    if (reader != null) {
                        reader.close();
                    }
                }
                
                license = builder.toString();
                adapter.addLicense(fileName, license);
            }       
        } catch (IOException e) {
            e.printStackTrace();
        }
        return adapter;
    }
	
    @Override
    protected void setupContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_about);
        showVersion();
        
    	getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    	getSupportActionBar().setHomeButtonEnabled(true);

        ViewPager pager = findViewById(IdResources.pager);
        PagerTabStrip tabs = findViewById(IdResources.pager_tab_strip);
        // Every page is added before the adapter is attached, so getCount is already final when
        // the pager first asks for it.
        pager.setAdapter(loadLicensePages());
        tabs.setDrawFullUnderline(true);
        tabs.setTabIndicatorColorResource(R.color.cc_color_accent);
    }
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
	
    /**
     * Titles and fragments are parallel lists: index i in one matches index i in the other, which
     * getItem and getPageTitle both rely on.
     */
    class LicensePagerAdapter extends FragmentPagerAdapter {

        private List<String> titles = new ArrayList<String>();
        private List<Fragment> fragments = new ArrayList<Fragment>();

        public LicensePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        /**
         * The text reaches the page through its arguments bundle under the key license; title and
         * page are appended together so both lists stay aligned.
         */
        public void addLicense(String title, String license) {
        	Bundle args = new Bundle();
        	args.putString("license", license);
            Fragment fragment = new LicenseFragment();
            fragment.setArguments(args);
            titles.add(title);
            fragments.add(fragment);
        }

    }
	
}
