// Stand-in for PickImage's IPickClick (see PickImageDialog).
package com.vansuita.pickimage.listeners;

public interface IPickClick {
    void onGalleryClick();

    void onCameraClick();
}
