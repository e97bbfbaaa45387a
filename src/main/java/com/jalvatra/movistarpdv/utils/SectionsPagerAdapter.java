/*
 * A pager adapter whose page count also chooses the page set. A count of 2 gives NewPdv1Fragment
 * and NewPdv2Fragment, and a count of 3 gives the three InfoPdv fragments. Fragments are created
 * on first request and kept in the public array until clearFragments replaces it.
 */
package com.jalvatra.movistarpdv.utils;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.jalvatra.movistarpdv.fragments.BaseFragment;
import com.jalvatra.movistarpdv.fragments.InfoPdv1Fragment;
import com.jalvatra.movistarpdv.fragments.InfoPdv2Fragment;
import com.jalvatra.movistarpdv.fragments.InfoPdv3Fragment;
import com.jalvatra.movistarpdv.fragments.NewPdv1Fragment;
import com.jalvatra.movistarpdv.fragments.NewPdv2Fragment;

public class SectionsPagerAdapter extends FragmentPagerAdapter {

    private int cantidad;

    public BaseFragment[] fragments;

    public static final int NUEVO_PDV = 2;
    public static final int INFO_PDV = 3;

    /**
     * Any other count still sizes the array, but getItem then creates nothing and returns null.
     */
    public SectionsPagerAdapter(FragmentManager fm, int cantidad) {
        super(fm);
        fragments = new BaseFragment[cantidad];
        this.cantidad = cantidad;
    }

    @Override
    public BaseFragment getItem(int position) {
        // getItem is called to instantiate the fragment for the given page.
        if (fragments[position] == null) {
            if (this.cantidad == NUEVO_PDV) {
                if (position == 0) {
                    fragments[position] = new NewPdv1Fragment();
                } else if (position == 1) {
                    fragments[position] = new NewPdv2Fragment();
                }
            } else if (this.cantidad == INFO_PDV) {
                if (position == 0) {
                    fragments[position] = new InfoPdv1Fragment();
                }
                else if (position == 1) {
                    fragments[position] = new InfoPdv2Fragment();
                }
                else if (position == 2) {
                    fragments[position] = new InfoPdv3Fragment();
                }
            }
        }
        // Later calls for the same position return the instance created the first time.
        return fragments[position];
    }

    public void clearFragments() {
        // Only drops the held references; it does nothing to fragments the FragmentManager already
        // holds.
        this.fragments = new BaseFragment[this.cantidad];
    }

    @Override
    public int getCount() {
        return this.cantidad;
    }
}
