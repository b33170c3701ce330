/*
 * Stand-in for uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence (MaterialShowcaseView library).
 * The library is not served by any Maven registry, so the app builds against this.
 * Shows its items one after the other, each once the one before is dismissed; a sequence that ran
 * to its end is not shown again for its id until MaterialShowcaseView.resetSingleUse.
 */
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;

import java.util.LinkedList;
import java.util.Queue;

public class MaterialShowcaseSequence {

    private final Activity activity;
    private final String sequenceId;
    private final Queue<MaterialShowcaseView> items = new LinkedList<>();
    private ShowcaseConfig config;
    private OnSequenceItemShownListener onItemShownListener;
    private int position = 0;

    public MaterialShowcaseSequence(Activity activity, String sequenceID) {
        this.activity = activity;
        this.sequenceId = sequenceID;
    }

    public void setOnItemShownListener(OnSequenceItemShownListener listener) {
        this.onItemShownListener = listener;
    }

    public void setConfig(ShowcaseConfig config) {
        this.config = config;
    }

    public MaterialShowcaseSequence addSequenceItem(MaterialShowcaseView sequenceItem) {
        if (config != null) {
            sequenceItem.setConfig(config);
        }
        items.add(sequenceItem);
        return this;
    }

    public void start() {
        if (MaterialShowcaseView.hasFired(activity, sequenceId)) {
            return;
        }
        showNextItem();
    }

    private void showNextItem() {
        MaterialShowcaseView item = items.poll();
        if (item == null) {
            // Ran to its end: remember it for this id
            MaterialShowcaseView.setFired(activity, sequenceId);
            return;
        }
        item.show(activity, new Runnable() {
            @Override
            public void run() {
                showNextItem();
            }
        });
        if (onItemShownListener != null) {
            onItemShownListener.onShow(item, position);
        }
        position++;
    }

    public interface OnSequenceItemShownListener {
        void onShow(MaterialShowcaseView itemView, int position);
    }
}
