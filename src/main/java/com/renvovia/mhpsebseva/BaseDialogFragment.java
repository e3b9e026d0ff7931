package com.renvovia.mhpsebseva;

import android.content.Context;

import androidx.fragment.app.DialogFragment;

/**
 * Holds the host context as listener type T from onAttach. getListener() returns null once onDetach()
 * has cleared it.
 */
public abstract class BaseDialogFragment<T> extends DialogFragment {
    private T listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (T) context;
        }catch(ClassCastException e) {
            throw new ClassCastException(getActivity().toString() +
                    " must implement BaseDialogListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    public final T getListener() {
        return listener;
    }
}
