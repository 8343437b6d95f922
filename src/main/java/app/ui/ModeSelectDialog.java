package app.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.synotia.tempolite.R;

import java.util.HashMap;
import java.util.Map;

import d7.a_2;
import meter.MetronomeUtils.PracticeMode;

import z4.b_2;

public class ModeSelectDialog extends DialogFragment {
    private a_2 subscriptions;
    private ModeRepository repository;
    private Map<PracticeMode, View> modeViews;
    private PracticeMode selectedMode;
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PracticeMode mode = (PracticeMode) v.getTag();
            if (mode.equals(selectedMode)) return;

            repository.setMode(mode);
        }
    };

    public ModeSelectDialog() {
    }

    private void updateSelection(ModeUiState state) {
        if (selectedMode != null) {
            modeViews.get(selectedMode).setSelected(false);
        }
        selectedMode = state.mode;
        if (selectedMode != null) {
            modeViews.get(selectedMode).setSelected(true);
        }
    }

    public static ModeSelectDialog newInstance() {
        return new ModeSelectDialog();
    }

    private void bindModeButton(Map<PracticeMode, View> map, View contentView, int id, PracticeMode mode) {
        View button = contentView.findViewById(id);
        button.setTag(mode);
        button.setOnClickListener(clickListener);
        map.put(mode, button);
    }

    private void subscribe() {
        subscriptions.d(repository.observeState()
                .r(this::updateSelection));
    }

    @Override
    public void P0() {
        subscriptions.f();
        super.P0();
    }

    @Override
    public void U0() {
        super.U0();
        subscribe();
    }

    @Override
    public Dialog f2(Bundle savedInstanceState) {
        super.f2(savedInstanceState);
        b_2 builder = new b_2(y1());
        LayoutInflater inflater = LayoutInflater.from(builder.b());
        final View contentView = inflater.inflate(R.layout.fragment_select_mode, null);
        modeViews = new HashMap<PracticeMode, View>() {
            {
                bindModeButton(this, contentView, R.id.mode_basic_button, PracticeMode.BASIC);
                bindModeButton(this, contentView, R.id.mode_gig_button, PracticeMode.GIG);
                bindModeButton(this, contentView, R.id.mode_preset_button, PracticeMode.PRESET);
                bindModeButton(this, contentView, R.id.mode_setlist_button, PracticeMode.SETLIST);
                bindModeButton(this, contentView, R.id.mode_practice_button, PracticeMode.PRACTICE);
            }
        };

        return builder
                .s(contentView)
                .a();
    }

    @Override
    public void z0(Bundle savedInstanceState) {
        super.z0(savedInstanceState);
        subscriptions = new a_2();
        repository = ModeRepository.getInstance();
    }
}
