/*
 * Stand-in for androidx.databinding's runtime (not served by the registry): the base of the
 * generated binding classes. It walks a layout's view tree into the binding's slots, runs the
 * bindings on the main thread when something changed, and re-runs them when an observed
 * LiveData changes while the lifecycle owner is active.
 */
package androidx.databinding;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

public abstract class ViewDataBinding {

    private static final Handler UI_HANDLER = new Handler(Looper.getMainLooper());

    private final View mRoot;
    private final LiveData<?>[] mLiveData;
    private final Observer<Object>[] mObservers;
    private LifecycleOwner mLifecycleOwner;
    private boolean mPendingRebind;

    private final Runnable mRebindRunnable = new Runnable() {
        @Override
        public void run() {
            mPendingRebind = false;
            executePendingBindings();
        }
    };

    @SuppressWarnings("unchecked")
    protected ViewDataBinding(DataBindingComponent bindingComponent, View root, int localFieldCount) {
        mRoot = root;
        mLiveData = new LiveData<?>[localFieldCount];
        mObservers = new Observer[localFieldCount];
    }

    public abstract void invalidateAll();

    public abstract boolean hasPendingBindings();

    public abstract boolean setVariable(int variableId, Object value);

    protected abstract boolean onFieldChange(int localFieldId, Object object, int fieldId);

    protected abstract void executeBindings();

    public View getRoot() {
        return mRoot;
    }

    public LifecycleOwner getLifecycleOwner() {
        return mLifecycleOwner;
    }

    public void setLifecycleOwner(LifecycleOwner lifecycleOwner) {
        mLifecycleOwner = lifecycleOwner;
        for (int i = 0; i < mLiveData.length; i++) {
            if (mLiveData[i] != null) {
                updateLiveDataRegistration(i, mLiveData[i]);
            }
        }
    }

    public void executePendingBindings() {
        if (hasPendingBindings()) {
            executeBindings();
        }
    }

    public void unbind() {
        for (int i = 0; i < mLiveData.length; i++) {
            updateLiveDataRegistration(i, null);
        }
    }

    protected void setRootTag(View view) {
        view.setTag(this);
    }

    protected void requestRebind() {
        // Unlike androidx.databinding, which skips the rebind while a set lifecycle owner is below
        // STARTED, this stub posts it whatever the owner's state is.
        if (!mPendingRebind) {
            mPendingRebind = true;
            UI_HANDLER.post(mRebindRunnable);
        }
    }

    @SuppressWarnings("unchecked")
    protected boolean updateLiveDataRegistration(final int localFieldId, LiveData<?> liveData) {
        if (mObservers[localFieldId] != null && mLiveData[localFieldId] == liveData) {
            return false;
        }
        if (mObservers[localFieldId] != null) {
            mLiveData[localFieldId].removeObserver(mObservers[localFieldId]);
            mObservers[localFieldId] = null;
        }
        mLiveData[localFieldId] = liveData;
        if (liveData == null || mLifecycleOwner == null) {
            return false;
        }
        final LiveData<Object> observed = (LiveData<Object>) liveData;
        mObservers[localFieldId] = new Observer<Object>() {
            @Override
            public void onChanged(Object value) {
                if (onFieldChange(localFieldId, observed, 0)) {
                    requestRebind();
                }
            }
        };
        observed.observe(mLifecycleOwner, mObservers[localFieldId]);
        return true;
    }

    /**
     * Slot 0 holds the root; each view whose id the map names goes to the slot it gives.
     */
    protected static Object[] mapBindings(DataBindingComponent bindingComponent, View root,
                                          int numBindings, IncludedLayouts includes,
                                          SparseIntArray viewsWithIds) {
        Object[] bindings = new Object[numBindings];
        bindings[0] = root;
        // Views are placed only by their id through viewsWithIds. The includes and view tags are
        // ignored, unlike androidx.databinding, which also reads the binding tags of a generated
        // layout. A view bound only by tag therefore stays null here.
        mapViews(root, bindings, viewsWithIds);
        return bindings;
    }

    private static void mapViews(View view, Object[] bindings, SparseIntArray viewsWithIds) {
        if (viewsWithIds != null && view.getId() != View.NO_ID) {
            int index = viewsWithIds.get(view.getId(), -1);
            if (index >= 0 && bindings[index] == null) {
                bindings[index] = view;
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                mapViews(group.getChildAt(i), bindings, viewsWithIds);
            }
        }
    }

    protected static class IncludedLayouts {
    }
}
