/*
 * RecyclerView calls animateAdd, animateRemove, animateMove and animateChange to queue work, then
 * runPendingAnimations() to start it. Each queued holder moves from a pending list into a batch
 * list and then into a running list, and the animation end callbacks empty the running lists.
 * After each end, dispatchIfFinished() checks isRunning() across all of those lists and reports
 * completion to RecyclerView once they are empty. endAnimation() and endAnimations() jump holders
 * straight to their end state, wherever they sit. Subclasses supply only target values and view
 * resets through the abstract setup and hook methods, while the base class owns timing,
 * bookkeeping and dispatch calls.
 */
package app.cheers.utils;

import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorCompat;
import androidx.core.view.ViewPropertyAnimatorListener;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import java.util.ArrayList;
import java.util.List;

/**
 * Queues removals, moves, changes and additions reported by RecyclerView, then runPendingAnimations() starts them in
 * phases: removals first, moves and changes after the removal delay, additions last. Subclasses
 * supply the per-item start and end values through the abstract hooks.
 */
public abstract class BaseItemAnimator extends SimpleItemAnimator {
    /**
     * Pending lists fill between the animate/queue calls and runPendingAnimations(), which always empties them.
     */
    private ArrayList<RecyclerView.ViewHolder> pendingRemovals = new ArrayList();
    private ArrayList<RecyclerView.ViewHolder> pendingAdditions = new ArrayList();
    private ArrayList<MoveInfo> pendingMoves = new ArrayList();
    private ArrayList<ChangeInfo> pendingChanges = new ArrayList();
    /**
     * Batches handed from runPendingAnimations() to posted runnables. Each runnable drops its own batch when it runs,
     * and endAnimation() or endAnimations() drop emptied batches earlier.
     */
    ArrayList<ArrayList<RecyclerView.ViewHolder>> additionsList = new ArrayList();
    ArrayList<ArrayList<MoveInfo>> movesList = new ArrayList();
    ArrayList<ArrayList<ChangeInfo>> changesList = new ArrayList();
    /**
     * Holders with a running animator; each end callback removes its holder. isRunning() stays true while
     * any list here is non-empty.
     */
    ArrayList<RecyclerView.ViewHolder> addAnimations = new ArrayList();
    ArrayList<RecyclerView.ViewHolder> moveAnimations = new ArrayList();
    ArrayList<RecyclerView.ViewHolder> removeAnimations = new ArrayList();
    ArrayList<RecyclerView.ViewHolder> changeAnimations = new ArrayList();

    /**
     * Adds the holder to removeAnimations before starting, so isRunning() stays true until the end
     * callback removes it. The subclass sets the target values in setupRemoveAnimator and undoes
     * them in resetAfterRemove.
     */
    private void runRemoveAnimation(final RecyclerView.ViewHolder holder) {
        final ViewPropertyAnimatorCompat animation = ViewCompat.animate(holder.itemView);
        this.removeAnimations.add(holder);
        this.setupRemoveAnimator(holder, animation);
        animation.setDuration(this.getRemoveDuration());
        animation.setListener(new BaseItemAnimator.NoOpAnimatorListener() {
            @Override
            public void onAnimationStart(View view) {
                BaseItemAnimator.this.dispatchRemoveStarting(holder);
            }
            @Override
            public void onAnimationEnd(View view) {
                // ViewCompat.animate returns the same animator for a view, so the listener is
                // cleared to keep it from firing for a later animation on that view.
                animation.setListener(null);
                BaseItemAnimator.this.resetAfterRemove(holder);
                BaseItemAnimator.this.dispatchRemoveFinished(holder);
                // Removed before dispatchIfFinished so isRunning() no longer counts this holder.
                BaseItemAnimator.this.removeAnimations.remove(holder);
                BaseItemAnimator.this.dispatchIfFinished();
            }
        });
        animation.start();
    }

