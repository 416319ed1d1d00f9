package com.dramevia.gps.adapters;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages the fragments in the order they are added; each fragment's title is the one TabLayout
 * shows for its tab. The mode names the screen that built the adapter (for example "history").
 */
public class ViewPagerAdapter extends FragmentPagerAdapter {

    private static final String TAG = "ViewPagerAdapter";
    private final List<Fragment> fragmentList = new ArrayList<>();
    private final List<String> titleList = new ArrayList<>();
    private FragmentManager fragmentManager;

    public ViewPagerAdapter(FragmentManager fm, String mode) {
        super(fm);
        this.fragmentManager = fm;
    }

    public void addFragment(Fragment fragment, String title) {
        fragmentList.add(fragment);
        titleList.add(title);
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return fragmentList.get(position);
    }

    @Override
    public int getCount() {
        return fragmentList.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titleList.get(position);
    }

    /**
     * FragmentPagerAdapter shows the fragment it finds under the page's tag
     * ("android:switcher:" + pager id + ":" + item id) instead of asking getItem. A fragment left
     * there by an earlier adapter (HistoryActivity builds a new one with new fragments for each
     * fetch; a recreated activity finds its restored pages) is removed first, so this adapter's
     * own fragment is shown.
     */
    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        Fragment oldFragment = fragmentManager.findFragmentByTag("android:switcher:" + container.getId() + ":" + getItemId(position));
        if (oldFragment != null && oldFragment != fragmentList.get(position)) {
            fragmentManager.beginTransaction().remove(oldFragment).commitNowAllowingStateLoss();
        }
        return super.instantiateItem(container, position);
    }
}
