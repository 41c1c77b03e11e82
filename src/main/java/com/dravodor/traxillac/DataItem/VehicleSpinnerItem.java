package com.dravodor.traxillac.DataItem;

/**
 * An entry of a vehicle picker. FragmentVList keeps a list of them; nothing reads or writes one.
 */
public class VehicleSpinnerItem {
}
