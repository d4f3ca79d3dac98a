/*
 * Shows a license text passed in the fragment arguments in a single TextView.
 */
package com.zennolix.memotto.core.photoview;

import com.zennolix.memotto.R;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zennolix.memotto.drawable.IdResources;

public class LicenseFragment extends BaseFragment {

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_license, container, false);

        TextView tvLicense = v.findViewById(IdResources.license);
        Bundle args = getArguments();
        // Arguments must be set before the view is created, since getArguments is read without a
        // null check.
        String license = args.getString("license");
        tvLicense.setText(license);
        return v;
    }
}
