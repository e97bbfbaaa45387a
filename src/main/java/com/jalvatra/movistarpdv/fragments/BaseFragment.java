package com.jalvatra.movistarpdv.fragments;

import androidx.fragment.app.Fragment;

import com.jalvatra.movistarpdv.utils.ImageCache;

import org.json.JSONObject;

/**
 * A page of the point-of-sale pagers. setData hands the page its point of sale before its view is
 * created, validateData returns what the page holds (or an "Error" text), and refresh passes new
 * data to a page already shown.
 */
public abstract class BaseFragment extends Fragment {

    public abstract void setData(JSONObject data);

    public abstract JSONObject validateData();

    public abstract void refresh(JSONObject data, ImageCache cache);
}
