/*
 * Supplies the tab fragments to the ViewPager in TemperatureActivity. Both fragments are created
 * once in the constructor and returned by position: 0 gives the monitor page, and 1 or 2 gives the
 * mine page. getCount limits the pager to positions 0 and 1.
 */
package com.pridenor.temperature.Controller.Temperature;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.pridenor.temperature.Controller.Temperature.Mine.MineFragment;
import com.pridenor.temperature.Controller.Temperature.Monitor.MonitorFragment;

public class TemperaturePagerAdapter extends FragmentPagerAdapter {

    /**
     * Number of pages the pager may show; positions at or above this are not requested.
     */
    private final int PAGER_COUNT = 2;
    private MonitorFragment monitorFragment;
    private MineFragment mineFragment;

    /**
     * Each page's fragment instance is created here, before the pager asks for it.
     */
    public TemperaturePagerAdapter(@NonNull FragmentManager fm) {
        super(fm);
        monitorFragment = new MonitorFragment();
        mineFragment = new MineFragment();
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0: {
                return monitorFragment;
            }
            case 1: {
                return mineFragment;
            }
            case 2: {
                return mineFragment;
            }
        }
        // Any position not listed above gets null.
        return null;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        return super.instantiateItem(container, position);
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        super.destroyItem(container, position, object);
    }

    @Override
    public int getCount() {
        return PAGER_COUNT;
    }
}