    /**
     * Ends this holder's side of each change and drops an entry only when both sides are now null.
     * Example: an entry with old A and new B keeps its place after ending A and is removed once B
     * is ended too.
     */
    private void removeChangeInfos(List<ChangeInfo> infos, RecyclerView.ViewHolder holder) {

        for(int index = infos.size() - 1; index >= 0; --index) {
            BaseItemAnimator.ChangeInfo info = (BaseItemAnimator.ChangeInfo)infos.get(index);
            if(this.endChangeForHolder(info, holder) && info.oldHolder == null && info.newHolder == null) {
                infos.remove(info);
            }
        }

    }

    /**
     * Ends both sides but leaves the ChangeInfo in its list; callers clear or drop the list
     * themselves.
     */
    private void endChangeAnimation(ChangeInfo changeInfo) {
        if(changeInfo.oldHolder != null) {
            this.endChangeForHolder(changeInfo, changeInfo.oldHolder);
        }
        if(changeInfo.newHolder != null) {
            this.endChangeForHolder(changeInfo, changeInfo.newHolder);
        }
    }

    /**
     * Returns false and does nothing when the holder is neither side of the change. Otherwise it
     * nulls the matching side, snaps the view's translation back to zero and reports the finish
     * with oldItem true for the old side.
     */
    private boolean endChangeForHolder(ChangeInfo changeInfo, RecyclerView.ViewHolder holder) {
        boolean oldItem;
        if(changeInfo.newHolder == holder) {
            changeInfo.newHolder = null;
            oldItem = false;
        } else if(changeInfo.oldHolder == holder) {
            changeInfo.oldHolder = null;
            oldItem = true;
        } else {
            return false;
        }
        // The onNewChangeEnd hook runs for either side here.
        this.onNewChangeEnd(holder);
        ViewCompat.setTranslationX(holder.itemView, 0.0F);
        ViewCompat.setTranslationY(holder.itemView, 0.0F);
        this.dispatchChangeFinished(holder, oldItem);
        return true;
    }

    private void prepareForAnimation(RecyclerView.ViewHolder holder) {
        // Gives the view's animator a fresh default ValueAnimator interpolator, then ends anything
        // still queued or running for this holder so the new animation starts from a settled
        // state.
        TimeInterpolator interpolator = (new ValueAnimator()).getInterpolator();
        holder.itemView.animate().setInterpolator(interpolator);
        this.endAnimation(holder);
    }

    /**
     * Runs one addition: the subclass sets the target values, the holder counts as running until
     * the end callback, and onAnimationStart reports the start to RecyclerView.
     */
    void animateAddImpl(final RecyclerView.ViewHolder holder) {
        final ViewPropertyAnimatorCompat animation = ViewCompat.animate(holder.itemView);
        this.addAnimations.add(holder);
        this.setupAddAnimator(holder, animation);
        animation.setDuration(this.getAddDuration());
        animation.setListener(new BaseItemAnimator.NoOpAnimatorListener() {
            // A cancelled add runs onAddStarting, letting the subclass reset the view.
            @Override
            public void onAnimationCancel(View view) {
                BaseItemAnimator.this.onAddStarting(holder);
            }

            @Override
            public void onAnimationEnd(View view) {
                animation.setListener(null);
                // The end callback reports the finish, removes the holder from addAnimations and
                // then checks for overall completion.
                BaseItemAnimator.this.dispatchAddFinished(holder);
                BaseItemAnimator.this.addAnimations.remove(holder);
                BaseItemAnimator.this.dispatchIfFinished();
            }

            @Override
            public void onAnimationStart(View view) {
                BaseItemAnimator.this.dispatchAddStarting(holder);
            }
        });
        animation.start();
    }

