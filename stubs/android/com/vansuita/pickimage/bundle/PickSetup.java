// Stand-in for PickImage's PickSetup, which no registry here serves: the dialog's settings, here
// the defaults.
package com.vansuita.pickimage.bundle;

public class PickSetup {
}
