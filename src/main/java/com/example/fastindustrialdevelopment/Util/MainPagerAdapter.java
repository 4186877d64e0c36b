/*
 * Supplies a fixed array of fragments to a pager, one page per element in array order. Pages 0 and
 * 1 get localized titles, and any later page falls back to its fragment's fully qualified class
 * name.
 */
package com.example.fastindustrialdevelopment.Util;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.grafcetstudio.R;

public class MainPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {
    private Fragment[] fragments;
    private final Context context;

    public MainPagerAdapter(final Context context,
                            final FragmentManager fm,
                            final Fragment[] fragments){
        super(fm);
        this.fragments = fragments;
        this.context = context;
    }

    @Override
    public Fragment getItem(final int index) {
        return fragments[index];
    }

    @Override
    public int getCount() {
        return fragments.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // getItem runs for every position first, so an index outside the array throws before the
        // title switch is reached.
        String name = getItem(position).getClass().getName();
        switch (position){
            case 0:
                return context.getResources().getString(R.string.GRAFCET);
            case 1:
                return context.getResources().getString(R.string.SIMULATION);
        }
        return name;
    }
}
