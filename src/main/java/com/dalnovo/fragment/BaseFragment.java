/*
 * A base class for the SDK's android.app.Fragment screens. Every lifecycle callback calls super
 * first and then logs the callback name with the concrete subclass name through Logd, so each
 * screen's lifecycle can be followed in the log. It keeps the host Activity from onAttach for
 * subclasses. It also gives a default MsgReceiverListener: onMsgReceived does nothing, and the key
 * is the class name.
 */
package com.dalnovo.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalnovo.inf.MsgReceiverListener;
import com.dalnovo.utils.Logd;

public abstract class BaseFragment extends Fragment implements  MsgReceiverListener {
    /**
     * Set only in onAttach(Activity) and never cleared here, so it is null before attach.
     * Subclasses use it as their Context and for dialogs and toasts.
     */
    protected Activity mActivity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
        Logd.i("BaseFragment", "onAttach calling...." + this.getClass().getName());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logd.i("BaseFragment", "onCreate calling...." + this.getClass().getName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logd.i("BaseFragment", "onCreateView calling...." + this.getClass().getName());

        // A plain Fragment returns null here, so a subclass that shows anything must override this
        // and inflate its own view.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logd.i("BaseFragment", "onActivityCreated calling...." + this.getClass().getName());

    }

    @Override
    public void onStart() {
        super.onStart();
        Logd.i("BaseFragment", "onStart calling...." + this.getClass().getName());

    }

    @Override
    public void onResume() {
        super.onResume();
        Logd.i("BaseFragment", "onResume calling...." + this.getClass().getName());

    }

    @Override
    public void onPause() {
        super.onPause();
        Logd.i("BaseFragment", "onPause calling...." + this.getClass().getName());

    }

    @Override
    public void onStop() {
        super.onStop();
        Logd.i("BaseFragment", "onStop calling...." + this.getClass().getName());

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Logd.i("BaseFragment", "onDestroyView calling...." + this.getClass().getName());

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logd.i("BaseFragment", "onDestroy calling...." + this.getClass().getName());

    }

    @Override
    public void onDetach() {
        super.onDetach();
        Logd.i("BaseFragment", "onDetach calling...." + this.getClass().getName());

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Logd.i("BaseFragment", "onSaveInstanceState calling...." + this.getClass().getName());
    }

    /**
     * Empty by default; subclasses that register with a message source override it to react to
     * pushed values.
     */
    @Override
    public void onMsgReceived(Object object) {

    }

    /**
     * The key is the fully qualified class name, so two instances of the same subclass report the
     * same key.
     */
    @Override
    public String getKey() {
        return this.getClass().getName();
    }
}