    /**
     * Animates both sides of a change at once: the old view translates by the layout delta, and
     * the new view translates from its offset back to zero. Either side may be null and is then
     * skipped. Each side counts as running in changeAnimations until its own end callback.
     */
    void animateChangeImpl(final ChangeInfo changeInfo) {
        final RecyclerView.ViewHolder oldHolder = changeInfo.oldHolder;

        final View oldView;
        if(oldHolder == null) {
            oldView = null;
        } else {
            oldView = oldHolder.itemView;
        }

        final RecyclerView.ViewHolder newHolder = changeInfo.newHolder;

        View newView;
        if(newHolder != null) {
            newView = newHolder.itemView;
        } else {
            newView = null;
        }

        if(oldView != null) {
            final ViewPropertyAnimatorCompat oldAnimation = ViewCompat.animate(oldView);
            oldAnimation.setDuration(this.getChangeDuration());
            this.changeAnimations.add(changeInfo.oldHolder);
            // Example: fromX 0, toX 100, fromY 0, toY 0 moves the old view 100 px right;
            // setupOldChangeAnimator is called afterwards with the same animator.
            oldAnimation.translationX((float)(changeInfo.toX - changeInfo.fromX));
            oldAnimation.translationY((float)(changeInfo.toY - changeInfo.fromY));
            this.setupOldChangeAnimator(oldHolder, oldAnimation);
            oldAnimation.setListener(new BaseItemAnimator.NoOpAnimatorListener() {
                @Override
                public void onAnimationStart(View view) {
                    BaseItemAnimator.this.dispatchChangeStarting(changeInfo.oldHolder, true);
                }

                @Override
                public void onAnimationEnd(View view) {
                    oldAnimation.setListener(null);
                    BaseItemAnimator.this.onOldChangeAnimationEnd(oldHolder);
                    // Translation is reset after the old animation so the view is back at its
                    // layout position if it is reused.
                    ViewCompat.setTranslationX(view, 0.0F);
                    ViewCompat.setTranslationY(view, 0.0F);
                    BaseItemAnimator.this.dispatchChangeFinished(changeInfo.oldHolder, true);
                    BaseItemAnimator.this.changeAnimations.remove(changeInfo.oldHolder);
                    BaseItemAnimator.this.dispatchIfFinished();
                }
            });
            oldAnimation.start();
        }

        if(newView != null) {
            final ViewPropertyAnimatorCompat newAnimation = ViewCompat.animate(newView);
            this.changeAnimations.add(changeInfo.newHolder);
            // Here the subclass hook runs before the base sets translation to zero; the new view
            // starts from the offset set in animateChange or initNewChangeAnimation.
            this.setupNewChangeAnimator(newHolder, newAnimation);
            newAnimation.translationX(0.0F);
            newAnimation.translationY(0.0F);
            newAnimation.setDuration(this.getChangeDuration());
            newAnimation.setListener(new BaseItemAnimator.NoOpAnimatorListener() {
                @Override
                public void onAnimationStart(View view) {
                    BaseItemAnimator.this.dispatchChangeStarting(changeInfo.newHolder, false);
                }

                @Override
                public void onAnimationEnd(View view) {
                    newAnimation.setListener(null);
                    BaseItemAnimator.this.onNewChangeEnd(newHolder);
                    ViewCompat.setTranslationX(newView, 0.0F);
                    ViewCompat.setTranslationY(newView, 0.0F);
                    BaseItemAnimator.this.dispatchChangeFinished(changeInfo.newHolder, false);
                    BaseItemAnimator.this.changeAnimations.remove(changeInfo.newHolder);
                    BaseItemAnimator.this.dispatchIfFinished();
                }
            });
            newAnimation.start();
        }

    }

    /**
     * Plays a move queued by animateMove, which left the view offset by minus the delta; animating
     * translation back to zero brings it to the new layout position. Example: fromX 0, toX 100
     * leaves translationX at -100, which animates to 0.
     */
    void animateMoveImpl(final RecyclerView.ViewHolder holder, int fromX, int fromY, int toX, int toY) {
        View view = holder.itemView;
        final int deltaX = toX - fromX;
        final int deltaY = toY - fromY;
        // Only axes that actually change get a translation target.
        if(deltaX != 0) {
            ViewCompat.animate(view).translationX(0.0F);
        }

        if(deltaY != 0) {
            ViewCompat.animate(view).translationY(0.0F);
        }

        final ViewPropertyAnimatorCompat animation = ViewCompat.animate(view);
        this.moveAnimations.add(holder);
        animation.setDuration(this.getMoveDuration());
        animation.setListener(new BaseItemAnimator.NoOpAnimatorListener() {
            @Override
            public void onAnimationStart(View animatedView) {
                BaseItemAnimator.this.dispatchMoveStarting(holder);
            }

            // A cancelled move snaps the moved axes straight to their layout position.
            @Override
            public void onAnimationCancel(View animatedView) {
                if(deltaX != 0) {
                    ViewCompat.setTranslationX(animatedView, 0.0F);
                }
                if(deltaY != 0) {
                    ViewCompat.setTranslationY(animatedView, 0.0F);
                }
            }

            @Override
            public void onAnimationEnd(View animatedView) {
                animation.setListener(null);
                BaseItemAnimator.this.dispatchMoveFinished(holder);
                BaseItemAnimator.this.moveAnimations.remove(holder);
                BaseItemAnimator.this.dispatchIfFinished();
            }
        });
        animation.start();
    }

