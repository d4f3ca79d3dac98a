/*
 * Base for fragments that must not build their content while the host activity is waiting for
 * authentication: onCreateView is final and swaps in an empty layout in that case, so a subclass's
 * createView runs only once access is granted.
 */
package com.zennolix.memotto.core.photoview;

import com.zennolix.memotto.R;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zennolix.memotto.drawable.MemottoAppBase;

public abstract class BaseFragment extends androidx.fragment.app.Fragment
{
    protected void openScreen(Class<?> activityClass) {
        Application app = getActivity().getApplication();
        MemottoAppBase base = (MemottoAppBase)app;
        startActivity(new Intent(base, activityClass));
    }

    /**
     * Final so no subclass can skip the check; only a MemottoActivity host is checked, and any
     * other host always gets createView.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        androidx.fragment.app.FragmentActivity activity = getActivity();
        if ((activity instanceof MemottoActivity)) {
            MemottoActivity ma = (MemottoActivity)activity;
            if (ma.needsAuth()) {
                return inflater.inflate(R.layout.fragment_empty, container, false);
            }
        }
        return createView(inflater, container, savedInstanceState);
    }

    protected abstract View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);
}
