/*
 * A plain screen titled with the saved label under "consumer_menu".
 */
package com.dravodor.traxillac.Fragment;

/**
 * The consumer screen.
 */
public class ConsumerFragment extends PlainScreenFragment {

    public ConsumerFragment() {
        super("consumer_menu");
    }
}