    /**
     * Cancelling may fire end callbacks that remove holders from this same list, so the walk runs
     * from the end.
     */
    void cancelAnimations(List<RecyclerView.ViewHolder> viewHolders) {
        for(int index = viewHolders.size() - 1; index >= 0; --index) {
            ViewCompat.animate(((RecyclerView.ViewHolder)viewHolders.get(index)).itemView).cancel();
        }

    }

    /**
     * dispatchAnimationsFinished() is called only once isRunning() reports nothing pending, queued or running.
     */
    void dispatchIfFinished() {
        if(!this.isRunning()) {
            this.dispatchAnimationsFinished();
        }

    }

    /**
     * A non-empty payload lets RecyclerView keep the same holder, so animateChange receives it as
     * both old and new and plays a move instead.
     */
    public boolean canReuseUpdatedViewHolder(RecyclerView.ViewHolder viewHolder, List<Object> payloads) {
        return !payloads.isEmpty() || super.canReuseUpdatedViewHolder(viewHolder, payloads);
    }

    /**
     * Called from animateChange after the new holder's view has been offset, so the subclass can
     * replace that starting position.
     */
    public abstract void initNewChangeAnimation(RecyclerView.ViewHolder holder);

    /**
     * Ends everything for one holder: cancels its animator, then removes it from every pending
     * list and queued batch, running the matching end hooks. Loops run backwards since entries are
     * removed while walking, and emptied batches are dropped so isRunning() can become false.
     */
    public void endAnimation(RecyclerView.ViewHolder item) {
        View view = item.itemView;
        // Cancelling first may run the end callbacks of a running animator before the queued
        // entries are cleared.
        ViewCompat.animate(view).cancel();

        int index;
        int moveIndex;
        // Queued moves: the view is snapped to its layout position and the move is reported
        // finished.
        for(index = this.pendingMoves.size() - 1; index >= 0; --index) {
            if(((BaseItemAnimator.MoveInfo)this.pendingMoves.get(index)).holder == item) {
                ViewCompat.setTranslationY(view, 0.0F);
                ViewCompat.setTranslationX(view, 0.0F);
                this.dispatchMoveFinished(item);
                this.pendingMoves.remove(index);
            }
        }

        this.removeChangeInfos(this.pendingChanges, item);
        if(this.pendingRemovals.remove(item)) {
            this.resetAfterRemove(item);
            this.dispatchRemoveFinished(item);
        }

        if(this.pendingAdditions.remove(item)) {
            // onAddStarting is used to put a never-started addition in its final state.
            this.onAddStarting(item);
            this.dispatchAddFinished(item);
        }

        for(index = this.changesList.size() - 1; index >= 0; --index) {
            ArrayList changes = (ArrayList)this.changesList.get(index);
            this.removeChangeInfos(changes, item);
            if(changes.isEmpty()) {
                this.changesList.remove(index);
            }
        }

        for(index = this.movesList.size() - 1; index >= 0; --index) {
            ArrayList moves = (ArrayList)this.movesList.get(index);
            moveIndex = moves.size() - 1;

            while(true) {
                if(moveIndex < 0) {
                    break;
                }

                // Only the first match in each batch is ended, then the walk moves on to the next
                // batch.
                if(((BaseItemAnimator.MoveInfo)moves.get(moveIndex)).holder == item) {
                    ViewCompat.setTranslationY(view, 0.0F);
                    ViewCompat.setTranslationX(view, 0.0F);
                    this.dispatchMoveFinished(item);
                    moves.remove(moveIndex);
                    // Empty batches are dropped here so isRunning() can turn false before the
                    // posted runnable runs.
                    if(moves.isEmpty()) {
                        this.movesList.remove(index);
                    }
                    break;
                }
                --moveIndex;
            }
        }

        for(index = this.additionsList.size() - 1; index >= 0; --index) {
            ArrayList additions = (ArrayList)this.additionsList.get(index);
            if(additions.remove(item)) {
                this.onAddStarting(item);
                this.dispatchAddFinished(item);
                if(additions.isEmpty()) {
                    this.additionsList.remove(index);
                }
            }
        }

        // Removes the holder from the running lists even when the cancel above did not reach its
        // end callback, before checking for completion.
        this.removeAnimations.remove(item);
        this.addAnimations.remove(item);
        this.changeAnimations.remove(item);
        this.moveAnimations.remove(item);
        this.dispatchIfFinished();
    }

