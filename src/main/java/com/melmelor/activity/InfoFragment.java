/*
 * Inflates the info layout and fills the version line by formatting the installed package's
 * version name into a string resource.
 */
package com.melmelor.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.optika.mobileview.R;

/**
 * The info page: the app's name, organisation and version.
 */
public class InfoFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.lyt_info, container, false);
        // Stays empty when the package lookup fails, so the version line is still filled, just
        // without a number.
        String version = "";
        try {
            version = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        ((TextView) view.findViewById(R.id.info_version)).setText(getString(R.string.str_info_version, version));
        return view;
    }
}
