/*
 * Builds a PlainScreenFragment keyed by "vendor_menu", which is also one of PrefManager's label
 * keys.
 */
package com.dravodor.traxillac.Fragment;

/**
 * The vendor screen.
 */
public class VendorFragment extends PlainScreenFragment {

    public VendorFragment() {
        super("vendor_menu");
    }
}