    /**
     * Drains the pending lists and reports each entry finished. Then, when batches or running
     * animations remain, it finishes the queued batches and cancels the running animators before
     * reporting all animations finished.
     */
    public void endAnimations() {
        int index;
        RecyclerView.ViewHolder holder;
        for(index = this.pendingMoves.size() - 1; index >= 0; --index) {
            BaseItemAnimator.MoveInfo moveInfo = (BaseItemAnimator.MoveInfo)this.pendingMoves.get(index);
            View view = moveInfo.holder.itemView;
            ViewCompat.setTranslationY(view, 0.0F);
            ViewCompat.setTranslationX(view, 0.0F);
            this.dispatchMoveFinished(moveInfo.holder);
            this.pendingMoves.remove(index);
        }

        for(index = this.pendingRemovals.size() - 1; index >= 0; --index) {
            this.dispatchRemoveFinished(this.pendingRemovals.get(index));
            this.pendingRemovals.remove(index);
        }

        for(index = this.pendingAdditions.size() - 1; index >= 0; --index) {
            holder = (RecyclerView.ViewHolder)this.pendingAdditions.get(index);
            View view = holder.itemView;
            this.onAddStarting(holder);
            this.dispatchAddFinished(holder);
            this.pendingAdditions.remove(index);
        }

        // endChangeAnimation leaves the entries in place, so the list is cleared once all have
        // been ended.
        for(index = this.pendingChanges.size() - 1; index >= 0; --index) {
            this.endChangeAnimation((BaseItemAnimator.ChangeInfo)this.pendingChanges.get(index));
        }

        this.pendingChanges.clear();
        // Returns without reaching dispatchAnimationsFinished() when nothing is queued or running once the pending lists
        // are drained.
        if(!this.isRunning()) {
            return;
        }

        int innerIndex;
        // Batches still waiting on a posted runnable are finished in place; an emptied batch is
        // dropped by identity from movesList.
        for(index = this.movesList.size() - 1; index >= 0; --index) {
            ArrayList moves = (ArrayList)this.movesList.get(index);

            for(innerIndex = moves.size() - 1; innerIndex >= 0; --innerIndex) {
                BaseItemAnimator.MoveInfo moveInfo = (BaseItemAnimator.MoveInfo)moves.get(innerIndex);
                View view = moveInfo.holder.itemView;
                ViewCompat.setTranslationY(view, 0.0F);
                ViewCompat.setTranslationX(view, 0.0F);
                this.dispatchMoveFinished(moveInfo.holder);
                moves.remove(innerIndex);
                if(moves.isEmpty()) {
                    this.movesList.remove(moves);
                }
            }
        }

        // Queued additions get the same onAddStarting reset and finish report as pending ones.
        for(index = this.additionsList.size() - 1; index >= 0; --index) {
            ArrayList additions = (ArrayList)this.additionsList.get(index);

            for(innerIndex = additions.size() - 1; innerIndex >= 0; --innerIndex) {
                holder = (RecyclerView.ViewHolder)additions.get(innerIndex);
                View view = holder.itemView;
                this.onAddStarting(holder);
                this.dispatchAddFinished(holder);
                additions.remove(innerIndex);
                if(additions.isEmpty()) {
                    this.additionsList.remove(additions);
                }
            }
        }

        for(index = this.changesList.size() - 1; index >= 0; --index) {
            ArrayList changes = (ArrayList)this.changesList.get(index);

            for(innerIndex = changes.size() - 1; innerIndex >= 0; --innerIndex) {
                this.endChangeAnimation((ChangeInfo)changes.get(innerIndex));
                if(changes.isEmpty()) {
                    this.changesList.remove(changes);
                }
            }
        }

        // Running animators are cancelled last so their end callbacks can report each holder
        // finished.
        this.cancelAnimations(this.removeAnimations);
        this.cancelAnimations(this.moveAnimations);
        this.cancelAnimations(this.addAnimations);
        this.cancelAnimations(this.changeAnimations);
        this.dispatchAnimationsFinished();
    }

