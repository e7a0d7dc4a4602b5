/*
 * Fills in BaseItemAnimator's hooks with horizontal slides one view width long, with
 * slideDirection choosing the side. Additions start one width to the minus-direction side and
 * slide in, and removals and the old side of a change slide out to that side. The new side of a
 * change starts one width on the other side and slides to zero. Example: direction 1 and width
 * 1080 slide old content to -1080 while new content enters from 1080.
 */
package app.cheers.utils;

import android.util.Log;

import androidx.core.view.ViewPropertyAnimatorCompat;
import androidx.recyclerview.widget.RecyclerView;

public class SlideItemAnimator extends BaseItemAnimator {
    /**
     * Sign of every slide offset; onNewChangeEnd sets it back to 1, so a value from
     * setSlideDirection holds until a change's new side ends.
     */
    private int slideDirection = 1;

    public void initNewChangeAnimation(RecyclerView.ViewHolder holder) {
        Log.d("SlideAnimator", "newChangeAnimationInit");
        Log.d("SlideAnimator", String.valueOf(this.slideDirection));
        // Replaces the offset that animateChange derived from the layout delta with a full width
        // on the direction side.
        holder.itemView.setTranslationX((float)(this.slideDirection * holder.itemView.getWidth()));
    }

    public void onAddStarting(RecyclerView.ViewHolder holder) {
        holder.itemView.setTranslationX(0.0F);
    }

    public void onAddPrepared(RecyclerView.ViewHolder holder) {
        holder.itemView.setTranslationX((float)(-this.slideDirection * holder.itemView.getWidth()));
    }

    public void onNewChangeEnd(RecyclerView.ViewHolder holder) {
        Log.d("SlideAnimator", "newChangeAnimationEnd");
        Log.d("SlideAnimator", String.valueOf(this.slideDirection));
        holder.itemView.setTranslationX(0.0F);
        this.slideDirection = 1;
    }

    public void onOldChangeAnimationEnd(RecyclerView.ViewHolder holder) {
        Log.d("SlideAnimator", "oldChangeAnimationEnd");
        Log.d("SlideAnimator", String.valueOf(this.slideDirection));
        holder.itemView.setTranslationX(0.0F);
    }

    public void resetAfterRemove(RecyclerView.ViewHolder holder) {
        holder.itemView.setTranslationX(0.0F);
    }

    public void setupAddAnimator(RecyclerView.ViewHolder holder, ViewPropertyAnimatorCompat animation) {
        animation.translationX(0.0F);
    }

    public void setupNewChangeAnimator(RecyclerView.ViewHolder holder, ViewPropertyAnimatorCompat animation) {
        Log.d("SlideAnimator", "setNewChangeAnimation");
        Log.d("SlideAnimator", String.valueOf(this.slideDirection));
        // The new view slides from one width away into place.
        animation.translationX(0.0F);
    }

    public void setupOldChangeAnimator(RecyclerView.ViewHolder holder, ViewPropertyAnimatorCompat animation) {
        Log.d("SlideAnimator", "setOldChangeAnimation");
        Log.d("SlideAnimator", String.valueOf(this.slideDirection));
        int translation = -this.slideDirection * holder.itemView.getWidth();
        animation.translationX((float)translation);
    }

    public void setupRemoveAnimator(RecyclerView.ViewHolder holder, ViewPropertyAnimatorCompat animation) {
        animation.translationX((float)
                (-this.slideDirection * holder.itemView.getWidth()));
    }

    public void setSlideDirection(int direction) {
        this.slideDirection = direction;
    }
}
