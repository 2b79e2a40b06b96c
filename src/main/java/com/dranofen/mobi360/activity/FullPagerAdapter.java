/*
 * Supplies an eight-page tab pager. getItem builds the fragment for a position and getPageTitle
 * returns the tab label for that same position, so the two switches must stay in the same order.
 * FragmentPagerAdapter calls getItem only when it has no fragment yet for a position, and calls
 * setPrimaryItem whenever the visible page changes. Titles are read through the application-wide
 * AppController.instance, so that instance must exist before the pager asks for labels.
 */
package com.dranofen.mobi360.activity;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.mobitool.mobi360.R;
import com.dranofen.mobi360.AppController;
import com.dranofen.mobi360.fragment.AudioFragment;
import com.dranofen.mobi360.fragment.ContactFragment;
import com.dranofen.mobi360.fragment.FileFragment;
import com.dranofen.mobi360.fragment.ImageGalleryFragment;
import com.dranofen.mobi360.fragment.RecommendedAppsFragment;
import com.dranofen.mobi360.fragment.SendDataFragment;
import com.dranofen.mobi360.fragment.StorageFragment;
import com.dranofen.mobi360.fragment.VideoFragment;

public class FullPagerAdapter extends FragmentPagerAdapter {
    /**
     * Slot i holds the fragment most recently created for position i, so its length must match
     * getCount.
     */
    private Fragment[] fragments = new Fragment[8];
    private Fragment primaryFragment;
    public FullPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // Only the reference is recorded here. The base call below still runs on every invocation,
        // so the library updates the current fragment's menu visibility and user-visible hint.
        if (primaryFragment != object) {
            primaryFragment = (Fragment) object;
        }

        super.setPrimaryItem(container, position, object);
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;

        // Positions 0 to 7 map to fixed page types, and each call builds a fresh instance. Any
        // other position falls through and returns null. Every page except position 0 receives its
        // position through newInstance.
        switch (position) {
            case 0:
                fragments[position] = new SendDataFragment();
                fragment = fragments[position];
                break;
            case 1:
                fragments[position] = ContactFragment.newInstance(position);
                fragment = fragments[position];
                break;
            case 2:
                fragments[position] = RecommendedAppsFragment.newInstance(position);
                fragment = fragments[position];
                break;
            case 3:
                fragments[position] = ImageGalleryFragment.newInstance(position);
                fragment = fragments[position];
                break;
            case 4:
                fragments[position] = AudioFragment.newInstance(position);
                fragment = fragments[position];
                break;
            case 5:
                fragments[position] = VideoFragment.newInstance(position);
                fragment = fragments[position];
                break;
            case 6:
                fragments[position] = FileFragment.newInstance(position);
                fragment = fragments[position];
                break;
            case 7:
                fragments[position] = StorageFragment.newInstance(position);
                fragment = fragments[position];
                break;
        }

        return fragment;
    }

    @Override
    public int getCount() {
        // Limits the positions the pager passes to getItem and getPageTitle to 0..7. Adding a page
        // means extending both switches and the fragments array.
        return 8;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Delegating unchanged means the base class detaches the fragment rather than removing it.
        // A later return to that page reattaches it without calling getItem.
        super.destroyItem(container, position, object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        String title = null;

        // Case order mirrors getItem: for example, position 3 is labelled with image_gallery and
        // shows ImageGalleryFragment. Out-of-range positions return null.
        switch (position) {
            case 0: {
                title = AppController.instance.getString(R.string.app_feature);
                break;
            }

            case 1: {
                title = AppController.instance.getString(R.string.contact);
                break;
            }

            case 2: {
                title = AppController.instance.getString(R.string.app);
                break;
            }

            case 3: {
                title = AppController.instance.getString(R.string.image_gallery);
                break;
            }

            case 4: {
                title = AppController.instance.getString(R.string.audio);
                break;
            }

            case 5: {
                title = AppController.instance.getString(R.string.video);
                break;
            }

            case 6: {
                title = AppController.instance.getString(R.string.sdcard);
                break;
            }

            case 7: {
                title = AppController.instance.getString(R.string.file_directory);
                break;
            }
        }

        return title;
    }
}