    public abstract void onAddStarting(RecyclerView.ViewHolder holder);

    public abstract void onAddPrepared(RecyclerView.ViewHolder holder);

    public abstract void onNewChangeEnd(RecyclerView.ViewHolder holder);

    public abstract void onOldChangeAnimationEnd(RecyclerView.ViewHolder holder);

    /**
     * True while any of the eleven tracking lists holds an entry: four pending lists, three batch
     * lists and four running lists.
     */
    public boolean isRunning() {
        return !this.pendingAdditions.isEmpty() || !this.pendingChanges.isEmpty() || !this.pendingMoves.isEmpty() || !this.pendingRemovals.isEmpty() || !this.moveAnimations.isEmpty() || !this.removeAnimations.isEmpty() || !this.addAnimations.isEmpty() || !this.changeAnimations.isEmpty() || !this.movesList.isEmpty() || !this.additionsList.isEmpty() || !this.changesList.isEmpty();
    }

    public abstract void resetAfterRemove(RecyclerView.ViewHolder holder);

    public abstract void setupAddAnimator(RecyclerView.ViewHolder holder, ViewPropertyAnimatorCompat animation);

    public abstract void setupNewChangeAnimator(RecyclerView.ViewHolder holder, ViewPropertyAnimatorCompat animation);

    public abstract void setupOldChangeAnimator(RecyclerView.ViewHolder holder, ViewPropertyAnimatorCompat animation);

    public abstract void setupRemoveAnimator(RecyclerView.ViewHolder holder, ViewPropertyAnimatorCompat animation);

