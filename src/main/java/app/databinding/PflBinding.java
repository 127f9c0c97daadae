/*
 * Holds the views of the PFL screen for one fragment. bind looks each one up from the inflated
 * root by id, and getRoot returns that root.
 */
package app.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import jp.co.galsalin.f3control.R;
import jp.co.galsalin.f3control.controls.WaveFormView;

/**
 * Views of fragment_pfl.
 */
public final class PflBinding {
    /**
     * This field is the same object as the view passed to bind.
     */
    public final ConstraintLayout rootView;
    public final ImageView btnReturn;
    public final View btnTrackState;
    /**
     * The two zoom buttons and the select button are found by ids ending in _pfl. btnReturn,
     * txtTitle and the others use ids without that suffix.
     */
    public final TextView btnZoomMinus;
    public final TextView btnZoomPlus;
    public final TextView btnSelect;
    public final RecyclerView listL;
    public final TextView txtOffset;
    public final TextView txtTitle;
    public final WaveFormView wavePfl;

    public PflBinding(ConstraintLayout rootView, ImageView btnReturn, View btnTrackState, TextView btnZoomMinus,
                      TextView btnZoomPlus, TextView btnSelect, RecyclerView listL, TextView txtOffset,
                      TextView txtTitle, WaveFormView wavePfl) {
        this.rootView = rootView;
        this.btnReturn = btnReturn;
        this.btnTrackState = btnTrackState;
        this.btnZoomMinus = btnZoomMinus;
        this.btnZoomPlus = btnZoomPlus;
        this.btnSelect = btnSelect;
        this.listL = listL;
        this.txtOffset = txtOffset;
        this.txtTitle = txtTitle;
        this.wavePfl = wavePfl;
    }

    public ConstraintLayout getRoot() {
        return rootView;
    }

    /**
     * bind casts the root to ConstraintLayout, so any other root type throws ClassCastException.
     * Each findViewById result is cast to its parameter's type, so a view of another class also
     * throws. An id that is absent gives null.
     */
    public static PflBinding bind(View view) {
        return new PflBinding((ConstraintLayout) view, view.findViewById(R.id.btnReturn),
                view.findViewById(R.id.btnTrackState), view.findViewById(R.id.btnZoomMinus_pfl),
                view.findViewById(R.id.btnZoomPlus_pfl), view.findViewById(R.id.btn_select_pfl),
                view.findViewById(R.id.listL), view.findViewById(R.id.txtOffset),
                view.findViewById(R.id.txtTitle), view.findViewById(R.id.wavePfl));
    }
}
