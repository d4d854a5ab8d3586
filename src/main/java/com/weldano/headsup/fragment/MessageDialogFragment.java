/*
 * A dialog fragment that shows a single message with an OK button: getInstance stores the message
 * in the arguments bundle, and onCreateDialog reads it back from there each time the dialog is
 * built.
 */
package com.weldano.headsup.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Shows one message with an OK button. The message goes through arguments so it survives the
 * fragment being recreated.
 */
public class MessageDialogFragment extends DialogFragment {
    /**
     * The fully qualified class name, com.weldano.headsup.fragment.MessageDialogFragment.
     */
    public static final String TAG = MessageDialogFragment.class.getName();

    public static MessageDialogFragment getInstance(String message) {
        MessageDialogFragment messageDialogFragment = new MessageDialogFragment();
        Bundle bundle = new Bundle();
        // This key must match the one read in onCreateDialog.
        bundle.putString("message", message);
        messageDialogFragment.setArguments(bundle);
        return messageDialogFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        // Assumes the fragment was made through getInstance, because only that method sets the
        // arguments read here.
        alertDialogBuilder.setMessage(getArguments().getString("message"));
        // With a null listener, tapping OK only dismisses the dialog.
        alertDialogBuilder.setPositiveButton(android.R.string.ok, null);
        return alertDialogBuilder.create();
    }
}