    /**
     * Empties all four pending lists. Removals start at once, and later phases are handed to
     * runnables that are either run directly or posted on a holder's view.
     */
    public void runPendingAnimations() {
        // The flags are taken before the lists are cleared, because the delays below depend on
        // which phases had work.
        boolean removalsPending = !this.pendingRemovals.isEmpty();
        boolean movesPending = !this.pendingMoves.isEmpty();
        boolean changesPending = !this.pendingChanges.isEmpty();
        boolean additionsPending = !this.pendingAdditions.isEmpty();
        // Returns without dispatching when no phase has work.
        if(!removalsPending && !movesPending && !additionsPending && !changesPending) {
            return;
        }

        for(RecyclerView.ViewHolder holder : this.pendingRemovals) {
            this.runRemoveAnimation(holder);
        }

        this.pendingRemovals.clear();
        // Moves and changes start after the removals have run
        if(movesPending) {
            // The batch is a copy, registered in movesList so isRunning() stays true while it
            // waits; the runnable then clears the batch and removes it.
            final ArrayList<MoveInfo> moves = new ArrayList<>();
            moves.addAll(this.pendingMoves);
            this.movesList.add(moves);
            this.pendingMoves.clear();
            Runnable mover = new Runnable() {
                public void run() {
                    for(BaseItemAnimator.MoveInfo moveInfo : moves) {
                        BaseItemAnimator.this.animateMoveImpl(moveInfo.holder, moveInfo.fromX, moveInfo.fromY, moveInfo.toX, moveInfo.toY);
                    }

                    // Clearing and dropping the batch after the loop lets isRunning() rely on the
                    // running lists from now on.
                    moves.clear();
                    BaseItemAnimator.this.movesList.remove(moves);
                }
            };
            if(removalsPending) {
                // Posted on the first moved holder's view, delayed by the removal duration so
                // moves begin as removals end.
                ViewCompat.postOnAnimationDelayed(moves.get(0).holder.itemView, mover, this.getRemoveDuration());
            } else {
                mover.run();
            }
        }

        if(changesPending) {
            final ArrayList<ChangeInfo> changes = new ArrayList<>();
            changes.addAll(this.pendingChanges);
            this.changesList.add(changes);
            this.pendingChanges.clear();
            Runnable changer = new Runnable() {
                public void run() {
                    for(BaseItemAnimator.ChangeInfo changeInfo : changes) {
                        BaseItemAnimator.this.animateChangeImpl(changeInfo);
                    }

                    changes.clear();
                    BaseItemAnimator.this.changesList.remove(changes);
                }
            };
            if(removalsPending) {
                // Posted on the old view of the first change, using the same removal delay as the
                // moves.
                ViewCompat.postOnAnimationDelayed(changes.get(0).oldHolder.itemView, changer, this.getRemoveDuration());
            } else {
                changer.run();
            }
        }

        if(additionsPending) {
            final ArrayList<RecyclerView.ViewHolder> additions = new ArrayList<>();
            additions.addAll(this.pendingAdditions);
            this.additionsList.add(additions);
            this.pendingAdditions.clear();
            Runnable adder = new Runnable() {
                public void run() {
                    for(RecyclerView.ViewHolder holder : additions) {
                        BaseItemAnimator.this.animateAddImpl(holder);
                    }

                    additions.clear();
                    BaseItemAnimator.this.additionsList.remove(additions);
                }
            };
            // Additions start at once only when nothing else was queued in this pass.
            if(!removalsPending && !movesPending && !changesPending) {
                adder.run();
            } else {
                // Additions wait for the removals, then for the longer of moves and changes
                long removeDuration = removalsPending ? this.getRemoveDuration() : 0L;
                long moveDuration = movesPending ? this.getMoveDuration() : 0L;
                long changeDuration = changesPending ? this.getChangeDuration() : 0L;
                // Example: remove duration 120 ms, moves 250 ms and no changes give 120 + max(250,
                // 0) = 370 ms.
                long totalDelay = removeDuration + Math.max(moveDuration, changeDuration);
                ViewCompat.postOnAnimationDelayed(additions.get(0).itemView, adder, totalDelay);
            }
        }

    }

    /**
     * Queues an addition after settling the holder; onAddPrepared places the view at its start
     * values before it is shown. Returning true tells RecyclerView to call runPendingAnimations().
     */
    public boolean animateAdd(RecyclerView.ViewHolder holder) {
        this.prepareForAnimation(holder);
        this.onAddPrepared(holder);
        this.pendingAdditions.add(holder);
        return true;
    }

    /**
     * A change that keeps the same holder becomes a move. Otherwise the old view's translation and
     * alpha are read before prepareForAnimation, which may reset them while ending earlier work,
     * and written back afterwards so the old view stays where it was visible.
     */
    public boolean animateChange(RecyclerView.ViewHolder oldHolder, RecyclerView.ViewHolder newHolder, int fromX, int fromY, int toX, int toY) {
        if(oldHolder == newHolder) {
            return this.animateMove(oldHolder, fromX, fromY, toX, toY);
        } else {
            float prevTranslationX = ViewCompat.getTranslationX(oldHolder.itemView);
            float prevTranslationY = ViewCompat.getTranslationY(oldHolder.itemView);
            float prevValue = ViewCompat.getAlpha(oldHolder.itemView);
            this.prepareForAnimation(oldHolder);
            // The delta subtracts the old view's current translation. Example: fromX 0, toX 100
            // and translationX 20 give deltaX 80, and the new view starts at translationX -80.
            int deltaX = (int)((float)(toX - fromX) - prevTranslationX);
            int deltaY = (int)((float)(toY - fromY) - prevTranslationY);
            ViewCompat.setTranslationX(oldHolder.itemView, prevTranslationX);
            ViewCompat.setTranslationY(oldHolder.itemView, prevTranslationY);
            ViewCompat.setAlpha(oldHolder.itemView, prevValue);
            // A null new holder queues a change that only animates the old view.
            if(newHolder != null) {
                this.prepareForAnimation(newHolder);
                ViewCompat.setTranslationX(newHolder.itemView, (float)(-deltaX));
                ViewCompat.setTranslationY(newHolder.itemView, (float)(-deltaY));
                this.initNewChangeAnimation(newHolder);
            }

            this.pendingChanges.add(new BaseItemAnimator.ChangeInfo(oldHolder, newHolder, fromX, fromY, toX, toY));
            return true;
        }
    }

