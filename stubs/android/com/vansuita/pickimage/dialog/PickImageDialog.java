// Stand-in for PickImage's PickImageDialog, which no registry here serves: a dialog with a Cámara
// and a Galería button that hands the choice to its IPickClick.
package com.vansuita.pickimage.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.vansuita.pickimage.bundle.PickSetup;
import com.vansuita.pickimage.listeners.IPickClick;

public class PickImageDialog extends DialogFragment {
    private IPickClick onClick;

    public static PickImageDialog build(PickSetup setup) {
        return new PickImageDialog();
    }

    public PickImageDialog setOnClick(IPickClick onClick) {
        this.onClick = onClick;
        return this;
    }

    public PickImageDialog show(FragmentManager manager) {
        show(manager, PickImageDialog.class.getName());
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle("Foto del punto de venta")
                .setPositiveButton("Cámara", (dialog, which) -> onClick.onCameraClick())
                .setNegativeButton("Galería", (dialog, which) -> onClick.onGalleryClick())
                .create();
    }
}