    /**
     * The start point adds the view's current translation, so a move that interrupts an earlier
     * one continues from where the view is drawn. Example: fromX 0 with translationX -30 gives
     * startX -30; toX 100 then gives deltaX 130, and the view is set to translationX -130.
     */
    public boolean animateMove(RecyclerView.ViewHolder holder, int fromX, int fromY, int toX, int toY) {
        View view = holder.itemView;
        int startX = (int)((float)fromX + ViewCompat.getTranslationX(view));
        int startY = (int)((float)fromY + ViewCompat.getTranslationY(holder.itemView));
        this.prepareForAnimation(holder);
        int deltaX = toX - startX;
        int deltaY = toY - startY;
        // Nothing to animate: the move is reported finished at once, and false means no
        // runPendingAnimations() call is needed for it.
        if(deltaX == 0 && deltaY == 0) {
            this.dispatchMoveFinished(holder);
            return false;
        } else {
            if(deltaX != 0) {
                ViewCompat.setTranslationX(view, (float)(-deltaX));
            }

            if(deltaY != 0) {
                ViewCompat.setTranslationY(view, (float)(-deltaY));
            }

            // MoveInfo keeps the adjusted start, not the raw fromX and fromY.
            this.pendingMoves.add(new BaseItemAnimator.MoveInfo(holder, startX, startY, toX, toY));
            return true;
        }
    }

    /**
     * Queues a removal; it starts when runPendingAnimations() runs. Always returns true.
     */
    public boolean animateRemove(RecyclerView.ViewHolder holder) {
        this.prepareForAnimation(holder);
        this.pendingRemovals.add(holder);
        return true;
    }

    /**
     * One queued change: the two holders, either of which is set to null as its side ends, plus
     * the layout start and end coordinates.
     */
    private static class ChangeInfo {
        public RecyclerView.ViewHolder oldHolder;
        public RecyclerView.ViewHolder newHolder;
        public int fromX;
        public int fromY;
        public int toX;
        public int toY;

        private ChangeInfo(RecyclerView.ViewHolder oldHolder, RecyclerView.ViewHolder newHolder) {
            this.oldHolder = oldHolder;
            this.newHolder = newHolder;
        }

        @Override
        public String toString() {
            return "ChangeInfo{oldHolder=" + this.oldHolder + ", newHolder=" + this.newHolder + ", fromX=" + this.fromX + ", fromY=" + this.fromY + ", toX=" + this.toX + ", toY=" + this.toY + '}';
        }

        ChangeInfo(RecyclerView.ViewHolder oldHolder, RecyclerView.ViewHolder newHolder, int fromX, int fromY, int toX, int toY) {
            this(oldHolder, newHolder);
            this.fromX = fromX;
            this.fromY = fromY;
            this.toX = toX;
            this.toY = toY;
        }

    }

    /**
     * One queued move: the holder plus start and end coordinates, with the start already including
     * any translation.
     */
    private static class MoveInfo {
        public RecyclerView.ViewHolder holder;
        public int fromX;
        public int fromY;
        public int toX;
        public int toY;

        MoveInfo(RecyclerView.ViewHolder holder, int fromX, int fromY, int toX, int toY) {
            this.holder = holder;
            this.fromX = fromX;
            this.fromY = fromY;
            this.toX = toX;
            this.toY = toY;
        }
    }

    // Listener with empty callbacks; anonymous subclasses override the ones they need.
    private static class NoOpAnimatorListener implements ViewPropertyAnimatorListener {
        NoOpAnimatorListener() {
        }

        public void onAnimationCancel(View view) {
        }

        public void onAnimationEnd(View view) {
        }

        public void onAnimationStart(View view) {
        }
    }
}
